package fr.almevik.rp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

/**
 * La dîme : une part des RECETTES du jour de chaque ville, versée à la capitale de sa bannière.
 *
 * <p>On taxe les recettes, pas les soldes. Ce que la caisse ne peut pas payer reste dû comme arriéré.
 */
public final class Dime {

    public static final String FICHIER = "dime.json";

    /** Le jour du dernier prélèvement, les recettes brutes depuis, et l'arriéré dû à la capitale. */
    public record Compte(long jour, long brut, long du) {
        public static Compte vide() {
            return new Compte(0, 0, 0);
        }
    }

    private static final Map<String, Compte> COMPTES = new LinkedHashMap<>();
    private static boolean charge = false;

    private Dime() {
    }

    /** Lecture seule : n'écrit jamais. */
    public static synchronized Compte de(String clan) {
        assurerCharge();
        // An absent clan gets an empty account without anything being stored.
        return COMPTES.getOrDefault(clan, Compte.vide());
    }

    /** Les recettes du jour. */
    public static synchronized long recettesDuJour(String clan) {
        return de(clan).brut();
    }

    /** L'arriéré dû à la capitale : capsules que la caisse n'a pas pu payer au dernier prélevé. */
    public static synchronized long du(String clan) {
        return de(clan).du();
    }

    private static final Map<String, Integer> TAUX_PAR_BANNIERE = new LinkedHashMap<>();

    /**
     * Le taux appliqué à une ville : nul sans capitale ou pour la capitale elle-même, sinon celui des accords
     * avec la capitale, à défaut le taux général de la bannière.
     */
    public static int taux(Clan clan) {
        String cap = Confederation.capitale(clan.faction());
        // A capital owes no tithe to itself, and a banner without a capital levies none.
        if (cap == null || cap.equals(clan.id())) return 0;
        return Accords.taux("taxe", cap, clan.id(), general(clan.faction()));
    }

    /** Le taux général d'une bannière, à défaut celui de la configuration. */
    public static synchronized int general(String banniere) {
        assurerCharge();
        Integer t = TAUX_PAR_BANNIERE.get(banniere);
        if (t != null) return t;
        return banniere != null && banniere.equalsIgnoreCase(AlmeVikRp.Config.FACTION_HONNEUR.get())
                ? AlmeVikRp.Config.TAXE_CAPITALE_HONNEUR.get()
                : AlmeVikRp.Config.TAXE_CAPITALE_DEFAUT.get();
    }

    /**
     * Fixe le taux général d'une bannière.
     *
     * @return une erreur lisible, ou {@code null} si c'est fait.
     */
    public static synchronized String fixerGeneral(String banniere, int taux) {
        assurerCharge();
        int max = AlmeVikRp.Config.TAXE_CAPITALE_MAX.get();
        // Both bounds are allowed: 0 and the configured maximum.
        if (taux < 0 || taux > max) return "la dîme doit tenir entre 0 et " + max
                + " % — au-delà, une ville ne vit plus";
        TAUX_PAR_BANNIERE.put(banniere, taux);
        sauver();
        return null;
    }

    /** Ajoute {@code montant} aux recettes du jour du clan. */
    static synchronized void noter(String clan, long montant) {
        // Zero or negative amounts change nothing and trigger no save.
        if (montant <= 0) return;
        assurerCharge();
        Compte c = de(clan);
        COMPTES.put(clan, new Compte(c.jour(), c.brut() + montant, c.du()));
        sauver();
    }

    /**
     * Le prélevé de la dîme des jours passés. Ce que la caisse ne couvre pas devient un arriéré,
     * et le chef est prévenu.
     */
    static synchronized void percevoir(MinecraftServer serveur) {
        assurerCharge();
        long aujourdHui = Economie.aujourdHui();
        boolean change = false;
        for (Clan clan : Clans.tous()) {
            Compte c = de(clan.id());
            // An account already settled today, or dated later, is left alone. That keeps the
            // tithe to one collection a day.
            if (c.jour() >= aujourdHui) continue;

            int taux = taux(clan);
            // Arrears are carried over whole, and only the new receipts are taxed, rounded down.
            // For example, du 20, brut 350 and a 10 % rate give 20 + 35 = 55.
            long attendu = c.du() + c.brut() * Math.max(0, taux) / 100L;
            if (attendu <= 0) {
                if (c.brut() <= 0 && c.jour() == aujourdHui) continue;
                // With nothing owed, the day still advances and receipts reset, so they are not
                // taxed again.
                COMPTES.put(clan.id(), new Compte(aujourdHui, 0, 0));
                change = true;
                continue;
            }

            // on relit le clan pour avoir le trésor à jour
            Clan frais = Clans.de(clan.id());
            // If the clan can no longer be read, its account stays as it is and is tried again on
            // the next pass.
            if (frais == null) continue;
            // The town pays what its treasury holds. For example, 55 due with 30 in the treasury
            // leaves 25 as arrears.
            long paye = Math.min(attendu, frais.tresor());
            long reste = attendu - paye;
            if (paye > 0) {
                // The town is debited before the capital is credited in verser.
                Clans.enregistrer(frais.avecTresor(frais.tresor() - paye));
                JournalClan.noter(clan.id(), "—", "dîme", JournalClan.Categorie.TRESOR,
                        "dîme du jour — " + taux + " % sur " + c.brut() + " de recettes"
                                + (c.du() > 0 ? ", arriéré de " + c.du() + " compris" : ""), -paye);
                verser(clan, paye);
            }
            // Receipts always go back to 0 and the day moves to today. Only the unpaid part stays
            // owed.
            COMPTES.put(clan.id(), new Compte(aujourdHui, 0, reste));
            change = true;

            if (reste > 0) prevenirDuRetard(serveur, clan, reste);
        }
        if (change) sauver();
    }

    /** L'or part au trésor de la capitale de la bannière. */
    private static void verser(Clan ville, long montant) {
        String cap = Confederation.capitale(ville.faction());
        Clan capitale = cap == null ? null : Clans.de(cap);
        if (capitale == null) return;
        Clans.enregistrer(capitale.avecTresor(capitale.tresor() + montant));
        JournalClan.noter(cap, "—", "dîme", JournalClan.Categorie.TRESOR,
                "dîme de " + ville.nom(), montant);
    }

    private static void prevenirDuRetard(MinecraftServer serveur, Clan ville, long reste) {
        if (serveur == null || ville.chef() == null) return;
        Notifications.a(serveur, ville.chef(), Notifications.Genre.CLAN,
                ville.nom() + " doit " + reste + " capsules de dîme à sa capitale : la caisse était vide "
                        + "au moment de la perception. La dette suit — elle ne s'efface pas.");
    }

    // --- persistance ---

    private static void assurerCharge() {
        if (!charge) charger();
    }

    public static synchronized void charger() {
        COMPTES.clear();
        // The flag is set before reading. A read that throws is therefore not retried by
        // assurerCharge.
        charge = true;
        TAUX_PAR_BANNIERE.clear();
        JsonObject racine = Fichiers.lire(FICHIER);
        if (racine.has("taux") && racine.get("taux").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : racine.getAsJsonObject("taux").entrySet()) {
                // A bad entry is skipped on its own and does not stop the rest of the load.
                try {
                    TAUX_PAR_BANNIERE.put(e.getKey(), e.getValue().getAsInt());
                } catch (RuntimeException ignore) {
                }
            }
        }
        for (Map.Entry<String, JsonElement> e : racine.entrySet()) {
            // The "taux" key holds the per-banner rates and is not a clan account.
            if (e.getKey().equals("taux")) continue;
            try {
                JsonObject o = e.getValue().getAsJsonObject();
                COMPTES.put(e.getKey(), new Compte(
                        o.has("jour") ? o.get("jour").getAsLong() : 0,
                        o.has("brut") ? o.get("brut").getAsLong() : 0,
                        o.has("du") ? o.get("du").getAsLong() : 0));
            } catch (RuntimeException ignore) {
            }
        }
    }

    private static synchronized void sauver() {
        JsonObject racine = new JsonObject();
        COMPTES.forEach((clan, c) -> {
            // Accounts with no day, no receipts and no arrears are not written. On reload they come
            // back as the empty account, day 0.
            if (c.jour() == 0 && c.brut() == 0 && c.du() == 0) return;
            JsonObject o = new JsonObject();
            o.addProperty("jour", c.jour());
            o.addProperty("brut", c.brut());
            o.addProperty("du", c.du());
            racine.add(clan, o);
        });
        JsonObject taux = new JsonObject();
        TAUX_PAR_BANNIERE.forEach(taux::addProperty);
        racine.add("taux", taux);
        Fichiers.ecrire(FICHIER, racine);
    }

    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        Compte c = COMPTES.remove(ancien);
        if (c != null) {
            // An account already held under the new name is replaced.
            COMPTES.put(nouveau, c);
            sauver();
        }
    }

    public static synchronized void dissoudre(String clan) {
        assurerCharge();
        if (COMPTES.remove(clan) != null) sauver();
    }

    /** Les arriérés des villes d'une bannière. */
    public static synchronized Map<String, Long> arrieres(String faction) {
        assurerCharge();
        var sortie = new LinkedHashMap<String, Long>();
        // The list is copied before the loop. du() re-enters the same class lock.
        for (Clan c : new ArrayList<>(Clans.tousDe(faction))) {
            long du = du(c.id());
            if (du > 0) sortie.put(c.id(), du);
        }
        return sortie;
    }
}
