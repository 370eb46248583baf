package fr.almevik.rp;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Banques de ville : le banquier qu'une ville installe sur une de ses parcelles, et ses frais d'entretien.
 *
 * <p>Sans succursale, pas de guichet, donc pas d'accès aux coffres-forts (cf. {@link Banque#banqueIci}). */
@EventBusSubscriber(modid = "almevik")
public final class Banques {
    public static final String FICHIER = "banques.json";

    /** @param ville            l'id du clan qui paie le banquier
     * @param parcelle         la zone où il officie
     * @param ouverteLe        l'instant de la fondation
     * @param dernierEntretien le dernier jour où les frais ont été perçus
     * @param dette            l'arriéré de frais que la ville n'a pas pu verser */
    public record Succursale(String ville, String parcelle, long ouverteLe, long dernierEntretien, long dette) {}

    /**
     * Keyed by clan id; LinkedHashMap keeps the file order when saving.
     */
    private static final Map<String, Succursale> BANQUES = new LinkedHashMap<>();
    /**
     * Set by charger; every public entry point loads lazily through assurerCharge.
     */
    private static boolean charge = false;

    private Banques() {}

    /* ---- API publique --------------------------------------------------- */

    /** La succursale d'un clan, s'il en a une. */
    public static synchronized Succursale de(String ville) {
        assurerCharge();
        return BANQUES.get(ville);
    }

    /** La parcelle qui abrite le guichet de cette ville. */
    public static synchronized Zone zone(String ville) {
        assurerCharge();
        Succursale b = BANQUES.get(ville);
        return b == null ? null : Zones.parId(b.parcelle());
    }

    /** Le guichet n'ouvre que si l'arriéré du banquier reste sous le plafond configuré. */
    public static synchronized boolean ouverte(String ville) {
        assurerCharge();
        Succursale b = BANQUES.get(ville);
        // Open only while the arrears are strictly below the ceiling; a ceiling of 0 or less keeps
        // every counter closed.
        return b != null && b.dette() < AlmeVikRp.Config.BANQUE_VILLE_DETTE_MAX.get();
    }

    /** Installe un banquier sur une parcelle de la ville, payé sur sa caisse — {@code null} si c'est fait, sinon le motif. */
    public static synchronized String fonder(Clan ville, String zoneId) {
        assurerCharge();
        if (BANQUES.containsKey(ville.id())) return "cette ville a déjà son guichet";
        Zone z = Zones.parId(zoneId);
        if (z == null) return "cette parcelle n'existe pas";
        // The parcel's faction must be this clan's id, compared case-insensitively.
        if (z.faction() == null || !z.faction().equalsIgnoreCase(ville.id()))
            return "cette parcelle n'appartient pas à " + ville.nom();

        int prix = AlmeVikRp.Config.BANQUE_VILLE_PRIX.get();
        if (ville.tresor() < prix)
            return "il faut " + prix + " capsules pour faire venir un banquier — la caisse en a " + ville.tresor();
        Clans.enregistrer(ville.avecTresor(ville.tresor() - prix));
        // dernierEntretien is set to today, so no fee is charged on the founding day.
        BANQUES.put(ville.id(),
                new Succursale(ville.id(), zoneId, System.currentTimeMillis(), Economie.aujourdHui(), 0L));
        sauver();
        JournalClan.noter(ville.id(), "—", "banque", JournalClan.Categorie.TRESOR, "banquier installé", -prix);
        return null;
    }

    /** Ferme le guichet d'une ville. */
    public static synchronized String fermer(Clan ville) {
        assurerCharge();
        // Closing discards the entry along with any arrears it held.
        if (BANQUES.remove(ville.id()) == null) return "cette ville n'a pas de guichet";
        sauver();
        JournalClan.noter(ville.id(), "—", "banque", JournalClan.Categorie.TRESOR, "guichet fermé", 0L);
        return null;
    }

    /** Règle l'arriéré du banquier sur la caisse de sa ville, autant qu'elle le permet. */
    public static synchronized String regler(Clan ville) {
        assurerCharge();
        Succursale b = BANQUES.get(ville.id());
        if (b == null) return "cette ville n'a pas de guichet";
        if (b.dette() <= 0) return "le banquier ne réclame rien";
        // Pays what the treasury allows; a partial payment leaves the rest owed.
        long paye = Math.min(b.dette(), ville.tresor());
        if (paye <= 0) return "la caisse est vide";
        Clans.enregistrer(ville.avecTresor(ville.tresor() - paye));
        BANQUES.put(ville.id(), new Succursale(b.ville(), b.parcelle(), b.ouverteLe(), b.dernierEntretien(), b.dette() - paye));
        sauver();
        JournalClan.noter(ville.id(), "—", "banque", JournalClan.Categorie.TRESOR, "arriéré du banquier", -paye);
        return null;
    }

    /* ---- Frais d'entretien ---------------------------------------------- */

    private static int ticks = 0;

    @SubscribeEvent
    public static void aChaqueTick(ServerTickEvent.Post event) {
        if (++ticks < 1200) return; /* environ une minute */
        // Restarting from 31 rather than 0 makes later runs come every 1169 ticks; only the first
        // waits the full 1200.
        ticks = 31;
        percevoirLesFrais(event.getServer());
    }

    /** Perçoit les frais du jour : une base plus une part par membre actif ; l'impayé devient un arriéré. */
    static synchronized void percevoirLesFrais(MinecraftServer serveur) {
        assurerCharge();
        int base = AlmeVikRp.Config.BANQUE_VILLE_FRAIS.get();
        int parActif = AlmeVikRp.Config.BANQUE_VILLE_FRAIS_PAR_ACTIF.get();
        if (base <= 0 && parActif <= 0) return; /* frais désactivés */
        long aujourdHui = Economie.aujourdHui();
        boolean change = false;
        for (Map.Entry<String, Succursale> e : BANQUES.entrySet()) {
            Succursale b = e.getValue();
            // Each counter is charged at most once per day.
            if (b.dernierEntretien() >= aujourdHui) continue;
            Clan ville = Clans.de(b.ville());
            // A counter whose clan is missing is skipped without advancing its day, so it is
            // charged once the clan reappears.
            if (ville == null) continue;
            // Example: base 50, 10 per active member, 4 active members gives 90; with 60 in the
            // treasury, 60 is paid and 30 added to the arrears.
            long frais = base + (long) parActif * Clans.membresActifs(ville);
            long paye = Math.min(frais, ville.tresor());
            long dette = b.dette() + (frais - paye);
            if (paye > 0) Clans.enregistrer(ville.avecTresor(ville.tresor() - paye));
            // Comparing before and after lets the clan be warned only on the day the counter
            // closes, not every day it stays closed.
            boolean fermaitAvant = b.dette() >= AlmeVikRp.Config.BANQUE_VILLE_DETTE_MAX.get();
            boolean ferme = dette >= AlmeVikRp.Config.BANQUE_VILLE_DETTE_MAX.get();
            e.setValue(new Succursale(b.ville(), b.parcelle(), b.ouverteLe(), aujourdHui, dette));
            change = true;
            /* Prévenir le clan quand le guichet vient de fermer. */
            if (ferme && !fermaitAvant)
                Notifications.auClan(ville, Notifications.Genre.ARGENT,
                        "Le banquier de " + ville.nom() + " ferme son guichet : " + dette
                                + " capsules de loyer impayées. /clan banque regler pour le faire revenir.");
        }
        if (change) sauver();
    }

    /* ---- Renommage et dissolution de clan ------------------------------- */

    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        Succursale b = BANQUES.remove(ancien);
        if (b != null) {
            // The entry is re-keyed and its ville field updated; fees and arrears carry over.
            BANQUES.put(nouveau, new Succursale(nouveau, b.parcelle(), b.ouverteLe(), b.dernierEntretien(), b.dette()));
            sauver();
        }
    }

    public static synchronized void dissoudre(String ville) {
        assurerCharge();
        if (BANQUES.remove(ville) != null) sauver();
    }

    /* ---- Persistance ----------------------------------------------------- */

    private static void assurerCharge() { if (!charge) charger(); }

    public static synchronized void charger() {
        BANQUES.clear();
        // The flag is set before reading, so a failed read is not retried on the next call;
        // calling charger again forces a reload.
        charge = true;
        JsonObject racine = Fichiers.lire(FICHIER);
        for (var e : racine.entrySet()) {
            try {
                JsonObject o = e.getValue().getAsJsonObject();
                BANQUES.put(e.getKey(), new Succursale(
                        e.getKey(),
                        o.get("parcelle").getAsString(),
                        o.get("ouverte_le").getAsLong(),
                        o.get("dernier_entretien").getAsLong(),
                        o.has("dette") ? o.get("dette").getAsLong() : 0));
            } catch (RuntimeException ignore) { /* entrée corrompue : on la jette, pas le chargement */ }
        }
    }

    private static synchronized void sauver() {
        JsonObject racine = new JsonObject();
        BANQUES.forEach((ville, b) -> {
            JsonObject o = new JsonObject();
            o.addProperty("parcelle", b.parcelle());
            o.addProperty("ouverte_le", b.ouverteLe());
            o.addProperty("dernier_entretien", b.dernierEntretien());
            o.addProperty("dette", b.dette());
            racine.add(ville, o);
        });
        Fichiers.ecrire(FICHIER, racine);
    }
}
