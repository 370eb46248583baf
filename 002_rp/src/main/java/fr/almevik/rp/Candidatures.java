/*
 * Keeps pending clan applications in memory, keyed by player UUID, and mirrors them to a JSON
 * file. Every public method is synchronized and loads the file lazily on first use through
 * assurerCharge. Each call that changes the map rewrites the whole file. On reading, keys that are
 * not UUIDs and values that are not objects are skipped, a missing text field becomes an empty
 * string and a missing timestamp becomes 0.
 */
package fr.almevik.rp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Les <b>candidatures</b> à un clan — {@code clans-demandes.json}.
 *
 * <p>Un joueur ne peut avoir qu'une seule demande à la fois : en déposer une nouvelle
 * remplace l'ancienne.
 */
public final class Candidatures {

    public static final String FICHIER = "clans-demandes.json";

    public record Demande(UUID joueur, String faction, String nom, long deposeeLe) {
    }

    /**
     * Insertion order is kept, so sauver writes entries in the order they were first put; pour
     * sorts its own copy anyway.
     */
    private static final Map<UUID, Demande> DEMANDES = new LinkedHashMap<>();
    private static boolean charge = false;

    private Candidatures() {
    }

    public static synchronized void charger() {
        // Clearing first makes charger a full reload, so entries gone from the file also leave
        // memory.
        DEMANDES.clear();
        JsonObject racine = Fichiers.lire(FICHIER);
        for (Map.Entry<String, JsonElement> e : racine.entrySet()) {
            UUID joueur = uuid(e.getKey());
            if (joueur == null || !e.getValue().isJsonObject()) {
                continue;
            }
            JsonObject o = e.getValue().getAsJsonObject();
            DEMANDES.put(joueur, new Demande(joueur, texte(o, "faction"), texte(o, "nom"),
                    o.has("deposee_le") ? o.get("deposee_le").getAsLong() : 0));
        }
        charge = true;
        AlmeVikRp.LOG.info("candidatures chargees : {}", DEMANDES.size());
    }

    private static void assurerCharge() {
        if (!charge) {
            charger();
        }
    }

    public static synchronized Demande de(UUID joueur) {
        assurerCharge();
        return DEMANDES.get(joueur);
    }

    /** Les candidats d'un clan, du premier déposé au dernier. */
    public static synchronized List<Demande> pour(String faction) {
        assurerCharge();
        String canonique = AlmeVikRp.Config.canonique(faction);
        List<Demande> sortie = new ArrayList<>();
        for (Demande d : DEMANDES.values()) {
            // When canonique returns null the name is compared as given, so "loups" still matches
            // a stored "Loups", ignoring case.
            if (d.faction().equalsIgnoreCase(canonique == null ? faction : canonique)) {
                sortie.add(d);
            }
        }
        // Entries with a missing timestamp (0) come first; the list sort is stable, so ties keep
        // map order.
        sortie.sort((a, b) -> Long.compare(a.deposeeLe(), b.deposeeLe()));
        return sortie;
    }

    /** Un clan a été renommé : ses candidatures pendantes le suivent. */
    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        boolean change = false;
        for (Map.Entry<UUID, Demande> e : DEMANDES.entrySet()) {
            Demande d = e.getValue();
            // Unlike pour, the old name is matched as given, without canonical lookup.
            if (d.faction().equalsIgnoreCase(ancien)) {
                e.setValue(new Demande(d.joueur(), nouveau, d.nom(), d.deposeeLe()));
                change = true;
            }
        }
        if (change) {
            sauver();
        }
    }

    public static synchronized void deposer(Demande demande) {
        assurerCharge();
        // Putting under the same player key replaces that player's earlier request.
        DEMANDES.put(demande.joueur(), demande);
        sauver();
    }

    public static synchronized boolean retirer(UUID joueur) {
        assurerCharge();
        boolean avait = DEMANDES.remove(joueur) != null;
        if (avait) {
            sauver();
        }
        return avait;
    }

    /**
     * Called only from synchronized methods, so it runs while holding the class lock.
     */
    private static void sauver() {
        JsonObject racine = new JsonObject();
        for (Demande d : DEMANDES.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("faction", d.faction());
            o.addProperty("nom", d.nom());
            o.addProperty("deposee_le", d.deposeeLe());
            racine.add(d.joueur().toString(), o);
        }
        Fichiers.ecrire(FICHIER, racine);
    }

    private static String texte(JsonObject o, String cle) {
        JsonElement e = o.get(cle);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static UUID uuid(String texte) {
        try {
            return UUID.fromString(texte);
        } catch (IllegalArgumentException e) {
            AlmeVikRp.LOG.warn("identifiant illisible dans {} : {}", FICHIER, texte);
            // The null makes charger skip this entry instead of failing the whole load.
            return null;
        }
    }
}
