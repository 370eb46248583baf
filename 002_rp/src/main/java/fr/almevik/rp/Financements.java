package fr.almevik.rp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * D'OÙ VIENT L'ARGENT D'UN PRÊT.
 *
 * <p>Un prêt de la banque puise dans la <i>réserve</i> de la faction (les
 * dépôts), dans les <i>fonds propres</i> de la banque et, en dernier recours,
 * dans la réserve d'une ville prêteuse. Chaque source est notée ici et suit
 * le prêt jusqu'à son dénouement.
 */
public final class Financements {
    public static final String FICHIER = "financements.json";

    /**
     * D'où vient réellement l'argent d'un prêt.
     *
     * @param neutre la ville prêteuse quand une partie vient d'elle — c'est
     *               chez elle que la perte est ponctionnée.
     */
    public record Source(String faction, long partReserve, long partBanque,
                         long partNeutre, String neutre) {
        public long total() {
            return partReserve + partBanque + partNeutre;
        }
    }

    /**
     * Insertion order is kept, so the file is written in the order loans were noted.
     */
    private static final Map<Long, Source> SOURCES = new LinkedHashMap<>();
    private static boolean charge = false;

    private Financements() {
    }

    public static synchronized Source de(long pret) {
        assurerCharge();
        return SOURCES.get(pret);
    }

    /**
     * Ce que les prêts en cours ont déjà engagé sur la réserve d'une faction.
     *
     * <p>Les parts prêtées par une ville prêteuse comptent aussi sur la
     * réserve de cette ville.
     */
    public static synchronized long engage(String faction) {
        assurerCharge();
        long total = 0;
        for (Map.Entry<Long, Source> e : SOURCES.entrySet()) {
            Source s = e.getValue();
            if (s.faction() != null && s.faction().equalsIgnoreCase(faction)) {
                total += s.partReserve();
            }
            // s.neutre() may be null. The lending city's deposits are kept under its banner, the
            // part of its id before ':', so its parts count on that banner's reserve.
            if (s.neutre() != null && faction.equalsIgnoreCase(s.neutre().split(Clan.SEPARATEUR)[0])) {
                total += s.partNeutre();
            }
        }
        return total;
    }

    /**
     * Réserve d'abord, caisse ensuite, au-delà de la réserve exigée par le
     * conseil.
     *
     * <p>À réserve et fonds épuisés, <b>une ville confédérée</b> qui accepte
     * de prêter à cette faction complète avec sa propre réserve libre.
     *
     * @return la répartition, ou {@code null} si le montant ne peut pas être
     *         entièrement couvert.
     */
    public static synchronized Source ventiler(String faction, long montant) {
        // Only the part of the faction's reserve not already engaged by loans still running can be
        // lent, floored at zero. Example: reserve 1000, engaged 700, amount 500 gives 300 from the
        // reserve and 200 still to find.
        long dispoReserve = Math.max(0, Comptes.reserve(faction) - engage(faction));
        // The bank lends only what its cash holds above the reserve the council requires, never
        // below it.
        long dispoBanque = Math.max(0, Caisse.solde() - Conseil.reserve());
        long deReserve = Math.min(montant, dispoReserve);
        long reste = montant - deReserve;
        long deBanque = Math.min(reste, dispoBanque);
        reste -= deBanque;

        // En dernier recours : la première ville confédérée qui accepte cette
        // faction et dispose encore de réserve libre.
        String neutre = null;
        long deNeutre = 0;
        if (reste > 0) {
            // At most one lending city per loan: the first in Clans.tous() order that qualifies.
            // If that city cannot cover the whole rest, no second city is tried and the split
            // fails.
            for (Clan c : Clans.tous()) {
                if (!Clans.confederee(c.faction())) {
                    continue;
                }
                if (!PreteursNeutres.accepte(c.id(), faction)) {
                    continue;
                }
                // engage(c.faction()) counts both the banner's own loans and the city parts its
                // communities have already lent to others.
                long libre = Math.max(0, Comptes.reserve(c.faction()) - engage(c.faction()));
                if (libre <= 0) {
                    continue;
                }
                deNeutre = Math.min(reste, libre);
                neutre = c.id();
                reste -= deNeutre;
                break;
            }
        }

        // Either the amount is fully covered or nothing is returned; nothing is recorded or
        // reserved here.
        if (reste > 0) {
            return null;
        }
        return new Source(faction, deReserve, deBanque, deNeutre, neutre);
    }

    public static synchronized void noter(long pret, Source s) {
        assurerCharge();
        SOURCES.put(pret, s);
        sauver();
    }

    public static synchronized void oublier(long pret) {
        assurerCharge();
        // Writes to disk only when a record was actually removed.
        if (SOURCES.remove(pret) != null) sauver();
    }

    /**
     * VENTILATION D'UN INTÉRÊT — strictement proportionnelle à la mise.
     *
     * <p>L'intérêt revient dans la même proportion que le capital : la part
     * des fonds propres à la caisse, la part de la réserve à la réserve, et
     * la part de la ville prêteuse à cette ville.
     *
     * <p>Les arrondis partent à la caisse : jamais de capsule inventée.
     */
    public static synchronized void repartir(long pret, long interet) {
        if (interet <= 0) return;
        Source s = de(pret);
        if (s == null || s.total() <= 0) {
            // Pas de trace : tout va à la caisse.
            Caisse.verser(interet, "intérêts (origine inconnue)");
            return;
        }

        // Integer division rounds down and every remainder goes to the bank. Example: interest 10,
        // parts 1/1/1 give 3 to the reserve, 3 to the city and 4 to the bank.
        long pourReserve = interet * s.partReserve() / s.total();
        long pourNeutre = interet * s.partNeutre() / s.total();
        long pourBanque = interet - pourReserve - pourNeutre;

        // Ce que la réserve n'absorbe pas retombe à la caisse.
        long verse = Comptes.repartirInterets(s.faction(), pourReserve);
        long trop = pourReserve - verse;
        Caisse.verser(pourBanque + trop, "intérêts de prêt");

        // La ville prêteuse touche sa part selon le taux convenu avec la banque.
        if (pourNeutre > 0 && s.neutre() != null) {
            Clan ville = Clans.de(s.neutre());
            if (ville != null) {
                int taux = Accords.taux("interets", "Banque", s.neutre(),
                        AlmeVikRp.Config.PRET_NEUTRE_DEFAUT.get());
                // The rate is a percentage of the city's share. Example: share 7 at 50 % gives 3
                // to the city and 4 to the bank.
                long pourElle = pourNeutre * taux / 100;
                Clans.encaisser(ville, pourElle, "intérêts d'un prêt qu'elle a financé");
                JournalClan.noter(s.neutre(), "—", "banque",
                        JournalClan.Categorie.TRESOR,
                        "intérêts sur un prêt financé par la ville", pourElle);
                // Le reste : marge de la banque.
                Caisse.verser(pourNeutre - pourElle, "marge sur prêt neutre");
            } else {
                // Ville dissoute entre-temps : l'argent revient à la caisse.
                Caisse.verser(pourNeutre, "intérêts d'un prêteur disparu");
            }
        }
    }

    /**
     * Un prêt est perdu : ses capsules quittent ce qui le portait, au
     * prorata de chaque source.
     *
     * @return le bilan de la perte, ou {@code null} si rien n'a été imputé.
     */
    public static synchronized String perdre(long pret, long montant) {
        Source s = de(pret);
        // The record is forgotten even when nothing is charged, including for an amount of zero or
        // less.
        oublier(pret);
        if (s == null || s.total() <= 0 || montant <= 0) return null;

        // Same rounding as for interest: the bank takes the remainder.
        long surReserve = montant * s.partReserve() / s.total();
        long surNeutre = montant * s.partNeutre() / s.total();
        long surBanque = montant - surReserve - surNeutre;

        long prisReserve = Comptes.ponctionner(s.faction(), surReserve);
        long prisNeutre = s.neutre() == null ? 0
                : Comptes.ponctionner(s.neutre().split(Clan.SEPARATEUR)[0], surNeutre);
        // The bank always takes its full share, whereas the reserve and the city give up only what
        // ponctionner returns, which is what the report shows.
        if (surBanque > 0) Caisse.retirer(surBanque, "perte sur un pret");

        return montant + " capsules perdues — " + prisReserve
                + " sur la réserve " + s.faction()
                + (prisNeutre > 0 ? ", " + prisNeutre + " sur " + s.neutre() : "")
                + ", " + surBanque + " sur les fonds propres de la banque";
    }

    /**
     * Les déposants exposés à un prêt : ceux de la réserve de la faction et,
     * s'il y en a une, ceux de la ville prêteuse.
     */
    public static synchronized Set<UUID> exposes(long pret) {
        Source s = de(pret);
        if (s == null) return Set.of();
        LinkedHashSet<UUID> vus = new LinkedHashSet<>();
        // Someone depositing in both places appears once; the faction's depositors come first.
        // The lending city's deposits are kept under its banner, the part of its id before ':'.
        vus.addAll(Comptes.deposants(s.faction()).keySet());
        if (s.neutre() != null) {
            vus.addAll(Comptes.deposants(s.neutre().split(Clan.SEPARATEUR)[0]).keySet());
        }
        return vus;
    }

    private static void assurerCharge() {
        if (!charge) charger();
    }

    /**
     * The flag is set before reading, so a load is attempted only once until charger is called
     * again. Keys must be loan numbers.
     */
    public static synchronized void charger() {
        SOURCES.clear();
        charge = true;
        JsonObject racine = Fichiers.lire(FICHIER);
        for (Map.Entry<String, JsonElement> e : racine.entrySet()) {
            try {
                JsonObject o = e.getValue().getAsJsonObject();
                // An entry missing faction, reserve or banque, or with a non-numeric key, is
                // dropped. Without a city part, it loads as 0 and null.
                SOURCES.put(Long.parseLong(e.getKey()), new Source(
                        o.get("faction").getAsString(),
                        o.get("reserve").getAsLong(),
                        o.get("banque").getAsLong(),
                        o.has("neutre_part") ? o.get("neutre_part").getAsLong() : 0,
                        o.has("neutre") ? o.get("neutre").getAsString() : null));
            } catch (RuntimeException ignore) {
                // entrée illisible : ignorée.
            }
        }
    }

    private static synchronized void sauver() {
        JsonObject racine = new JsonObject();
        SOURCES.forEach((id, s) -> {
            JsonObject o = new JsonObject();
            o.addProperty("faction", s.faction());
            o.addProperty("reserve", s.partReserve());
            o.addProperty("banque", s.partBanque());
            // The city part is always written, and the city name only when present, matching the
            // defaults used when loading.
            o.addProperty("neutre_part", s.partNeutre());
            if (s.neutre() != null) {
                o.addProperty("neutre", s.neutre());
            }
            racine.add(String.valueOf(id), o);
        });
        Fichiers.ecrire(FICHIER, racine);
    }

    /**
     * Reporte le renommage d'une faction ou d'une ville sur les financements
     * notés, pour que leurs créances suivent le nouveau nom.
     */
    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        boolean change = false;
        for (Map.Entry<Long, Source> e : SOURCES.entrySet()) {
            Source s = e.getValue();
            // Matching ignores case. One record can have both its faction and its lending city
            // renamed at once.
            if (ancien.equalsIgnoreCase(s.faction())
                    || ancien.equalsIgnoreCase(s.neutre())) {
                e.setValue(new Source(
                        ancien.equalsIgnoreCase(s.faction()) ? nouveau : s.faction(),
                        s.partReserve(), s.partBanque(), s.partNeutre(),
                        ancien.equalsIgnoreCase(s.neutre()) ? nouveau : s.neutre()));
                change = true;
            }
        }
        if (change) sauver();
    }
}
