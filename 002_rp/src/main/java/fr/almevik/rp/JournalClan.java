package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Le journal du clan : trésor, territoire, membres, sanctions, élections. */
public final class JournalClan {

    public static final String FICHIER = "clans-journal.json";

    /**
     * Each clan keeps at most 500 lines. The oldest line is dropped first.
     */
    private static final int MAX = 500;
    private JournalClan() {}

    /** Catégorie d'écriture. */
    public enum Categorie {
        TRESOR("trésor"), TERRITOIRE("territoire"), MEMBRES("membres"), SANCTIONS("sanctions"), ELECTION("élection");

        public final String libelle;

        Categorie(String libelle) {
            this.libelle = libelle;
        }

        public static Categorie parNom(String nom) {
            // This matches the enum name, not libelle, because sauver writes name(). Renaming a
            // libelle leaves old files readable. An unknown name reads as MEMBRES.
            for (Categorie c : values()) if (c.name().equalsIgnoreCase(nom)) return c;
            return MEMBRES;
        }
    }

    /**
     * Une ligne de l'écriture. {@code montant} positif = entrée dans la caisse, négatif = sortie, {@code 0} ne
     * touche à rien : une décision plutôt qu'une dépense.
     */
    public record Ligne(String auteur, String rang, Categorie categorie, String action, long montant, long quand) {
        public boolean entree() {
            return montant > 0;
        }

        public boolean sortie() {
            return montant < 0;
        }
    }

    private static final Map<String, Deque<Ligne>> LIGNES = new HashMap<>();
    private static boolean charge;

    public static synchronized void charger() {
        LIGNES.clear();
        JsonObject racine = Fichiers.lire(FICHIER);
        for (var e : racine.entrySet()) {
            // A clan whose value is not an array, or a line that is not an object, is skipped. The
            // rest of the file still loads.
            if (!e.getValue().isJsonArray()) continue;
            Deque<Ligne> file = new ArrayDeque<>();
            for (JsonElement l : e.getValue().getAsJsonArray()) {
                if (!l.isJsonObject()) continue;
                JsonObject o = l.getAsJsonObject();
                file.add(new Ligne(
                        texte(o, "auteur"), texte(o, "rang"), Categorie.parNom(texte(o, "categorie")),
                        texte(o, "action"), nombre(o, "montant"), nombre(o, "quand")));
            }
            // A clan with an empty array is still kept, with an empty deque.
            LIGNES.put(e.getKey(), file);
        }
        // The flag is set only after a full read. If reading throws, the next call tries again.
        charge = true;
    }

    private static void assurerCharge() {
        if (!charge) charger();
    }

    /** Une entrée ou une sortie de la caisse — l'effet de la décision. */
    public static synchronized void noter(String faction, String auteur, Categorie categorie, String action,
                                          long montant) {
        // Cash entries have no rank, so they are written with an empty one.
        noter(faction, auteur, "", categorie, action, montant);
    }

    /** Toute décision, avec ou sans effet sur la caisse. */
    public static synchronized void noter(String faction, String auteur, String rang, Categorie categorie,
                                          String action, long montant) {
        assurerCharge();
        Deque<Ligne> file = LIGNES.computeIfAbsent(faction, f -> new ArrayDeque<>());
        file.addLast(new Ligne(auteur, rang, categorie, action, montant, System.currentTimeMillis()));
        while (file.size() > MAX) file.removeFirst();
        sauver();
    }

    /** Le clan a changé de nom : son journal suit sous le nouveau nom. */
    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        Deque<Ligne> lignes = LIGNES.remove(ancien);
        if (lignes == null) return;
        // Any journal already stored under the new name is replaced, not merged.
        LIGNES.put(nouveau, lignes);
        sauver();
    }

    /** Les plus récentes, du plus récent au plus vieux. Tout : entrées et sorties mêlées, sans filtre. */
    public static synchronized List<Ligne> dernieres(String faction, int combien) {
        return dernieres(faction, combien, null);
    }

    /**
     * Les plus récentes lignes d'une catégorie, du plus récent au plus vieux — {@code null} prend toutes les
     * catégories. Le filtre se fait à la lecture : l'écriture garde toute l'histoire jusqu'à {@link #MAX} lignes.
     */
    public static synchronized List<Ligne> dernieres(String faction, int combien, Categorie seulement) {
        assurerCharge();
        Deque<Ligne> file = LIGNES.get(faction);
        if (file == null) return List.of();
        List<Ligne> sortie = new ArrayList<>(file.stream()
                .filter(l -> seulement == null || l.categorie() == seulement)
                .toList());
        // The filter runs before the limit, so combien counts only matching lines. For example, 10
        // lines of which 3 are TRESOR, with combien 2, give the two newest TRESOR lines.
        Collections.reverse(sortie);
        // combien 0 gives an empty list. The result is a subList view of a fresh list, so it never
        // touches the stored deque.
        return sortie.size() <= combien ? sortie : sortie.subList(0, combien);
    }

    private static void sauver() {
        JsonObject racine = new JsonObject();
        for (var e : LIGNES.entrySet()) {
            JsonArray a = new JsonArray();
            for (Ligne l : e.getValue()) {
                JsonObject o = new JsonObject();
                o.addProperty("auteur", l.auteur());
                o.addProperty("rang", l.rang());
                o.addProperty("categorie", l.categorie().name());
                o.addProperty("action", l.action());
                o.addProperty("montant", l.montant());
                o.addProperty("quand", l.quand());
                a.add(o);
            }
            racine.add(e.getKey(), a);
        }
        Fichiers.ecrire(FICHIER, racine);
    }

    private static String texte(JsonObject o, String cle) {
        JsonElement e = o.get(cle);
        // A missing key, null or a nested object reads as an empty string.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static long nombre(JsonObject o, String cle) {
        JsonElement e = o.get(cle);
        try {
            // A text value that is not a number makes getAsLong throw. The catch turns it into 0,
            // the same as a missing key.
            return e != null && e.isJsonPrimitive() ? e.getAsLong() : 0L;
        } catch (RuntimeException ignore) {
            return 0L;
        }
    }
}
