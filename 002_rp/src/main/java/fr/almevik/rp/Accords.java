/*
 * Keeps two in-memory lists of immutable records, signed agreements and pending proposals, and
 * mirrors them to accords.json. Each entry is keyed by an object and an unordered,
 * case-insensitive pair of parties. Every entry point first calls assurerCharge, so the file is
 * read on first use, and each change rewrites the whole file through sauver. A proposal becomes an
 * agreement only when its recipient calls accepter. Signing and denouncing are reported to
 * Renommee for both parties.
 */
package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Accords entre deux parties sur un taux.
 *
 * <p>Un accord porte un <em>objet</em> — <code>taxe</code> ou <code>interets</code> — et une paire
 * de parties ; un seul par objet et par paire, dans un sens ou dans l'autre. Il remplace le taux
 * par défaut demandé par l'appelant.</p>
 *
 * <p>Offrir stocke une <em>proposition</em>, et seule l'autre partie peut l'accepter ou la
 * refuser.</p>
 */
public final class Accords {

    public static final String FICHIER = "accords.json";

    /** Objets connus. */
    public static final String TAXE = "taxe", INTERETS = "interets";

    /** Le nom de la banque en tant que partie. */
    public static final String BANQUE = "Banque";

    /**
     * When created by accepter, partieA is the proposer, partieB the acceptor, and signeLe is
     * System.currentTimeMillis at acceptance.
     */
    public record Accord(String objet, String partieA, String partieB, int taux, long signeLe) {
        /**
         * The object must match exactly, while parties match ignoring case and order, so ("taxe",
         * "bob", "Alice") matches an Accord("taxe", "alice", "Bob", …).
         */
        public boolean concerne(String objet, String a, String b) {
            return this.objet.equals(objet)
                    && ((partieA.equalsIgnoreCase(a) && partieB.equalsIgnoreCase(b))
                        || (partieA.equalsIgnoreCase(b) && partieB.equalsIgnoreCase(a)));
        }
    }

    /**
     * de is the proposer and a is the only party allowed to accept or refuse.
     */
    public record Proposition(String objet, String de, String a, int taux, long proposeeLe) {
        /**
         * Direction is ignored, so a counter-offer from the recipient replaces the pending
         * proposal instead of sitting beside it.
         */
        public boolean memeTable(String objet, String x, String y) {
            return this.objet.equals(objet)
                    && ((this.de.equalsIgnoreCase(x) && this.a.equalsIgnoreCase(y))
                        || (this.de.equalsIgnoreCase(y) && this.a.equalsIgnoreCase(x)));
        }
    }

    /**
     * The rule of one entry per object and pair is kept by removeIf before each add, not by the
     * list; entries read by charger are not deduplicated, and lookups return the first match in
     * list order.
     */
    private static final List<Accord> ACCORDS = new ArrayList<>();
    private static final List<Proposition> PROPOSITIONS = new ArrayList<>();
    /**
     * Set only at the end of charger and never reset, so later reloads happen only through an
     * explicit charger call.
     */
    private static boolean charge = false;

    private Accords() {
    }

    // ------------------------------------------------------------------
    //  Lectures
    // ------------------------------------------------------------------

    /** Le taux convenu entre ces deux parties sur cet objet, ou le défaut. */
    public static synchronized int taux(String objet, String a, String b, int defaut) {
        assurerCharge();
        for (Accord acc : ACCORDS) {
            if (acc.concerne(objet, a, b)) return acc.taux();
        }
        return defaut;
    }

    /** L'accord lui-même, s'il existe, sinon {@code null}. */
    public static synchronized Accord accord(String objet, String a, String b) {
        assurerCharge();
        for (Accord acc : ACCORDS) {
            if (acc.concerne(objet, a, b)) return acc;
        }
        return null;
    }

    /** La proposition en attente sur cet objet entre ces deux parties, dans un sens ou l'autre. */
    public static synchronized Proposition proposition(String objet, String a, String b) {
        assurerCharge();
        for (Proposition p : PROPOSITIONS) {
            if (p.memeTable(objet, a, b)) return p;
        }
        return null;
    }

    /** Les propositions qui attendent une réponse de cette partie. */
    public static synchronized List<Proposition> recues(String partie) {
        assurerCharge();
        List<Proposition> sortie = new ArrayList<>();
        for (Proposition p : PROPOSITIONS) {
            // Only proposals waiting on this party are listed; those it sent itself are left out.
            if (p.a().equalsIgnoreCase(partie)) sortie.add(p);
        }
        return sortie;
    }

    /** Les accords en vigueur qui engagent cette partie. */
    public static synchronized List<Accord> de(String partie) {
        assurerCharge();
        List<Accord> sortie = new ArrayList<>();
        for (Accord acc : ACCORDS) {
            if (acc.partieA().equalsIgnoreCase(partie) || acc.partieB().equalsIgnoreCase(partie)) sortie.add(acc);
        }
        return sortie;
    }

    // ------------------------------------------------------------------
    //  Écritures : renvoient null en cas de succès, sinon le motif du refus
    // ------------------------------------------------------------------

    public static synchronized String proposer(String objet, String de, String a, int taux, int plafond) {
        assurerCharge();
        // A plafond of 0 or less disables the upper bound: a taux of 15 is refused with plafond 10
        // but accepted with plafond 0.
        if (taux < 0 || (plafond > 0 && taux > plafond)) return "le taux doit être entre 0 et " + plafond + " %";
        if (de.equalsIgnoreCase(a)) return "on ne négocie pas avec soi-même";
        // Any pending offer on the same table, in either direction, is dropped first; an existing
        // agreement stays in force until a new proposal is accepted.
        PROPOSITIONS.removeIf(p -> p.memeTable(objet, de, a));
        PROPOSITIONS.add(new Proposition(objet, de, a, taux, System.currentTimeMillis()));
        sauver();
        return null;
    }

    /** Un accord signé ou dénoncé se note dans la renommée des deux parties. */
    private static void noterLaRenommee(String a, String b, boolean signe) {
        Renommee.surAccord(a, b, signe);
        Renommee.surAccord(b, a, signe);
    }

    public static synchronized String accepter(String objet, String qui, String autre) {
        assurerCharge();
        // Nested call to another synchronized method; the class lock is re-entrant, so this does
        // not block.
        Proposition p = proposition(objet, qui, autre);
        if (p == null) return "aucune proposition en attente";
        // Only the recipient may accept, which stops a party from proposing and then ratifying its
        // own rate.
        if (!p.a().equalsIgnoreCase(qui)) return "c'est à l'autre partie d'accepter — tu as proposé";
        ACCORDS.removeIf(acc -> acc.concerne(objet, qui, autre));
        // The proposer becomes partieA and the recipient partieB, and the rate comes from the
        // proposal rather than from the caller.
        ACCORDS.add(new Accord(objet, p.de(), p.a(), p.taux(), System.currentTimeMillis()));
        PROPOSITIONS.removeIf(x -> x.memeTable(objet, qui, autre));
        sauver();
        // Reputation is updated after the file is saved, so the agreement is already on disk if
        // this step fails.
        noterLaRenommee(qui, autre, true);
        return null;
    }

    public static synchronized String refuser(String objet, String qui, String autre) {
        assurerCharge();
        Proposition p = proposition(objet, qui, autre);
        if (p == null) return "aucune proposition en attente";
        if (!p.a().equalsIgnoreCase(qui)) return "c'est à l'autre partie de refuser — tu as proposé";
        PROPOSITIONS.removeIf(x -> x.memeTable(objet, qui, autre));
        sauver();
        return null;
    }

    public static synchronized boolean denoncer(String objet, String qui, String autre) {
        assurerCharge();
        // When nothing matches, it returns false without saving or touching reputation.
        boolean fait = ACCORDS.removeIf(acc -> acc.concerne(objet, qui, autre));
        if (fait) {
            sauver();
            noterLaRenommee(qui, autre, false);
        }
        return fait;
    }

    /** Une partie renommée : ses accords et propositions suivent le nouveau nom. */
    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        // Records are immutable, so every entry is rebuilt with the name swapped
        // case-insensitively in either slot, keeping taux and timestamps.
        List<Accord> nouveauxAccords = new ArrayList<>();
        for (Accord acc : ACCORDS) {
            nouveauxAccords.add(new Accord(acc.objet(),
                    acc.partieA().equalsIgnoreCase(ancien) ? nouveau : acc.partieA(),
                    acc.partieB().equalsIgnoreCase(ancien) ? nouveau : acc.partieB(),
                    acc.taux(), acc.signeLe()));
        }
        ACCORDS.clear();
        ACCORDS.addAll(nouveauxAccords);
        List<Proposition> nouvellesPropositions = new ArrayList<>();
        for (Proposition p : PROPOSITIONS) {
            nouvellesPropositions.add(new Proposition(p.objet(),
                    p.de().equalsIgnoreCase(ancien) ? nouveau : p.de(),
                    p.a().equalsIgnoreCase(ancien) ? nouveau : p.a(),
                    p.taux(), p.proposeeLe()));
        }
        PROPOSITIONS.clear();
        PROPOSITIONS.addAll(nouvellesPropositions);
        sauver();
    }

    /** Efface tous les accords et propositions qui concernent cette partie. */
    public static synchronized void effacerAvec(String partie) {
        assurerCharge();
        // Entries are removed without any reputation update, unlike denoncer.
        ACCORDS.removeIf(acc -> acc.partieA().equalsIgnoreCase(partie) || acc.partieB().equalsIgnoreCase(partie));
        PROPOSITIONS.removeIf(p -> p.de().equalsIgnoreCase(partie) || p.a().equalsIgnoreCase(partie));
        sauver();
    }

    // ------------------------------------------------------------------
    //  Disque
    // ------------------------------------------------------------------

    private static void assurerCharge() {
        // Not synchronized itself; every caller already holds the class lock.
        if (!charge) charger();
    }

    /**
     * Clears memory before reading, so an explicit call discards unsaved state and replaces it
     * with the file contents.
     */
    public static synchronized void charger() {
        ACCORDS.clear();
        PROPOSITIONS.clear();
        JsonObject o = Fichiers.lire(FICHIER);
        if (o.has("accords") && o.get("accords").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("accords")) {
                // A missing field, a wrong type or a non-object element throws here; only that
                // entry is skipped and the rest still load.
                try {
                    JsonObject a = e.getAsJsonObject();
                    ACCORDS.add(new Accord(a.get("objet").getAsString(), a.get("a").getAsString(),
                            a.get("b").getAsString(), a.get("taux").getAsInt(), a.get("signe_le").getAsLong()));
                } catch (RuntimeException ignoree) {
                }
            }
        }
        if (o.has("propositions") && o.get("propositions").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("propositions")) {
                try {
                    JsonObject p = e.getAsJsonObject();
                    PROPOSITIONS.add(new Proposition(p.get("objet").getAsString(), p.get("de").getAsString(),
                            p.get("a").getAsString(), p.get("taux").getAsInt(), p.get("proposee_le").getAsLong()));
                } catch (RuntimeException ignoree) {
                }
            }
        }
        // Set even when the arrays are absent, so an empty or fresh file yields empty lists rather
        // than another read on the next call.
        charge = true;
    }

    /**
     * Writes a full snapshot each time; the on-disk keys are a/b for agreements and de/a for
     * proposals, which charger must match.
     */
    private static synchronized void sauver() {
        JsonObject o = new JsonObject();
        JsonArray acc = new JsonArray();
        for (Accord a : ACCORDS) {
            JsonObject x = new JsonObject();
            x.addProperty("objet", a.objet());
            x.addProperty("a", a.partieA());
            x.addProperty("b", a.partieB());
            x.addProperty("taux", a.taux());
            x.addProperty("signe_le", a.signeLe());
            acc.add(x);
        }
        o.add("accords", acc);
        JsonArray prop = new JsonArray();
        for (Proposition p : PROPOSITIONS) {
            JsonObject x = new JsonObject();
            x.addProperty("objet", p.objet());
            x.addProperty("de", p.de());
            x.addProperty("a", p.a());
            x.addProperty("taux", p.taux());
            x.addProperty("proposee_le", p.proposeeLe());
            prop.add(x);
        }
        o.add("propositions", prop);
        Fichiers.ecrire(FICHIER, o);
    }

    /** Les taux des accords, par clé {@code objet:partieA<->partieB}. */
    static synchronized Map<String, Integer> tableDesTaux() {
        assurerCharge();
        Map<String, Integer> m = new LinkedHashMap<>();
        // The key keeps stored order and case, so the same pair stored as A/B and as B/A yields
        // two keys; a repeated key keeps its first position and takes the later rate.
        for (Accord a : ACCORDS) m.put(a.objet() + ":" + a.partieA() + "<->" + a.partieB(), a.taux());
        return m;
    }
}
