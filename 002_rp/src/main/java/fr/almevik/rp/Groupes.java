/*
 * Keeps named player groups in memory, keyed by a normalised form of the name, loading them from a
 * JSON file on first use and rewriting the whole file after each change. Groupe records are
 * immutable: avec and sans return modified copies, which a caller must pass to enregistrer for
 * them to be kept and saved. Every public accessor is synchronized on the class, so reads and
 * writes of the shared map never interleave.
 */
package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * GROUPES — des joueurs déclarés ensemble sous un nom, autour d'un
 * fondateur.
 *
 * <p>Le nom sert de clé, sans tenir compte de la casse ni des espaces
 * en trop.
 */
public final class Groupes {
    public static final String FICHIER = "groupes.json";

    public record Groupe(String nom, UUID fondateur, Set<UUID> membres, long creeLe) {

        public boolean estMembre(UUID joueur) {
            // The founder counts as a member even when absent from membres, and a null player is
            // never a member.
            return joueur != null && (joueur.equals(fondateur) || membres.contains(joueur));
        }

        /**
         * Founder first, then the members in set order; a founder also listed in membres is
         * skipped, so each player appears once.
         */
        public List<UUID> tous() {
            List<UUID> sortie = new ArrayList<>();
            sortie.add(fondateur);
            for (UUID m : membres) {
                if (!m.equals(fondateur)) {
                    sortie.add(m);
                }
            }
            return sortie;
        }

        /**
         * The original group is left unchanged, and adding a player who is already a member yields
         * an equal set.
         */
        public Groupe avec(UUID joueur) {
            Set<UUID> m = new LinkedHashSet<>(membres);
            m.add(joueur);
            return new Groupe(nom, fondateur, Set.copyOf(m), creeLe);
        }

        /**
         * Removing the founder here has no effect on membership, because estMembre checks
         * fondateur on its own.
         */
        public Groupe sans(UUID joueur) {
            Set<UUID> m = new LinkedHashSet<>(membres);
            m.remove(joueur);
            return new Groupe(nom, fondateur, Set.copyOf(m), creeLe);
        }
    }

    private static final Map<String, Groupe> GROUPES = new LinkedHashMap<>();

    private static boolean charge;

    private Groupes() { }

    public static synchronized void charger() {
        GROUPES.clear();
        JsonObject racine = Fichiers.lire(FICHIER);
        for (Map.Entry<String, JsonElement> e : racine.entrySet()) {
            if (!e.getValue().isJsonObject()) {
                continue;
            }
            JsonObject o = e.getValue().getAsJsonObject();
            // A missing field becomes an empty string, which UUID parsing rejects, so the entry is
            // skipped.
            UUID fondateur = uuid(o.has("fondateur") ? o.get("fondateur").getAsString() : "");
            if (fondateur == null) {
                AlmeVikRp.LOG.warn("groupe « {} » sans fondateur lisible — ignore", e.getKey());
                continue;
            }
            Set<UUID> membres = new LinkedHashSet<>();
            if (o.has("membres") && o.get("membres").isJsonArray()) {
                for (JsonElement m : o.getAsJsonArray("membres")) {
                    UUID u = uuid(m.getAsString());
                    if (u != null) {
                        membres.add(u);
                    }
                }
            }
            // The map key is normalised, but the record keeps the raw file key as its name, and
            // sauver writes that name back. If two file keys normalise alike, the later one
            // replaces the earlier.
            GROUPES.put(cle(e.getKey()),
                    new Groupe(e.getKey(), fondateur, Set.copyOf(membres),
                            o.has("cree_le") ? o.get("cree_le").getAsLong() : 0));
        }
        // The flag is set only after the loop, and a direct call to charger always reloads from
        // the file.
        charge = true;
        AlmeVikRp.LOG.info("groupes charges : {}", GROUPES.size());
    }

    private static void assurerCharge() {
        if (!charge) {
            charger();
        }
    }

    private static String cle(String nom) {
        // For example, "  Les   Loups " becomes "les loups".
        return nom.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    public static synchronized Groupe parNom(String nom) {
        assurerCharge();
        return GROUPES.get(cle(nom));
    }

    /**
     * A linear scan that returns the first group, in insertion order, that counts the player as a
     * member.
     */
    public static synchronized Groupe duJoueur(UUID joueur) {
        assurerCharge();
        for (Groupe g : GROUPES.values()) {
            if (g.estMembre(joueur)) {
                return g;
            }
        }
        return null;
    }

    public static synchronized List<Groupe> tous() {
        assurerCharge();
        // A copy, so callers cannot change the map through the list.
        return new ArrayList<>(GROUPES.values());
    }

    public static synchronized void enregistrer(Groupe groupe) {
        assurerCharge();
        // Replaces any group whose name normalises to the same key.
        GROUPES.put(cle(groupe.nom()), groupe);
        sauver();
    }

    public static synchronized boolean dissoudre(String nom) {
        assurerCharge();
        Groupe parti = GROUPES.remove(cle(nom));
        if (parti == null) {
            return false;
        }
        sauver();
        return true;
    }

    /**
     * Rebuilds the whole file from the map; it is reached only from synchronized methods.
     */
    private static void sauver() {
        JsonObject racine = new JsonObject();
        for (Groupe g : GROUPES.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("fondateur", g.fondateur().toString());
            JsonArray m = new JsonArray();
            for (UUID u : g.membres()) {
                m.add(u.toString());
            }
            o.add("membres", m);
            o.addProperty("cree_le", g.creeLe());
            racine.add(g.nom(), o);
        }
        Fichiers.ecrire(FICHIER, racine);
    }

    /**
     * Malformed text gives null instead of an exception.
     */
    private static UUID uuid(String texte) {
        try {
            return UUID.fromString(texte);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
