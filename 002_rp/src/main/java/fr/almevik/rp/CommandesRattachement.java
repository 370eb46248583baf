/*
 * Registers the referendum, pending-attachment, lending and town-bank subcommands on a root node
 * supplied by the caller, and implements each one as a static handler. Each handler finds the
 * player's clan and checks rank where needed. It then hands the real work to Referendum,
 * PreteursNeutres or Banques, which return null on success or a refusal reason, and replies
 * through ok or echec. The bank's found and close commands come in two steps: the bare literal
 * only shows a preview, and nothing changes until its "oui" child runs. Handlers return 1 on
 * success and 0 on refusal.
 */
package fr.almevik.rp;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

/**
 * Les commandes du rattachement et de la banque.
 */
public final class CommandesRattachement {

    private CommandesRattachement() {}

    /**
     * Offers the configured factions, minus any for which Clans.confederee is true. Names are
     * escaped so that names with spaces are quoted, which StringArgumentType.string() can read
     * back.
     */
    private static final SuggestionProvider<CommandSourceStack> FACTIONS =
            (f, b) -> SharedSuggestionProvider.suggest(
                    AlmeVikRp.Config.FACTIONS.get().stream()
                            .filter(x -> !Clans.confederee(x))
                            .map(StringArgumentType::escapeIfRequired), b);

    /** Les villes dont un référendum attend une réponse. */
    private static final SuggestionProvider<CommandSourceStack> DEMANDEURS =
            (f, b) -> SharedSuggestionProvider.suggest(
                    Referendum.enAttente().keySet().stream().map(StringArgumentType::escapeIfRequired), b);

    /**
     * Every handler resolves the sender with getPlayerOrException, so from the console each
     * subcommand fails with a Brigadier syntax exception. Under "referendum", Brigadier prefers a
     * matching literal over an argument, so "oui" and "non" always cast a vote and can never be
     * read as a faction name.
     */
    public static void enregistrer(LiteralArgumentBuilder<CommandSourceStack> racine) {

        // --- 👥 Le référendum ------------------------------------------------------------------

        racine.then(Commands.literal("referendum")
                // vide : où en est-on du vote en cours ?
                .executes(f -> etat(f, f.getSource().getPlayerOrException()))
                // oui / non : le vote du citoyen.
                .then(Commands.literal("oui").executes(f -> voter(f, f.getSource().getPlayerOrException(), true)))
                .then(Commands.literal("non").executes(f -> voter(f, f.getSource().getPlayerOrException(), false)))
                // avec une faction : le maire ouvre le référendum.
                .then(Commands.argument("faction", StringArgumentType.string()).suggests(FACTIONS)
                        .executes(f -> ouvrir(f, f.getSource().getPlayerOrException()))));

        // --- 🚩 Les demandes en attente ----------------------------------------------------------

        racine.then(Commands.literal("rattachement")
                .executes(f -> demandes(f, f.getSource().getPlayerOrException()))
                .then(Commands.literal("accepter")
                        .then(Commands.argument("ville", StringArgumentType.string()).suggests(DEMANDEURS)
                                .executes(f -> repondre(f, f.getSource().getPlayerOrException(), true))))
                .then(Commands.literal("refuser")
                        .then(Commands.argument("ville", StringArgumentType.string()).suggests(DEMANDEURS)
                                .executes(f -> repondre(f, f.getSource().getPlayerOrException(), false)))));

        // --- 💰 Ce que la ville veut bien prêter, et à qui --------------------------------------

        racine.then(Commands.literal("preter")
                .executes(f -> preteur(f, f.getSource().getPlayerOrException()))
                .then(Commands.argument("faction", StringArgumentType.string()).suggests(FACTIONS)
                        .then(Commands.literal("oui").executes(f -> decider(f, f.getSource().getPlayerOrException(), true)))
                        .then(Commands.literal("non").executes(f -> decider(f, f.getSource().getPlayerOrException(), false)))));

        // --- 🏦 Le guichet ----------------------------------------------------------------------

        racine.then(Commands.literal("banque")
                .executes(f -> banque(f, f.getSource().getPlayerOrException()))
                .then(Commands.literal("ici").executes(f -> annoncerBanque(f, f.getSource().getPlayerOrException()))
                        .then(Commands.literal("oui").executes(f -> fonderBanque(f, f.getSource().getPlayerOrException()))))
                .then(Commands.literal("regler").executes(f -> reglerBanque(f, f.getSource().getPlayerOrException())))
                .then(Commands.literal("fermer").executes(f -> annoncerFermetureBanque(f, f.getSource().getPlayerOrException()))
                        .then(Commands.literal("oui").executes(f -> fermerBanque(f, f.getSource().getPlayerOrException())))));
    }

    // --- 👥 Référendum --------------------------------------------------------------------------

    private static int ouvrir(CommandContext<CommandSourceStack> f, net.minecraft.server.level.ServerPlayer j) {
        // A null clan and any rank other than CHEF get the same refusal.
        Clan clan = Clans.duJoueur(j.getUUID());
        if (clan == null || clan.rang(j.getUUID()) != Clan.Rang.CHEF)
            return echec(f, "Seul le maire consulte ses habitants.");

        String faction = StringArgumentType.getString(f, "faction");
        // Referendum.ouvrir decides whether the faction is valid and whether a vote may start. A
        // non-null result is shown to the player as the reason.
        String refus = Referendum.ouvrir(clan, faction);
        if (refus != null) return echec(f, "Refusé : " + refus + ".");

        // The announcement goes to every online player, not only the town. The false flag puts it
        // in chat rather than the action bar.
        f.getSource().getServer().getPlayerList().broadcastSystemMessage(
                Component.literal(clan.nom() + " consulte ses habitants sur son rattachement à "
                        + faction + " — /clan referendum oui ou non.").withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    /**
     * Any member of a town may vote, with no rank check. Repeat votes and closed polls are left to
     * Referendum.voter.
     */
    private static int voter(CommandContext<CommandSourceStack> f, net.minecraft.server.level.ServerPlayer j, boolean oui) {
        Clan clan = Clans.duJoueur(j.getUUID());
        if (clan == null) return echec(f, "Tu n'habites aucune ville.");
        String refus = Referendum.voter(clan, j.getUUID(), oui);
        return refus == null ? ok(f, "Ta voix est enregistrée : " + (oui ? "oui" : "non") + ".")
                : echec(f, "Refusé : " + refus + ".");
    }

    /**
     * Reports one of three states: an open vote with its tally, a finished vote awaiting the
     * faction, or nothing at all.
     */
    private static int etat(CommandContext<CommandSourceStack> f, net.minecraft.server.level.ServerPlayer j) {
        Clan clan = Clans.duJoueur(j.getUUID());
        if (clan == null) return echec(f, "Tu n'habites aucune ville.");

        Referendum.Vote vote = Referendum.enCours(clan.id());
        if (vote == null) {
            // Pas de vote en cours : la ville attend peut-être la réponse de la faction.
            String attente = Referendum.demandeDe(clan.id());
            if (attente != null)
                return ok(f, clan.nom() + " a voté son rattachement à " + attente
                        + ". On attend la réponse de la faction.");
            return ok(f, "Aucun référendum en cours. Le maire peut en ouvrir un : /clan referendum <faction>.");
        }

        // The threshold and minimum turnout are only displayed here. For example, 3 yes out of 4
        // voters shows 75 % against a configured 60 %; the outcome is decided elsewhere.
        int seuil = AlmeVikRp.Config.REFERENDUM_SEUIL.get();
        return ok(f, "Rattachement à " + vote.faction() + " — " + vote.pour() + " oui sur " + vote.votants()
                + " votant(s), soit " + vote.pourcentPour() + " % ; il en faut " + seuil + " %, et au moins "
                + AlmeVikRp.Config.REFERENDUM_VOTANTS_MIN.get() + " votant(s). " + quand(vote.clotLe()));
    }

    // --- 🚩 Les demandes en attente -------------------------------------------------------------

    private static int demandes(CommandContext<CommandSourceStack> f, net.minecraft.server.level.ServerPlayer j) {
        // Maps town name to requested faction. Any player may list it, even one without a town.
        java.util.Map<String, String> attente = Referendum.enAttente();
        if (attente.isEmpty()) return ok(f, "Aucune ville ne demande à rejoindre une faction.");
        for (java.util.Map.Entry<String, String> e : attente.entrySet()) {
            Clan ville = Clans.de(e.getKey());
            // If the town no longer exists, manque stays null and the line reads as if nothing
            // were missing.
            String manque = ville == null ? null : Referendum.ceQuiManque(f.getSource().getServer(), ville);
            // The message is chosen as follows. If the faction has a chief, the request waits for
            // that chief. If it has none and nothing is missing, the town joins by itself.
            // Otherwise the missing requirement is shown.
            boolean sansChef = Confederation.chefDeFaction(e.getValue()) == null;
            j.sendSystemMessage(Component.literal(e.getKey() + " → " + e.getValue()
                    + (sansChef
                            ? (manque == null
                                    ? "  (sans chef : elle entrera d'elle-même)"
                                    : "  (sans chef ; il lui manque " + manque + ")")
                            : "  (en attente du chef de " + e.getValue() + ")"))
                    .withStyle(ChatFormatting.GRAY));
        }
        return 1;
    }

    /**
     * Who may answer is checked by Referendum.accepter and refuser from the player's UUID, not
     * here. Only acceptance needs the server.
     */
    private static int repondre(CommandContext<CommandSourceStack> f,
                                net.minecraft.server.level.ServerPlayer j, boolean accepte) {
        String ville = StringArgumentType.getString(f, "ville");
        String refus = accepte
                ? Referendum.accepter(f.getSource().getServer(), j.getUUID(), ville)
                : Referendum.refuser(j.getUUID(), ville);
        if (refus != null) return echec(f, "Refusé : " + refus + ".");
        return ok(f, accepte ? "Rattachement accepté." : "Demande refusée.");
    }

    // --- 💰 Les prêteurs ------------------------------------------------------------------------

    private static int preteur(CommandContext<CommandSourceStack> f, net.minecraft.server.level.ServerPlayer j) {
        Clan ville = Clans.duJoueur(j.getUUID());
        if (ville == null) return echec(f, "Tu n'habites aucune ville.");

        // An empty set means the town lends to nobody, and the reply then explains how to start
        // lending.
        java.util.Set<String> preteurs = PreteursNeutres.pour(ville.id());
        // The reserve and the amount already advanced are read for the town's faction, not the
        // town itself.
        return ok(f, preteurs.isEmpty()
                ? ville.nom() + " ne prête ses dépôts à personne. /clan preter <faction> oui — la ville"
                        + " touche alors une part des intérêts, à un taux qui se négocie."
                : ville.nom() + " prête ses dépôts à : " + String.join(", ", preteurs) + "."
                        + " Réserve : " + Comptes.reserve(ville.faction()) + " capsules,"
                        + " dont " + Financements.engage(ville.faction()) + " déjà avancées.");
    }

    private static int decider(CommandContext<CommandSourceStack> f,
                               net.minecraft.server.level.ServerPlayer j, boolean oui) {
        Clan ville = Clans.duJoueur(j.getUUID());
        if (ville == null || ville.rang(j.getUUID()) != Clan.Rang.CHEF)
            return echec(f, "Seul le maire engage les dépôts de sa ville.");

        String faction = StringArgumentType.getString(f, "faction");
        // PreteursNeutres.decider validates the faction and records the choice. The town is
        // notified only when it accepts.
        String refus = PreteursNeutres.decider(ville, faction, oui);
        if (refus != null) return echec(f, "Refusé : " + refus + ".");

        Notifications.auClan(f.getSource().getServer(), ville, Notifications.Genre.ARGENT,
                ville.nom() + (oui ? " accepte de prêter ses dépôts à " : " cesse de prêter ses dépôts à ") + faction + ".",
                j.getUUID());
        // The default share shown is the configured PRET_NEUTRE_DEFAUT. It applies until a rate is
        // negotiated elsewhere.
        return ok(f, oui ? ville.nom() + " prête désormais à " + faction
                        + ". Négocie le taux depuis le site : sans accord, c'est "
                        + AlmeVikRp.Config.PRET_NEUTRE_DEFAUT.get() + " % des intérêts."
                : "C'est noté. Les prêts déjà consentis courent jusqu'à leur terme :"
                        + " les retirer d'un coup ferait tomber une ville qui comptait dessus.");
    }

    // --- 🏦 Le guichet de la ville --------------------------------------------------------------

    private static int banque(CommandContext<CommandSourceStack> f, net.minecraft.server.level.ServerPlayer j) {
        // This status view is open to every member, with no rank check.
        Clan ville = Clans.duJoueur(j.getUUID());
        if (ville == null) return echec(f, "Tu n'appartiens à aucun clan.");

        // A null branch means the town has no bank counter, and the reply explains how to hire a
        // banker with the configured price and daily fee.
        Banques.Succursale succ = Banques.de(ville.id());
        if (succ == null)
            return ok(f, ville.nom() + " n'a pas de guichet. Il faut faire venir un banquier :"
                    + " place-toi sur une parcelle de la ville et fais /clan banque ici — "
                    + AlmeVikRp.Config.BANQUE_VILLE_PRIX.get() + " capsules, puis "
                    + AlmeVikRp.Config.BANQUE_VILLE_FRAIS.get()
                    + " par jour. C'est l'une des trois institutions qu'on attend d'une capitale,"
                    + " avec une église et un marchand.");

        // The zone can disappear while the branch remains; the stored parcel id is then shown with
        // "(introuvable)". A positive debt is reported together with whether the counter is still
        // open.
        Zone zone = Banques.zone(ville.id());
        return ok(f, "Guichet de " + ville.nom() + " : parcelle "
                + (zone == null ? succ.parcelle() + " (introuvable)" : zone.id())
                + (succ.dette() > 0
                        ? " — " + succ.dette() + " capsules dues au banquier" + (Banques.ouverte(ville.id())
                                ? "." : ", il a fermé son guichet.")
                        : ", à jour."));
    }

    /** Le chef regarde où le banquier s'installerait, avant de l'engager. */
    private static int annoncerBanque(CommandContext<CommandSourceStack> f, net.minecraft.server.level.ServerPlayer j) {
        // This is a preview only: it charges nothing and creates nothing. The caller still has to
        // run the "oui" child.
        Clan ville = Clans.duJoueur(j.getUUID());
        if (ville == null || ville.rang(j.getUUID()) != Clan.Rang.CHEF)
            return echec(f, "Seul le chef fait venir un banquier.");

        net.minecraft.core.BlockPos ou = j.blockPosition();
        // Parcels are looked up by X and Z only, so the player's height does not matter.
        Zone ici = Zones.a(ou.getX(), ou.getZ());
        if (ici == null)
            return echec(f, "Tu n'es sur aucune parcelle. Découpes-en une d'abord —"
                    + " /rp coin deux fois, puis /clan louer.");

        int prix = AlmeVikRp.Config.BANQUE_VILLE_PRIX.get();
        // The daily cost grows with active members. For example, a base of 10 plus 2 per active
        // member with 5 members gives 10 + 2 × 5 = 20.
        int frais = AlmeVikRp.Config.BANQUE_VILLE_FRAIS.get() + AlmeVikRp.Config.BANQUE_VILLE_FRAIS_PAR_ACTIF.get()
                * Clans.membresActifs(ville);

        // On montre la maison du banquier avant de l'engager.
        Bornes.proposer(j, ici.polygone(), 30);

        // The treasury is shown but not checked here; Banques.fonder handles that.
        return ok(f, "Guichet sur " + ici.lisible() + " — le contour est allumé. " + prix
                + " capsules tout de suite sur la caisse (elle en a " + ville.tresor() + "), puis "
                + frais + " par jour tant qu'il reste. Rien n'est remboursé s'il ferme."
                + " /clan banque ici oui pour confirmer.");
    }

    /**
     * The confirmation is a separate command, so rank and position are checked again. The parcel
     * under the player at confirmation is used, which may differ from the one previewed.
     */
    private static int fonderBanque(CommandContext<CommandSourceStack> f, net.minecraft.server.level.ServerPlayer j) {
        Clan ville = Clans.duJoueur(j.getUUID());
        if (ville == null || ville.rang(j.getUUID()) != Clan.Rang.CHEF)
            return echec(f, "Seul le chef fait venir un banquier.");

        net.minecraft.core.BlockPos ou = j.blockPosition();
        Zone ici = Zones.a(ou.getX(), ou.getZ());
        if (ici == null)
            return echec(f, "Tu n'es sur aucune parcelle. Découpes-en une d'abord —"
                    + " /rp coin deux fois, puis /clan louer.");

        // Banques.fonder takes the parcel id and does the validation. A refusal stops everything
        // before any banker is recruited.
        String refus = Banques.fonder(ville, ici.id());
        if (refus != null) return echec(f, "Refusé : " + refus + ".");

        // Un PNJ qui ne vient pas n'annule pas le guichet : on le signale seulement.
        String refusPnj = Pnj.recruter(Pnj.Role.BANQUIER, ville.id(), j);
        // A failed recruitment is only logged, and the success message is still sent.
        if (refusPnj != null) AlmeVikRp.LOG.warn("banquier de {} sans PNJ : {}", ville.id(), refusPnj);

        Notifications.auClan(f.getSource().getServer(), ville, Notifications.Genre.ARGENT,
                ville.nom() + " a fait venir un banquier — le guichet ouvre sur " + ici.id() + ".", j.getUUID());
        // This recomputes the same formula as annoncerBanque; the two must stay in step.
        return ok(f, "Banquier installé sur " + ici.id() + ". Il coûte "
                + (AlmeVikRp.Config.BANQUE_VILLE_FRAIS.get() + AlmeVikRp.Config.BANQUE_VILLE_FRAIS_PAR_ACTIF.get()
                        * Clans.membresActifs(ville)) + " capsules par jour.");
    }

    private static int reglerBanque(CommandContext<CommandSourceStack> f, net.minecraft.server.level.ServerPlayer j) {
        Clan ville = Clans.duJoueur(j.getUUID());
        // Access goes through Clan.peutPuiser rather than a rank comparison.
        if (ville == null || !ville.peutPuiser(j.getUUID()))
            return echec(f, "Réservé au chef et aux trésoriers.");

        String refus = Banques.regler(ville);
        // A null result counts as success even when the treasury covered only part of the debt.
        return refus == null ? ok(f, "Arriéré réglé, autant que la caisse le permettait.")
                : echec(f, "Refusé : " + refus + ".");
    }

    /**
     * This shows the warning and changes nothing.
     */
    private static int annoncerFermetureBanque(CommandContext<CommandSourceStack> f,
                                               net.minecraft.server.level.ServerPlayer j) {
        Clan ville = Clans.duJoueur(j.getUUID());
        if (ville == null || ville.rang(j.getUUID()) != Clan.Rang.CHEF)
            return echec(f, "Seul le chef renvoie le banquier.");
        return ok(f, "Le guichet de " + ville.nom() + " fermerait. Rien n'est remboursé : le rappeler"
                + " coûterait de nouveau " + AlmeVikRp.Config.BANQUE_VILLE_PRIX.get()
                + " capsules. /clan banque fermer oui pour confirmer.");
    }

    private static int fermerBanque(CommandContext<CommandSourceStack> f, net.minecraft.server.level.ServerPlayer j) {
        Clan ville = Clans.duJoueur(j.getUUID());
        if (ville == null || ville.rang(j.getUUID()) != Clan.Rang.CHEF)
            return echec(f, "Seul le chef renvoie le banquier.");

        // Banques.fermer runs first, and the banker NPC is dismissed only when it returns null. A
        // refused closure leaves both the counter and the NPC in place.
        String refus = Banques.fermer(ville);
        // Le banquier ne part que si le guichet a bien fermé.
        if (refus == null) Pnj.renvoyer(f.getSource().getServer(), Pnj.Role.BANQUIER, ville.id());
        if (refus != null) return echec(f, "Refusé : " + refus + ".");

        Notifications.auClan(f.getSource().getServer(), ville, Notifications.Genre.ARGENT,
                "Le guichet de " + ville.nom() + " a fermé.", j.getUUID());
        return ok(f, "Guichet fermé. Rien n'est remboursé.");
    }

    /**
     * Turns a closing timestamp in milliseconds into a rough delay. For example, 30 h left gives
     * 30 / 24 = 1 day, and 20 minutes gives 0 h, raised to 1 hour. A time already past gives
     * "imminent".
     */
    private static String quand(long instant) {
        long reste = instant - System.currentTimeMillis();
        if (reste <= 0) return "Le dépouillement est imminent.";
        long heures = reste / 3_600_000L;
        return heures >= 24 ? "Clôture dans " + (heures / 24) + " jour(s)."
                             : "Clôture dans " + Math.max(1, heures) + " heure(s).";
    }

    /**
     * The false flag keeps the message out of the admin log and other operators' chat. It returns
     * 1, Brigadier's usual count for a successful command.
     */
    private static int ok(CommandContext<CommandSourceStack> c, String m) {
        c.getSource().sendSuccess(() -> Component.literal(m).withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    /**
     * This returns 0 so that Brigadier reports the command as producing no result.
     */
    private static int echec(CommandContext<CommandSourceStack> c, String m) {
        c.getSource().sendFailure(Component.literal(m));
        return 0;
    }
}
