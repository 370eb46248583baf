package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Les prêts qui lient clans, factions et joueurs.
 */
public final class Prets {
    public static final String FICHIER = "prets.json";

    /** Nom du créancier « Banque ». */
    public static final String BANQUE = "Banque";

    /**
     * Intérêt dû sur un nombre de jours : le taux hebdomadaire est réparti sur
     * sept jours, et le résultat est arrondi à la cap supérieure.
     * @param capital le capital prêté
     * @param tauxSemaine le taux, en pourcents par semaine
     * @param jours le nombre de jours à facturer
     * @return l'intérêt dû, en caps entières
     */
    public static long interets(long capital, int tauxSemaine, long jours) {
        if (capital <= 0L || tauxSemaine <= 0 || jours <= 0L) return 0L;

        // The rate is in percent per week, so the divisor is 100 × 7 = 700. Adding 699 rounds up:
        // 1000 caps at 5 % for 3 days gives 15000/700 = 21.43, billed as 22. The product capital ×
        // taux × jours must fit in a long.
        return (capital * tauxSemaine * jours + 699L) / 700L;
    }

    /**
     * Un prêt est en défaut dès que les intérêts impayés atteignent une semaine
     * d'intérêts sur le capital.
     */
    public static boolean enDefaut(Pret p) {
        // The threshold is one week of interest, rounded up: 1000 at 5 % defaults from 50 caps
        // unpaid. Zero-rate loans never default.
        return p.tauxSemaine() > 0 && p.interets() >= interets(p.capital(), p.tauxSemaine(), 7L);
    }

    /** Les jours (entiers) d'intérêts que le débiteur n'a pas couverts par ses versements. */
    public static long joursSansVersement(Pret p) {
        long parJour = interets(p.capital(), p.tauxSemaine(), 1L);

        // parJour is rounded up, so days are undercounted rather than overcounted: 120 unpaid at 8
        // per day gives 15.
        return parJour <= 0L ? 0L : p.interets() / parJour;
    }

    /**
     * Passe une créance en perte : le prêt s'efface.
     * @return le montant qui restait dû, ou 0 si le prêt n'existe pas.
     */
    public static synchronized long passerEnPerte(long id) {
        assurerCharge();

        for (int i = 0; i < PRETS.size(); i++) {
            if (PRETS.get(i).id() == id) {
                // du includes unpaid interest, not only the capital.
                long du = PRETS.get(i).du();
                PRETS.remove(i);
                sauver();
                return du;
            }
        }
        return 0L;
    }

    public record Pret(long id, String creancier, String debiteur, boolean debiteurEstJoueur,
                       long capital, long interets, int tauxSemaine, long ouvertLe, long dernierInteret) {
        public long du() { return capital + interets; }
        public Pret apresVersement(long verse) {
            // Overpayment is capped at what is owed, and a negative amount counts as 0.
            long reel = Math.max(0L, Math.min(verse, du()));
            // Les intérêts accumulés sont soldés en premier, le reste réduit le capital.
            long surInterets = Math.min(reel, interets);
            // Capital 1000, interest 30, payment 100 gives capital 930 and interest 0.
            return new Pret(id, creancier, debiteur, debiteurEstJoueur, capital - (reel - surInterets),
                    interets - surInterets, tauxSemaine, ouvertLe, dernierInteret);
        }
    }

    /**
     * Ids are unique within the list; prochainId stays above every loaded or issued id.
     */
    private static final List<Pret> PRETS = new ArrayList<>();
    private static long prochainId = 1L;
    private static boolean charge = false;

    private Prets() {}

    public static synchronized List<Pret> tous() { assurerCharge(); return new ArrayList<>(PRETS); }

    public static synchronized List<Pret> duDebiteur(String debiteur) {
        assurerCharge();
        List<Pret> sortie = new ArrayList<>();
        // Matching ignores case. Players, keyed by cle, and clans share the same debtor namespace.
        for (Pret p : PRETS) if (p.debiteur().equalsIgnoreCase(debiteur)) sortie.add(p);

        return sortie;
    }

    public static synchronized List<Pret> duCreancier(String creancier) {
        assurerCharge();
        List<Pret> sortie = new ArrayList<>();
        for (Pret p : PRETS) if (p.creancier().equalsIgnoreCase(creancier)) sortie.add(p);

        return sortie;
    }

    /** Total dû par une partie, capital et intérêts compris. */
    public static long doit(String debiteur) {
        long total = 0L;
        for (Pret p : duDebiteur(debiteur)) total += p.du();

        return total;
    }

    /** Un clan débiteur a-t-il au moins un prêt en défaut ? */
    public static synchronized boolean saisie(String clan) {
        assurerCharge();

        for (Pret p : PRETS) {
            // Only clan debtors count; player loans never trigger a seizure.
            if (!p.debiteurEstJoueur() && p.debiteur().equalsIgnoreCase(clan) && enDefaut(p)) return true;
        }

        return false;
    }

    /**
     * Ouvre un prêt ; un seul prêt à la fois par couple créancier-débiteur.
     * @return null s'il est accepté, sinon un message clair.
     */
    public static synchronized String accorder(String creancier, String debiteur, boolean debiteurEstJoueur,
                                               long montant, int tauxSemaine) {
        assurerCharge();
        if (montant <= 0L) return "le montant doit être positif";
        // A 0 % rate is accepted. Such a loan never accrues interest and never defaults.
        if (tauxSemaine < 0 || tauxSemaine > 100) return "le taux doit être entre 0 et 100 % par semaine";

        for (Pret p : PRETS) {
            // The one-loan-per-pair rule ignores case on both names.
            if (p.creancier().equalsIgnoreCase(creancier) && p.debiteur().equalsIgnoreCase(debiteur)) {
                return "un prêt est déjà en cours — il faut le solder d'abord";
            }
        }
        // ouvertLe is wall-clock milliseconds; dernierInteret is the day number from Economie.
        // Interest starts counting from the opening day.
        PRETS.add(new Pret(prochainId++, creancier, debiteur, debiteurEstJoueur, montant, 0L,
                tauxSemaine, System.currentTimeMillis(), Economie.aujourdHui()));
        sauver();
        return null;
    }

    /**
     * Applique un versement.
     * @return le montant réellement imputé à la créance.
     */
    public static synchronized long rembourser(long id, long montant) {
        assurerCharge();
        for (int i = 0; i < PRETS.size(); i++) {
            Pret p = PRETS.get(i);
            if (p.id() != id) continue;
            // The clamped amount is returned so the caller takes no more than was actually
            // applied.
            long verse = Math.max(0L, Math.min(montant, p.du()));
            Pret apres = p.apresVersement(verse);
            // A fully repaid loan is removed, which frees the pair for a new loan.
            if (apres.du() <= 0L) PRETS.remove(i);
            else PRETS.set(i, apres);
            sauver();
            return verse;
        }
        return 0L;
    }

    /**
     * Fait courir les intérêts des jours écoulés depuis le dernier calcul.
     * @return par créancier, l'intérêt produit par chaque débiteur.
     */
    public static synchronized Map<String, Map<String, Long>> faireCourirLesInterets() {
        assurerCharge();
        long aujourdHui = Economie.aujourdHui();
        Map<String, Map<String, Long>> produits = new LinkedHashMap<>();

        for (int i = 0; i < PRETS.size(); i++) {
            Pret p = PRETS.get(i);
            // Loans already brought up to today are skipped, so a second run on the same day adds
            // nothing.
            if (p.dernierInteret() >= aujourdHui || p.tauxSemaine() <= 0) continue;
            long jours = Math.max(1L, aujourdHui - p.dernierInteret());
            // This is simple interest on the capital only. Billing the whole span at once rounds
            // once: 3 days gives 22, not 3 × 8 = 24.
            long interet = interets(p.capital(), p.tauxSemaine(), jours);
            PRETS.set(i, new Pret(p.id(), p.creancier(), p.debiteur(), p.debiteurEstJoueur(),
                    p.capital(), p.interets() + interet, p.tauxSemaine(),
                    p.ouvertLe(), aujourdHui));
            produits.computeIfAbsent(p.creancier(), k -> new LinkedHashMap<>())
                    .merge(p.debiteur(), interet, Long::sum);
        }
        if (!produits.isEmpty()) sauver();
        return produits;
    }

    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        for (int i = 0; i < PRETS.size(); i++) {
            Pret p = PRETS.get(i);
            if (p.creancier().equalsIgnoreCase(ancien) || p.debiteur().equalsIgnoreCase(ancien)) {
                PRETS.set(i, new Pret(p.id(),
                        p.creancier().equalsIgnoreCase(ancien) ? nouveau : p.creancier(),
                        p.debiteur().equalsIgnoreCase(ancien) ? nouveau : p.debiteur(),
                        p.debiteurEstJoueur(), p.capital(), p.interets(), p.tauxSemaine(),
                        p.ouvertLe(), p.dernierInteret()));
            }
        }
        // Saves even when no loan matched.
        sauver();
    }

    public static synchronized void effacer(String partie) {
        assurerCharge();
        if (PRETS.removeIf(p -> p.debiteur().equalsIgnoreCase(partie)
                || p.creancier().equalsIgnoreCase(partie))) sauver();
    }

    private static void assurerCharge() { if (!charge) charger(); }

    public static synchronized void charger() {
        PRETS.clear();
        // After a reload, ids restart above the highest stored id, so the id of a removed newest
        // loan can be issued again.
        prochainId = 1L;
        JsonObject o = Fichiers.lire(FICHIER);

        if (o.has("prets") && o.get("prets").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("prets")) {
                try {
                    JsonObject p = e.getAsJsonObject();
                    long id = p.get("id").getAsLong();
                    PRETS.add(new Pret(id,
                            p.get("creancier").getAsString(),
                            p.get("debiteur").getAsString(),
                            p.get("joueur").getAsBoolean(),
                            p.get("capital").getAsLong(),
                            p.get("interets").getAsLong(),
                            p.get("taux").getAsInt(),
                            p.get("ouvert_le").getAsLong(),
                            p.get("dernier_interet").getAsLong()));
                    prochainId = Math.max(prochainId, id + 1L);
                } catch (RuntimeException ex) {
                    // The unreadable loan is left out of memory, and the next save rewrites the
                    // file without it.
                    AlmeVikRp.LOG.warn("prêt illisible — effacé : {}", ex.toString());
                }
            }
        }
        // Unlike PreteursNeutres, the flag is set last, so a read that throws is retried on the
        // next access.
        charge = true;
    }

    /**
     * The keys written here must match the ones charger reads.
     */
    private static synchronized void sauver() {
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        for (Pret p : PRETS) {
            JsonObject x = new JsonObject();
            x.addProperty("id", p.id());
            x.addProperty("creancier", p.creancier());
            x.addProperty("debiteur", p.debiteur());
            x.addProperty("joueur", p.debiteurEstJoueur());
            x.addProperty("capital", p.capital());
            x.addProperty("interets", p.interets());
            x.addProperty("taux", p.tauxSemaine());
            x.addProperty("ouvert_le", p.ouvertLe());
            x.addProperty("dernier_interet", p.dernierInteret());
            a.add(x);
        }
        o.add("prets", a);
        Fichiers.ecrire(FICHIER, o);
    }

    /** Clé stable d'un joueur. */
    public static String cle(UUID joueur) { return joueur.toString(); }
}
