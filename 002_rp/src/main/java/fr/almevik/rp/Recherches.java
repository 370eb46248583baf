package fr.almevik.rp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Les avis de recherche, par voleur et par clan, jusqu'à leur expiration.
 *
 * <p>Aucun timer : un avis expiré cesse de compter dès que l'heure de lecture
 * dépasse son échéance.
 *
 * <p>Persistance dans `recherches.json` (voleur UUID → clan → expiration epoch
 * millis).
 */
public final class Recherches {

    private Recherches() {}

    public static final String FICHIER = "recherches.json";

    /** voleur → clan lésé → expiration (epoch ms). */
    private static final Map<UUID, Map<String, Long>> PAR_VOLEUR = new HashMap<>();
    private static boolean charge = false;

    private static synchronized void assurerCharge() {
        // The flag is set before reading, so a missing or unreadable file is not retried on every
        // call. charger() resets it.
        if (charge) return;
        charge = true;
        JsonObject racine;
        // An unreadable file is treated as an empty one.
        try { racine = Fichiers.lire(FICHIER); } catch (RuntimeException e) { racine = null; }
        if (racine == null) return;
        for (Map.Entry<String, JsonElement> e : racine.entrySet()) {
            try {
                UUID voleur = UUID.fromString(e.getKey());
                Map<String, Long> clans = new HashMap<>();
                // One bad value drops that voleur's whole entry.
                for (Map.Entry<String, JsonElement> c : e.getValue().getAsJsonObject().entrySet()) {
                    clans.put(c.getKey(), c.getValue().getAsLong());
                }
                PAR_VOLEUR.put(voleur, clans);
            } catch (RuntimeException ignore) {
                // une entrée corrompue n'empêche pas le reste de charger
            }
        }
    }

    private static void sauver() {
        JsonObject racine = new JsonObject();
        for (Map.Entry<UUID, Map<String, Long>> e : PAR_VOLEUR.entrySet()) {
            JsonObject clans = new JsonObject();
            for (Map.Entry<String, Long> c : e.getValue().entrySet()) clans.addProperty(c.getKey(), c.getValue());
            racine.add(e.getKey().toString(), clans);
        }
        try {
            Fichiers.ecrire(FICHIER, racine);
        } catch (RuntimeException ignore) {
            // échec d'écriture ignoré : l'état en mémoire reste valable
        }
    }

    // ==================================================================
    // Pose et levée
    // ==================================================================

    /** Porte l'avis jusqu'à cette heure — jamais en deçà de l'échéance déjà posée. */
    public static synchronized void marquer(UUID voleur, String clan, long jusqua) {
        if (voleur == null || clan == null) return;
        assurerCharge();
        Map<String, Long> clans = PAR_VOLEUR.computeIfAbsent(voleur, v -> new HashMap<>());
        long avant = clans.getOrDefault(clan, 0L);
        // Only extends. An earlier or equal time changes nothing and skips the write.
        if (jusqua > avant) {
            clans.put(clan, jusqua);
            sauver();
        }
    }

    /** Efface un avis seulement si son échéance est exactement celle donnée. */
    public static synchronized void effacer(UUID joueur, String clan, long jusqua) {
        if (joueur == null || clan == null) return;
        assurerCharge();
        Map<String, Long> clans = PAR_VOLEUR.get(joueur);
        if (clans == null) return;
        Long pose = clans.get(clan);
        // Exact match only. A caller holding an older deadline cannot erase an avis that has since
        // been extended. pose is unboxed for the comparison.
        if (pose == null || pose != jusqua) return;
        clans.remove(clan);
        // Empty inner maps are dropped so the file keeps no voleurs without an avis.
        if (clans.isEmpty()) PAR_VOLEUR.remove(joueur);
        sauver();
    }

    // ==================================================================
    // Lecture
    // ==================================================================

    /** Le voleur est-il encore recherché par ce clan à cet instant ? */
    public static synchronized boolean recherche(UUID joueur, String clan, long maintenant) {
        if (joueur == null || clan == null) return false;
        assurerCharge();
        Map<String, Long> clans = PAR_VOLEUR.get(joueur);
        if (clans == null) return false;
        Long jusqua = clans.get(clan);
        // Strict comparison: at exactly the deadline the avis no longer counts, as in purger's j
        // <= maintenant.
        return jusqua != null && jusqua > maintenant;
    }

    /** {@link #recherche(UUID, String, long)} à l'heure actuelle. */
    public static boolean recherche(UUID joueur, String clan) {
        return recherche(joueur, clan, System.currentTimeMillis());
    }

    /** Millisecondes restantes à cet avis (0 = aucun ou échu). */
    public static synchronized long reste(UUID joueur, String clan, long maintenant) {
        assurerCharge();
        Map<String, Long> clans = PAR_VOLEUR.get(joueur);
        Long jusqua = clans == null ? null : clans.get(clan);
        // Example: deadline 10000 and now 7000 gives 3000; now 12000 gives 0.
        return jusqua == null ? 0 : Math.max(0, jusqua - maintenant);
    }

    // ==================================================================
    // Maintenance
    // ==================================================================

    /** Un clan renommé garde ses avis (la plus longue échéance l'emporte). */
    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        boolean change = false;
        for (Map<String, Long> clans : PAR_VOLEUR.values()) {
            Long j = clans.remove(ancien);
            if (j != null) {
                // If the new name already had an avis for this voleur, the later deadline is kept.
                clans.merge(nouveau, j, Math::max);
                change = true;
            }
        }
        if (change) sauver();
    }

    /** Recharge le magasin depuis le fichier. */
    public static synchronized void charger() {
        PAR_VOLEUR.clear();
        charge = false;
        assurerCharge();
    }

    /* Efface tous les avis posés par ce clan. */
    public static synchronized void oublierClan(String clan) {
        assurerCharge();
        boolean change = false;
        // This can leave voleurs with an empty map; purger removes them.
        for (Map<String, Long> clans : PAR_VOLEUR.values()) change |= clans.remove(clan) != null;
        if (change) sauver();
    }

    /** Efface les avis échus et les voleurs sans avis. */
    public static synchronized void purger(long maintenant) {
        assurerCharge();
        boolean change = false;
        Iterator<Map.Entry<UUID, Map<String, Long>>> it = PAR_VOLEUR.entrySet().iterator();
        while (it.hasNext()) {
            Map<String, Long> clans = it.next().getValue();
            // removeIf on the values view deletes the entries from the inner map itself.
            change |= clans.values().removeIf(j -> j <= maintenant);
            if (clans.isEmpty()) { it.remove(); change = true; }
        }
        if (change) sauver();
    }
}
