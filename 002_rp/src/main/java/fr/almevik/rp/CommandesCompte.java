/*
 * Registers the "compte" branch under a root command and implements each subcommand as a handler
 * that reads the player's faction from their identity data, rejects a missing or blank one, then
 * calls account, purse and journal helpers. Money moves between the purse counted by Capsules and
 * the faction-scoped accounts held by Comptes. Each handler answers through ok or echec, so the
 * Brigadier result is 1 on success and 0 on refusal. Transfers between reserves take two steps:
 * without the trailing literal "oui" the cost is only announced, and with it the transfer runs.
 */
package fr.almevik.rp;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;

/**
 * Les commandes /rp compte : consulter ses comptes, déposer, retirer, virer à
 * un autre joueur de sa bannière, transférer d'une réserve à une autre, et voir
 * la réserve de sa faction.
 */
public final class CommandesCompte {

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private CommandesCompte() {
    }

    /**
     * Suggère les réserves du joueur pour /rp compte transferer ; en cas
     * d'erreur, aucune suggestion.
     */
    private static final SuggestionProvider<CommandSourceStack> MES_RESERVES = (c, b) -> {
        // getPlayerOrException throws CommandSyntaxException when the source is not a player, such
        // as the server console. escapeIfRequired quotes names containing spaces or special
        // characters, so a chosen suggestion parses back as one StringArgumentType.string
        // argument.
        try {
            return SharedSuggestionProvider.suggest(
                    Comptes.mesReserves(c.getSource().getPlayerOrException().getUUID()).stream()
                            .map(StringArgumentType::escapeIfRequired), b);
        } catch (RuntimeException | CommandSyntaxException e) {
            // An empty completed future makes the client show no suggestions instead of an error.
            return b.buildFuture();
        }
    };

    /**
     * Every amount argument uses integer(1), so the parser rejects zero and negative amounts
     * before any handler runs. Each executes lambda resolves the calling player first, so a
     * non-player source fails before the handler is reached.
     */
    public static void enregistrer(LiteralArgumentBuilder<CommandSourceStack> racine) {
        racine.then(Commands.literal("compte")
                .executes(c -> voir(c, c.getSource().getPlayerOrException()))
                .then(Commands.literal("deposer")
                        .then(Commands.argument("montant", IntegerArgumentType.integer(1))
                                .executes(c -> deposer(c, c.getSource().getPlayerOrException()))))
                .then(Commands.literal("retirer")
                        .then(Commands.argument("montant", IntegerArgumentType.integer(1))
                                .executes(c -> retirer(c, c.getSource().getPlayerOrException()))))
                .then(Commands.literal("virer")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .then(Commands.argument("montant", IntegerArgumentType.integer(1))
                                        .executes(c -> virer(c, c.getSource().getPlayerOrException(),
                                                EntityArgument.getPlayer(c, "joueur"))))))
                .then(Commands.literal("transferer")
                        .then(Commands.argument("depuis", StringArgumentType.string()).suggests(MES_RESERVES)
                                .then(Commands.argument("montant", IntegerArgumentType.integer(1))
                                        // Sans « oui », on annonce seulement ce qui arriverait ;
                                        // avec « oui », le transfert est fait.
                                        .executes(c -> annoncerTransfert(c, c.getSource().getPlayerOrException()))
                                        .then(Commands.literal("oui")
                                                .executes(c -> transferer(c,
                                                        c.getSource().getPlayerOrException()))))))
                .then(Commands.literal("reserve")
                        .executes(c -> reserve(c, c.getSource().getPlayerOrException()))));
    }

    /**
     * Shows the purse with its cap and then one line per account. With 40 capsules and a cap of
     * 200, the purse line reads "Bourse : 40 / 200 capsules". A cap of zero or less shows no "/
     * cap" part.
     */
    private static int voir(CommandContext<CommandSourceStack> c, net.minecraft.server.level.ServerPlayer joueur) {
        Map<String, Long> comptes = Comptes.comptes(joueur.getUUID());
        int plafond = AlmeVikRp.Config.BOURSE_PLAFOND.get();
        joueur.sendSystemMessage(Component.literal("— Pip-Boy · comptes —").withStyle(ChatFormatting.GOLD));
        joueur.sendSystemMessage(Component.literal("Bourse : " + Capsules.compter(joueur)
                        + (plafond > 0 ? " / " + plafond : "") + " capsules")
                .withStyle(ChatFormatting.WHITE));
        // With no account the command still succeeds and returns 1, only printing a hint about
        // depositing.
        if (comptes.isEmpty()) {
            joueur.sendSystemMessage(Component.literal(
                            "Aucun dépôt. /rp compte deposer <montant> — l'argent en banque ne se perd pas à la mort, "
                                    + "et il rapporte quand la banque prête.")
                    .withStyle(ChatFormatting.GRAY));
            return 1;
        }
        // Each map key is a reserve name. With a balance of 100 and 60 retirable, the line gets
        // the suffix "(retirable : 60 — le reste est prêté)". When the two are equal, no suffix is
        // added.
        for (var e : comptes.entrySet()) {
            // Quand la réserve a prêté, la part retirable peut être inférieure au solde.
            long sortable = Comptes.retirable(joueur.getUUID(), e.getKey());
            joueur.sendSystemMessage(Component.literal("  " + e.getKey() + " : " + e.getValue() + " capsules"
                            + (sortable < e.getValue()
                            ? "  (retirable : " + sortable + " — le reste est prêté)" : ""))
                    .withStyle(ChatFormatting.AQUA));
        }
        return 1;
    }

    /** Une réserve d'un coup d'œil : ce qu'elle a déposé et ce qu'elle peut encore emprunter. */
    private static int reserve(CommandContext<CommandSourceStack> c, net.minecraft.server.level.ServerPlayer joueur) {
        // A null or blank faction counts as having no banner, the same test every handler uses.
        String f = joueur.getData(AlmeVikRp.IDENTITE).faction();
        if (f == null || f.isBlank()) return echec(c, "Tu n'as pas de bannière.");
        // The deposited total comes from Comptes.reserve and the lent part from
        // Financements.engage; they are two separate queries.
        joueur.sendSystemMessage(Component.literal("Réserve de " + f + " : "
                        + Comptes.reserve(f) + " capsules déposées, dont "
                        + Financements.engage(f) + " déjà prêtées.")
                .withStyle(ChatFormatting.GOLD));
        joueur.sendSystemMessage(Component.literal(
                        "La banque peut lui prêter " + Comptes.capacite(f)
                                + " capsules — l'épargne de ses membres, les fonds propres de la banque, "
                                + "et ce que les neutres acceptent d'avancer.")
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /** Exige une bannière : un dépôt appartient à une réserve. */
    private static int deposer(CommandContext<CommandSourceStack> c, net.minecraft.server.level.ServerPlayer joueur) {
        String f = joueur.getData(AlmeVikRp.IDENTITE).faction();
        if (f == null || f.isBlank()) return echec(c, "Il faut une bannière : un dépôt appartient à une réserve, et c'est elle qui le fait travailler.");
        int montant = IntegerArgumentType.getInteger(c, "montant");
        // The purse is debited first, and the account is credited only if that debit succeeded. A
        // short purse therefore leaves both sides untouched.
        if (!Capsules.retirer(joueur, montant, Capsules.Raison.TRANSFERT))
            return echec(c, "Ta bourse n'a que " + Capsules.compter(joueur) + " capsules.");
        // The deposit goes to the account of the player's current faction; there is no way to
        // choose another reserve.
        Comptes.deposer(joueur.getUUID(), f, montant);
        JournalBanque.noter(joueur.getUUID(), JournalBanque.Motif.REMBOURSEMENT, montant, "dépôt sur le compte " + f);
        return ok(c, montant + " capsules déposées sur ton compte " + f + ".");
    }

    /** On ne sort que la part retirable, et dans la limite du plafond de la bourse. */
    private static int retirer(CommandContext<CommandSourceStack> c, net.minecraft.server.level.ServerPlayer joueur) {
        String f = joueur.getData(AlmeVikRp.IDENTITE).faction();
        if (f == null || f.isBlank()) return echec(c, "Tu n'as pas de bannière.");
        int montant = IntegerArgumentType.getInteger(c, "montant");
        // The check uses the retirable part, not the balance, so lent money cannot be taken out
        // even when the balance covers the amount.
        long sortable = Comptes.retirable(joueur.getUUID(), f);
        if (sortable < montant)
            return echec(c, "Tu peux en sortir " + sortable + " — ton compte en a "
                    + Comptes.solde(joueur.getUUID(), f) + ", mais une partie de la réserve est prêtée.");
        int plafond = AlmeVikRp.Config.BOURSE_PLAFOND.get();
        // With 180 in the purse, a cap of 200 and an amount of 30, 210 exceeds the cap and the
        // reply reports 20 capsules of room. A cap of zero or less disables this check.
        if (plafond > 0 && Capsules.compter(joueur) + montant > plafond)
            return echec(c, "Ta bourse ne peut pas porter autant : " + (plafond - Capsules.compter(joueur)) + " capsules de place.");
        // The purse is credited with the amount Comptes.retirer reports as taken, not the
        // requested amount. A result of zero or less stops before anything reaches the purse or
        // the journal.
        long pris = Comptes.retirer(joueur.getUUID(), f, montant);
        if (pris <= 0) return echec(c, "Rien n'a pu être retiré.");
        Capsules.verser(joueur, (int) pris, Capsules.Raison.TRANSFERT);
        // The journal records the withdrawal as a negative amount.
        JournalBanque.noter(joueur.getUUID(), JournalBanque.Motif.PRET, -pris, "retrait du compte " + f);
        return ok(c, pris + " capsules retirées.");
    }

    /** Virement à un autre joueur, sur le compte de la même bannière. Aucun frais. */
    private static int virer(CommandContext<CommandSourceStack> c, net.minecraft.server.level.ServerPlayer joueur,
                             net.minecraft.server.level.ServerPlayer vers) {
        String f = joueur.getData(AlmeVikRp.IDENTITE).faction();
        if (f == null || f.isBlank()) return echec(c, "Tu n'as pas de bannière.");
        int montant = IntegerArgumentType.getInteger(c, "montant");
        // Comptes.virer returns null on success or a refusal reason. The notification and both
        // journal entries happen only after a null result.
        String refus = Comptes.virer(joueur.getUUID(), vers.getUUID(), f, montant);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        // The recipient is notified through the server by UUID rather than by a chat message from
        // this source.
        Notifications.a(c.getSource().getServer(), vers.getUUID(), Notifications.Genre.ARGENT,
                nomRp(joueur) + " t'a viré " + montant + " capsules sur ton compte " + f + ".");
        // Two entries are written: a negative one for the sender and a positive one for the
        // recipient, each naming the other by nomRp.
        JournalBanque.noter(joueur.getUUID(), JournalBanque.Motif.REMBOURSEMENT, -montant, "virement à " + nomRp(vers));
        JournalBanque.noter(vers.getUUID(), JournalBanque.Motif.REMBOURSEMENT, montant, "virement de " + nomRp(joueur));
        return ok(c, montant + " capsules virées à " + nomRp(vers) + ". Aucun frais : l'argent ne quitte pas la bannière.");
    }

    /**
     * Annonce ce qu'un transfert entre réserves coûterait — frais bancaires et
     * part prélevée par la réserve d'origine — sans l'exécuter.
     */
    private static int annoncerTransfert(CommandContext<CommandSourceStack> c, net.minecraft.server.level.ServerPlayer joueur) {
        // The source reserve is a free string; this preview does not check that the player has an
        // account there.
        String depuis = StringArgumentType.getString(c, "depuis");
        String vers = joueur.getData(AlmeVikRp.IDENTITE).faction();
        if (vers == null || vers.isBlank()) return echec(c, "Tu n'as pas de bannière où transférer.");
        int montant = IntegerArgumentType.getInteger(c, "montant");
        int frais = AlmeVikRp.Config.VIREMENT_FRAIS_POURCENT.get();
        int part = AlmeVikRp.Config.VIREMENT_PART_FACTION.get();
        // The products are computed as long, and integer division truncates. For 250 capsules with
        // 3 % fees and a 10 % share, 750/100 gives 7 in fees, 2500/100 gives 25 taken, and 218
        // arrive.
        long banque = (long) montant * frais / 100L;
        long prelevee = (long) montant * part / 100L;
        long arrive = montant - banque - prelevee;
        return ok(c, "Sur " + montant + " capsules quittant " + depuis + ", il en arriverait " + arrive
                + " sur ton compte " + vers + " : " + banque + " de frais bancaires (" + frais + " %) et "
                + prelevee + " prélevés par " + depuis + " (" + part + " %). "
                + "/rp compte transferer " + depuis + " " + montant + " oui pour confirmer.");
    }

    /**
     * Reads the same arguments as the preview, but the transfer itself and any refusal come from
     * Comptes.virerEntreReserves.
     */
    private static int transferer(CommandContext<CommandSourceStack> c, net.minecraft.server.level.ServerPlayer joueur) {
        String depuis = StringArgumentType.getString(c, "depuis");
        String vers = joueur.getData(AlmeVikRp.IDENTITE).faction();
        if (vers == null || vers.isBlank()) return echec(c, "Tu n'as pas de bannière où transférer.");
        int montant = IntegerArgumentType.getInteger(c, "montant");
        int frais = AlmeVikRp.Config.VIREMENT_FRAIS_POURCENT.get();
        int part = AlmeVikRp.Config.VIREMENT_PART_FACTION.get();
        String refus = Comptes.virerEntreReserves(joueur.getUUID(), depuis, vers, montant);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        // The displayed figures are recomputed here from the current config percentages with int
        // arithmetic; they are not values returned by virerEntreReserves.
        long arrive = montant - montant * frais / 100 - montant * part / 100;
        return ok(c, arrive + " capsules sont arrivées sur ton compte " + vers + " — "
                + montant * frais / 100 + " de frais bancaires, et " + montant * part / 100
                + " prélevés par " + depuis + ".");
    }

    /** Le nom RP du joueur, ou son nom de compte s'il n'a pas d'identité. */
    private static String nomRp(net.minecraft.server.level.ServerPlayer joueur) {
        // Uses the RP name only when the identity reports that it exists; otherwise it uses the
        // account name from the game profile.
        Identite id = joueur.getData(AlmeVikRp.IDENTITE);
        return id.existe() ? id.nom() : joueur.getGameProfile().getName();
    }

    private static int ok(CommandContext<CommandSourceStack> c, String m) {
        // Passing false keeps the success message from being broadcast to other operators; it goes
        // only to the command source.
        c.getSource().sendSuccess(() -> Component.literal(m).withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private static int echec(CommandContext<CommandSourceStack> c, String m) {
        // Returning 0 marks the command result as a failure for Brigadier.
        c.getSource().sendFailure(Component.literal(m));
        return 0;
    }
}
