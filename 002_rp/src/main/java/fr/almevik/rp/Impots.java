package fr.almevik.rp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Les impôts levés par les clans auprès de leurs membres.
 *
 * Chaque membre répond une seule fois : il paie ou il refuse. Un impôt au plus par
 * faction, persisté dans impots.json.
 */
public final class Impots {

    /**
     * State file name, written through `Fichiers` by `sauver`.
     */
    public static final String FICHIER = "impots.json";

    /** La réponse d'un membre à l'impôt en cours. */
    public enum Reponse { PAYE, REFUSE }

    /**
     * Un impôt en cours pour une faction.
     *
     * @param faction   La faction qui impose.
     * @param montant   Montant par membre (en capsules).
     * @param motif     Le motif affiché aux joueurs.
     * @param auteur    Le nom de celui qui a levé l'impôt.
     * @param leveLe    Moment de la levée (epoch ms).
     * @param reponses  La réponse de chaque membre (UUID → PAYE/REFUSE).
     */
    public record Impot(
            String faction,
            int montant,
            String motif,
            String auteur,
            long leveLe,
            Map<UUID, Reponse> reponses
    ) {
        /**
         * Only payers count: an amount of 50 with three PAYE answers gives 150. Refusals add
         * nothing.
         */
        public int recolte() {
            int t = 0;
            for (Reponse r : reponses.values()) if (r == Reponse.PAYE) t += montant;
            return t;
        }

        public int combien(Reponse quoi) {
            int n = 0;
            for (Reponse r : reponses.values()) if (r == quoi) n++;
            return n;
        }
    }

    /**
     * Keyed by clan id (« Faction:Nom » for a band). Insertion order sets the order of `tous()` and of the saved
     * file.
     */
    private static final Map<String, Impot> IMPOTS = new LinkedHashMap<>();
    private static boolean charge;

    /**
     * Static-only class.
     */
    private Impots() {
    }

    /* ═════════════════════════════ chargement ═════════════════════════════ */

    public static synchronized void charger() {
        // Clearing first makes a reload replace the levies rather than merge into them.
        IMPOTS.clear();
        JsonObject racine = Fichiers.lire(FICHIER);
        for (Map.Entry<String, JsonElement> e : racine.entrySet()) {
            // Entries that are not objects are skipped silently.
            if (!e.getValue().isJsonObject()) continue;
            JsonObject o = e.getValue().getAsJsonObject();
            Map<UUID, Reponse> reponses = new LinkedHashMap<>();
            if (o.has("reponses") && o.get("reponses").isJsonObject()) {
                for (Map.Entry<String, JsonElement> r : o.getAsJsonObject("reponses").entrySet()) {
                    UUID u = uuid(r.getKey());
                    // Keys that are not UUIDs are dropped.
                    if (u == null) continue;
                    try {
                        // `valueOf` is case-sensitive. Any other text is dropped.
                        reponses.put(u, Reponse.valueOf(r.getValue().getAsString()));
                    } catch (RuntimeException ignore) {
                        // une réponse illisible est ignorée
                    }
                }
            }
            try {
                // `montant` is required. If it is missing or unreadable, the whole levy is skipped
                // with a warning. The other fields default.
                IMPOTS.put(e.getKey(), new Impot(e.getKey(),
                        o.get("montant").getAsInt(),
                        o.has("motif") ? o.get("motif").getAsString() : "",
                        o.has("auteur") ? o.get("auteur").getAsString() : "",
                        o.has("leve_le") ? o.get("leve_le").getAsLong() : 0,
                        Map.copyOf(reponses)));
            } catch (RuntimeException e1) {
                AlmeVikRp.LOG.warn("impot illisible pour {} — ignore", e.getKey());
            }
        }
        charge = true;
    }

    private static void assurerCharge() {
        if (!charge) charger();
    }

    /* ═════════════════════════════ accès ═════════════════════════════ */

    /** L'impôt en cours pour une faction, ou null si aucun n'est levé. */
    public static synchronized Impot enCours(String faction) {
        assurerCharge();
        return IMPOTS.get(faction);
    }

    public static synchronized List<Impot> tous() {
        assurerCharge();
        // Returns a copy, so callers cannot change the map.
        return new ArrayList<>(IMPOTS.values());
    }

    /* ═════════════════════════════ écritures ═════════════════════════════ */

    /** Lève un impôt pour une faction — si elle n'en a pas déjà un en cours. Renvoie une erreur, ou null. */
    public static synchronized String lever(String faction, int montant, String motif, String auteur) {
        assurerCharge();
        String canonique = faction;
        if (canonique == null) return "faction inconnue";
        if (IMPOTS.containsKey(canonique)) return "un impôt court déjà — clos-le d'abord (/clan impot clore)";
        int plafond = AlmeVikRp.Config.IMPOT_MAX.get();
        // A ceiling of zero or less means no ceiling.
        if (plafond > 0 && montant > plafond) return "le maximum est de " + plafond + " capsules par membre";
        IMPOTS.put(canonique, new Impot(canonique, montant, motif, auteur, System.currentTimeMillis(), Map.of()));
        sauver();
        return null;
    }

    /** Réponse d'un membre à l'impôt. Un membre ne répond qu'une fois. */
    public static synchronized String repondre(UUID membre, String faction, Reponse quoi) {
        assurerCharge();
        Impot i = IMPOTS.get(faction);
        if (i == null) return "aucun impôt en cours";
        // The first answer is final.
        if (i.reponses().containsKey(membre)) return "tu as déjà répondu";
        // Rebuilt because the stored answers are an immutable copy.
        Map<UUID, Reponse> r = new LinkedHashMap<>(i.reponses());
        r.put(membre, quoi);
        IMPOTS.put(i.faction(), new Impot(i.faction(), i.montant(), i.motif(), i.auteur(), i.leveLe(), Map.copyOf(r)));
        sauver();
        return null;
    }

    /** Reporte l'impôt d'une faction renommée sous son nouveau nom. */
    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        // The names are used as given, not canonicalised, so `ancien` must be the exact stored
        // key.
        Impot i = IMPOTS.remove(ancien);
        if (i != null) {
            IMPOTS.put(nouveau, new Impot(nouveau, i.montant(), i.motif(), i.auteur(), i.leveLe(), i.reponses()));
            sauver();
        }
    }

    /** Clôt l'impôt d'une faction et le renvoie, ou null s'il n'y en avait pas. */
    public static synchronized Impot clore(String faction) {
        assurerCharge();
        Impot parti = IMPOTS.remove(faction);
        if (parti != null) sauver();
        return parti;
    }

    /* ═════════════════════════════ persistance ═════════════════════════════ */

    private static void sauver() {
        JsonObject racine = new JsonObject();
        for (Impot i : IMPOTS.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("montant", i.montant());
            o.addProperty("motif", i.motif());
            o.addProperty("auteur", i.auteur());
            o.addProperty("leve_le", i.leveLe());
            JsonObject r = new JsonObject();
            // UUID string and enum name, which is exactly what `charger` reads back.
            i.reponses().forEach((u, v) -> r.addProperty(u.toString(), v.name()));
            o.add("reponses", r);
            racine.add(i.faction(), o);
        }
        Fichiers.ecrire(FICHIER, racine);
    }

    private static UUID uuid(String texte) {
        try {
            return UUID.fromString(texte);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
