/*
 * Keeps, for each community id, the set of factions it agrees to lend to, stored in preteurs.json
 * as an object mapping each id to an array of faction names. The public methods are synchronized,
 * and each loads the file on first use through assurerCharge. decider, renommer and dissoudre
 * rewrite the whole file through sauver after each change they make. decider checks the community
 * and the faction before adding or removing a lender.
 */
package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Les communautés indépendantes qui acceptent de prêter à une faction.
 */
public final class PreteursNeutres {
    public static final String FICHIER = "preteurs.json";

    /** Identifiant du clan → factions créancières admises. */
    private static final Map<String, Set<String>> ACCORDS = new LinkedHashMap<>();
    private static boolean charge = false;

    private PreteursNeutres() {}

    public static synchronized boolean accepte(String ville, String faction) {
        assurerCharge();
        Set<String> s = ACCORDS.get(ville);

        // The faction is canonicalised before lookup, so spelling variants of one faction match
        // the same stored entry.
        return s != null && s.contains(AlmeVikRp.Config.canonique(faction));
    }

    public static synchronized Set<String> pour(String ville) {
        assurerCharge();

        // Returns a copy, so callers cannot change the stored set.
        return new LinkedHashSet<>(ACCORDS.getOrDefault(ville, Set.of()));
    }

    /**
     * Une communauté indépendante autorise ou retire un prêt entrant.
     * @return null si c'est fait, sinon un message clair.
     */
    public static synchronized String decider(Clan ville, String faction, boolean oui) {
        assurerCharge();
        if (ville == null) return "cette ville n'existe pas";
        // Only a confederated community may decide; a faction's own towns are refused here.
        if (!Clans.confederee(ville.faction())) {
            return "seule une communauté indépendante décide de prêter — une faction prête déjà à ses propres villes";
        }
        String f = AlmeVikRp.Config.canonique(faction);
        if (f == null) return "cette faction n'existe pas";
        Set<String> s = ACCORDS.computeIfAbsent(ville.id(), k -> new LinkedHashSet<>());

        if (oui) {
            if (!s.add(f)) return ville.nom() + " prête déjà à " + f;
        } else if (!s.remove(f)) {
            return ville.nom() + " ne prête pas à " + f;
        }
        // A community left with no lenders is dropped, so the file never keeps an empty array from
        // a withdrawal.
        if (s.isEmpty()) ACCORDS.remove(ville.id());
        sauver();
        return null;
    }

    /** Reporte les accords d'un identifiant de ville sur son nouvel identifiant. */
    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        Set<String> s = ACCORDS.remove(ancien);
        if (s != null) {
            ACCORDS.put(nouveau, s);
            sauver();
        }
    }

    public static synchronized void dissoudre(String ville) {
        assurerCharge();
        if (ACCORDS.remove(ville) != null) sauver();
    }

    private static void assurerCharge() {
        if (!charge) charger();
    }

    public static synchronized void charger() {
        ACCORDS.clear();
        // The flag is raised before reading, so a read failure does not make every later call
        // retry the load.
        charge = true;
        JsonObject racine = Fichiers.lire(FICHIER);

        for (Map.Entry<String, JsonElement> e : racine.entrySet()) {
            try {
                Set<String> s = new LinkedHashSet<>();
                for (JsonElement x : e.getValue().getAsJsonArray()) s.add(x.getAsString());
                // Empty arrays are skipped, which matches how decider drops empty sets.
                if (!s.isEmpty()) ACCORDS.put(e.getKey(), s);
            } catch (RuntimeException ignorés) {
                // Une entrée illisible est ignorée ; les autres communautés gardent leurs accords.
            }
        }
    }

    private static synchronized void sauver() {
        JsonObject racine = new JsonObject();
        ACCORDS.forEach((ville, s) -> {
            JsonArray a = new JsonArray();
            s.forEach(a::add);
            racine.add(ville, a);
        });
        Fichiers.ecrire(FICHIER, racine);
    }
}
