/*
 * Registers the bank subcommands under a root literal and implements their handlers: reading the
 * council, standing and voting for it, setting rates and deciding town loan requests; showing
 * debts; asking a faction or the bank for a loan; lending from a town treasury; and repaying a
 * personal or town loan. Handlers read and update state held by Conseil, Prets, Clans, Caisse and
 * Financements, then notify online players and write to JournalClan or JournalBanque. Each handler
 * returns 1 on success, either directly or through ok, and 0 through echec on refusal. Both
 * repayment paths hand the amount actually paid to rendreAuCreancier, which credits a creditor
 * clan, or splits interest and capital when the creditor is the bank.
 */
package fr.almevik.rp;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * La banque centrale, côté joueur.
 *
 * <p>Quatre choses sur ce fil :</p>
 * <ul>
 *   <li>{@code /rp conseil} : lire le conseil, s'y porter candidat, voter, et
 *       pour les membres du conseil fixer les taux et juger les
 *       demandes ;</li>
 *   <li>{@code /rp emprunter ...} : ce que la ville et le joueur doivent, et
 *       demander un prêt à sa faction ou à la banque ;</li>
 *   <li>{@code /rp rembourser ...} : son propre prêt, ou celui de sa ville
 *       pour le chef et les trésoriers ;</li>
 *   <li>{@code /rp preter ...} : le prêt d'une ville à l'un de ses membres.</li>
 * </ul>
 */
public final class CommandesBanque {

    /**
     * Static holder only: it is never instantiated, and everything goes through enregistrer and
     * the private handlers.
     */
    private CommandesBanque() {
    }

    /**
     * Les candidats au conseil, suggérés par leur nom (la partie qui suit le
     * « | » dans l'inscription).
     */
    private static final SuggestionProvider<CommandSourceStack> CANDIDATS = (c, b) -> {
        // A null scrutin means no election is running, so no suggestions are offered.
        Conseil.Scrutin s = Conseil.scrutin();
        if (s == null) {
            return b.buildFuture();
        }
        // Stored candidate values hold a prefix, then "|", then the displayed name. The split
        // limit of 2 keeps everything after the first pipe, so a name that itself contains "|"
        // stays whole. escapeIfRequired quotes names with spaces so they parse back through
        // StringArgumentType.string().
        return SharedSuggestionProvider.suggest(
                s.candidats().values().stream().map(v -> v.split("\\|", 2)[1])
                        .map(StringArgumentType::escapeIfRequired), b);
    };

    /**
     * Les villes dont une demande de prêt attend une réponse : c'est contre ces
     * demandes qu'{@code accorder} et {@code refuser} se tapent.
     */
    private static final SuggestionProvider<CommandSourceStack> DEMANDEURS = (c, b) ->
            SharedSuggestionProvider.suggest(
                    Conseil.demandes().keySet().stream().map(StringArgumentType::escapeIfRequired), b);

    /**
     * Attaches four branches to the given root. Every executes callback resolves the source with
     * getPlayerOrException, so a non-player source fails before any handler runs. Brigadier
     * enforces the numeric bounds: montant is at least 1 everywhere, and pourcent and taux are
     * limited to 0–100. Under rembourser, the literal "ville" and the integer argument sit side by
     * side without ambiguity, since a number never matches the literal.
     */
    public static void enregistrer(LiteralArgumentBuilder<CommandSourceStack> racine) {
        // Le conseil de la banque : ce qui s'y lit et ce qui s'y décide.
        racine.then(Commands.literal("conseil")
                .executes(c -> conseil(c, c.getSource().getPlayerOrException()))
                .then(Commands.literal("candidater")
                        .executes(c -> candidater(c, c.getSource().getPlayerOrException())))
                .then(Commands.literal("voter")
                        .then(Commands.argument("candidat", StringArgumentType.string())
                                .suggests(CANDIDATS)
                                .executes(c -> voter(c, c.getSource().getPlayerOrException()))))
                .then(Commands.literal("fixer")
                        .then(Commands.argument("quoi", StringArgumentType.word())
                                .then(Commands.argument("pourcent", IntegerArgumentType.integer(0, 100))
                                        .executes(c -> fixer(c, c.getSource().getPlayerOrException())))))
                // Les décisions sur les demandes de prêt des villes.
                .then(Commands.literal("accorder")
                        .then(Commands.argument("ville", StringArgumentType.string())
                                .suggests(DEMANDEURS)
                                .executes(c -> decider(c, c.getSource().getPlayerOrException(), true))))
                .then(Commands.literal("refuser")
                        .then(Commands.argument("ville", StringArgumentType.string())
                                .suggests(DEMANDEURS)
                                .executes(c -> decider(c, c.getSource().getPlayerOrException(), false)))));

        // Les dettes du joueur et de sa ville, et les demandes de prêt.
        racine.then(Commands.literal("emprunter")
                .executes(c -> dette(c, c.getSource().getPlayerOrException()))
                .then(Commands.literal("faction")
                        .then(Commands.argument("montant", IntegerArgumentType.integer(1))
                                .executes(c -> demander(c, c.getSource().getPlayerOrException()))))
                // La demande de la ville à la banque, soumise au conseil.
                .then(Commands.literal("banque")
                        .then(Commands.argument("montant", IntegerArgumentType.integer(1))
                                .executes(c -> demanderALaBanque(c, c.getSource().getPlayerOrException())))));

        // Les remboursements : sa propre dette, ou celle de la ville.
        racine.then(Commands.literal("rembourser")
                .then(Commands.literal("ville")
                        .then(Commands.argument("montant", IntegerArgumentType.integer(1))
                                .executes(c -> rembourserVille(c, c.getSource().getPlayerOrException()))))
                .then(Commands.argument("montant", IntegerArgumentType.integer(1))
                        .executes(c -> rembourser(c, c.getSource().getPlayerOrException()))));

        // Le prêt d'une ville à l'un de ses membres, réservé au chef et aux
        // trésoriers.
        racine.then(Commands.literal("preter")
                .then(Commands.argument("joueur", EntityArgument.player())
                        .then(Commands.argument("montant", IntegerArgumentType.integer(1))
                                .then(Commands.argument("taux", IntegerArgumentType.integer(0, 100))
                                        .executes(c -> preter(c, c.getSource().getPlayerOrException(),
                                                EntityArgument.getPlayer(c, "joueur")))))));
    }

    /* ------------------------------------------------------ le conseil */

    private static int conseil(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Council members come from the values of the administrators map. An empty map is reported
        // as a bank with no council rather than as an empty list.
        Map<UUID, String> admins = Conseil.administrateurs();
        joueur.sendSystemMessage(Component.literal("— La banque —").withStyle(ChatFormatting.GOLD));
        joueur.sendSystemMessage(Component.literal(admins.isEmpty()
                ? "Aucun administrateur : la banque est sans conseil."
                : "Conseil : " + String.join(", ", admins.values()))
                .withStyle(ChatFormatting.WHITE));
        // Rates are read live from the config values, so a change made through fixer shows here at
        // once. The cash balance and the reserve are shown side by side.
        joueur.sendSystemMessage(Component.literal("Prêt aux villes : "
                + AlmeVikRp.Config.BANQUE_TAUX_PRET.get()
                + " %/semaine · coffre-fort : "
                + AlmeVikRp.Config.BANQUE_LOYER_POURCENT_SEMAINE.get()
                + " %/semaine · caisse : " + Caisse.solde() + " capsules (réserve "
                + Conseil.reserve() + ")").withStyle(ChatFormatting.GRAY));

        // Une élection en cours est annoncée.
        Conseil.Scrutin s = Conseil.scrutin();
        // The vote count is the size of the votes map, so it counts voters who have cast a vote,
        // not candidates.
        if (s != null) {
            joueur.sendSystemMessage(Component.literal("Élection en cours — "
                    + s.candidats().size() + " candidat(s), " + s.votes().size()
                    + " voix exprimée(s). /rp conseil candidater, /rp conseil voter <candidat>.")
                    .withStyle(ChatFormatting.YELLOW));
        }

        // Les décisions en attente ne se voient qu'à qui peut les prendre.
        if (Conseil.estAdministrateur(joueur.getUUID())) {
            // Only a sitting administrator receives this block: the rate commands and the pending
            // town requests.
            joueur.sendSystemMessage(Component.literal(
                    "Tu y sièges : /rp conseil fixer pret <%>, /rp conseil fixer coffre <%>.")
                    .withStyle(ChatFormatting.GRAY));
            Map<String, Long> demandes = Conseil.demandes();
            if (demandes.isEmpty()) {
                joueur.sendSystemMessage(Component.literal("Aucune demande de prêt en attente.")
                        .withStyle(ChatFormatting.GRAY));
            }
            // Each request prints its key in double quotes so it can be pasted into accorder or
            // refuser, whose string argument accepts quoted text with spaces.
            for (Map.Entry<String, Long> d : demandes.entrySet()) {
                joueur.sendSystemMessage(Component.literal(d.getKey() + " demande "
                        + d.getValue() + " capsules — /rp conseil accorder \"" + d.getKey()
                        + "\" ou refuser.").withStyle(ChatFormatting.YELLOW));
            }
        }
        return 1;
    }

    private static int candidater(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // The player's identity supplies the faction passed to Conseil. Like every Conseil and
        // Prets call here, candidater returns null on acceptance or a refusal reason otherwise.
        Identite id = joueur.getData(AlmeVikRp.IDENTITE);
        String refus = Conseil.candidater(joueur.getUUID(), nomRp(joueur), id.faction());
        return refus == null ? ok(c, "Ta candidature au conseil de la banque est déposée.")
                : echec(c, "Refusé : " + refus + ".");
    }

    /**
     * Resolves the typed name to a candidate UUID by comparing it, ignoring case, with the part of
     * each stored value after the first "|". The loop stops at the first match, so if two
     * candidates share a name that differs only in case, the one met first in map order gets the
     * vote.
     */
    private static int voter(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Conseil.Scrutin s = Conseil.scrutin();
        if (s == null) {
            return echec(c, "Aucune élection au conseil en ce moment.");
        }
        String nom = StringArgumentType.getString(c, "candidat");
        UUID pour = null;
        for (Map.Entry<UUID, String> e : s.candidats().entrySet()) {
            if (e.getValue().split("\\|", 2)[1].equalsIgnoreCase(nom)) {
                pour = e.getKey();
                break;
            }
        }
        if (pour == null) {
            return echec(c, "Aucun candidat de ce nom. /rp conseil pour la liste.");
        }
        // Eligibility, such as faction or a second vote, is left to Conseil.voter. It receives the
        // voter, the chosen candidate and the voter's faction.
        String refus = Conseil.voter(joueur.getUUID(), pour, joueur.getData(AlmeVikRp.IDENTITE).faction());
        return refus == null ? ok(c, "Ta voix est enregistrée pour " + nom + ".")
                : echec(c, "Refusé : " + refus + ".");
    }

    /**
     * quoi is one unquoted word, and Conseil.fixer alone decides whether it names a known rate and
     * whether this player sits on the council.
     */
    private static int fixer(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        String quoi = StringArgumentType.getString(c, "quoi");
        int valeur = IntegerArgumentType.getInteger(c, "pourcent");
        String refus = Conseil.fixer(joueur.getUUID(), quoi, valeur);
        if (refus != null) {
            return echec(c, "Refusé : " + refus + ".");
        }
        // Le nouveau taux est annoncé à tout le serveur.
        c.getSource().getServer().getPlayerList().broadcastSystemMessage(
                Component.literal("La banque porte son taux « " + quoi + " » à " + valeur
                        + " % par semaine.").withStyle(ChatFormatting.GOLD), false);
        // The server-wide announcement is sent only after Conseil.fixer accepted the change. It
        // repeats quoi exactly as typed.
        return 1;
    }

    /**
     * Shared by accorder (accorde true) and refuser (false). The ville argument is the key of the
     * pending-request map that DEMANDEURS suggests.
     */
    private static int decider(CommandContext<CommandSourceStack> c, ServerPlayer admin, boolean accorde) {
        String ville = StringArgumentType.getString(c, "ville");
        // The requested amount is read before the decision is applied, and is used only in the
        // acceptance notice sent to the town.
        Long montant = Conseil.demandes().get(ville);
        String refus = accorde ? Conseil.accorder(admin.getUUID(), ville)
                : Conseil.refuser(admin.getUUID(), ville);
        if (refus != null) {
            return echec(c, "Refusé : " + refus + ".");
        }
        // La ville concernée est prévenue de la décision.
        Clan clan = Clans.de(ville);
        if (clan != null) {
            prevenir(c, clan, accorde
                    ? "La banque prête " + montant + " capsules à " + clan.nom()
                    + " à " + AlmeVikRp.Config.BANQUE_TAUX_PRET.get()
                    + " % par semaine. Les intérêts courent dès demain."
                    : "La banque refuse le prêt demandé par " + clan.nom() + ".");
        }
        // The deciding administrator gets the confirmation. Town members were reached through
        // prevenir above.
        return ok(c, accorde ? "Prêt accordé." : "Demande refusée.");
    }

    /* ------------------------------------------------------ l'emprunteur */

    private static int dette(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Personal debts are keyed by Prets.cle(UUID), while town debts are keyed by the clan id.
        // Both are looked up so one command shows both.
        List<Prets.Pret> miens = Prets.duDebiteur(Prets.cle(joueur.getUUID()));
        Clan clan = Clans.duJoueur(joueur.getUUID());
        // Without a clan, the town list is empty. That is why clan is non-null whenever the second
        // loop below runs.
        List<Prets.Pret> ceuxDeLaVille = clan == null ? List.of() : Prets.duDebiteur(clan.id());
        if (miens.isEmpty() && ceuxDeLaVille.isEmpty()) {
            return ok(c, "Ni toi ni ta ville ne devez rien. Ta faction peut te prêter :"
                    + " /rp emprunter faction <montant>, si un trésorier accepte.");
        }
        for (Prets.Pret p : miens) {
            joueur.sendSystemMessage(Component.literal("Tu dois " + p.du() + " à "
                    + p.creancier() + " — " + p.capital() + " de capital, " + p.interets()
                    + " d'intérêts, " + p.tauxSemaine() + " %/semaine.")
                    .withStyle(ChatFormatting.YELLOW));
        }
        // Town loans in default are shown in red with a seizure warning. Other loans are shown in
        // yellow, like personal ones.
        for (Prets.Pret p : ceuxDeLaVille) {
            joueur.sendSystemMessage(Component.literal(clan.nom() + " doit " + p.du()
                    + " à " + p.creancier() + " — " + p.tauxSemaine() + " %/semaine"
                    + (Prets.enDefaut(p) ? " — EN DÉFAUT : ses recettes sont saisies." : "."))
                    .withStyle(Prets.enDefaut(p) ? ChatFormatting.RED : ChatFormatting.YELLOW));
        }
        joueur.sendSystemMessage(Component.literal("/rp rembourser <montant>, ou "
                + "/rp rembourser ville <montant> — les intérêts d'abord.")
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * No money moves here. The request is only written to the clan journal with a treasury change
     * of 0, and members allowed to draw on the treasury are alerted.
     */
    private static int demander(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) {
            return echec(c, "Tu n'appartiens à aucun clan : personne pour te connaître,"
                    + " personne pour te prêter.");
        }
        int montant = IntegerArgumentType.getInteger(c, "montant");
        // La demande est notée au journal du clan.
        JournalClan.noter(clan.id(), nomRp(joueur), clan.rang(joueur.getUUID()).libelle,
                JournalClan.Categorie.TRESOR, "demande un prêt de " + montant + " capsules", 0);

        // Et les trésoriers connectés en sont prévenus.
        MinecraftServer serveur = c.getSource().getServer();
        // prevenus counts only drawers who are online. It picks the closing message: relayed to N
        // treasurers, or no treasurer connected.
        int prevenus = 0;
        for (UUID u : clan.tousLesMembres()) {
            if (!clan.peutPuiser(u)) {
                continue;
            }
            ServerPlayer tresorier = serveur.getPlayerList().getPlayer(u);
            if (tresorier != null) {
                prevenus++;
                // The suggested command uses the account name, not the RP name, because preter's
                // joueur argument is an EntityArgument that resolves players by account name.
                tresorier.sendSystemMessage(Component.literal(nomRp(joueur) + " demande "
                        + montant + " capsules à " + clan.nom() + " — /rp preter "
                        + joueur.getGameProfile().getName() + " " + montant + " <taux>")
                        .withStyle(ChatFormatting.GOLD));
            }
        }
        return ok(c, "Demande notée au journal de " + clan.nom()
                + (prevenus > 0 ? " et transmise à " + prevenus + " trésorier(s) connecté(s)."
                : ". Aucun trésorier n'est connecté ; ils la verront sur le site.")
                + " C'est à eux de décider, et du taux.");
    }

    /**
     * La ville demande un prêt à la banque. Ce n'est pas un prêt accordé :
     * la demande est inscrite auprès du conseil, qui l'accorde avec
     * {@code accorder} ou la rejette avec {@code refuser}.
     */
    private static int demanderALaBanque(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // A town commits to a bank loan only through someone who can draw on its treasury
        // (peutPuiser). A player without a clan is refused the same way.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        // Seuls ceux qui peuvent puiser dans la caisse engagent la ville.
        if (clan == null || !clan.peutPuiser(joueur.getUUID())) {
            return echec(c, "Seuls le chef et les trésoriers engagent la ville.");
        }
        int montant = IntegerArgumentType.getInteger(c, "montant");

        // Conseil.demander records the request or returns why it cannot. The journal entry and the
        // alerts happen only after it accepts.
        String refus = Conseil.demander(clan.id(), montant);
        if (refus != null) {
            return echec(c, "Refusé : " + refus + ".");
        }

        // La demande s'écrit au journal du clan et les membres du conseil
        // connectés en sont prévenus.
        JournalClan.noter(clan.id(), nomRp(joueur), clan.rang(joueur.getUUID()).libelle,
                JournalClan.Categorie.TRESOR, "demande un prêt de " + montant + " à la banque", 0);
        // Only administrators who are online are alerted. The quoted clan.id() is the key that
        // accorder and refuser then take as ville.
        MinecraftServer serveur = c.getSource().getServer();
        for (UUID u : Conseil.administrateurs().keySet()) {
            ServerPlayer admin = serveur.getPlayerList().getPlayer(u);
            if (admin != null) {
                admin.sendSystemMessage(Component.literal(clan.nom() + " demande "
                        + montant + " capsules à la banque — /rp conseil accorder \""
                        + clan.id() + "\" ou refuser.").withStyle(ChatFormatting.GOLD));
            }
        }
        // The rate quoted is the current config value. The rate that actually applies is not fixed
        // here.
        return ok(c, "Demande déposée auprès du conseil de la banque, au taux de "
                + AlmeVikRp.Config.BANQUE_TAUX_PRET.get()
                + " %/semaine. /rp conseil pour savoir qui décide.");
    }

    /* -------------------------------------------------------- le prêteur */

    private static int preter(CommandContext<CommandSourceStack> c, ServerPlayer tresorier,
                              ServerPlayer beneficiaire) {
        // Checks run in this order: the lender can draw on the treasury, the borrower is a member
        // of the same clan, and the treasury covers the amount. Only then is the loan recorded, so
        // a refusal at any step leaves everything unchanged.
        Clan clan = Clans.duJoueur(tresorier.getUUID());
        // Prêter, c'est engager la ville : réservé au chef et aux trésoriers.
        if (clan == null || !clan.peutPuiser(tresorier.getUUID())) {
            return echec(c, "Réservé au chef et aux trésoriers.");
        }
        if (!clan.estMembre(beneficiaire.getUUID())) {
            return echec(c, "On ne prête qu'aux siens.");
        }
        int montant = IntegerArgumentType.getInteger(c, "montant");
        int taux = IntegerArgumentType.getInteger(c, "taux");

        // La caisse doit couvrir le prêt.
        if (clan.tresor() < montant) {
            // Treasury and amount are compared before Prets.accorder, so no loan is recorded that
            // the treasury cannot pay out.
            return echec(c, "La caisse n'a que " + clan.tresor() + " capsules.");
        }
        // The lending clan's id is the creditor, and the borrower's Prets.cle is the debtor. The
        // true flag and the chosen rate are passed as given.
        String refus = Prets.accorder(clan.id(), Prets.cle(beneficiaire.getUUID()),
                true, montant, taux);
        if (refus != null) {
            return echec(c, "Refusé : " + refus + ".");
        }
        // Clan values are replaced, not modified: avecTresor yields the clan with a new balance,
        // and enregistrer stores it. For example, a treasury of 500 lending 200 is stored at 300
        // before the capsules are paid to the borrower.
        Clans.enregistrer(clan.avecTresor(clan.tresor() - montant));
        Capsules.verser(beneficiaire, montant, Capsules.Raison.TRANSFERT);
        JournalBanque.noter(beneficiaire.getUUID(), JournalBanque.Motif.PRET, montant,
                "prêt de " + clan.nom() + " à " + taux + " %/semaine");

        // The clan journal records the outflow as -montant. The personal bank journal above
        // recorded the same sum as a positive PRET entry for the borrower.
        JournalClan.noter(clan.id(), nomRp(tresorier), clan.rang(tresorier.getUUID()).libelle,
                JournalClan.Categorie.TRESOR,
                "prêt de " + montant + " à " + nomRp(beneficiaire) + " à " + taux + " %/semaine", -montant);
        // L'emprunteur est prévenu des conditions du prêt.
        beneficiaire.sendSystemMessage(Component.literal(clan.nom() + " te prête "
                + montant + " capsules à " + taux + " % par semaine. "
                + "/rp emprunter pour voir ta dette.").withStyle(ChatFormatting.GREEN));
        return ok(c, "Prêt accordé.");
    }

    /* ------------------------------------------------------- rembourser */

    private static int rembourser(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Only the first loan returned by duDebiteur is repaid, even when the player owes several.
        List<Prets.Pret> miens = Prets.duDebiteur(Prets.cle(joueur.getUUID()));
        if (miens.isEmpty()) {
            return echec(c, "Tu ne dois rien.");
        }
        int montant = IntegerArgumentType.getInteger(c, "montant");
        // The purse is checked against the amount requested, while the withdrawal below uses the
        // amount Prets.rembourser actually applied. If it applies 120 of a requested 200, only 120
        // capsules leave the player.
        if (Capsules.compter(joueur) < montant) {
            return echec(c, "Tu n'as que " + Capsules.compter(joueur) + " capsules.");
        }
        // p is taken before the repayment, so the interest and the amount owed that
        // rendreAuCreancier reads are the values from before this payment.
        Prets.Pret p = miens.get(0);
        long verse = Prets.rembourser(p.id(), montant);
        if (verse <= 0) {
            return echec(c, "Rien à rembourser.");
        }
        // The withdrawal happens only after Prets.rembourser reports a positive applied amount, so
        // a refusal never costs the player capsules.
        Capsules.retirer(joueur, (int) verse, Capsules.Raison.TRANSFERT);
        JournalBanque.noter(joueur.getUUID(), JournalBanque.Motif.REMBOURSEMENT, -verse,
                "remboursement à " + p.creancier());
        // The creditor is paid the same applied amount. The remaining balance shown below is
        // totalled over all of the player's loans.
        rendreAuCreancier(p, verse, nomRp(joueur));
        return ok(c, verse + " capsules versées. Il te reste "
                + Prets.doit(Prets.cle(joueur.getUUID())) + " à devoir.");
    }

    /**
     * Mirrors rembourser, but the payment comes from the town treasury and needs the right to draw
     * on it. Only the town's first listed loan is repaid.
     */
    private static int rembourserVille(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null || !clan.peutPuiser(joueur.getUUID())) {
            return echec(c, "Seuls le chef et les trésoriers puisent dans la caisse.");
        }
        List<Prets.Pret> dettes = Prets.duDebiteur(clan.id());
        if (dettes.isEmpty()) {
            return echec(c, clan.nom() + " ne doit rien.");
        }
        int montant = IntegerArgumentType.getInteger(c, "montant");
        if (clan.tresor() < montant) {
            return echec(c, "La caisse n'a que " + clan.tresor() + " capsules.");
        }
        Prets.Pret p = dettes.get(0);
        long verse = Prets.rembourser(p.id(), montant);
        if (verse <= 0) {
            return echec(c, "Rien à rembourser.");
        }
        // The treasury is debited by the applied amount, not the requested one. The journal
        // records the same figure as a negative change.
        Clans.enregistrer(clan.avecTresor(clan.tresor() - verse));
        JournalClan.noter(clan.id(), nomRp(joueur), clan.rang(joueur.getUUID()).libelle,
                JournalClan.Categorie.TRESOR, "remboursement à " + p.creancier(), -verse);
        rendreAuCreancier(p, verse, clan.nom());
        return ok(c, verse + " capsules versées à " + p.creancier()
                + ". " + clan.nom() + " doit encore " + Prets.doit(clan.id()) + ".");
    }

    /**
     * Verse un remboursement à son créancier.
     *
     * <p>Si le créancier est un clan, la somme va à sa trésorerie. Si c'est la
     * banque, les intérêts sont répartis d'abord entre les financeurs du prêt,
     * puis le capital est rendu à ses sources d'origine.</p>
     */
    private static void rendreAuCreancier(Prets.Pret p, long verse, String de) {
        // The creditor string is first tried as a clan key. A creditor clan gets the whole payment
        // in its treasury and a journal line signed "—".
        Clan creancier = Clans.de(p.creancier());
        if (creancier != null) {
            Clans.enregistrer(creancier.avecTresor(creancier.tresor() + verse));
            JournalClan.noter(creancier.id(), "—", "prêt", JournalClan.Categorie.TRESOR,
                    "remboursement de " + de, verse);
            return;
        }
        // Any creditor that is neither a clan nor "Banque" (in any case) receives nothing here.
        if (!"Banque".equalsIgnoreCase(p.creancier())) {
            return; // ni clan ni banque : rien à verser
        }

        // Les intérêts d'abord, puis le capital.
        long surInterets = Math.min(verse, p.interets());
        long surCapital = verse - surInterets;

        if (surInterets > 0) {
            // Banque.partDeLaCapitale computes, from the debtor and the interest paid, the amount
            // that Financements.repartir then spreads over the loan's funders.
            Financements.repartir(p.id(), Banque.partDeLaCapitale(p.debiteur(), surInterets));
        }
        if (surCapital > 0) {
            rendreLeCapital(p, surCapital);
        }
        // Prêt soldé : son financement est oublié.
        if (p.du() - verse <= 0) {
            Financements.oublier(p.id());
        }
    }

    /**
     * Reverse la part de capital d'un remboursement selon l'origine du prêt,
     * au prorata.
     */
    private static void rendreLeCapital(Prets.Pret p, long capital) {
        // A missing source, or one whose total is 0 or less, sends all the capital to the cash
        // balance. This also keeps the divisions below from dividing by zero.
        Financements.Source s = Financements.de(p.id());
        if (s == null || s.total() <= 0) {
            // Origine inconnue : tout revient à la caisse.
            Caisse.verser(capital, "capital (origine inconnue)");
            return;
        }
        // Integer division rounds the reserve and neutral shares down, so the bank share takes the
        // remainder. With capital 100 and parts 1, 1 and total 3, the shares are 33, 33 and 34.
        long pourReserve = capital * s.partReserve() / s.total();
        long pourNeutre = capital * s.partNeutre() / s.total();
        long pourBanque = capital - pourReserve - pourNeutre;

        // Only the bank share and a neutral share with no named lender are paid into the cash
        // balance here, each under its own label.
        if (pourBanque > 0) {
            Caisse.verser(pourBanque, "capital rendu");
        }
        if (pourNeutre > 0 && s.neutre() == null) {
            // Part neutre sans prêteur : elle revient à la caisse.
            Caisse.verser(pourNeutre, "capital sans prêteur");
        }
    }

    /* ---------------------------------------------------------- communs */

    private static void prevenir(CommandContext<CommandSourceStack> c, Clan clan, String texte) {
        // Only members who are currently online get the message. Offline members are skipped and
        // are not queued.
        MinecraftServer serveur = c.getSource().getServer();
        for (UUID u : clan.tousLesMembres()) {
            ServerPlayer j = serveur.getPlayerList().getPlayer(u);
            if (j != null) {
                j.sendSystemMessage(Component.literal(texte).withStyle(ChatFormatting.GOLD));
            }
        }
    }

    /**
     * The RP name is used when the player has a created identity. Otherwise the account name is
     * used, so messages always carry a name.
     */
    private static String nomRp(ServerPlayer joueur) {
        Identite id = joueur.getData(AlmeVikRp.IDENTITE);
        return id.existe() ? id.nom() : joueur.getGameProfile().getName();
    }

    /**
     * Green feedback for the caller only: the false flag keeps it from being relayed to operators.
     * Returning 1 signals success to Brigadier.
     */
    private static int ok(CommandContext<CommandSourceStack> c, String m) {
        c.getSource().sendSuccess(() -> Component.literal(m).withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    /**
     * Failure feedback for the caller. Returning 0 marks the command as having done nothing.
     */
    private static int echec(CommandContext<CommandSourceStack> c, String m) {
        c.getSource().sendFailure(Component.literal(m));
        return 0;
    }
}
