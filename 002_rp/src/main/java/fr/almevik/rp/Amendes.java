package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Les contraventions : un agent dont le rang le permet dresse une amende à un joueur qui se trouve
 * sur le territoire de son clan.
 *
 * <p>Une amende se paie à la ville émettrice, depuis la bourse puis depuis le compte de faction.
 * Le paiement est réparti entre l'agent ({@link Lois#partOfficier}), le chef ({@link Lois#partChef})
 * et le trésor.
 *
 * <p>Impayée, elle majore chaque jour-RP selon les cadrans de la ville, sans dépasser son plafond,
 * et peut coûter de la réputation auprès de la faction. Une amende contestée cesse de majorer
 * jusqu'à la réponse d'un chef ; sans réponse dans le délai configuré, elle tombe.
 */
public final class Amendes {

    /**
     * File name passed to Fichiers for both reading and writing. The whole map is rewritten to it
     * on every change.
     */
    public static final String FICHIER = "amendes.json";

    /**
     * @param id          identifiant unique
     * @param clan        la ville qui l'a dressée
     * @param joueur      la personne verbalisée
     * @param intitule    ce qu'on lui reproche
     * @param montant     capsules
     * @param majoration  ce qu'elle a enflé depuis l'émission
     * @param parQui      le nom de l'agent qui l'a dressée
     * @param emiseLe     date (millis) d'émission
     * @param dernierJour le dernier jour-RP pris en compte — la majoration repart d'ici
     * @param contestation le motif de contestation, {@code null} si elle n'est pas contestée
     * @param contesteeLe date (millis) de la contestation
     */
    public record Amende(long id, String clan, UUID joueur, String intitule, long montant,
                         long majoration, String parQui, long emiseLe, long dernierJour,
                         String contestation, long contesteeLe) {

        /** Le montant dû, majoration comprise. */
        public long du() {
            // This is the amount that payer charges and that repartir splits.
            return montant + majoration;
        }

        /** Une contestation attend la réponse du chef — l'amende ne majore pas tant qu'elle court. */
        public boolean contestee() {
            // A blank motive counts as not contested. sauver writes the motive only when this is
            // true, so a blank one is gone after a reload.
            return contestation != null && !contestation.isBlank();
        }

        /** Une amende majorée — seuls la majoration et le dernier jour changent. */
        public Amende avec(long majoration, long dernierJour) {
            return new Amende(id, clan, joueur, intitule, montant, majoration, parQui,
                    emiseLe, dernierJour, contestation, contesteeLe);
        }
    }

    /**
     * Insertion order is kept, so listings and the saved file follow emission order. Putting an
     * existing id back, as majorer, contester and renommer do, keeps its place.
     */
    private static final Map<Long, Amende> AMENDES = new LinkedHashMap<>();
    /**
     * Ids are never handed out twice. charger raises this above the highest id it loads.
     */
    private static long prochainId = 1;
    /**
     * Loading is lazy: the first query reads the file, and later queries use memory.
     */
    private static boolean charge = false;

    private Amendes() {
    }

    // --------------------------------------------------------------- consultation

    public static synchronized List<Amende> duJoueur(UUID joueur) {
        assurerCharge();
        var sortie = new ArrayList<Amende>();
        for (var a : AMENDES.values()) if (a.joueur().equals(joueur)) sortie.add(a);
        return sortie;
    }

    public static synchronized List<Amende> duClan(String clan) {
        assurerCharge();
        var sortie = new ArrayList<Amende>();
        for (var a : AMENDES.values()) if (a.clan().equals(clan)) sortie.add(a);
        return sortie;
    }

    public static synchronized Amende de(long id) {
        assurerCharge();
        return AMENDES.get(id);
    }

    /** Somme des amendes impayées d'une ville à un habitant, majorations comprises — {@code 0} si aucune. */
    public static synchronized long du(UUID joueur, String clan) {
        // duJoueur triggers the load, so this method needs no call of its own.
        long total = 0;
        for (var a : duJoueur(joueur)) if (a.clan().equals(clan)) total += a.du();
        return total;
    }

    // --------------------------------------------------------------- l'émission

    /**
     * Vérifie et dresse. {@code null} si tout se passe bien, sinon la raison.
     */
    public static synchronized String dresser(MinecraftServer serveur, Clan clan,
                                              ServerPlayer agent, ServerPlayer cible, Lois.Loi loi) {
        // Le rang : la loi citée doit autoriser le rang de l'agent à verbaliser.
        var rang = clan.rang(agent.getUUID());
        // The rank check comes first, so an agent without the right hears about the law before any
        // territory problem.
        if (!Lois.peutVerbaliser(loi, rang)) {
            return "cet article ne t'autorise pas à verbaliser — il est confié à " + rangsLisibles(loi);
        }

        // Le territoire : l'agent et la cible doivent tous deux s'y trouver.
        if (!surLeTerritoire(clan, agent)) {
            return "on ne verbalise que sur le territoire de " + clan.nom()
                    + " : une amende par correspondance n'a aucun sens";
        }
        if (!surLeTerritoire(clan, cible)) {
            return nomDe(cible) + " n'est pas sur le territoire de " + clan.nom();
        }
        // Checked after both territory tests, so the agent targeting himself off-territory gets
        // the territory message.
        if (cible.getUUID().equals(agent.getUUID())) {
            return "on ne se verbalise pas soi-même";
        }

        // Le plafond : au-delà d'un certain nombre d'impayées, c'est l'affaire du chef.
        int plafond = Lois.cadran(clan, "amendes_par_joueur");
        // A value of 0 or less means there is no cap. Contested fines count towards the cap, since
        // they are still unpaid.
        if (plafond > 0) {
            long deja = duJoueur(cible.getUUID()).stream()
                    .filter(x -> x.clan().equals(clan.id())).count();
            if (deja >= plafond) {
                return nomDe(cible) + " a déjà " + plafond + " amendes impayées de "
                        + clan.nom() + " — c'est une affaire pour le chef, plus pour un carnet à souches";
            }
        }

        assurerCharge();
        // The id is used up before anything else. sauver stores the advanced counter, so a restart
        // cannot reuse it.
        long id = prochainId++;
        // dernierJour starts at today, so the first increase comes on the next RP day. Storing the
        // title as text keeps the fine readable even if the law changes later.
        var a = new Amende(id, clan.id(), cible.getUUID(),
                loi.categorie().libelle + " — " + loi.titre(), loi.amende(), 0,
                nomDe(agent), System.currentTimeMillis(), Economie.aujourdHui(), null, 0);
        AMENDES.put(id, a);
        sauver();

        Notifications.a(serveur, cible.getUUID(), Notifications.Genre.JUSTICE,
                clan.nom() + " te verbalise : « " + loi.titre() + " », "
                + loi.amende() + " capsules. /rp amende payer " + id + " — impayée, elle enfle chaque"
                + " jour et te coûte la confiance de " + clan.faction()
                + ". Injuste ? /rp amende contester " + id + " <motif>.");
        JournalClan.noter(clan.id(), nomDe(agent), JournalClan.Categorie.SANCTIONS,
                "amende n°" + id + " à " + nomDe(cible) + " — « " + loi.titre() + " », "
                        + loi.amende() + " capsules", 0);
        return null;
    }

    /** Vrai si le chunk où se tient le joueur appartient au clan. */
    private static boolean surLeTerritoire(Clan clan, ServerPlayer joueur) {
        // The comparison starts from clan.id(), so a null owner simply counts as off the
        // territory.
        return clan.id().equals(Territoire.proprietaire(Territoire.chunkDe(joueur)));
    }

    private static String rangsLisibles(Lois.Loi loi) {
        // An empty list of ranks means only the chief may issue this fine.
        if (loi.verbalisent().isEmpty()) return "au chef seul";
        var noms = new ArrayList<String>();
        for (var r : loi.verbalisent()) noms.add(r.libelle);
        return String.join(", ", noms);
    }

    // --------------------------------------------------------------- le paiement

    /**
     * Règle une amende <em>en bloc</em>. {@code null} si c'est fait, sinon la raison.
     *
     * <p>Paie depuis ses capsules d'abord, puis depuis son compte de faction pour le reste.
     */
    public static synchronized String payer(MinecraftServer serveur, ServerPlayer joueur, long id) {
        var a = de(id);
        if (a == null || !a.joueur().equals(joueur.getUUID())) {
            return "cette amende n'existe pas, ou n'est pas la tienne";
        }
        var clan = Clans.de(a.clan());
        // The city no longer exists, so the fine is dropped without taking anything, and the call
        // reports success.
        if (clan == null) {
            // La ville qui l'a dressée n'existe plus : l'amende disparaît.
            AMENDES.remove(id);
            sauver();
            return null;
        }
        long du = a.du();
        long enBourse = Capsules.compter(joueur);
        // Example: 150 owed with 100 in the purse gives 100 from the purse. The remaining 50 must
        // come from the faction account.
        long deLaBourse = Math.min(du, enBourse);
        long reste = du - deLaBourse;
        String faction = joueur.getData(AlmeVikRp.IDENTITE).faction();
        long duCompte = 0;
        // A player with no faction can only pay from the purse.
        if (reste > 0 && faction != null && !faction.isBlank()) {
            duCompte = Math.min(reste, Comptes.retirable(joueur.getUUID(), faction));
        }
        // Both sources are measured before anything is withdrawn, so a refusal takes nothing.
        if (deLaBourse + duCompte < du) {
            return "il te faut " + du + " capsules — tu en as " + enBourse + " sur toi"
                    + (duCompte > 0 ? " et " + duCompte + " de retirable en banque" : "");
        }
        // The purse is withdrawn before the account is touched. If it fails, the player has lost
        // nothing.
        if (deLaBourse > 0 && !Capsules.retirer(joueur, (int) deLaBourse, Capsules.Raison.TRANSFERT)) {
            return "ta bourse n'a pas suivi — réessaie";
        }
        if (duCompte > 0) Comptes.retirer(joueur.getUUID(), faction, duCompte);
        // The fine is removed before sharing out the money. repartir and the journals work from
        // the copy `a`.
        AMENDES.remove(id);
        sauver();
        repartir(serveur, clan, du, a);

        JournalBanque.noter(joueur.getUUID(), JournalBanque.Motif.AMENDE, -du,
                "amende de " + clan.nom() + " — " + a.intitule());
        JournalClan.noter(clan.id(), nomDe(joueur), JournalClan.Categorie.SANCTIONS,
                "amende n°" + id + " réglée par " + nomDe(joueur) + " (" + du + " capsules)", du);
        return null;
    }

    /** Répartit le paiement : part à l'agent (prime), part au chef, le reste au trésor. */
    private static void repartir(MinecraftServer serveur, Clan clan, long montant, Amende a) {
        int pOfficier = Lois.partOfficier(clan);
        int pChef = Lois.partChef(clan);
        // Integer division rounds down, and the rounding left over goes to the treasury. Example:
        // 55 capsules at 20 % and 10 % gives 11 to the agent, 5 to the chief and 39 to the
        // treasury.
        long pourAgent = montant * pOfficier / 100;
        long pourChef = montant * pChef / 100;
        long pourTresor = montant - pourAgent - pourChef;

        Clans.encaisser(clan, pourTresor, "amende — " + a.intitule());
        if (pourAgent > 0) {
            // The agent is only found if online and a member, and only if his current name equals
            // parQui. Otherwise verser gets null and his share goes to the treasury.
            verser(serveur, agentDe(serveur, clan, a), pourAgent, clan, "part sur l'amende qu'il a dressée");
        }
        if (pourChef > 0) {
            verser(serveur, clan.chef(), pourChef, clan, "part du chef sur une amende");
        }
    }

    /** L'UUID de l'agent, retrouvé à son nom parmi les membres en ligne — {@code null} sinon. */
    private static UUID agentDe(MinecraftServer serveur, Clan clan, Amende a) {
        // With no server, no one counts as online.
        if (serveur == null) return null;
        for (var u : clan.membres()) {
            var j = serveur.getPlayerList().getPlayer(u);
            if (j != null && nomDe(j).equals(a.parQui())) return u;
        }
        return null;
    }

    private static void verser(MinecraftServer serveur, UUID qui, long montant, Clan clan, String motif) {
        // The city is looked up again by id, and the share is only banked if it still exists.
        if (qui == null || montant <= 0) {
            // Personne à qui verser : la part revient au trésor.
            var frais = Clans.de(clan.id());
            if (frais != null) Clans.encaisser(frais, montant, "part d'amende sans destinataire");
            return;
        }
        var j = serveur == null ? null : serveur.getPlayerList().getPlayer(qui);
        // Versée en mains d'abord ; ce qui n'y est pas versé va sur le compte de la faction.
        long enMain = j == null ? 0 : Capsules.verser(j, (int) montant, Capsules.Raison.TRANSFERT);
        long enBanque = montant - enMain;
        if (enBanque > 0) {
            Comptes.deposer(qui, clan.faction(), enBanque);
            JournalBanque.noter(qui, JournalBanque.Motif.AMENDE, enBanque, motif);
        }
        // The message states the full share. The "dont … sur ton compte" part appears only when
        // the share was split.
        Notifications.a(serveur, qui, Notifications.Genre.ARGENT,
                "+" + montant + " capsules — " + motif + " (" + clan.nom() + ")"
                        + (enBanque > 0 && enMain > 0 ? ", dont " + enBanque + " sur ton compte "
                                + clan.faction() : enBanque > 0 ? ", sur ton compte " + clan.faction() : "") + ".");
    }

    // --------------------------------------------------------------- l'annulation

    /**
     * Annule une amende : réservé au chef de la ville émettrice ou au
     * {@linkplain Confederation#chefDeFaction chef de sa faction}.
     *
     * @return {@code null} si c'est fait, sinon la raison
     */
    public static synchronized String annuler(MinecraftServer serveur, UUID qui, String nom, long id) {
        var a = de(id);
        if (a == null) return "cette amende n'existe pas";
        var clan = Clans.de(a.clan());
        if (clan == null) {
            AMENDES.remove(id);
            sauver();
            return null;
        }
        // Either chief may cancel, and the journal entry says when the faction chief acted alone.
        boolean chefDeVille = qui.equals(clan.chef());
        boolean chefDeFaction = qui.equals(Confederation.chefDeFaction(clan.faction()));
        if (!chefDeVille && !chefDeFaction) {
            return "seuls le chef de " + clan.nom() + " et le chef de "
                    + clan.faction() + " annulent une amende";
        }
        AMENDES.remove(id);
        sauver();
        // a.du() is read from the copy taken before removal, so it still shows the amount that was
        // dropped.
        Notifications.a(serveur, a.joueur(), Notifications.Genre.JUSTICE,
                "Ton amende de " + clan.nom() + " (« " + a.intitule() + " », " + a.du()
                        + " capsules) a été annulée par " + nom + ".");
        JournalClan.noter(clan.id(), nom, JournalClan.Categorie.SANCTIONS,
                "amende n°" + id + " annulée"
                        + (chefDeFaction && !chefDeVille ? " par le chef de " + clan.faction() : ""), 0);
        return null;
    }

    // --------------------------------------------------------------- le tic journalier

    /**
     * Alourdit les impayées d'une journée de plus — au plus une fois par jour-RP, d'après
     * {@code dernierJour}. Taux, plafond et perte de réputation viennent des cadrans de
     * {@linkplain Lois la ville}. Les contestations restées sans réponse au-delà du délai font
     * tomber l'amende.
     */
    static synchronized void majorer(MinecraftServer serveur) {
        assurerCharge();
        long aujourdHui = Economie.aujourdHui();
        int delai = AlmeVikRp.Config.CONTESTATION_JOURS.get();
        boolean change = false;
        // This loop iterates over a copy because it puts and removes (through perimer) while
        // walking the map.
        for (var a : new ArrayList<>(AMENDES.values())) {
            // This runs at most once per RP day per fine. A fine several days behind still gains
            // one step only, then dernierJour jumps to today.
            if (a.dernierJour() >= aujourdHui) continue;
            var clan = Clans.de(a.clan());

            // Une amende contestée ne majore pas ; passé le délai sans réponse, elle tombe.
            if (a.contestee()) {
                // The delay in days is turned into milliseconds, so 3 days is 259,200,000 ms. The
                // expiry is only checked when the delay is above 0. A contested fine keeps its old
                // dernierJour, so every later pass checks it again.
                if (delai > 0 && System.currentTimeMillis() - a.contesteeLe() > (long) delai * 86_400_000L) {
                    perimer(serveur, clan, a, delai);
                    change = true;
                }
                continue;
            }

            int taux = Lois.cadran(clan, "majoration_jour"); // % de la somme initiale
            int plafond = Lois.cadran(clan, "majoration_max"); // % de la somme
            int perte = Lois.cadran(clan, "reputation_jour");

            // When the rate is above 0, at least 1 capsule is added. Example: 30 at 2 % gives 0.6,
            // which rounds to 0, so 1 is added instead.
            long ajout = Math.max(taux > 0 ? 1 : 0, a.montant() * taux / 100);
            // The increase is capped at a share of the original amount. Example: 200 with a 50 %
            // cap stops at a majoration of 100.
            long majoration = Math.min(a.montant() * plafond / 100, a.majoration() + ajout);
            // The day is recorded even when the cap is reached, so the day is never counted twice.
            AMENDES.put(a.id(), a.avec(majoration, aujourdHui));
            change = true;

            // A fine from a dissolved city still has its stored majoration updated here.
            if (clan == null) continue; // clan dissous : ni réputation ni notification
            if (perte > 0) {
                var j = serveur == null ? null : serveur.getPlayerList().getPlayer(a.joueur());
                // Reputation is lost only while the player is online. An offline day costs
                // nothing.
                if (j != null) Reputation.ajuster(j, clan.faction(), -perte);
            }
            // The player is notified only when the amount grew, so a capped fine keeps costing
            // reputation without any message.
            if (majoration > a.majoration()) {
                Notifications.a(serveur, a.joueur(), Notifications.Genre.JUSTICE,
                        "Ton amende de " + clan.nom() + " (« " + a.intitule() + " ») est passée à "
                                + (a.montant() + majoration) + " capsules"
                                + (perte > 0 ? ", et " + clan.faction() + " t'en tient rigueur" : "")
                                + ". /rp amende payer " + a.id());
            }
        }
        // This is one save for the whole pass. perimer saves on its own for the fines it drops.
        if (change) sauver();
    }

    // --------------------------------------------------------------- la contestation

    /**
     * Conteste une amende : elle cesse de majorer et revient aux chefs. {@code null} si c'est fait,
     * sinon la raison. Seul le joueur verbalisé peut la contester.
     */
    public static synchronized String contester(MinecraftServer serveur, ServerPlayer joueur,
                                                long id, String motif) {
        // A delay of 0 or less turns off contesting. majorer then also never expires contested
        // fines.
        if (AlmeVikRp.Config.CONTESTATION_JOURS.get() <= 0) {
            return "on ne conteste pas une amende sur ce serveur";
        }
        var a = de(id);
        if (a == null || !a.joueur().equals(joueur.getUUID())) {
            return "cette amende n'existe pas, ou n'est pas la tienne";
        }
        if (a.contestee()) {
            return "elle est déjà contestée — le chef a jusqu'au terme pour répondre";
        }
        if (motif == null || motif.isBlank()) {
            return "il faut dire pourquoi : un chef ne peut pas trancher un grief qu'on ne lui expose pas";
        }
        // Only the first 300 characters of the motive are stored. The notification and journal get
        // the motive as typed.
        AMENDES.put(id, new Amende(a.id(), a.clan(), a.joueur(), a.intitule(), a.montant(),
                a.majoration(), a.parQui(), a.emiseLe(), a.dernierJour(),
                motif.length() > 300 ? motif.substring(0, 300) : motif, System.currentTimeMillis()));
        sauver();

        var clan = Clans.de(a.clan());
        String nom = nomDe(joueur);
        // La contestation va au chef de la ville et à celui de sa faction.
        if (clan != null) {
            // The set removes the duplicate when the city chief is also the faction chief, so he
            // is notified once. A missing faction chief is skipped.
            for (var chef : new LinkedHashSet<>(Arrays.asList(
                    clan.chef(), Confederation.chefDeFaction(clan.faction())))) {
                if (chef == null) continue;
                Notifications.a(serveur, chef, Notifications.Genre.JUSTICE,
                        nom + " conteste l'amende n°" + id + " de " + clan.nom()
                                + " : « " + motif + " ». Elle ne majore plus tant que tu n'as pas"
                                + " répondu, et elle tombe si tu ne réponds pas.");
            }
            JournalClan.noter(clan.id(), nom, JournalClan.Categorie.SANCTIONS,
                    "amende n°" + id + " contestée : " + motif, 0);
        }
        return null;
    }

    /** Le chef répond : l'amende tient, et recommence à enfler. */
    public static synchronized String maintenir(MinecraftServer serveur, UUID qui, String nom, long id) {
        var a = de(id);
        if (a == null) return "cette amende n'existe pas";
        if (!a.contestee()) return "elle n'est pas contestée";
        var clan = Clans.de(a.clan());
        if (clan == null) {
            AMENDES.remove(id);
            sauver();
            return null;
        }
        if (!qui.equals(clan.chef()) && !qui.equals(Confederation.chefDeFaction(clan.faction()))) {
            return "seuls le chef de " + clan.nom() + " et le chef de " + clan.faction()
                    + " répondent à une contestation";
        }
        // Repart du jour courant : les jours passés en contestation ne sont pas majorés après coup.
        AMENDES.put(id, new Amende(a.id(), a.clan(), a.joueur(), a.intitule(), a.montant(), a.majoration(),
                a.parQui(), a.emiseLe(), Economie.aujourdHui(), null, 0));
        sauver();
        Notifications.a(serveur, a.joueur(), Notifications.Genre.JUSTICE,
                nom + " a examiné ta contestation et maintient l'amende n°" + id
                        + " (" + a.du() + " capsules). Elle recommence à majorer. /rp amende payer " + id);
        JournalClan.noter(clan.id(), nom, JournalClan.Categorie.SANCTIONS,
                "amende n°" + id + " maintenue après contestation", 0);
        return null;
    }

    /** Une contestation restée sans réponse pendant le délai : l'amende tombe. */
    private static void perimer(MinecraftServer serveur, Clan clan, Amende a, int delai) {
        // This is called from inside the majorer loop, which walks a copy, so removing here is
        // allowed.
        AMENDES.remove(a.id());
        sauver();
        Notifications.a(serveur, a.joueur(), Notifications.Genre.JUSTICE,
                "Personne n'a répondu à ta contestation en " + delai + " jours : l'amende n°" + a.id()
                        + " de " + (clan == null ? a.clan() : clan.nom()) + " est annulée.");
        if (clan == null) return;
        for (var chef : new LinkedHashSet<>(Arrays.asList(
                clan.chef(), Confederation.chefDeFaction(clan.faction())))) {
            if (chef == null) continue;
            Notifications.a(serveur, chef, Notifications.Genre.JUSTICE,
                    "Faute de réponse en " + delai + " jours, l'amende n°" + a.id() + " de "
                            + clan.nom() + " est tombée.");
        }
        JournalClan.noter(clan.id(), "—", JournalClan.Categorie.SANCTIONS,
                "amende n°" + a.id() + " tombée : contestation sans réponse", 0);
    }

    private static String nomDe(ServerPlayer joueur) {
        var id = joueur.getData(AlmeVikRp.IDENTITE);
        // Without an RP identity, the account name is used. agentDe matches the agent by this same
        // name.
        return id.existe() ? id.nom() : joueur.getGameProfile().getName();
    }

    // --------------------------------------------------------------- persistance

    private static void assurerCharge() {
        if (!charge) charger();
    }

    public static synchronized void charger() {
        AMENDES.clear();
        prochainId = 1;
        // charge is set before reading, so assurerCharge does not retry if the file is empty or
        // unreadable.
        charge = true;
        JsonObject racine = Fichiers.lire(FICHIER);
        if (racine.has("prochain_id")) prochainId = racine.get("prochain_id").getAsLong();
        if (!racine.has("amendes") || !racine.get("amendes").isJsonArray()) return;
        for (JsonElement e : racine.getAsJsonArray("amendes")) {
            // Each entry is parsed on its own, so one bad entry is skipped without losing the
            // rest. Missing optional fields fall back to defaults.
            try {
                JsonObject o = e.getAsJsonObject();
                long id = o.get("id").getAsLong();
                AMENDES.put(id, new Amende(id, o.get("clan").getAsString(),
                        UUID.fromString(o.get("joueur").getAsString()),
                        o.get("intitule").getAsString(), o.get("montant").getAsLong(),
                        o.has("majoration") ? o.get("majoration").getAsLong() : 0,
                        o.has("par_qui") ? o.get("par_qui").getAsString() : "—",
                        o.has("emise_le") ? o.get("emise_le").getAsLong() : 0,
                        o.has("dernier_jour") ? o.get("dernier_jour").getAsLong() : 0,
                        o.has("contestation") ? o.get("contestation").getAsString() : null,
                        o.has("contestee_le") ? o.get("contestee_le").getAsLong() : 0));
                // Raising the counter past every loaded id keeps ids unique even if prochain_id is
                // missing or too low.
                prochainId = Math.max(prochainId, id + 1);
            } catch (RuntimeException ignore) {
                // amende illisible : ignorée
            }
        }
    }

    private static synchronized void sauver() {
        JsonObject racine = new JsonObject();
        JsonArray a = new JsonArray();
        for (var x : AMENDES.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", x.id());
            o.addProperty("clan", x.clan());
            o.addProperty("joueur", x.joueur().toString());
            o.addProperty("intitule", x.intitule());
            o.addProperty("montant", x.montant());
            o.addProperty("majoration", x.majoration());
            o.addProperty("par_qui", x.parQui());
            o.addProperty("emise_le", x.emiseLe());
            o.addProperty("dernier_jour", x.dernierJour());
            // The motive is written only while the fine is contested, so an absent field reloads
            // as null.
            if (x.contestee()) {
                o.addProperty("contestation", x.contestation());
                o.addProperty("contestee_le", x.contesteeLe());
            }
            a.add(o);
        }
        racine.add("amendes", a);
        racine.addProperty("prochain_id", prochainId);
        Fichiers.ecrire(FICHIER, racine);
    }

    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        boolean change = false;
        for (var a : new ArrayList<>(AMENDES.values())) {
            if (!a.clan().equals(ancien)) continue;
            // Reusing the same key keeps each fine's place in the order.
            AMENDES.put(a.id(), new Amende(a.id(), nouveau, a.joueur(), a.intitule(), a.montant(),
                    a.majoration(), a.parQui(), a.emiseLe(), a.dernierJour(), a.contestation(), a.contesteeLe()));
            change = true;
        }
        if (change) sauver();
    }

    public static synchronized void dissoudre(String clan) {
        assurerCharge();
        // removeIf on the values view removes entries from the map itself. The file is saved only
        // if something went.
        if (AMENDES.values().removeIf(a -> a.clan().equals(clan))) sauver();
    }
}
