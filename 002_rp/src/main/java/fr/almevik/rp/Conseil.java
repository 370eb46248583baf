package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Conseil d'administration de la banque.
 *
 * Les administrateurs fixent les taux du prêt et du coffre-fort, et
 * accordent ou refusent les demandes de prêt des villes. Ils sont élus par
 * un SCRUTIN (candidature puis vote) auquel ne participent pas les factions
 * exclues par la configuration.
 *
 * À la fin du mandat, une nouvelle élection s'ouvre ; à sa clôture, les
 * candidats les mieux classés (avec au moins une voix) prennent les sièges.
 * Chaque administrateur reçoit une indemnité QUOTIDIENNE, plafonnée par les
 * capsules de la caisse ; ce que la caisse ne couvre pas n'est pas dû.
 *
 * Les demandes de prêt aboutissent ICI : une ville demande, le conseil
 * décide. L'accord passe par Financements.ventiler() avant que le prêt ne
 * soit consenti et le montant versé au Trésor de l'emprunteur.
 */
@EventBusSubscriber(modid = "almevik")
public final class Conseil {

    private Conseil() {}

    public static final String FICHIER = "conseil.json";
    /**
     * Counts server ticks toward the next veiller() pass. Only aChaqueTick touches it.
     */
    private static final int PERIODE = 60;
    private static int ticks = 0;

    /** Un scrutin en cours : ouverture, clôture, candidats et votes. */
    public record Scrutin(long ouvertLe, long clotLe,
                          Map<UUID, String> candidats,   // joueur -> "depuis|nom"
                          Map<UUID, UUID> votes) {       // votant -> candidat

        /**
         * Counts every vote cast for this candidate. Each voter is a single key in votes, so a
         * voter adds at most one.
         */
        public int voix(UUID candidat) {
            int n = 0;
            for (UUID pour : votes.values()) if (pour.equals(candidat)) n++;
            return n;
        }

        /** Les candidats triés : voix d'abord, le plus ancien ensuite. */
        public List<UUID> classement() {
            // The ranking is recomputed on each call, and voix() is recounted for every
            // comparison.
            List<UUID> tous = new ArrayList<>(candidats.keySet());
            tous.sort((a, b) -> {
                // b before a puts the most votes first.
                int d = Integer.compare(voix(b), voix(a));
                // À voix égales, le plus ancien candidat passe.
                return d != 0 ? d : Long.compare(
                        Long.parseLong(candidats.get(a).split("\\|")[0]),
                        Long.parseLong(candidats.get(b).split("\\|")[0]));
            });
            return tous;
        }
    }

    /**
     * Insertion order is the ranking order of the last clore(), so the best-ranked administrator
     * comes first.
     */
    private static final Map<UUID, String> ADMINISTRATEURS = new LinkedHashMap<>();
    private static Scrutin scrutin = null;
    private static long mandatDepuis = 0L;
    /** Jour du dernier versement d'indemnité, par administrateur. */
    private static final Map<UUID, Long> DERNIERE_PAIE = new LinkedHashMap<>();
    /** Demandes de prêt en attente : ville -> montant. */
    private static final Map<String, Long> DEMANDES = new LinkedHashMap<>();

    /**
     * Set by charger(). Methods that touch the state go through assurerCharge(), so the file is
     * read on first use only.
     */
    private static boolean charge = false;

    // ---- consultation ----

    public static synchronized Map<UUID, String> administrateurs() {
        assurerCharge();
        return new LinkedHashMap<>(ADMINISTRATEURS);
    }

    public static synchronized boolean estAdministrateur(UUID joueur) {
        assurerCharge();
        return ADMINISTRATEURS.containsKey(joueur);
    }

    public static synchronized Scrutin scrutin() {
        assurerCharge();
        return scrutin;
    }

    public static synchronized long mandatDepuis() {
        assurerCharge();
        return mandatDepuis;
    }

    /** Peut élire ou être élu : toute faction sauf celles exclues par la config. */
    public static boolean electeur(String faction) {
        if (faction == null || faction.isBlank()) return true; // sans faction : individu libre
        // Reading a config value before the config is loaded throws IllegalStateException. In that
        // case nobody is excluded.
        try {
            return AlmeVikRp.Config.BANQUE_EXCLUS.get().stream()
                    .noneMatch(f -> f.equalsIgnoreCase(faction));
        } catch (IllegalStateException e) {
            return true;
        }
    }

    // ---- scrutin ----

    /** Se porter candidat au conseil. null si ok, sinon le refus. */
    public static synchronized String candidater(UUID joueur, String nom, String faction) {
        assurerCharge();
        if (scrutin == null) return "aucune élection au conseil en ce moment";
        if (!electeur(faction)) return faction + " n'administre pas le crédit des autres";
        if (scrutin.candidats().containsKey(joueur)) return "tu es déjà candidat";
        Map<UUID, String> c = new LinkedHashMap<>(scrutin.candidats());
        // The candidacy time goes before the '|' and breaks vote ties in classement(). The name
        // after it may itself contain '|', which is why clore() and sauver() split with a limit of
        // 2.
        c.put(joueur, System.currentTimeMillis() + "|" + nom);
        // Records are immutable: each change builds a new Scrutin around copied maps, then saves
        // the whole file.
        scrutin = new Scrutin(scrutin.ouvertLe(), scrutin.clotLe(), Map.copyOf(c), scrutin.votes());
        sauver();
        return null;
    }

    /** Voter pour un candidat (ré)affecte la voix. null si ok. */
    public static synchronized String voter(UUID votant, UUID pour, String faction) {
        assurerCharge();
        if (scrutin == null) return "aucune élection au conseil en ce moment";
        if (!electeur(faction)) return faction + " ne vote pas au conseil de la banque";
        if (!scrutin.candidats().containsKey(pour)) return "cette personne n'est pas candidate";
        Map<UUID, UUID> v = new LinkedHashMap<>(scrutin.votes());
        // put replaces any earlier vote by the same voter, so each voter holds a single vote. A
        // voter need not be a candidate.
        v.put(votant, pour);
        scrutin = new Scrutin(scrutin.ouvertLe(), scrutin.clotLe(), scrutin.candidats(), Map.copyOf(v));
        sauver();
        return null;
    }

    private static int sieges() {
        return AlmeVikRp.Config.BANQUE_SIEGES.get();
    }

    /** Les électeurs votants vus de la banque : membres des clans éligibles. */
    private static int electeursConnus() {
        // A set, so a player belonging to several eligible clans counts once. Players outside any
        // clan are not counted, even though electeur() admits them.
        HashSet<UUID> vus = new HashSet<>();
        for (Clan c : Clans.tous()) {
            if (!electeur(c.faction())) continue;
            vus.addAll(c.tousLesMembres());
        }
        return vus.size();
    }

    private static synchronized void ouvrir(MinecraftServer serveur) {
        long jours = AlmeVikRp.Config.BANQUE_SCRUTIN_JOURS.get();
        // Close time in epoch milliseconds. For example, 3 days closes 3 × 86,400,000 =
        // 259,200,000 ms after opening.
        scrutin = new Scrutin(System.currentTimeMillis(),
                System.currentTimeMillis() + jours * 86_400_000L, Map.of(), Map.of());
        sauver();
        String texte = "Élection au conseil de la banque — " + jours
                + " jour(s). /rp conseil candidater, /rp conseil voter <candidat>.";
        // Only factions listed in FACTIONS and not excluded are notified.
        for (String f : AlmeVikRp.Config.FACTIONS.get())
            if (electeur(f)) Notifications.aLaBanniere(serveur, f, Notifications.Genre.SCRUTIN, texte);
    }

    private static synchronized void clore(MinecraftServer serveur) {
        if (scrutin == null) return;
        int sieges = AlmeVikRp.Config.BANQUE_SIEGES.get();
        // Seats are emptied first: a closed election replaces the whole council, and only this
        // vote seats anyone.
        ADMINISTRATEURS.clear();
        List<String> noms = new ArrayList<>();
        for (UUID u : scrutin.classement()) {
            // classement() puts the most votes first, so once a candidate has no vote, none of the
            // later ones do either. Seats can stay empty, and a seat count of zero or less seats
            // nobody.
            if (noms.size() >= sieges || scrutin.voix(u) <= 0) break;
            String nom = scrutin.candidats().get(u).split("\\|", 2)[1];
            ADMINISTRATEURS.put(u, nom);
            noms.add(nom + " (" + scrutin.voix(u) + ")");
        }
        scrutin = null;
        // The next mandate is counted from the close, not from the opening.
        mandatDepuis = System.currentTimeMillis();
        // Les nouveaux élus sont indemnisés à partir du jour de l'élection.
        DERNIERE_PAIE.keySet().retainAll(ADMINISTRATEURS.keySet());
        long aujourdHui = Economie.aujourdHui();
        // Pay days of those not re-elected were dropped just above. Re-elected administrators keep
        // their earlier pay day, so their unpaid days carry over. Newcomers start at today and are
        // owed nothing for it.
        for (UUID u : ADMINISTRATEURS.keySet()) DERNIERE_PAIE.putIfAbsent(u, aujourdHui);
        sauver();
        serveur.getPlayerList().broadcastSystemMessage(Component.literal(noms.isEmpty()
                ? "Élection au conseil close : aucun candidat. La banque reste sans administration."
                : "Conseil de la banque : " + String.join(", ", noms) + ".")
                .withStyle(ChatFormatting.GOLD), false);
    }

    // ---- les taux : fixés par le conseil ----

    /** Fixer un taux ("pret" %/semaine, "coffre" %/semaine). null si ok. */
    public static synchronized String fixer(UUID qui, String quoi, int valeur) {
        assurerCharge();
        if (!estAdministrateur(qui))
            return "seuls les administrateurs de la banque fixent les taux";
        switch (quoi) {
            case "pret" -> {
                if (valeur < 0 || valeur > 100) return "le taux doit être entre 0 et 100 % par semaine";
                AlmeVikRp.Config.BANQUE_TAUX_PRET.set(valeur);
            }
            case "coffre" -> {
                if (valeur < 0 || valeur > 100) return "le loyer doit être entre 0 et 100 % par semaine";
                AlmeVikRp.Config.BANQUE_LOYER_POURCENT_SEMAINE.set(valeur);
            }
            default -> { return "on ne fixe que « pret » ou « coffre »"; }
        }
        // Rates go into the mod config and are saved with it, so they live in the config file
        // rather than in conseil.json.
        AlmeVikRp.Config.SPEC.save();
        AlmeVikRp.LOG.info("conseil de la banque : {} porté à {} par {}", quoi, valeur, qui);
        return null;
    }

    // ---- battement de cœur ----

    @SubscribeEvent
    public static void aChaqueTick(ServerTickEvent.Post event) {
        // 1200 server ticks is one minute at the normal 20 ticks per second. Elections, closings
        // and pay are checked at that pace.
        if (++ticks < 1200) return;
        ticks = 0;
        veiller(event.getServer());
    }

    /** Lance l'élection quand le mandat expire, la clôt à terme, paie
     *  les indemnités. */
    static synchronized void veiller(MinecraftServer serveur) {
        assurerCharge();
        // Days to milliseconds, kept in long. For example, 30 days is 2,592,000,000 ms.
        long duree = AlmeVikRp.Config.BANQUE_MANDAT_JOURS.get() * 86_400_000L;
        // This early return also skips closing a running scrutin and the pay below. Administrators
        // are then paid only when they connect.
        if (duree <= 0L) return; // mandat illimité : pas d'élection automatique
        long maintenant = System.currentTimeMillis();
        if (scrutin != null) {
            // A scrutin past its close time is settled first. No new one opens in the same pass.
            if (maintenant >= scrutin.clotLe()) clore(serveur);
        } else if (mandatDepuis == 0L || maintenant - mandatDepuis >= duree) {
            // Premier mandat : pas d'élection sans assez d'électeurs pour les sièges.
            if (mandatDepuis == 0L && electeursConnus() < sieges()) return;
            ouvrir(serveur);
        }
        // Pay runs after a close, so newly seated administrators are already listed but are owed
        // nothing until the next day.
        verserLesIndemnites(serveur);
    }

    private static synchronized void verserLesIndemnites(MinecraftServer serveur) {
        for (UUID u : ADMINISTRATEURS.keySet()) {
            // Only connected administrators are paid here. Absent ones are settled by
            // verserALaConnexion().
            ServerPlayer joueur = serveur.getPlayerList().getPlayer(u);
            if (joueur != null) payer(joueur);
        }
    }

    /** À la connexion d'un administrateur : compte les indemnités dues. */
    public static synchronized void verserALaConnexion(ServerPlayer joueur) {
        assurerCharge();
        if (ADMINISTRATEURS.containsKey(joueur.getUUID())) payer(joueur);
    }

    private static void payer(ServerPlayer joueur) {
        UUID u = joueur.getUUID();
        long aujourdHui = Economie.aujourdHui();
        // With no recorded pay day the default is today, which pays nothing and records nothing.
        long depuis = DERNIERE_PAIE.getOrDefault(u, aujourdHui);
        // Un administrateur longtemps absent ne touche pas tout l'arriéré
        // d'un coup (ARRIERE_MAX_JOURS), et un jour impayé faute de caisse
        // n'est ni dû ni cumulé.
        long jours = Math.min(aujourdHui - depuis, AlmeVikRp.Config.ARRIERE_MAX_JOURS.get());
        // A cap of zero or less makes jours non-positive, so nothing is paid.
        if (jours <= 0) return;
        // The pay day moves before the withdrawal, so days consumed here are never owed again,
        // even if the treasury pays less or nothing. For example, 10 days away with a cap of 7
        // pays 7 days and forgets 3.
        DERNIERE_PAIE.put(u, aujourdHui);
        sauver();

        long du = AlmeVikRp.Config.BANQUE_INDEMNITE.get() * jours;
        // An indemnity of zero still advances the pay day above.
        if (du <= 0) return;
        // Plafonnée par les capsules de la caisse.
        long paye = Caisse.retirer(du, "indemnité de " + ADMINISTRATEURS.get(u));
        if (paye > 0) {
            Capsules.verser(joueur, (int) paye, Capsules.Raison.PRIME);
            JournalBanque.noter(u, JournalBanque.Motif.INDEMNITE, paye,
                    "indemnité d'administrateur, " + jours + " jour(s)");
        }
        // Full payment is shown in gray. A partial one is shown in yellow, with the amount left
        // unpaid.
        joueur.sendSystemMessage(Component.literal(paye >= du
                ? paye + " capsules — indemnité d'administrateur de la banque."
                : paye + " capsules d'indemnité sur " + du
                        + " : la caisse de la banque ne couvre pas le reste, et il ne sera pas dû.")
                .withStyle(paye >= du ? ChatFormatting.GRAY : ChatFormatting.YELLOW));
    }

    /** Ce que coûte le conseil entier par semaine : sièges × indemnité × 7. */
    public static long reserve() {
        // Widened to long before multiplying. For example, 3 seats at 50 capsules a day come to 3
        // × 50 × 7 = 1,050 per week.
        return (long) AlmeVikRp.Config.BANQUE_SIEGES.get()
                * AlmeVikRp.Config.BANQUE_INDEMNITE.get() * 7L;
    }

    // ---- les demandes de prêt d'une ville ----

    public static synchronized Map<String, Long> demandes() {
        assurerCharge();
        return new LinkedHashMap<>(DEMANDES);
    }

    /**
     * Une ville demande un prêt à la banque. Refusé tant qu'un prêt de la
     * banque reste à rembourser. null si ok, sinon le refus.
     */
    public static synchronized String demander(String ville, long montant) {
        assurerCharge();
        if (montant <= 0L) return "le montant doit être positif";
        // Any debt to the creditor named Banque, in any letter case, blocks a new request.
        for (Prets.Pret p : Prets.duDebiteur(ville))
            if ("Banque".equalsIgnoreCase(p.creancier()))
                return "la ville doit déjà " + p.du()
                        + " à la banque — il faut solder avant de réemprunter";
        // One pending request per city: a new request replaces the earlier amount.
        DEMANDES.put(ville, montant);
        sauver();
        return null;
    }

    /**
     * Le conseil ACCORDE une demande : on ventile d'abord le financement
     * entre les sources, puis on consent le prêt, on retire la part propre
     * de la caisse et on approvisionne le Trésor de la ville.
     */
    public static synchronized String accorder(UUID admin, String ville) {
        assurerCharge();
        if (!estAdministrateur(admin))
            return "seuls les administrateurs de la banque prêtent";
        Long montant = DEMANDES.get(ville);
        if (montant == null) return "aucune demande de cette ville";
        Clan clan = Clans.de(ville);
        // A city that no longer exists loses its request, so it does not stay pending.
        if (clan == null) { DEMANDES.remove(ville); sauver(); return "cette ville n'existe plus"; }

        // Financing is split before anything changes. If no source can cover it, the request stays
        // pending and untouched.
        Financements.Source source = Financements.ventiler(clan.faction(), montant);
        if (source == null)
            return "personne n'a de quoi financer cela : " + clan.faction()
                    + " a " + Comptes.capacite(clan.faction()) + " capsules mobilisables. "
                    + "Il faut que ses membres déposent, ou qu'une communauté neutre "
                    + "accepte de prêter";

        // A refusal here also leaves the state unchanged: nothing has been withdrawn yet and the
        // request stays pending.
        String refus = Prets.accorder("Banque", ville, false, montant,
                AlmeVikRp.Config.BANQUE_TAUX_PRET.get());
        if (refus != null) return refus;

        // Only the bank's own share leaves the treasury. The rest is covered by the sources chosen
        // by ventiler().
        if (source.partBanque() > 0L)
            Caisse.retirer(source.partBanque(), "part propre du prêt à " + clan.nom());
        // Links the split to the first loan to Banque listed for the city.
        for (Prets.Pret p : Prets.duDebiteur(ville))
            if ("Banque".equalsIgnoreCase(p.creancier())) {
                Financements.noter(p.id(), source);
                break;
            }

        // The city's treasury receives the full amount, whatever the split.
        Clans.enregistrer(clan.avecTresor(clan.tresor() + montant));
        JournalClan.noter(ville, ADMINISTRATEURS.get(admin), "banque",
                JournalClan.Categorie.TRESOR,
                "prêt de la banque à " + AlmeVikRp.Config.BANQUE_TAUX_PRET.get()
                        + " %/semaine", montant);
        // The request is removed only once the loan exists and the treasury is credited.
        DEMANDES.remove(ville);
        sauver();
        AlmeVikRp.LOG.info("banque : {} prêté à {} par {}", montant, ville,
                ADMINISTRATEURS.get(admin));
        return null;
    }

    /** Le conseil REFUSE une demande. */
    public static synchronized String refuser(UUID admin, String ville) {
        assurerCharge();
        if (!estAdministrateur(admin))
            return "seuls les administrateurs de la banque décident";
        if (DEMANDES.remove(ville) == null) return "aucune demande de cette ville";
        sauver();
        return null;
    }

    // ---- persistance ----

    private static void assurerCharge() {
        // Not synchronized itself. Its callers are synchronized methods.
        if (!charge) charger();
    }

    public static synchronized void charger() {
        // Every structure is reset before reading, so a reload replaces memory rather than merging
        // into it.
        ADMINISTRATEURS.clear();
        scrutin = null;
        JsonObject o = Fichiers.lire(FICHIER);
        if (o.has("administrateurs") && o.get("administrateurs").isJsonObject())
            for (Map.Entry<String, JsonElement> e
                    : o.getAsJsonObject("administrateurs").entrySet()) {
                // A malformed entry is skipped on its own. The others still load.
                try {
                    ADMINISTRATEURS.put(UUID.fromString(e.getKey()), e.getValue().getAsString());
                } catch (RuntimeException ignore) {}
            }
        mandatDepuis = o.has("mandat_depuis") ? o.get("mandat_depuis").getAsLong() : 0L;
        DERNIERE_PAIE.clear();
        if (o.has("derniere_paie") && o.get("derniere_paie").isJsonObject())
            for (Map.Entry<String, JsonElement> e
                    : o.getAsJsonObject("derniere_paie").entrySet()) {
                try {
                    DERNIERE_PAIE.put(UUID.fromString(e.getKey()), e.getValue().getAsLong());
                } catch (RuntimeException ignore) {}
            }
        DEMANDES.clear();
        if (o.has("demandes") && o.get("demandes").isJsonObject())
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("demandes").entrySet()) {
                try {
                    DEMANDES.put(e.getKey(), e.getValue().getAsLong());
                } catch (RuntimeException ignore) {}
            }
        if (o.has("scrutin") && o.get("scrutin").isJsonObject()) {
            // A scrutin with any malformed part is dropped whole with a warning, leaving no
            // election open.
            try {
                JsonObject s = o.getAsJsonObject("scrutin");
                Map<UUID, String> candidats = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> e
                        : s.getAsJsonObject("candidats").entrySet())
                    candidats.put(UUID.fromString(e.getKey()), e.getValue().getAsString());
                Map<UUID, UUID> votes = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> e
                        : s.getAsJsonObject("votes").entrySet())
                    votes.put(UUID.fromString(e.getKey()),
                            UUID.fromString(e.getValue().getAsString()));
                scrutin = new Scrutin(s.get("ouvert_le").getAsLong(),
                        s.get("clot_le").getAsLong(), Map.copyOf(candidats), Map.copyOf(votes));
            } catch (RuntimeException e) {
                AlmeVikRp.LOG.warn("scrutin du conseil illisible — ignoré : {}", e.toString());
            }
        }
        // Marked as loaded even when parts were skipped, so a bad file is not read again on every
        // call.
        charge = true;
    }

    private static synchronized void sauver() {
        // The whole state is rewritten on every change.
        JsonObject o = new JsonObject();
        JsonObject admins = new JsonObject();
        ADMINISTRATEURS.forEach((u, n) -> admins.addProperty(u.toString(), n));
        o.add("administrateurs", admins);
        o.addProperty("mandat_depuis", mandatDepuis);
        JsonObject paie = new JsonObject();
        DERNIERE_PAIE.forEach((u, j) -> paie.addProperty(u.toString(), j));
        o.add("derniere_paie", paie);
        JsonObject demandes = new JsonObject();
        DEMANDES.forEach(demandes::addProperty);
        o.add("demandes", demandes);
        if (scrutin != null) {
            JsonObject s = new JsonObject();
            s.addProperty("ouvert_le", scrutin.ouvertLe());
            s.addProperty("clot_le", scrutin.clotLe());
            JsonObject c = new JsonObject();
            scrutin.candidats().forEach((u, n) -> c.addProperty(u.toString(), n));
            s.add("candidats", c);
            JsonObject v = new JsonObject();
            scrutin.votes().forEach((u, p) -> v.addProperty(u.toString(), p.toString()));
            s.add("votes", v);
            // The ranking is written for readers of the file only. charger() ignores it and
            // recomputes it from the votes.
            JsonArray classement = new JsonArray();
            for (UUID u : scrutin.classement()) {
                JsonObject x = new JsonObject();
                x.addProperty("nom", scrutin.candidats().get(u).split("\\|", 2)[1]);
                x.addProperty("voix", scrutin.voix(u));
                classement.add(x);
            }
            s.add("classement", classement);
            o.add("scrutin", s);
        }
        Fichiers.ecrire(FICHIER, o);
    }
}
