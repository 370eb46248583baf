/*
 * Builds the whole "/clan" Brigadier tree when the server raises RegisterCommandsEvent, and each
 * executable node resolves the calling player and hands off to a private static handler. Handlers
 * read the caller's clan with Clans.duJoueur and check rank or admission power. To change a clan
 * they pass the Clan returned by a with-style call (sans, avecChunk, avecTresor…) to
 * Clans.enregistrer, note the action in JournalClan, and answer through ok or echec, whose 1 or 0
 * becomes the command result. Many actions come in two steps: the bare literal previews costs and
 * a trailing "oui" performs them. Territory and field handlers share the per-player shape kept by
 * Selection: definir writes it, voir reads it, and the committing handlers clear it.
 */
package fr.almevik.rp;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Registers the "/clan" command tree and its sub-commands, and delegates each action
 * to its handler.
 */
@EventBusSubscriber(modid = "almevik")
public final class CommandesClan {

    /**
     * Offers every faction name from the configuration list, each cast to String. The list is the
     * same whoever asks, and the "chef" node is its only user. It only feeds autocompletion; the
     * argument itself accepts any word.
     */
    private static final SuggestionProvider<CommandSourceStack> FACTIONS = (c, b) ->
        SharedSuggestionProvider.suggest(AlmeVikRp.Config.FACTIONS.get().stream().map(String.class::cast).toList(), b);

    /**
     * All members are static and the class is only used through the event bus, so the constructor
     * is private.
     */
    private CommandesClan() {
    }

    /**
     * The EventBusSubscriber annotation with the "almevik" modid makes the bus call this method
     * for each RegisterCommandsEvent. The method builds the complete tree on one builder and hands
     * it to the dispatcher once, at the end.
     */
    @SubscribeEvent
    public static void enregistrer(RegisterCommandsEvent event) {
        // Every child has to be attached before the final register call. Brigadier builds the node
        // from the builder as it stands at that moment, so a branch added later would not reach
        // the dispatcher.
        LiteralArgumentBuilder<CommandSourceStack> racine = Commands.literal("clan");
        // These three classes attach their own branches to the same root before the local ones. If
        // one of them uses a literal name that also appears here, Brigadier merges the two
        // children of that name instead of keeping both.
        CommandesBande.enregistrer(racine);
        CommandesRattachement.enregistrer(racine);
        CommandesLoi.enregistrerClan(racine);
        // A bare /clan runs info and then always shows the menu prompt. The value from info is
        // kept and returned, so a player without a faction still sees the menu but the command
        // reports 0.
        racine.executes(c -> { int r = info(c, c.getSource().getPlayerOrException());
            Menus.choix(c.getSource().getPlayerOrException(), "Tout ce que je peux faire ici",
                "/rp ville", "Le menu de ta ville ou de ta bande, dans tes mots.");
            return r; });
        // Lists the members with their ranks. It needs no rank, only membership.
        racine.then(Commands.literal("membres").executes(c -> membres(c, c.getSource().getPlayerOrException())));
        // The bare form passes a null name, which lets candidater pick or list targets itself. The
        // greedy string accepts clan names with spaces. Autocompletion comes from
        // clansDeSaFaction.
        racine.then(Commands.literal("candidater")
            .executes(c -> candidater(c, c.getSource().getPlayerOrException(), null))
            .then(Commands.argument("clan", StringArgumentType.greedyString())
                .suggests(CommandesClan::clansDeSaFaction)
                .executes(c -> candidater(c, c.getSource().getPlayerOrException(),
                    StringArgumentType.getString(c, "clan")))));
        // Withdraws the caller's own pending candidature, whatever clan it targets.
        racine.then(Commands.literal("annuler").executes(c -> annuler(c, c.getSource().getPlayerOrException())));
        // Sans « oui », le départ est seulement annoncé ; « oui » le confirme.
        racine.then(Commands.literal("quitter")
            .executes(c -> annoncerDepart(c, c.getSource().getPlayerOrException()))
            .then(Commands.literal("oui").executes(c -> quitter(c, c.getSource().getPlayerOrException()))));
        // Read-only summary of the territory; any member can use it.
        racine.then(Commands.literal("territoire").executes(c -> territoire(c, c.getSource().getPlayerOrException())));
        // Bare revendiquer claims the chunk under the player. "definir N" writes a square
        // selection from 1 to 8 chunks per side, "definir contour" adds one polygon point, "voir"
        // previews, and "prendre" previews again before "prendre oui" commits through
        // revendiquerContour.
        racine.then(Commands.literal("revendiquer")
            .executes(c -> revendiquer(c, c.getSource().getPlayerOrException()))
            .then(Commands.literal("definir")
                .then(Commands.argument("chunks", IntegerArgumentType.integer(1, 8))
                    .executes(c -> definirChunks(c, c.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(c, "chunks"))))
                .then(Commands.literal("contour")
                    .executes(c -> definirContour(c, c.getSource().getPlayerOrException()))
                    .then(Commands.literal("effacer").executes(c -> { var j = c.getSource().getPlayerOrException();
                        // Clears the player's traced outline in Selection, then redraws the
                        // markers through Bornes with a duration argument of 10, so the player
                        // sees that the shape is gone.
                        Selection.effacerContour(j.getUUID());
                        Bornes.montrer(j, 10);
                        return ok(c, "Tracé effacé."); }))))
            .then(Commands.literal("voir").executes(c -> voirChunks(c, c.getSource().getPlayerOrException())))
            .then(Commands.literal("prendre")
                .executes(c -> avantDePrendre(c, c.getSource().getPlayerOrException(), "/clan revendiquer prendre oui"))
                .then(Commands.literal("oui").executes(c -> revendiquerContour(c, c.getSource().getPlayerOrException())))));
        // L'intendant et la mairie partagent les mêmes sous-commandes de bureau.
        for (String nom : new String[] {"intendant", "mairie"}) {
            // "intendant" maps to INTENDANT and any other word maps to MAIRE. The loop only passes
            // "mairie" otherwise. Each pass declares a fresh effectively-final local, so the
            // handlers of each literal capture their own role.
            Pnj.Role role = nom.equals("intendant") ? Pnj.Role.INTENDANT : Pnj.Role.MAIRE;
            // Every sub-literal calls bureau with an action word: "voir", "avant", "recruter",
            // "regler" or "renvoyer". bureau switches on that word, and "renvoyer" reaches its
            // default branch. Recruiting and dismissing both require a trailing "oui".
            racine.then(Commands.literal(nom)
                .executes(c -> bureau(c, c.getSource().getPlayerOrException(), role, "voir"))
                .then(Commands.literal("recruter")
                    .executes(c -> bureau(c, c.getSource().getPlayerOrException(), role, "avant"))
                    .then(Commands.literal("oui").executes(
                        c -> bureau(c, c.getSource().getPlayerOrException(), role, "recruter"))))
                .then(Commands.literal("regler")
                    .executes(c -> bureau(c, c.getSource().getPlayerOrException(), role, "regler")))
                .then(Commands.literal("renvoyer")
                    .then(Commands.literal("oui").executes(
                        c -> bureau(c, c.getSource().getPlayerOrException(), role, "renvoyer")))));
        }
        // Bare prime lists the open bounties. "poser" takes a single-word player name and an
        // amount from 1 to 1,000,000. "retirer" takes the same name.
        racine.then(Commands.literal("prime")
            .executes(c -> primes(c, c.getSource().getPlayerOrException()))
            .then(Commands.literal("poser")
                .then(Commands.argument("joueur", StringArgumentType.word())
                    .then(Commands.argument("montant", IntegerArgumentType.integer(1, 1_000_000)).executes(c -> {
                        // The player and server are handed to Primes. The player name is passed as
                        // typed and is not resolved here.
                        var j = c.getSource().getPlayerOrException();
                        // Primes.poser signals acceptance with null; any other string is a refusal
                        // reason, shown after "Refusé : ".
                        String refus = Primes.poser(j.server, j,
                            StringArgumentType.getString(c, "joueur"), IntegerArgumentType.getInteger(c, "montant"));
                        return refus == null
                            ? ok(c, "Tête mise à prix. La caisse a payé la prime et la commission ; la cible est prévenue et recherchée sur tout le territoire.")
                            : echec(c, "Refusé : " + refus + ".");
                    }))))
            .then(Commands.literal("retirer")
                .then(Commands.argument("joueur", StringArgumentType.word()).executes(c -> {
                    var j = c.getSource().getPlayerOrException();
                    // Same contract as poser: null means the bounty was withdrawn, and a string is
                    // the reason it was not.
                    String refus = Primes.retirer(j.server, j, StringArgumentType.getString(c, "joueur"));
                    return refus == null
                        ? ok(c, "Prime retirée ; la caisse récupère la prime, pas la commission.")
                        : echec(c, "Refusé : " + refus + ".");
                }))));
        // Mirrors the revendiquer branch for farmland. "definir" without a size passes 1, which is
        // the chunk under the player. "prendre" and "retirer" both go through champAvant with a
        // flag, and their "oui" forms commit.
        racine.then(Commands.literal("champ")
            .executes(c -> champListe(c, c.getSource().getPlayerOrException()))
            .then(Commands.literal("definir")
                .executes(c -> champDefinir(c, c.getSource().getPlayerOrException(), 1))
                .then(Commands.argument("chunks", IntegerArgumentType.integer(1, 8))
                    .executes(c -> champDefinir(c, c.getSource().getPlayerOrException(),
                        IntegerArgumentType.getInteger(c, "chunks"))))
                .then(Commands.literal("contour")
                    .executes(c -> champContour(c, c.getSource().getPlayerOrException()))
                    .then(Commands.literal("effacer").executes(c -> { var j = c.getSource().getPlayerOrException();
                        Selection.effacerContour(j.getUUID());
                        Bornes.montrer(j, 10);
                        return ok(c, "Tracé effacé."); }))))
            .then(Commands.literal("voir").executes(c -> champVoir(c, c.getSource().getPlayerOrException())))
            .then(Commands.literal("prendre")
                .executes(c -> champAvant(c, c.getSource().getPlayerOrException(), false))
                .then(Commands.literal("oui").executes(c -> champPrendre(c, c.getSource().getPlayerOrException()))))
            .then(Commands.literal("retirer")
                .executes(c -> champAvant(c, c.getSource().getPlayerOrException(), true))
                .then(Commands.literal("oui").executes(c -> champRetirer(c, c.getSource().getPlayerOrException())))));
        // Bare entrepot shows the warehouse plot. "ici" designates the plot the player stands on.
        racine.then(Commands.literal("entrepot")
            .executes(c -> entrepot(c, c.getSource().getPlayerOrException()))
            .then(Commands.literal("ici").executes(
                c -> designerEntrepot(c, c.getSource().getPlayerOrException()))));
        // Bare limites shows the building rules. The two-argument form sets them: the height is
        // bounded 0..320 and the depth -64..320, and 0 means "no limit" in fixerLimites.
        racine.then(Commands.literal("limites").executes(c -> limites(c, c.getSource().getPlayerOrException()))
            .then(Commands.argument("hauteur", IntegerArgumentType.integer(0, 320))
                .then(Commands.argument("profondeur", IntegerArgumentType.integer(-64, 320))
                    .executes(c -> fixerLimites(c, c.getSource().getPlayerOrException())))));
        // The church branch: show it, preview then confirm founding, set the tax (0 to 500
        // percent), or settle the arrears.
        racine.then(Commands.literal("eglise").executes(c -> eglise(c, c.getSource().getPlayerOrException()))
            .then(Commands.literal("fonder")
                .executes(c -> annoncerEglise(c, c.getSource().getPlayerOrException()))
                .then(Commands.literal("oui").executes(c -> fonderEglise(c, c.getSource().getPlayerOrException()))))
            .then(Commands.literal("taxe")
                .then(Commands.argument("pourcent", IntegerArgumentType.integer(0, 500))
                    .executes(c -> taxeEglise(c, c.getSource().getPlayerOrException()))))
            .then(Commands.literal("regler").executes(c -> reglerEglise(c, c.getSource().getPlayerOrException()))));
        // Shows the faction capital. "designer" takes a greedy name, so city names with spaces
        // work.
        racine.then(Commands.literal("capitale") .executes(c -> capitale(c, c.getSource().getPlayerOrException()))
            .then(Commands.literal("designer")
                .then(Commands.argument("ville", StringArgumentType.greedyString())
                    .executes(c -> designerCapitale(c, c.getSource().getPlayerOrException())))));
        // Abandoning territory is two-step as well: the bare form previews and "oui" gives the
        // chunk up.
        racine.then(Commands.literal("abandonner")
            .executes(c -> annoncerAbandon(c, c.getSource().getPlayerOrException()))
            .then(Commands.literal("oui").executes(c -> abandonner(c, c.getSource().getPlayerOrException()))));
        // Opens the clan chest; CoffreClan decides whether the player may.
        racine.then(Commands.literal("coffre").executes(c -> coffre(c, c.getSource().getPlayerOrException())));
        // Treasury summary, open to every member.
        racine.then(Commands.literal("tresor").executes(c -> tresor(c, c.getSource().getPlayerOrException())));
        // Gives capsules from the player's own balance to the treasury; the amount must be at
        // least 1.
        racine.then(Commands.literal("don").then(Commands.argument("montant", IntegerArgumentType.integer(1))
            .executes(c -> don(c, c.getSource().getPlayerOrException()))));
        // Withdraws from the treasury. The handler limits it to those who may draw from the
        // treasury and blocks it while salary arrears remain.
        racine.then(Commands.literal("prendre").then(Commands.argument("montant", IntegerArgumentType.integer(1))
            .executes(c -> prendre(c, c.getSource().getPlayerOrException()))));
        // Bare journal shows the latest lines of every category. "caisse" shows only treasury
        // lines. "ouvrir" and "fermer" let the chief decide who may read them.
        racine.then(Commands.literal("journal")
            .executes(c -> journal(c, c.getSource().getPlayerOrException()))
            .then(Commands.literal("caisse").executes(c -> journalCaisse(c, c.getSource().getPlayerOrException())))
            .then(Commands.literal("ouvrir").executes(c -> ouvrirJournal(c, true)))
            .then(Commands.literal("fermer").executes(c -> ouvrirJournal(c, false))));
        // Sets the daily membership fee; the argument accepts 0 and up, and the handler applies
        // the configured cap.
        racine.then(Commands.literal("appartenance")
            .then(Commands.argument("par_jour", IntegerArgumentType.integer(0))
                .executes(CommandesClan::fixerAppartenance)));
        // Bare impot shows the current levy. payer and refuser record an answer, clore ends the
        // levy, and lever starts one with an amount and a free-text reason.
        racine.then(Commands.literal("impot").executes(c -> impot(c, c.getSource().getPlayerOrException()))
            .then(Commands.literal("payer").executes(c -> repondreImpot(c, Impots.Reponse.PAYE)))
            .then(Commands.literal("refuser").executes(c -> repondreImpot(c, Impots.Reponse.REFUSE)))
            .then(Commands.literal("clore").executes(CommandesClan::cloreImpot))
            .then(Commands.literal("lever")
                .then(Commands.argument("montant", IntegerArgumentType.integer(1))
                    .then(Commands.argument("motif", StringArgumentType.greedyString())
                        .executes(CommandesClan::leverImpot)))));
        // The rank word is suggested from three values, but any word parses. fixerSolde rejects
        // anything else, and also accepts the accented spelling of trésorier.
        racine.then(Commands.literal("solde").executes(c -> voirSolde(c, c.getSource().getPlayerOrException()))
            .then(Commands.argument("rang", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("chef", "officier", "tresorier"), b))
                .then(Commands.argument("par_jour", IntegerArgumentType.integer(0))
                    .executes(CommandesClan::fixerSolde))));
        // Lists the clan's plots with their rent and any debt.
        racine.then(Commands.literal("parcelles").executes(c -> parcelles(c, c.getSource().getPlayerOrException())));
        // The rent argument is optional, and both forms run louer. ceder tells them apart by
        // checking whether a "loyer" node was parsed.
        racine.then(Commands.literal("louer")
            .then(Commands.argument("joueur", EntityArgument.player())
                .executes(CommandesClan::louer)
                .then(Commands.argument("loyer", IntegerArgumentType.integer(0)).executes(CommandesClan::louer))));
        // The price is required and the occupation tax is optional. As with louer, ceder looks for
        // a parsed "taxe" node.
        racine.then(Commands.literal("vendre")
            .then(Commands.argument("joueur", EntityArgument.player())
                .then(Commands.argument("prix", IntegerArgumentType.integer(0))
                    .executes(CommandesClan::vendre)
                    .then(Commands.argument("taxe", IntegerArgumentType.integer(0)).executes(CommandesClan::vendre)))));
        // A forced buy-back by plot id, with the clan's plot ids suggested by PARCELLES.
        racine.then(Commands.literal("racheter")
            .then(Commands.argument("id", StringArgumentType.word()).suggests(PARCELLES)
                .executes(CommandesClan::racheter)));
        // The quarter branch: bare lists, creer builds a quarter from the current selection, taxe
        // changes the rate, and supprimer deletes. Rates are per-block doubles from 0 up, turned
        // into hundredths by centiemes.
        racine.then(Commands.literal("quartier").executes(c -> quartiers(c, c.getSource().getPlayerOrException()))
            .then(Commands.literal("creer")
                .then(Commands.argument("nom", StringArgumentType.word())
                    .then(Commands.argument("taxe_par_bloc", DoubleArgumentType.doubleArg(0))
                        .executes(CommandesClan::creerQuartier))))
            .then(Commands.literal("taxe")
                .then(Commands.argument("nom", StringArgumentType.word()).suggests(QUARTIERS)
                    .then(Commands.argument("taxe_par_bloc", DoubleArgumentType.doubleArg(0))
                        .executes(CommandesClan::taxeQuartier))))
            .then(Commands.literal("supprimer")
                .then(Commands.argument("nom", StringArgumentType.word()).suggests(QUARTIERS)
                    .executes(CommandesClan::supprimerQuartier))));
        // Takes back a plot by id; a sold plot can only be taken back once it is in default.
        racine.then(Commands.literal("reprendre")
            .then(Commands.argument("id", StringArgumentType.word()).suggests(PARCELLES)
                .executes(CommandesClan::reprendre)));
        // Lists pending candidatures for callers who can admit members.
        racine.then(Commands.literal("candidatures").executes(c -> candidatures(c, c.getSource().getPlayerOrException())));
        // accepter and refuser share repondre. The name is resolved to an account, so the account
        // name is what works here, not the role-play name.
        racine.then(Commands.literal("accepter").then(Commands.argument("nom", StringArgumentType.word()).suggests(CANDIDATS)
            .executes(c -> repondre(c, true))));
        racine.then(Commands.literal("refuser").then(Commands.argument("nom", StringArgumentType.word()).suggests(CANDIDATS)
            .executes(c -> repondre(c, false))));
        // Exclusion removes a member without banning them; the handler decides which ranks the
        // caller may remove.
        racine.then(Commands.literal("exclure").then(Commands.argument("nom", StringArgumentType.word()).suggests(MEMBRES)
            .executes(CommandesClan::exclure)));
        // promouvoir and retrograder both run grader, and the boolean selects the direction.
        racine.then(Commands.literal("promouvoir").then(Commands.argument("nom", StringArgumentType.word()).suggests(MEMBRES)
            .executes(c -> grader(c, true))));
        racine.then(Commands.literal("retrograder").then(Commands.argument("nom", StringArgumentType.word()).suggests(MEMBRES)
            .executes(c -> grader(c, false))));
        // Sans durée, bannir reçoit 0 jour.
        racine.then(Commands.literal("bannir").then(Commands.argument("nom", StringArgumentType.word()).suggests(MEMBRES)
            .executes(c -> bannir(c, 0))
            .then(Commands.argument("jours", IntegerArgumentType.integer(1, 3650))
                .executes(c -> bannir(c, IntegerArgumentType.getInteger(c, "jours"))))));
        // Lifts a ban. Only names that are currently banned are suggested.
        racine.then(Commands.literal("pardonner").then(Commands.argument("nom", StringArgumentType.word()).suggests(BANNIS)
            .executes(CommandesClan::pardonner)));
        // Lists active bans with their remaining time.
        racine.then(Commands.literal("bannis").executes(c -> bannis(c, c.getSource().getPlayerOrException())));
        // Names or removes a treasurer. Only members are suggested, and the caller's own name is
        // left out.
        racine.then(Commands.literal("tresorier").then(Commands.argument("nom", StringArgumentType.word()).suggests(MEMBRES)
            .executes(c -> tresorier(c, true))));
        racine.then(Commands.literal("destituer").then(Commands.argument("nom", StringArgumentType.word()).suggests(MEMBRES)
            .executes(c -> tresorier(c, false))));
        // Rereads up to five announcements from the clan.
        racine.then(Commands.literal("annonces").executes(c -> annonces(c, c.getSource().getPlayerOrException())));
        // Ouvrir ou clore une élection de force est réservé aux opérateurs.
        racine.then(Commands.literal("election")
            .executes(c -> election(c, c.getSource().getPlayerOrException()))
            .then(Commands.literal("ouvrir").requires(s -> s.hasPermission(2))
                .executes(c -> forcer(c, true)))
            .then(Commands.literal("clore").requires(s -> s.hasPermission(2))
                .executes(c -> forcer(c, false))));
        // A second "election" literal on the same root. Brigadier merges it into the first one:
        // the first node keeps its command, because this one has none, and gains the "candidater"
        // child.
        racine.then(Commands.literal("election")
            .then(Commands.literal("candidater")
                .executes(c -> candidature(c, c.getSource().getPlayerOrException()))));
        // Voting is open to any member; candidates are suggested from the running poll.
        racine.then(Commands.literal("voter").then(Commands.argument("nom", StringArgumentType.word())
            .suggests(CANDIDATS_CHEF).executes(CommandesClan::voter)));
        // Brigadier tries the literal before the argument, so the word "aucun" after the faction
        // always goes to destituerChef and never to a player lookup. The faction is only suggested
        // from the config; the parser accepts any word, or a quoted name ("Légion").
        racine.then(Commands.literal("chef").requires(s -> s.hasPermission(2))
            .then(Commands.argument("faction", StringArgumentType.string()).suggests(FACTIONS)
                .then(Commands.argument("joueur", EntityArgument.player())
                    .executes(CommandesClan::nommerChef))
                .then(Commands.literal("aucun").executes(CommandesClan::destituerChef))));
        // The only registration call. Everything attached to racine above, including the branches
        // added by the three other classes, goes to the dispatcher here.
        event.getDispatcher().register(racine);
    }


    // ------------------------------------------------------------------
    // Commandes en jeu
    // ------------------------------------------------------------------

    private static int info(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Without a clan, the player sees either a missing-faction error or a grey status with
        // their pending candidature or a hint. With a clan, they see its name, their rank, the
        // member count, the chunk count and the chief, plus a pending-count line for those who can
        // admit.
        CommandSourceStack src = c.getSource();
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) {
            // The faction is read from the player's identity data, because the player has no clan
            // to take it from.
            String faction = joueur.getData(AlmeVikRp.IDENTITE).faction();
            if (faction == null || faction.isBlank())
                return echec(c, "Tu n'as pas encore de faction : crée ta fiche sur le site.");
            // This plain "no clan" line is sent as a success, so the command still returns 1.
            src.sendSuccess(() -> Component.literal("Tu n'appartiens à aucun clan.").withStyle(ChatFormatting.GRAY),
                    false);
            // Une candidature en attente se montre ; sinon, on dit comment en poser une.
            Candidatures.Demande d = Candidatures.de(joueur.getUUID());
            // A candidature to any clan counts, not only one in the player's own faction. The
            // message shows the target id stored on the request.
            src.sendSuccess(() -> d != null
                    ? Component.literal("Ta candidature à " + d.faction() + " est en attente.")
                            .withStyle(ChatFormatting.YELLOW)
                    : Component.literal("/clan candidater pour rejoindre " + faction + ".")
                            .withStyle(ChatFormatting.GRAY),
                    false);
            return 1;
        }
        // The rank is read on the clan found for the player, so the player is a member and a rank
        // exists.
        Clan.Rang rang = clan.rang(joueur.getUUID());
        src.sendSuccess(() -> Component.literal("— " + clan.id() + " —").withStyle(ChatFormatting.GOLD), false);
        src.sendSuccess(() -> ligne("Ton rang", rang.libelle), false);
        src.sendSuccess(() -> ligne("Membres", String.valueOf(clan.tousLesMembres().size())), false);
        src.sendSuccess(() -> ligne("Territoire", clan.territoire().size() + " chunk(s)"), false);
        // A null chief is shown as read-only, which matches exigerPouvoirAdmettre refusing every
        // management command in that case.
        src.sendSuccess(() -> ligne("Chef", clan.chef() == null
                ? "aucun — le clan est en lecture seule"
                : nomDe(src.getServer(), clan.chef())), false);
        // Only admitters see the count of pending requests, and the line is skipped when the count
        // is zero.
        if (clan.peutAdmettre(joueur.getUUID())) {
            int attente = Candidatures.pour(clan.id()).size();
            if (attente > 0)
                src.sendSuccess(() -> Component
                        .literal(attente + " candidature(s) en attente — /clan candidatures")
                        .withStyle(ChatFormatting.YELLOW), false);
        }
        return 1;
    }

    /** La liste des membres du clan du joueur, avec leur rang. */
    private static int membres(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Every member from tousLesMembres is printed with its rank label, coloured by couleur.
        // Names come from nomDe, so offline members still show a name when the profile cache knows
        // them.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        CommandSourceStack src = c.getSource();
        src.sendSuccess(() -> Component.literal("— Membres de " + clan.id() + " —").withStyle(ChatFormatting.GOLD),
                false);
        for (UUID u : clan.tousLesMembres()) {
            Clan.Rang r = clan.rang(u);
            String nom = nomDe(src.getServer(), u);
            src.sendSuccess(
                    () -> Component.literal("  " + nom + " ").withStyle(ChatFormatting.WHITE)
                            .append(Component.literal("(" + r.libelle + ")").withStyle(couleur(r))),
                    false);
        }
        return 1;
    }

    /**
     * Les clans qu'un joueur peut choisir à l'autocomplétion : ceux de sa propre faction
     * d'abord, puis tous les autres.
     */
    private static CompletableFuture<Suggestions> clansDeSaFaction(CommandContext<CommandSourceStack> c,
            SuggestionsBuilder b) {
        try {
            // getPlayerOrException throws when the source is not a player, for example the
            // console. The catch below swallows that, and the builder returns with nothing
            // suggested.
            ServerPlayer joueur = c.getSource().getPlayerOrException();
            // The raw faction from the identity goes through canonique. A null result skips the
            // faction-first pass, and the full list is still offered.
            String f = AlmeVikRp.Config.canonique(joueur.getData(fr.almevik.rp.AlmeVikRp.IDENTITE).faction());
            // Un même nom n'est proposé qu'une fois.
            Set<String> deja = new HashSet<>();
            if (f != null) {
                for (Clan clan : Clans.tousDe(f))
                    if (deja.add(clan.nom().toLowerCase()))
                        b.suggest(clan.nom());
            }
            // The second pass offers every clan, including those of other factions, so candidating
            // across factions can be autocompleted.
            for (Clan clan : Clans.tous())
                if (deja.add(clan.nom().toLowerCase()))
                    b.suggest(clan.nom());
        } catch (Exception ignored) {
            // Hors d'une commande joueur : rien à proposer, rien à faire.
        }
        return b.buildFuture();
    }

    /**
     * Pose sa candidature auprès du clan que l'on nomme.
     */
    private static int candidater(CommandContext<CommandSourceStack> c, ServerPlayer joueur, String nomClan) {
        // Finds the target in three ways. A name matching a clan of another faction targets that
        // clan directly. A confederated faction needs a named clan of that faction. Any other
        // faction targets the faction id itself. Then it checks for duplicates, bans and the
        // reputation tier before filing the request.
        Identite id = joueur.getData(AlmeVikRp.IDENTITE);
        // A null faction becomes "" before canonique, so that a missing faction and an unknown one
        // both end as a null result here.
        String faction = AlmeVikRp.Config.canonique(id.faction() == null ? "" : id.faction());
        if (faction == null)
            return echec(c, "Tu n'as pas de faction : crée ta fiche sur le site.");
        // A player can belong to only one clan, so members must leave first.
        if (Clans.duJoueur(joueur.getUUID()) != null)
            return echec(c, "Tu es déjà dans un clan. /clan quitter pour en partir.");

        String cible = null;   // l'identifiant du clan visé
        // Un clan désigné par identifiant ou par nom : s'il est d'une autre faction,
        // c'est lui qu'on vise directement.
        if (nomClan != null && !nomClan.isBlank()) {
            // Both the id and the display name match case-insensitively, and the first match in
            // Clans.tous() wins.
            String cherche = nomClan.trim();
            for (Clan candidat : Clans.tous()) {
                if (candidat.id().equalsIgnoreCase(cherche) || candidat.nom().equalsIgnoreCase(cherche)) {
                    // A match in the player's own faction leaves cible null on purpose. The loop
                    // still stops, and the confederated branch below resolves the same name inside
                    // the faction. For example, a player of faction A who types the name of a clan
                    // of faction B targets that clan at once; typing the name of a clan of faction
                    // A continues below.
                    if (!candidat.faction().equalsIgnoreCase(faction))
                        cible = candidat.id();
                    break;
                }
            }
        }
        // Only applies when no name was given and the player's faction has no clan. Rather than
        // choosing, the handler lists every clan with its faction and returns a failure.
        if (cible == null && (nomClan == null || nomClan.isBlank()) && Clans.tousDe(faction).isEmpty()) {
            // Aucun clan de ta faction, et rien d'autre n'est précisé : on ne choisit
            // pas pour toi, on liste les portes ouvertes.
            List<Clan> portes = Clans.tous();
            if (portes.isEmpty())
                return echec(c, "Aucune ville ni bande n'existe encore : il n'y a personne à qui demander.");
            StringBuilder noms = new StringBuilder();
            for (Clan p : portes)
                noms.append(noms.isEmpty() ? "" : ", ").append(p.nom()).append(" (").append(p.faction()).append(")");
            return echec(c, "Tu es " + faction + " : précise à qui tu demandes. "
                    + "/clan candidater <nom>. Il y a " + noms + ".");
        }
        if (cible != null) {
            // nomClan is cleared once a cross-faction target is found, so the confederated branch
            // is not taken with it.
            nomClan = null; // on vient de le trouver : pas la peine de le relire
        } else if (Clans.confederee(faction)) {
            List<Clan> possibles = Clans.tousDe(faction);
            if (possibles.isEmpty())
                return echec(c, "Aucune " + (Confederation.aMaitrise(faction) ? "bande" : "communauté")
                        + " sous la bannière " + faction + ". Fonde la tienne : /clan bande fonder <nom>.");
            if (nomClan == null || nomClan.isBlank()) {
                StringBuilder noms = new StringBuilder();
                for (Clan p : possibles)
                    noms.append(noms.isEmpty() ? "" : ", ").append(p.nom());
                return echec(c, "Précise laquelle : /clan candidater <nom>. Il y a " + noms + ".");
            }
            // A name containing ":" is used as a full clan id as typed. Otherwise the id is built
            // from the faction and the trimmed name. The faction check below then rejects an id of
            // another faction.
            Clan choisi = Clans.de(nomClan.contains(":") ? nomClan : Clan.identifiant(faction, nomClan.trim()));
            if (choisi == null || !choisi.faction().equalsIgnoreCase(faction))
                return echec(c, "« " + nomClan + " » n'existe pas sous la bannière " + faction + ".");
            cible = choisi.id();
        } else {
            // A faction that is not confederated is addressed through its own canonical name,
            // which is also the key Clans.de uses for such a faction's clan.
            cible = faction;
        }
        // Déjà en demande ici : reposer la même candidature n'avance rien.
        Candidatures.Demande deja = Candidatures.de(joueur.getUUID());
        // The duplicate test compares the stored target id with cible, ignoring case. A request
        // pending for another target does not stop this one.
        if (deja != null && deja.faction().equalsIgnoreCase(cible))
            return echec(c, "Ta candidature à " + cible + " est déjà en attente.");
        // Un bannissement bloque toute nouvelle demande, définitif comme temporaire.
        Clan vise = Clans.de(cible);
        if (vise != null && vise.estBanni(joueur.getUUID())) {
            // A null or zero end time means a permanent ban. Otherwise the remaining milliseconds
            // are formatted by jours, for example "dans 3 jour(s)".
            Long fin = vise.finDuBannissement(joueur.getUUID());
            return echec(c, "Tu es banni de " + cible + (fin == null || fin == 0
                    ? " définitivement."
                    : " — encore " + jours(fin - System.currentTimeMillis()) + "."));
        }
        // Le barrage se tient chez la faction du clan visé.
        String visee = vise != null ? vise.faction() : cible;
        String barrage = verifierRang(joueur, visee,
                AlmeVikRp.Config.RANG_MIN_MEMBRE.get(), "candidater");
        if (barrage != null)
            return echec(c, barrage);

        // The request records the role-play name when the identity exists, otherwise the account
        // name. The time of filing is stored as well.
        String nom = id.existe() ? id.nom() : joueur.getGameProfile().getName();
        Candidatures.deposer(new Candidatures.Demande(joueur.getUUID(), cible, nom, System.currentTimeMillis()));

        // On prévient les membres connectés qui peuvent admettre.
        Clan clan = Clans.de(cible);
        if (clan != null)
            for (UUID u : clan.tousLesMembres()) {
                // Only members allowed to admit are told, and offline ones are skipped.
                if (!clan.peutAdmettre(u))
                    continue;
                ServerPlayer officier = c.getSource().getServer().getPlayerList().getPlayer(u);
                if (officier != null)
                    officier.sendSystemMessage(
                            Component.literal(nom + " candidate à " + clan.nom() + " — /clan candidatures")
                                    .withStyle(ChatFormatting.YELLOW));
            }
        String porte = clan != null ? clan.nom() + " (" + clan.faction() + ")" : cible;
        return ok(c, "Candidature déposée à " + porte + ".");
    }

    /**
     * Candidatures.retirer reports whether a request existed. Without one, the command fails with
     * 0.
     */
    private static int annuler(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        return Candidatures.retirer(joueur.getUUID()) ? ok(c, "Candidature retirée.")
                : echec(c, "Tu n'as aucune candidature en attente.");
    }

    /** Annonce ce que coûterait un départ, sans rien changer. */
    private static int annoncerDepart(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Reports the cost of leaving and changes nothing. It refuses for the chief, just as
        // quitter does.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.rang(joueur.getUUID()) == Clan.Rang.CHEF)
            return echec(c, "Un chef ne démissionne pas en jeu : demande au staff.");
        // The loss is a configured value. With reputation 30 and a loss of 10, the preview reads
        // "de 30 à 20" and names the tier labels for both values.
        int perte = AlmeVikRp.Config.PERTE_DESERTION.get();
        Identite id = joueur.getData(AlmeVikRp.IDENTITE);
        int avant = id.reputation(clan.faction());
        return ok(c, "Quitter " + clan.id() + " coûte " + perte + " de réputation chez "
                + clan.faction() + " : tu passerais de " + avant + " à " + (avant - perte)
                + ", soit de « " + Reputation.palier(avant).libelle + " » à « "
                + Reputation.palier(avant - perte).libelle + " ». Tu perds aussi tes droits "
                + "sur les parcelles du clan. /clan quitter oui pour confirmer.");
    }

    /**
     * The chief check comes first, so a chief cannot leave by this command. Removal is saved
     * before the reputation loss and the log entry.
     */
    private static int quitter(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.rang(joueur.getUUID()) == Clan.Rang.CHEF)
            return echec(c, "Un chef ne démissionne pas en jeu : demande au staff.");
        // sans returns the clan without the player, and enregistrer stores it; from then on
        // Clans.duJoueur no longer finds the player in this clan.
        Clans.enregistrer(clan.sans(joueur.getUUID()));
        int perte = AlmeVikRp.Config.PERTE_DESERTION.get();
        // The player is online here, so punir applies the loss at once. A configured loss of 0 or
        // less skips it.
        punir(c.getSource().getServer(), joueur.getUUID(), clan.faction(), perte);
        JournalClan.noter(clan.id(), nomRp(joueur), JournalClan.Categorie.MEMBRES,
                "désertion", perte);
        // The closing warning only appears when the configured loss is positive.
        return ok(c, "Tu quittes " + clan.id() + "." + (perte > 0 ? " Ils ne l'oublieront pas." : ""));
    }

    /** Les demandes en attente chez le clan de celui qui peut admettre. */
    private static int candidatures(CommandContext<CommandSourceStack> c, ServerPlayer joueur)
            throws CommandSyntaxException {
        // exigerPouvoirAdmettre has already sent the failure text, so the handler only returns 0.
        Clan clan = exigerPouvoirAdmettre(c, joueur);
        if (clan == null)
            return 0;
        List<Candidatures.Demande> liste = Candidatures.pour(clan.id());
        CommandSourceStack src = c.getSource();
        if (liste.isEmpty())
            return ok(c, "Aucune candidature en attente.");
        src.sendSuccess(() -> Component.literal("— Candidatures à " + clan.id() + " —")
                .withStyle(ChatFormatting.GOLD), false);
        for (Candidatures.Demande d : liste) {
            // The account name from nomDe is what /clan accepter resolves, so it goes in the
            // suggested command, while d.nom() is the role-play name shown first.
            String pseudo = nomDe(src.getServer(), d.joueur());
            src.sendSuccess(
                    () -> Component.literal("  " + d.nom() + " ").withStyle(ChatFormatting.WHITE)
                            .append(Component.literal("(" + pseudo + ") — /clan accepter " + pseudo)
                                    .withStyle(ChatFormatting.GRAY)),
                    false);
        }
        return 1;
    }

    /**
     * Accepts or refuses one pending candidature to the caller's clan. The request is removed in
     * both cases and the applicant is told if online. On acceptance the applicant is added, and an
     * online applicant's identity takes the clan's faction.
     */
    private static int repondre(CommandContext<CommandSourceStack> c, boolean accepte) throws CommandSyntaxException {
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = exigerPouvoirAdmettre(c, moi);
        if (clan == null)
            return 0;
        String nom = StringArgumentType.getString(c, "nom");
        // The name typed is resolved to an account through the online list first, then the profile
        // cache. An unknown name fails here.
        UUID cible = resoudre(c.getSource().getServer(), nom);
        if (cible == null)
            return echec(c, "Joueur inconnu : " + nom);
        Candidatures.Demande d = Candidatures.de(cible);
        // Demande.faction() holds the target id, so the request must target exactly this clan. A
        // request to another clan is left untouched.
        if (d != null && d.faction().equalsIgnoreCase(clan.id())) {
            Candidatures.retirer(cible);
            if (accepte) {
                // avecMembre adds the applicant at the base rank, and the refreshed clan is
                // stored.
                Clans.enregistrer(clan.avecMembre(cible));
                // Un admis connecté prend la faction du clan sur sa fiche.
                ServerPlayer entrant = c.getSource().getServer().getPlayerList().getPlayer(cible);
                // Only an online applicant gets the faction written on their identity. An offline
                // one is added to the clan, but their identity data is not changed here.
                if (entrant != null) {
                    Identite fiche = entrant.getData(AlmeVikRp.IDENTITE);
                    if (!clan.faction().equalsIgnoreCase(fiche.faction()))
                        entrant.setData(AlmeVikRp.IDENTITE, fiche.avecFaction(clan.faction()));
                }
            }
            prevenir(c.getSource().getServer(), cible, accepte
                    ? Component.literal("Tu es admis chez " + clan.id() + ".").withStyle(ChatFormatting.GREEN)
                    : Component.literal("Ta candidature à " + clan.id() + " a été refusée.")
                            .withStyle(ChatFormatting.RED));
            return ok(c, (accepte ? "Admis : " : "Refusé : ") + d.nom() + " (" + nom + ")");
        }
        return echec(c, nom + " n'a pas de candidature en attente chez vous.");
    }

    /**
     * Officers may exclude ordinary members, and the chief may also exclude officers and
     * treasurers. The chief cannot be excluded, and a member cannot exclude themselves. The
     * excluded member loses reputation (deferred if offline) and may apply again.
     */
    private static int exclure(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = exigerPouvoirAdmettre(c, moi);
        if (clan == null)
            return 0;
        String nom = StringArgumentType.getString(c, "nom");
        UUID cible = resoudre(c.getSource().getServer(), nom);
        // A null result and a non-member fall through to the same "not in this clan" failure.
        if (cible != null && clan.estMembre(cible)) {
            if (cible.equals(moi.getUUID()))
                return echec(c, "Pour partir : /clan quitter.");
            Clan.Rang rangCible = clan.rang(cible);
            if (rangCible == Clan.Rang.CHEF)
                return echec(c, "Le chef ne s'exclut pas : c'est une décision du staff.");
            // Officiers et trésoriers ne sont exclus que par le chef.
            if (rangCible != Clan.Rang.OFFICIER && rangCible != Clan.Rang.TRESORIER
                    || clan.rang(moi.getUUID()) == Clan.Rang.CHEF) {
                Clans.enregistrer(clan.sans(cible));
                // The exclusion loss uses its own setting, PERTE_EXCLUSION, separate from the
                // desertion loss used by quitter.
                int perte = AlmeVikRp.Config.PERTE_EXCLUSION.get();
                punir(c.getSource().getServer(), cible, clan.faction(), perte);
                JournalClan.noter(clan.id(), nomRp(moi), JournalClan.Categorie.SANCTIONS,
                        "exclusion de " + nom, perte);
                prevenir(c.getSource().getServer(), cible,
                        Component.literal("Tu as été exclu de " + clan.id() + ".").withStyle(ChatFormatting.RED));
                return ok(c, nom + " est exclu de " + clan.id()
                        + ". Il peut recandidater — /clan bannir pour l'en empêcher.");
            }
            return echec(c, "Seul le chef peut exclure un officier ou un trésorier.");
        }
        return echec(c, nom + " n'est pas dans ce clan.");
    }

    /**
     * The chief alone promotes a member to officer or demotes one. Promotion needs the target
     * online and at the configured reputation tier. Saving a promotion also clears the treasurer
     * charge.
     */
    private static int grader(CommandContext<CommandSourceStack> c, boolean promu) throws CommandSyntaxException {
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.rang(moi.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef nomme et destitue les officiers.");
        String nom = StringArgumentType.getString(c, "nom");
        UUID cible = resoudre(c.getSource().getServer(), nom);
        if (cible != null && clan.estMembre(cible)) {
            if (cible.equals(moi.getUUID()))
                return echec(c, "Tu es déjà chef.");
            // Only the OFFICIER rank counts as already promoted. A treasurer can therefore be
            // promoted, and loses that charge when the change is saved.
            boolean deja = clan.rang(cible) == Clan.Rang.OFFICIER;
            if (deja == promu)
                return echec(c, nom + (promu ? " est déjà officier." : " n'est pas officier."));
            if (promu) {
                // Le rang de réputation se lit sur la fiche en jeu : il faut le joueur connecté.
                ServerPlayer connecte = c.getSource().getServer().getPlayerList().getPlayer(cible);
                if (connecte == null)
                    return echec(c, nom
                            + " doit être connecté : son rang de réputation se lit sur sa fiche en jeu.");
                String barrage = verifierRang(connecte, clan.faction(),
                        AlmeVikRp.Config.RANG_MIN_OFFICIER.get(), "être nommé officier");
                if (barrage != null)
                    return echec(c, barrage);
            }
            // Promotion sets officer and clears treasurer in one stored change, so one member
            // never holds both charges. Demotion only clears the officer flag.
            Clans.enregistrer(promu ? clan.avecOfficier(cible, true).avecTresorier(cible, false)
                    : clan.avecOfficier(cible, false));
            prevenir(c.getSource().getServer(), cible,
                    Component.literal(promu ? "Tu es nommé officier de " + clan.id() + "."
                            : "Tu n'es plus officier de " + clan.id() + ".")
                            .withStyle(promu ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
            return ok(c, nom + (promu ? " est nommé officier." : " n'est plus officier."));
        }
        return echec(c, nom + " n'est pas dans ce clan.");
    }

    /**
     * Operator-only through the node's requires. It names a player chief of the clan keyed by the
     * canonical faction name. If the player belongs to another faction's clan, they are removed
     * from it. A reputation tier that is too low only produces a warning.
     */
    private static int nommerChef(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String demande = StringArgumentType.getString(c, "faction");
        String faction = AlmeVikRp.Config.canonique(demande);
        if (faction == null)
            return echec(c, "Faction inconnue : " + demande);
        ServerPlayer cible = EntityArgument.getPlayer(c, "joueur");
        // The clan is looked up by the faction name itself. This only works for a faction whose
        // clan is stored under that name, not for a named clan inside a confederation.
        Clan clan = Clans.de(faction);
        if (clan == null)
            return echec(c, "Aucun clan pour " + faction + ".");
        // Le nouveau chef quitte un clan d'une autre faction.
        Clan ailleurs = Clans.duJoueur(cible.getUUID());
        if (ailleurs != null && !ailleurs.faction().equalsIgnoreCase(faction))
            Clans.enregistrer(ailleurs.sans(cible.getUUID()));
        // Un rang insuffisant n'empêche pas la nomination : on avertit seulement.
        String barrage = verifierRang(cible, faction, AlmeVikRp.Config.RANG_MIN_CHEF.get(),
                "prendre la tête");
        // The barrier message is shown as a yellow warning and the appointment goes on.
        if (barrage != null)
            c.getSource().sendSuccess(
                    () -> Component.literal("Attention : " + barrage).withStyle(ChatFormatting.YELLOW), false);
        if (Elections.elective(faction))
            c.getSource().sendSuccess(() -> Component.literal(faction
                    + " élit son chef : cette nomination tient jusqu'à la prochaine clôture. "
                    + "C'est ce qu'il faut pour démarrer un serveur — /clan election pour la suite.")
                    .withStyle(ChatFormatting.GRAY), false);
        // A pending candidature no longer applies once the player is made chief, so it is
        // withdrawn first.
        Candidatures.retirer(cible.getUUID());
        // avecMembre runs before avecChef, so a player who was not a member yet becomes one and is
        // then set as chief.
        Clans.enregistrer(clan.avecMembre(cible.getUUID()).avecChef(cible.getUUID()));
        cible.sendSystemMessage(Component.literal("Tu prends la tête de " + faction + ".")
                .withStyle(ChatFormatting.GOLD));
        return ok(c, cible.getGameProfile().getName() + " est chef de " + faction + ".");
    }

/** Commandes du clan. */

    private static int destituerChef(CommandContext<CommandSourceStack> c) {
        // Reached through the literal "aucun" after the faction. The faction is made canonical the
        // same way nommerChef does it.
        String demande = StringArgumentType.getString(c, "faction");
        String faction = AlmeVikRp.Config.canonique(demande);
        if (faction == null) return echec(c, "Faction inconnue : " + demande);
        Clan clan = Clans.de(faction);
        if (clan == null || clan.chef() == null) {
            return echec(c, faction + " n'a pas de chef.");
        }
        // With a null chief, exigerPouvoirAdmettre refuses every management command for this clan
        // until an operator names a new chief.
        Clans.enregistrer(clan.avecChef(null));
        return ok(c, faction + " est sans chef : le clan passe en lecture seule.");
    }

    /** État du territoire du clan : chunks tenus, prix du prochain, et à qui est le chunk où l'on se tient. */
    private static int territoire(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Shows the chunks held, the price of the next chunk, and who owns the chunk under the
        // player. It is read-only.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        CommandSourceStack src = c.getSource();
        int actifs = Clans.membresActifs(clan);
        // The number of chunks sold at base price is the active members multiplied by
        // CHUNKS_PAR_MEMBRE. For example, 3 active members with a setting of 4 give 12 chunks.
        int quota = actifs * AlmeVikRp.Config.CHUNKS_PAR_MEMBRE.get();
        long ici = Territoire.chunkDe(joueur);
        // Null means the chunk is free. Otherwise the owner id is compared with this clan's id,
        // ignoring case, to print "à vous" or the other owner's id.
        String tenu = Territoire.proprietaire(ici);
        src.sendSuccess(() -> Component.literal("— Territoire de " + clan.id() + " —")
                .withStyle(ChatFormatting.GOLD), false);
        src.sendSuccess(() -> ligne("Chunks tenus", clan.territoire().size()
                + " (au prix de base jusqu'à " + quota + ", pour " + actifs + " membre(s) actif(s))"), false);
        // Territoire.cout gives the price of the next chunk from the clan and its active count.
        // This line does not depend on the chunk under the player.
        src.sendSuccess(() -> ligne("Prochain chunk", Territoire.cout(clan, actifs) + " capsules"), false);
        src.sendSuccess(() -> ligne("Ici", tenu == null ? "terrain libre"
                : tenu.equalsIgnoreCase(clan.id()) ? "à vous" : "à " + tenu), false);
        return 1;
    }

    /** Choisir la taille du lot : le carré de chunks autour de soi. */
    private static int definirChunks(CommandContext<CommandSourceStack> c, ServerPlayer joueur, int cote) {
        // Turns a side length in chunks into two block corners around the player's chunk. For side
        // 3, demi is 1 and the chunks run from the centre −1 to the centre +1. For side 4, demi is
        // 2 and they run from −2 to +1, so even sides reach one chunk further toward negative
        // coordinates.
        ChunkPos centre = new ChunkPos(joueur.blockPosition());
        int demi = cote / 2;
        int cx1 = centre.x - demi;
        int cz1 = centre.z - demi;
        int cx2 = cx1 + cote - 1;
        int cz2 = cz1 + cote - 1;
        // Earlier points are wiped first, so the selection holds only the two new corners.
        Selection.toutEffacer(joueur.getUUID());
        // Shifting left by 4 turns a chunk coordinate into its lowest block. Adding 15 on the
        // other corner reaches the last block of chunk cx2, so the rectangle covers whole chunks.
        // Both corners use the player's current Y.
        Selection.marquer(joueur.getUUID(), new BlockPos(cx1 << 4, joueur.getBlockY(), cz1 << 4));
        Selection.marquer(joueur.getUUID(), new BlockPos((cx2 << 4) + 15, joueur.getBlockY(), (cz2 << 4) + 15));
        // Ends with the same preview as "revendiquer voir", so the player sees the shape and the
        // price at once.
        return voirChunks(c, joueur);
    }

    /**
     * «Je veux cette forme» : on marche autour du lot avec /clan revendiquer definir contour,
     * une pose par coin. Les bornes montrent le tracé à mesure.
     */
    private static int definirContour(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Adds the player's block position as the next polygon point and redraws the markers. The
        // reply depends on how many points exist now.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        // n is the number of points after this one was added.
        int n = Selection.marquerContour(joueur.getUUID(), joueur.blockPosition());
        Bornes.montrer(joueur, 120);
        // A closed shape needs at least three points; below that, the reply only tells the player
        // to walk to the next corner.
        if (n < 3) {
            return ok(c, "Point " + n + " posé en "
                    + joueur.getBlockX() + ", " + joueur.getBlockZ()
                    + ". Il en faut au moins 3 pour fermer une forme — marche jusqu'au coin suivant et retape la commande.");
        }
        return ok(c, "Point " + n + " posé — la forme se referme sur le premier point. "
                + "/clan revendiquer voir pour le prix et le nombre de chunks, "
                + "/clan revendiquer definir contour effacer pour recommencer.");
    }

    /** Ce qui a été tracé, et ce qu'il coûterait de le prendre — avant de signer. */
    private static int voirChunks(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // The clan may be null. In that case the preview still counts covered chunks, but prices
        // and upkeep stay at 0 and the treasury is not shown.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        Polygone trace = Selection.trace(joueur.getUUID());
        if (trace == null) {
            return echec(c, "Rien à montrer. Donne une taille — "
                    + "/clan revendiquer definir 3 — ou marque le terrain avec /rp coin ou /rp contour.");
        }
        Bornes.montrer(joueur, 60);
        // Chunks réellement couverts : un tracé tient rarement pile dans la grille.
        int combien = 0;
        long total = 0;
        // An arithmetic shift right by 4 rounds toward negative infinity, so block −1 falls in
        // chunk −1 and block 15 in chunk 0. The loops then cover the outline's bounding box in
        // chunks.
        int cx1 = trace.x1() >> 4, cx2 = trace.x2() >> 4;
        int cz1 = trace.z1() >> 4, cz2 = trace.z2() >> 4;
        // Without a clan, 1 active member is assumed, only to give the upkeep call a value.
        int actifs = clan == null ? 1 : Clans.membresActifs(clan);
        // The price of a chunk depends on what the clan already holds, so each counted chunk is
        // added to a running copy that prices the next one. The stored clan is never changed here.
        Clan simule = clan;
        for (int cx = cx1; cx <= cx2; cx++) {
            for (int cz = cz1; cz <= cz2; cz++) {
                // Le centre du chunk décide s'il est dans le tracé.
                if (!trace.contient((cx << 4) + 8, (cz << 4) + 8)) continue;
                long cle = new ChunkPos(cx, cz).toLong();
                // Chunks already held are skipped, so they add nothing to the count or to the
                // total.
                if (simule != null && simule.territoire().contains(cle)) continue; // déjà à nous
                combien++;
                if (simule != null) {
                    total += Territoire.coutDe(simule, actifs, cle);
                    simule = simule.avecChunk(cle, true); // le prix du suivant tient compte de celui-ci
                }
            }
        }
        if (combien == 0) {
            return ok(c, "Ce tracé ne prend aucun chunk nouveau.");
        }
        // Entretien quotidien du clan une fois ces chunks pris.
        long entretienApres = clan == null ? 0 : Agriculture.entretien(
                clan.territoire().size() + combien, Agriculture.nombreDeChamps(clan), actifs,
                AlmeVikRp.Config.ENTRETIEN_COUVERTURE.get(),
                Confederation.estCapitale(clan) ? AlmeVikRp.Config.CAPITALE_CHUNKS.get() : 0,
                AlmeVikRp.Config.ENTRETIEN_PAR_CHUNK.get(), AlmeVikRp.Config.AGRI_ENTRETIEN_PAR_CHUNK.get());
        // The price is labelled "environ" because the actual take re-prices each chunk against the
        // stored clan at that moment.
        return ok(c, combien + " chunk(s) à prendre, environ " + total + " capsules"
                + (clan != null ? " (trésor : " + clan.tresor() + ")" : "")
                + ". Entretien du clan après : " + entretienApres
                + " capsules par jour. Regarde autour de toi. « definir » pour changer, « prendre oui » pour engager.");
    }

    /** Valider le tracé affiché en le réaffichant — on ne prend pas ce qu'on n'a pas vu. */
    private static int avantDePrendre(CommandContext<CommandSourceStack> c, ServerPlayer joueur, String commande) {
        // Reruns the full preview. The confirm line is added only when the preview succeeded, so a
        // player with nothing traced never sees a confirm command.
        int r = voirChunks(c, joueur);
        if (r > 0) {
            c.getSource().sendSuccess(() -> Component.literal("Pour engager : " + commande)
                    .withStyle(ChatFormatting.GOLD), false);
        }
        return r;
    }

    /**
     * Revendiquer la surface marquée, chunk par chunk : au trésor si la caisse suit,
     * sinon sans. Un chunk refusé n'arrête pas les suivants.
     */
    private static int revendiquerContour(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Commits the traced shape chunk by chunk. Each chunk is priced against a fresh read of
        // the clan, and the treasury pays when it can cover that chunk. A refusal on one chunk
        // does not stop the others. The selection is cleared whatever the outcome.
        Clan clan = exigerPouvoirAdmettre(c, joueur);
        if (clan == null) return 0;
        Polygone trace = Selection.trace(joueur.getUUID());
        if (trace == null) {
            return echec(c, "Marque d'abord la surface : /rp contour autant de fois qu'il faut, "
                    + "ou /rp coin deux fois pour un rectangle.");
        }
        int cx1 = trace.x1() >> 4, cx2 = trace.x2() >> 4;
        int cz1 = trace.z1() >> 4, cz2 = trace.z2() >> 4;
        // The size cap uses the bounding box, not the polygon. Blocks 0..127 on both axes give
        // chunks 0..7, so 8×8 = 64 passes. Extending x to block 128 gives 9×8 = 72, which is
        // refused.
        int combien = (cx2 - cx1 + 1) * (cz2 - cz1 + 1);
        if (combien > 64) {
            return echec(c, "Ce tracé couvre " + combien + " chunks. Au-delà de 64, redécoupe-le : "
                    + "une erreur de tracé se répare mal.");
        }
        int pris = 0, deja = 0;
        String premierRefus = null;
        for (int cx = cx1; cx <= cx2; cx++) {
            for (int cz = cz1; cz <= cz2; cz++) {
                // Le centre du chunk décide s'il est dans le tracé.
                int mx = (cx << 4) + 8, mz = (cz << 4) + 8;
                if (!trace.contient(mx, mz)) continue;
                long cle = new ChunkPos(cx, cz).toLong();
                // This tests the snapshot read at the start. Chunks taken inside this loop are not
                // in it, but each cell is visited once, so none is counted twice.
                if (clan.territoire().contains(cle)) { deja++; continue; }
                // The clan is read again for every chunk, so the treasury balance and active count
                // include the purchases already made in this loop. If the clan has vanished, the
                // loop stops.
                Clan courant = Clans.de(clan.id());
                if (courant == null) break;
                int actifs = Clans.membresActifs(courant);
                int prix = Territoire.coutDe(courant, actifs, cle);
                // Decided per chunk. For example, with 100 in the treasury and chunks priced 60
                // each, the first is paid from the treasury and the second gets false, because 40
                // < 60.
                boolean parLeTresor = courant.tresor() >= prix;
                try {
                    Territoire.revendiquerCle(joueur, courant, cle, parLeTresor);
                    Clan apres = courant.avecChunk(cle, true);
                    // The treasury is debited only when it paid. Otherwise the stored clan gains
                    // the chunk with its balance unchanged.
                    if (parLeTresor) apres = apres.avecTresor(apres.tresor() - prix);
                    Clans.enregistrer(apres);
                    pris++;
                } catch (Territoire.Refus e) {
                    // Only the first refusal message is kept, to quote in the final reply.
                    if (premierRefus == null) premierRefus = e.getMessage();
                }
            }
        }
        // Cleared before the result is known, so after a failure the player has to trace again.
        Selection.toutEffacer(joueur.getUUID());
        if (pris == 0) {
            return echec(c, premierRefus == null ? "Aucun chunk à prendre dans ce tracé."
                    : "Rien n'a pu être pris : " + premierRefus);
        }
        // The log entry carries amount 0 even when the treasury paid for the chunks.
        JournalClan.noter(clan.id(), nomRp(joueur), JournalClan.Categorie.TERRITOIRE,
                pris + " chunk(s) revendiqués au tracé", 0);
        return ok(c, pris + " chunk(s) pris" + (deja > 0 ? ", " + deja + " déjà à vous" : "")
                + (premierRefus != null ? " — le reste a été refusé : " + premierRefus : "")
                + ". /rp bornes pour les voir.");
    }

    /**
     * /clan revendiquer : le chunk où l'on se tient part au clan, au trésor si la caisse
     * suit, sinon de sa poche. Un clan qui y perd son dernier chunk sans être assiégé est annexé.
     */
    private static int revendiquer(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Claims the chunk under the player. The treasury pays if it can cover the price,
        // otherwise the player does. If the chunk belonged to another clan, that clan loses it,
        // can be annexed, and renown and movement are recorded.
        Clan clan = exigerPouvoirAdmettre(c, joueur);
        if (clan == null) return 0;
        int actifs = Clans.membresActifs(clan);
        // The price is computed on the clan as it is before the claim, for the chunk under the
        // player.
        int prix = Territoire.coutDe(clan, actifs, Territoire.chunkDe(joueur));
        boolean parLeTresor = clan.tresor() >= prix; // décidé avant la prise
        try {
            // With the treasury paying, the claim goes through revendiquerSansPayer, and the debit
            // is applied further down. Otherwise Territoire.revendiquer receives the active count
            // and handles the player's payment itself. Both return the chunk key.
            long cle = parLeTresor
                    ? Territoire.revendiquerSansPayer(joueur, clan)
                    : Territoire.revendiquer(joueur, clan, actifs);
            // Chunk pris à un autre clan : on le lui retire, et s'il n'en a plus, on l'annexe.
            String perdant = Territoire.proprietaire(cle);
            boolean villeTombee = false;
            if (perdant != null && !perdant.equals(clan.id())) {
                Clan depossede = Clans.de(perdant);
                if (depossede != null) {
                    // The losing clan's stored territory drops this chunk, and the loss is logged
                    // in its own journal under the claimant's name.
                    Clan reste = depossede.avecChunk(cle, false);
                    Clans.enregistrer(reste);
                    JournalClan.noter(perdant, nomRp(joueur), JournalClan.Categorie.TERRITOIRE,
                            "chunk " + Territoire.lisible(cle) + " arraché par " + clan.nom(), 0);
                    // An annexation needs both an empty territory and no siege of the loser by the
                    // claimant's faction. A clan that is besieged keeps existing with zero chunks.
                    if (reste.territoire().isEmpty()
                            && !Revendications.assiege(perdant, clan.faction())) {
                        villeTombee = true;
                        annexer(c, joueur, clan, reste);
                    }
                }
                Confederation.noterPrise(clan.faction(), clan.id());
                // Read again after a possible annexation. If the loser no longer exists under this
                // id, the renown and movement calls are skipped.
                Clan vole = Clans.de(perdant);
                if (vole != null) {
                    // Une reprise ne rapporte pas de renommée.
                    if (!Revendications.estUneReprise(clan, vole, cle)) {
                        Renommee.surPrise(clan.id(), vole.faction());
                    }
                    Revendications.noterMouvement(clan, vole, cle);
                }
            }
            // After an annexation the winner is read again, so the loot it received is kept.
            Clan apres = (villeTombee ? Clans.de(clan.id()) : clan).avecChunk(cle, true);
            // The debit comes off apres.tresor(), so after an annexation it is taken from the
            // balance that already includes the loot. For example, a treasury of 100 with 50 of
            // loot and a price of 30 ends at 120.
            if (parLeTresor) apres = apres.avecTresor(apres.tresor() - prix);
            Clans.enregistrer(apres);
            JournalClan.noter(clan.id(), nomRp(joueur), JournalClan.Categorie.TERRITOIRE,
                    "revendication " + Territoire.lisible(cle) + (parLeTresor ? "" : " (payée de sa poche)"),
                    parLeTresor ? -prix : 0);
            return ok(c, Territoire.lisible(cle) + " est à " + clan.id() + " — "
                    + prix + " capsules" + (parLeTresor ? " prises au trésor." : " de ta poche."));
        } catch (Territoire.Refus r) {
            return echec(c, "Refusé : " + r.getMessage() + ".");
        }
    }

    /** Le clan pris et vidé passe au vainqueur, avec sa caisse. */
    private static void annexer(CommandContext<CommandSourceStack> c, ServerPlayer joueur,
                                Clan vainqueur, Clan tombee) {
        // Read from the clan that lost its last chunk, before Clans.annexer runs, so the loot is
        // its balance at the moment it fell.
        long butin = tombee.tresor();
        // Clans.annexer returns the id the fallen clan gets, or null. In that case nothing is
        // moved or announced.
        String neufId = Clans.annexer(tombee.id(), vainqueur.faction(), vainqueur.chef());
        if (neufId == null) return; // rien à annexer
        // Le butin passe au vainqueur ; la caisse de la ville prise est vidée.
        Clan prise = Clans.de(neufId);
        // The annexed city's treasury is set to zero, so the loot is not counted twice.
        if (prise != null) Clans.enregistrer(prise.avecTresor(0));
        // The winner is read again so the loot is added to its current balance. A zero or negative
        // loot leaves it untouched.
        Clan frais = Clans.de(vainqueur.id());
        if (frais != null && butin > 0) {
            Clans.enregistrer(frais.avecTresor(frais.tresor() + butin));
        }
        // Annonce à tout le serveur.
        MinecraftServer serveur = c.getSource().getServer();
        // The fall is announced to every player on the server, whatever their faction.
        serveur.getPlayerList().broadcastSystemMessage(Component.literal(
                tombee.nom() + " est tombée. " + vainqueur.nom() + " l'annexe"
                        + (butin > 0 ? " et prend " + butin + " capsules dans sa caisse."
                        : " — sa caisse était vide.")).withStyle(ChatFormatting.DARK_RED), false);
        JournalClan.noter(vainqueur.id(), nomRp(joueur), JournalClan.Categorie.TERRITOIRE,
                "annexion de " + tombee.nom(), butin);
    }

    /**
     * Any member can see the warehouse plot and its corner coordinates. Without one, the reply
     * explains how to set it up.
     */
    private static int entrepot(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        Zone z = Entrepots.zone(clan.id());
        if (z == null) {
            return ok(c, "Pas d'entrepôt à " + clan.nom()
                    + ". Place-toi sur une parcelle de la ville et fais /clan entrepot ici — "
                    + "tous les coffres qui s'y trouvent compteront.");
        }
        return ok(c, "Entrepôt de " + clan.nom() + " : parcelle " + z.id()
                + " (" + z.x1() + "/" + z.z1() + " à " + z.x2() + "/" + z.z2()
                + "). Les matériaux de chantier s'y livrent.");
    }

    /**
     * 0 means "no limit" for the height as well as for the depth. When both are 0, the clan has no
     * building regulation at all.
     */
    private static int limites(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.hauteurMax() == 0 && clan.profondeurMin() == 0) {
            return ok(c, clan.nom() + " n'a pas de règlement d'urbanisme : "
                    + "on bâtit librement sur ses parcelles. "
                    + "/clan limites <hauteur> <profondeur> pour en fixer un (0 = sans limite).");
        }
        return ok(c, "Règlement de " + clan.nom() + " sur les parcelles accordées : "
                + (clan.hauteurMax() == 0 ? "hauteur libre" : "pas au-dessus de Y=" + clan.hauteurMax())
                + ", "
                + (clan.profondeurMin() == 0 ? "profondeur libre" : "pas en dessous de Y=" + clan.profondeurMin())
                + ". L'espace public n'est pas concerné.");
    }

    /**
     * The chief alone sets the limits. The node has already bounded the height to 0..320 and the
     * depth to −64..320.
     */
    private static int fixerLimites(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null || clan.rang(joueur.getUUID()) != Clan.Rang.CHEF) {
            return echec(c, "Seul le chef fixe le règlement d'urbanisme.");
        }
        int hauteur = IntegerArgumentType.getInteger(c, "hauteur");
        int profondeur = IntegerArgumentType.getInteger(c, "profondeur");
        // The order is checked only when both limits are set. Height 100 with depth 120 is
        // refused. Height 0 with depth 200 is accepted, because 0 means the height is unlimited.
        if (hauteur != 0 && profondeur != 0 && profondeur >= hauteur) {
            return echec(c, "La profondeur doit être sous la hauteur.");
        }
        Clans.enregistrer(clan.avecLimites(hauteur, profondeur));
        JournalClan.noter(clan.id(), nomRp(joueur), JournalClan.Categorie.TERRITOIRE,
                "règlement d'urbanisme : hauteur "
                        + (hauteur == 0 ? "libre" : "Y=" + hauteur)
                        + ", profondeur "
                        + (profondeur == 0 ? "libre" : "Y=" + profondeur), 0);
        return ok(c, "Règlement fixé. Il vaut sur les parcelles accordées, "
                + "pas dans l'espace public ; ce qui est déjà bâti reste.");
    }

    /**
     * The chief alone designates the warehouse. The plot is the zone under the player, and
     * Entrepots.designer checks whether it fits.
     */
    private static int designerEntrepot(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null || clan.rang(joueur.getUUID()) != Clan.Rang.CHEF) {
            return echec(c, "Seul le chef désigne l'entrepôt.");
        }
        BlockPos ou = joueur.blockPosition();
        // Zones.a returns the zone at the player's x and z, or null. The Y coordinate plays no
        // part.
        Zone ici = Zones.a(ou.getX(), ou.getZ());
        if (ici == null) {
            return echec(c, "Tu n'es sur aucune parcelle. Découpes-en une d'abord — "
                    + "/rp coin deux fois, puis /clan louer.");
        }
        String refus = Entrepots.designer(clan, ici.id());
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        return ok(c, "Entrepôt installé sur la parcelle " + ici.id()
                + ". Tous les coffres qui s'y trouvent reçoivent les livraisons — "
                + "pose-en autant qu'il faut.");
    }

    /**
     * Without a church, the reply gives the configured founding price and daily fee. With one, it
     * gives the tax, any debt to the priest, and what a confession costs this player now.
     */
    private static int eglise(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        Eglises.Eglise e = Eglises.de(clan.id());
        if (e == null) {
            return ok(c, "Pas d'église à " + clan.nom() + ". Le chef peut en fonder une : "
                    + "/clan eglise fonder — " + AlmeVikRp.Config.EGLISE_PRIX_PRETRE.get()
                    + " capsules, puis " + AlmeVikRp.Config.EGLISE_FRAIS.get() + " par jour.");
        }
        // Eglises.prix is computed for the asking player, so two members may see different
        // confession prices.
        return ok(c, "Église de " + clan.nom() + " — taxe " + e.taxe() + " %"
                + (e.dette() > 0 ? ", " + e.dette() + " capsules dues au prêtre" : ", à jour")
                + ". Une confession y coûte " + Eglises.prix(joueur, e) + " capsules pour toi en ce moment.");
    }

/**
 * Commandes du joueur — {@code /clan ...}.
 */


    private static int annoncerEglise(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Chief only. Previews founding a church on the chunk under the player: the chunk is
        // outlined with markers, and the reply gives the price and the daily fee. Nothing is
        // spent.
        var clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.rang(joueur.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef fait venir un prêtre.");
        long cle = Territoire.chunkDe(joueur);
        // ChunkPos(long) decodes the packed key that Territoire.chunkDe returned, giving the
        // chunk's minimum and maximum block coordinates.
        var chunk = new net.minecraft.world.level.ChunkPos(cle);
        Bornes.proposer(joueur, Polygone.rectangle(
                chunk.getMinBlockX(), chunk.getMinBlockZ(),
                chunk.getMaxBlockX(), chunk.getMaxBlockZ()), 30);
        int prix = AlmeVikRp.Config.EGLISE_PRIX_PRETRE.get();
        // The daily fee grows with activity. For example, a base of 10 plus 2 per active member
        // with 5 active members gives 20 a day.
        int frais = AlmeVikRp.Config.EGLISE_FRAIS.get()
                + AlmeVikRp.Config.EGLISE_FRAIS_PAR_ACTIF.get() * Clans.membresActifs(clan);
        // These are warnings only and do not stop the preview. Eglises.fonder makes the binding
        // checks when "oui" is typed.
        String obstacle = "";
        if (!clan.territoire().contains(cle))
            obstacle = " ATTENTION : ce chunk n'est pas dans le territoire de " + clan.nom() + ".";
        else if (Zones.quelqueChoseDans(cle))
            obstacle = " ATTENTION : ce chunk contient déjà une parcelle ou une concession — le terrain doit être libre.";
        return ok(c, "L'église prendrait ce chunk entier, allumé au sol (16x16 en "
                + chunk.getMinBlockX() + "," + chunk.getMinBlockZ() + ")." + obstacle
                + " " + prix + " capsules sur la caisse (elle en a "
                + clan.tresor() + "), puis " + frais + " par jour. Rien n'est remboursé si le prêtre repart. "
                + "/clan eglise fonder oui pour confirmer.");
    }

    /**
     * Chief only. Founds the church on the chunk under the player through Eglises.fonder. On
     * success it also recruits the priest NPC, whose failure is only logged.
     */
    private static int fonderEglise(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        var clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.rang(joueur.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef fait venir un prêtre.");
        String refus = Eglises.fonder(clan, Territoire.chunkDe(joueur));
        /* Le PNJ du prêtre : s'il manque, l'église reste fondée. */
        if (refus == null) {
            // The NPC is recruited only after the church was founded. A refusal here leaves the
            // church in place and only writes a warning to the log.
            String refusPnj = Pnj.recruter(Pnj.Role.PRETRE, clan.id(), joueur);
            if (refusPnj != null)
                AlmeVikRp.LOG.warn("prêtre de {} sans PNJ : {}", clan.id(), refusPnj);
        }
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        return ok(c, "Un prêtre des Enfants d'Atome s'installe ici, à "
                + clan.nom() + ". Ses frais courent dès demain — "
                + "/clan eglise taxe <%> pour fixer ce que la ville prend sur les confessions.");
    }

    /**
     * Limited to callers for whom peutPuiser holds; the refusal text names the chief and
     * treasurers. The node has already bounded the rate to 0..500, and Eglises.fixerTaxe may still
     * refuse.
     */
    private static int taxeEglise(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        var clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null || !clan.peutPuiser(joueur.getUUID()))
            return echec(c, "Réservé au chef et aux trésoriers.");
        int taux = IntegerArgumentType.getInteger(c, "pourcent");
        String refus = Eglises.fixerTaxe(clan, taux);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        return ok(c, "Taxe de l'église fixée à " + taux + " %. Plus elle est haute, "
                + "plus la confession coûte cher — et plus les pénitents vont voir ailleurs.");
    }

    /**
     * Same permission as the tax. Eglises.regler settles the arrears and reports a refusal as a
     * string.
     */
    private static int reglerEglise(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        var clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null || !clan.peutPuiser(joueur.getUUID()))
            return echec(c, "Réservé au chef et aux trésoriers.");
        String refus = Eglises.regler(clan);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        return ok(c, "Arriéré réglé. Le prêtre reprend son office.");
    }

    /* =====================================================================
     * Capitale de faction
     * ===================================================================== */

    /** Où siège la faction : sa capitale, qu'on ne peut pas prendre même
     *  en guerre de conquête. */
    private static int capitale(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // The capital is looked up by faction. An id that no longer resolves to a clan is treated
        // as no capital.
        var clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        String cap = Confederation.capitale(clan.faction());
        var ville = cap == null ? null : Clans.de(cap);
        if (ville == null)
            return ok(c, "Aucune capitale chez " + clan.faction() + ". Le chef de faction "
                    + "ou un opérateur en désigne une : /clan capitale designer <ville>.");
        return ok(c, ville.nom() + " est la capitale de " + clan.faction()
                + (Confederation.estCapitale(clan) ? " — c'est ici." : ".")
                + " Elle ne peut pas être prise, même en guerre de conquête.");
    }

    /**
     * Outside a clan, the faction comes from the identity. Operators can always designate a
     * capital; otherwise only the faction chief can move it. The name typed becomes a clan id
     * before Confederation.designerCapitale checks it.
     */
    private static int designerCapitale(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        var clan = Clans.duJoueur(joueur.getUUID());
        // This fallback lets an operator without a clan still act for their identity's faction.
        String faction = clan != null ? clan.faction()
                : AlmeVikRp.Config.canonique(joueur.getData(AlmeVikRp.IDENTITE).faction());
        if (faction == null)
            return echec(c, "Tu n'as pas de faction.");
        // Permission level 2 is the operator level used by the other operator-only nodes in this
        // tree.
        boolean operateur = c.getSource().hasPermission(2);
        UUID chef = Confederation.chefDeFaction(faction);
        /* Un opérateur amorce ; ensuite seul le chef de faction déplace
         * la capitale. */
        if (!operateur && (chef == null || !chef.equals(joueur.getUUID())))
            return echec(c, chef == null
                    ? "Aucune capitale encore : seul un opérateur amorce."
                    : "Seul le chef de faction déplace la capitale.");
        String nom = StringArgumentType.getString(c, "ville").trim();
        // A name containing ":", or the name of a clan kept under its own name (a faction's single
        // clan, such as RNC), is used as a complete clan identifier as typed. Any other name is
        // turned into one within the player's faction.
        String id = nom.contains(":") || Clans.de(nom) != null ? nom : Clan.identifiant(faction, nom);
        String refus = Confederation.designerCapitale(c.getSource().getServer(), faction, id);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        return ok(c, "« " + nom + " » est la capitale de " + faction + ".");
    }

    /* =====================================================================
     * Abandon de territoire
     * ===================================================================== */

    /** Le chef rend un chunk du territoire : rien n'est remboursé. */
    private static int annoncerAbandon(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Chief only, and only for a chunk the clan holds. It outlines the chunk and reports what
        // retaking it would cost now. Nothing changes.
        var clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.rang(joueur.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef abandonne du territoire : c'est sans retour.");
        long cle = Territoire.chunkDe(joueur);
        if (!clan.territoire().contains(cle))
            return echec(c, "Ce chunk n'est pas à " + clan.id() + ".");
        var ou = new net.minecraft.world.level.ChunkPos(cle);
        Bornes.proposer(joueur, Polygone.rectangle(
                ou.getMinBlockX(), ou.getMinBlockZ(),
                ou.getMaxBlockX(), ou.getMaxBlockZ()), 30);
        // The retake price is computed on the clan as it is now, chunk included, so it is an
        // estimate.
        int actifs = Clans.membresActifs(clan);
        return ok(c, "Tu rendrais " + Territoire.lisible(cle) + ", allumé au sol — "
                + "un des " + clan.territoire().size() + " chunks de " + clan.id() + ". "
                + "Rien n'est remboursé, et le reprendre coûterait "
                + Territoire.coutDe(clan, actifs, cle)
                + " capsules. /clan abandonner oui pour confirmer.");
    }

    /**
     * Same checks as the preview. The chunk is removed from the stored clan and logged, nothing is
     * refunded, and the reply reminds the chief of any salary arrears.
     */
    private static int abandonner(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        var clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.rang(joueur.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef abandonne du territoire : c'est sans retour.");
        long cle = Territoire.chunkDe(joueur);
        if (!clan.territoire().contains(cle))
            return echec(c, "Ce chunk n'est pas à " + clan.id() + ".");
        Clans.enregistrer(clan.avecChunk(cle, false));
        JournalClan.noter(clan.id(), nomRp(joueur), JournalClan.Categorie.TERRITOIRE,
                "abandon " + Territoire.lisible(cle), 0L);
        // The arrears note is read from the clan snapshot taken before removal, which is
        // unaffected by dropping a chunk.
        return ok(c, Territoire.lisible(cle) + " redevient libre. Rien n'est remboursé : "
                + "le territoire se rend, il ne se revend pas."
                + (clan.arriereTotal() > 0
                ? " Il reste " + clan.arriereTotal() + " de solde à payer — "
                + "vends des parcelles ou lève un impôt." : ""));
    }

    /* =====================================================================
     * Journal : qui met quoi, qui retire combien
     * ===================================================================== */

    /** Le détail des derniers mouvements de caisse du clan. */
    private static int journalCaisse(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // The detailed treasury log is shown to those allowed by peutLireLaCaisse, which depends
        // on the chief's open or closed choice. Outstanding debt to members follows the lines.
        var clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        if (!clan.peutLireLaCaisse(joueur.getUUID()))
            return echec(c, "Le détail de la caisse est réservé au chef et aux trésoriers. "
                    + "Le chef peut l'ouvrir à tous : /clan journal ouvrir.");
        // At most 20 lines, limited to the TRESOR category. The plain journal shows 10 lines of
        // every category.
        var lignes = JournalClan.dernieres(clan.id(), 20, JournalClan.Categorie.TRESOR);
        if (lignes.isEmpty())
            return ok(c, "Aucun mouvement de caisse enregistré.");
        var src = c.getSource();
        src.sendSuccess(() -> Component.literal("— Caisse de " + clan.id() + " —")
                .withStyle(ChatFormatting.GOLD), false);
        // Each line shows how long ago it was written, the author, the rank when one was recorded,
        // the action, and the amount when it is not zero.
        for (var l : lignes)
            src.sendSuccess(() -> Component.literal("  " + quand(l.quand()) + " ")
                    .withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal(l.auteur() + (l.rang().isBlank() ? "" : " (" + l.rang() + ")"))
                            .withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" — " + l.action()
                                    + (l.montant() != 0 ? " : " + l.montant() : ""))
                            .withStyle(ChatFormatting.GRAY)), false);
        long du = clan.arriereTotal();
        if (du > 0)
            src.sendSuccess(() -> Component.literal("  Dette envers les membres : " + du)
                    .withStyle(ChatFormatting.RED), false);
        return 1;
    }

    /** Le chef décide qui lit le détail de la caisse. Puis il le dit. */
    private static int ouvrirJournal(CommandContext<CommandSourceStack> c, boolean ouvrir)
            throws CommandSyntaxException {
        // Chief only. It stores the open or closed flag, writes a treasury log line with the
        // chief's rank label, and tells every online member, the chief included.
        var moi = c.getSource().getPlayerOrException();
        var clan = Clans.duJoueur(moi.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.rang(moi.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef décide qui lit la caisse.");
        Clans.enregistrer(clan.avecJournalOuvert(ouvrir));
        // This JournalClan.noter overload takes an explicit rank label, so the line shows who
        // decided and in what role.
        JournalClan.noter(clan.id(), nomRp(moi), Clan.Rang.CHEF.libelle,
                JournalClan.Categorie.TRESOR,
                ouvrir ? "caisse ouverte à tous les membres" : "caisse refermée au chef et aux trésoriers", 0L);
        var src = c.getSource();
        for (UUID u : clan.tousLesMembres()) {
            ServerPlayer m = src.getServer().getPlayerList().getPlayer(u);
            if (m != null)
                m.sendSystemMessage(Component.literal(ouvrir
                        ? nomRp(moi) + " ouvre le détail de la caisse à tous : /clan journal caisse"
                        : nomRp(moi) + " referme le détail de la caisse.")
                        .withStyle(ChatFormatting.YELLOW));
        }
        return ok(c, ouvrir ? "Le détail de la caisse est visible de tous les membres."
                : "Le détail de la caisse est de nouveau réservé.");
    }

    /** Fixe la cotisation automatique — ce que chaque membre paie par
     *  jour, prélevé à la connexion. Le chef et les trésoriers seuls. */
    private static int fixerAppartenance(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        // Chief and treasurers only. It checks the configured cap, stores the daily fee per
        // member, logs it, and tells the other online members.
        var moi = c.getSource().getPlayerOrException();
        var clan = Clans.duJoueur(moi.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        if (!clan.peutPuiser(moi.getUUID()))
            return echec(c, "Seuls le chef et les trésoriers fixent la cotisation.");
        int parJour = IntegerArgumentType.getInteger(c, "par_jour");
        // A cap of 0 or less means no cap. With a cap of 50, a fee of 60 is refused and 50 is
        // accepted.
        int plafond = AlmeVikRp.Config.APPARTENANCE_MAX.get();
        if (plafond > 0 && parJour > plafond)
            return echec(c, "Le maximum est de " + plafond + " par jour et par membre.");
        Clans.enregistrer(clan.avecImpotAppartenance(parJour));
        JournalClan.noter(clan.id(), nomRp(moi), clan.rang(moi.getUUID()).libelle,
                JournalClan.Categorie.TRESOR,
                "cotisation fixée à " + parJour + "/jour", 0L);
        /* Prévient les autres membres connectés. */
        var src = c.getSource();
        for (UUID u : clan.tousLesMembres()) {
            ServerPlayer m = src.getServer().getPlayerList().getPlayer(u);
            if (m != null && !u.equals(moi.getUUID()))
                m.sendSystemMessage(Component.literal(nomRp(moi) + " fixe la cotisation de "
                        + clan.id() + " à " + parJour + " capsules par jour.")
                        .withStyle(ChatFormatting.YELLOW));
        }
        return ok(c, "Cotisation : " + parJour + " capsules par jour et par membre, "
                + "prélevée à chaque connexion. Elle est obligatoire.");
    }

    /* =====================================================================
     * Quartiers
     * ===================================================================== */

    private static int centiemes(CommandContext<CommandSourceStack> c) {
        // Converts the per-block rate into whole hundredths, rounding half up. 0.41 becomes 41,
        // 0.004 rounds to 0 but is raised to 1, so any positive input stays positive, and 0 stays
        // 0.
        double saisi = DoubleArgumentType.getDouble(c, "taxe_par_bloc");
        int v = (int) Math.round(saisi * 100.0);
        return saisi > 0 ? Math.max(1, v) : 0;
    }

    /**
     * Lists the clan's quarters with their rate, area and the price of a 10×10 plot. The quarter
     * under the player is marked and gets extra sample prices.
     */
    private static int quartiers(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        var clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        var liste = Quartiers.deLaFaction(clan.id());
        var src = c.getSource();
        if (liste.isEmpty())
            return ok(c, clan.id() + " n'a aucun quartier. /rp coin deux fois, puis "
                    + "/clan quartier creer <nom> <taxe_par_bloc> — 0.41 par exemple, soit "
                    + "41 par jour pour un 10×10.");
        src.sendSuccess(() -> Component.literal("— Quartiers de " + clan.id() + " —")
                .withStyle(ChatFormatting.GOLD), false);
        // Null when the player stands outside every quarter of the clan. Then no quarter is marked
        // and the sample-price line is skipped.
        var ici = Quartiers.a(clan.id(), joueur.getBlockX(), joueur.getBlockZ());
        for (var q : liste) {
            // Quarters are matched by key, not by name, to mark the one under the player.
            boolean dedans = ici != null && ici.cle().equals(q.cle());
            src.sendSuccess(() -> Component.literal((dedans ? "» " : "  ") + q.nom())
                    .withStyle(dedans ? ChatFormatting.GREEN : ChatFormatting.WHITE)
                    .append(Component.literal(" — " + Quartiers.lisible(q.taxeCentiemes()) + "/bloc/jour, "
                                    + q.surface() + " blocs, un 10×10 y coûte " + Quartiers.tarif(q, 100))
                            .withStyle(ChatFormatting.GRAY)), false);
        }
        if (ici != null)
            src.sendSuccess(() -> Component.literal("  Ici : 10×10 → " + Quartiers.tarif(ici, 100)
                            + "/jour · 20×20 → " + Quartiers.tarif(ici, 400)
                            + " · 3×3 → " + Quartiers.tarif(ici, 9) + " (arrondi au supérieur)")
                    .withStyle(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    /**
     * Builds a quarter from the player's traced shape at the given rate. Every chunk of its
     * bounding box must belong to the clan, and it must not overlap another quarter. The selection
     * is then cleared and the creation logged.
     */
    private static int creerQuartier(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        var moi = c.getSource().getPlayerOrException();
        var clan = exigerPouvoirAdmettre(c, moi);
        if (clan == null) return 0;
        String nom = StringArgumentType.getString(c, "nom");
        int taux = centiemes(c);
        // Selection.complete must be present before the shape is even read. A player with neither
        // is told to mark two corners.
        var coins = Selection.complete(moi.getUUID());
        if (coins == null)
            return echec(c, "Marque d'abord deux coins avec /rp coin.");
        if (Quartiers.parNom(clan.id(), nom) != null)
            return echec(c, "« " + nom + " » existe déjà chez " + clan.id() + ".");
        /* La forme du quartier : le tracé marqué par le joueur. */
        var trace = Selection.trace(moi.getUUID());
        if (trace == null)
            return echec(c, "Marque d'abord le quartier : /rp coin deux fois, ou "
                    + "/rp contour autant de fois qu'il faut.");
        // The trace's own check with both arguments 0 gives a refusal string, or null when the
        // shape is accepted.
        String refus = trace.verifier(0, 0);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        var q = new Quartiers.Quartier(clan.id(), nom, trace.x1(), trace.z1(), trace.x2(), trace.z2(), taux,
                Zone.contourDe(trace));
        /* Chaque chunk couvert doit appartenir au clan. */
        for (int cx = q.x1() >> 4; cx <= q.x2() >> 4; cx++)
            for (int cz = q.z1() >> 4; cz <= q.z2() >> 4; cz++) {
                String tenu = Territoire.proprietaire(
                        new net.minecraft.world.level.ChunkPos(cx, cz).toLong());
                if (tenu == null || !tenu.equalsIgnoreCase(clan.id()))
                    return echec(c, "Le quartier sort du territoire de " + clan.id() + ".");
            }
        var dessus = Quartiers.chevauchement(q);
        if (dessus != null)
            return echec(c, "Ça chevauche le quartier « " + dessus.nom() + " ».");
        Quartiers.enregistrer(q);
        // Only Selection.effacer is called here, while the territory and field commands call
        // toutEffacer.
        Selection.effacer(moi.getUUID());
        JournalClan.noter(clan.id(), nomRp(moi), clan.rang(moi.getUUID()).libelle,
                JournalClan.Categorie.TERRITOIRE, "quartier « " + nom + " » créé à " + Quartiers.lisible(taux) + "/bloc", 0L);
        return ok(c, "Quartier « " + nom + " » : " + q.surface() + " blocs à " + Quartiers.lisible(taux)
                + " par bloc. Un 10×10 y coûtera " + Quartiers.tarif(q, 100) + "/jour, "
                + "un 20×20 " + Quartiers.tarif(q, 400) + ".");
    }

    // ------------------------------------------------------------ territoire

    /** Fixe le tarif d'un quartier. N'agit que sur les parcelles futures. */
    private static int taxeQuartier(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Rewrites the quarter with every field kept except the rate. Plots already granted keep
        // their own amounts.
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = exigerPouvoirAdmettre(c, moi);
        if (clan == null) return 0;
        String nom = StringArgumentType.getString(c, "nom");
        Quartiers.Quartier q = Quartiers.parNom(clan.id(), nom);
        if (q == null) return echec(c, "Aucun quartier « " + nom + " » chez " + clan.id() + ".");
        int taux = centiemes(c);
        Quartiers.enregistrer(new Quartiers.Quartier(q.faction(), q.nom(),
                q.x1(), q.z1(), q.x2(), q.z2(), taux, q.contour()));
        JournalClan.noter(clan.id(), nomRp(moi), clan.rang(moi.getUUID()).libelle,
                JournalClan.Categorie.TERRITOIRE,
                "tarif du quartier « " + q.nom() + " » : " + Quartiers.lisible(taux) + "/bloc", 0L);
        // The quarter is read again after saving, so the 10×10 example uses the new rate.
        return ok(c, "« " + q.nom() + " » : " + Quartiers.lisible(taux) + " par bloc, soit "
                + Quartiers.tarif(Quartiers.parNom(clan.id(), nom), 100) + "/jour pour un 10×10. "
                + "Les parcelles déjà cédées gardent leur montant — c'est un contrat.");
    }

    /**
     * Quarters.supprimer reports whether a quarter of that name existed. The plots inside it keep
     * existing.
     */
    private static int supprimerQuartier(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = exigerPouvoirAdmettre(c, moi);
        if (clan == null) return 0;
        String nom = StringArgumentType.getString(c, "nom");
        if (!Quartiers.supprimer(clan.id(), nom))
            return echec(c, "Aucun quartier « " + nom + " » chez " + clan.id() + ".");
        JournalClan.noter(clan.id(), nomRp(moi), clan.rang(moi.getUUID()).libelle,
                JournalClan.Categorie.TERRITOIRE, "quartier « " + nom + " » supprimé", 0L);
        return ok(c, "Quartier « " + nom + " » supprimé. Les parcelles restent, "
                + "avec le montant qu'elles portaient.");
    }

    /**
     * Rachat forcé d'une parcelle vendue du clan. Le prix — un pourcentage configuré
     * de ce que le joueur a versé — sort du trésor s'il est connecté ; sinon la somme
     * lui est inscrite comme due.
     */
    private static int racheter(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Requires admission power. Only a sold plot of this clan qualifies. The seller's refund
        // is the configured share of what they paid: an online owner is paid from the treasury at
        // once, an offline one gets the sum added to the clan's arrears. The plot is deleted
        // first.
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = exigerPouvoirAdmettre(c, moi);
        if (clan == null) return 0;
        String id = StringArgumentType.getString(c, "id");
        Zone zone = Zones.parId(id);
        if (zone == null || zone.type() != Zone.Type.PARCELLE
                || !zone.faction().equalsIgnoreCase(clan.id()))
            return echec(c, clan.id() + " n'a pas de parcelle « " + id + " ».");
        // Une parcelle louée ne se rachète pas : /clan reprendre suffit, sans payer.
        if (!zone.vendue())
            return echec(c, id + " est louée, pas vendue : /clan reprendre suffit, et ne coûte rien.");
        // Integer arithmetic truncates. A price of 250 at 80 % gives 200. A price of 99 at 50 %
        // gives 4950 / 100 = 49.
        int du = zone.prixAchat() * AlmeVikRp.Config.RACHAT_POURCENT.get() / 100;
        // The treasury must hold the sum even when the owner is offline and the amount only
        // becomes a debt.
        if (clan.tresor() < du)
            return echec(c, "Le rachat coûte " + du + " capsules (" + AlmeVikRp.Config.RACHAT_POURCENT.get()
                    + " % du prix payé), le trésor n'en a que " + clan.tresor() + ".");
        // The plot is deleted before any payment, so it is gone whichever branch runs below.
        Zones.supprimer(id);
        ServerPlayer ancien = c.getSource().getServer().getPlayerList().getPlayer(zone.proprietaire());
        // Online, the treasury is debited and the owner paid in capsules. Offline, the treasury is
        // untouched and the owner's arrears grow by the sum, for example from 20 to 220 with a
        // refund of 200.
        Clan apres = ancien != null
                ? clan.avecTresor(clan.tresor() - du)
                : clan.avecArriere(zone.proprietaire(), clan.arriere(zone.proprietaire()) + du);
        Clans.enregistrer(apres);
        JournalClan.noter(clan.id(), nomRp(moi), clan.rang(moi.getUUID()).libelle,
                JournalClan.Categorie.TERRITOIRE,
                "rachat forcé de " + id + " à " + zone.nomProprietaire()
                        + (ancien == null ? " (dû)" : ""),
                ancien != null ? -du : 0L);
        if (ancien != null) {
            Capsules.verser(ancien, du, Capsules.Raison.TERRITOIRE);
            ancien.sendSystemMessage(Component.literal(clan.id() + " rachète ta " + zone.lisible()
                            + " — " + du + " capsules.").withStyle(ChatFormatting.YELLOW));
        }
        return ok(c, id + " rachetée pour " + du + " capsules"
                + (ancien == null ? " — dues à " + zone.nomProprietaire() + ", il n'est pas connecté." : "."));
    }

    // ---------------------------------------------------------------- impôt

    /** Affiche l'impôt en cours et la réponse de chaque membre. */
    private static int impot(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Every member sees the levy: amount, reason, author, time, totals, and each member's
        // answer. Members who have not answered yet get the payer and refuser hint.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        Impots.Impot i = Impots.enCours(clan.id());
        if (i == null)
            return ok(c, "Aucun impôt en cours chez " + clan.id()
                    + (clan.rang(joueur.getUUID()) == Clan.Rang.CHEF
                            ? " — /clan impot lever <montant> <motif>" : "."));
        // Tout le monde voit la liste.
        CommandSourceStack src = c.getSource();
        src.sendSuccess(() -> Component.literal(
                "— Impôt exceptionnel de " + clan.id() + " —").withStyle(ChatFormatting.GOLD), false);
        src.sendSuccess(() -> ligne("Montant", i.montant() + " capsules par membre"), false);
        src.sendSuccess(() -> ligne("Motif", i.motif()), false);
        src.sendSuccess(() -> ligne("Levé par",
                i.auteur() + ", " + quand(i.leveLe())), false);
        // The number without an answer is the member count minus the answers recorded. With 8
        // members, 3 paid and 2 refused, it reads 3.
        src.sendSuccess(() -> ligne("Récolté", i.recolte() + " capsules "
                + "(" + i.combien(Impots.Reponse.PAYE) + " payé, "
                + i.combien(Impots.Reponse.REFUSE) + " refusé, "
                + (clan.tousLesMembres().size() - i.reponses().size()) + " sans réponse)"), false);
        for (java.util.UUID u : clan.tousLesMembres()) {
            Impots.Reponse r = i.reponses().get(u);
            String nom = nomDe(src.getServer(), u);
            String etat = r == null ? "sans réponse" : r == Impots.Reponse.PAYE ? "a payé" : "a refusé";
            ChatFormatting couleur = r == null ? ChatFormatting.DARK_GRAY
                    : r == Impots.Reponse.PAYE ? ChatFormatting.GREEN : ChatFormatting.RED;
            src.sendSuccess(() -> Component.literal("  " + nom + " — " + etat).withStyle(couleur), false);
        }
        if (!i.reponses().containsKey(joueur.getUUID()))
            src.sendSuccess(() -> Component.literal("  /clan impot payer  ou  /clan impot refuser")
                    .withStyle(ChatFormatting.YELLOW), false);
        return 1;
    }

    /**
     * Chief only. Impots.lever may refuse, for example while another levy is running; its text is
     * shown. On success the levy is logged and every online member is told, the chief included.
     */
    private static int leverImpot(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.rang(moi.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef lève un impôt.");
        int montant = IntegerArgumentType.getInteger(c, "montant");
        String motif = StringArgumentType.getString(c, "motif").trim();
        String refus = Impots.lever(clan.id(), montant, motif, nomRp(moi));
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        JournalClan.noter(clan.id(), nomRp(moi), JournalClan.Categorie.TRESOR,
                "impôt exceptionnel levé : " + motif + " (" + montant + "/membre)", 0L);
        for (java.util.UUID u : clan.tousLesMembres()) {
            ServerPlayer m = c.getSource().getServer().getPlayerList().getPlayer(u);
            if (m != null) {
                m.sendSystemMessage(Component.literal(nomRp(moi) + " lève un impôt de "
                        + montant + " capsules — « " + motif + " »").withStyle(ChatFormatting.GOLD));
                m.sendSystemMessage(Component.literal("  Tu peux payer ou refuser : /clan impot")
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        return ok(c, "Impôt de " + montant + " capsules levé. Chacun est libre de payer ou de "
                + "refuser — tout le clan voit qui fait quoi.");
    }

    /**
     * A member answers once. Paying first takes the capsules from the player, then records the
     * answer, then credits the treasury. A refusal is only recorded. Other online members are told
     * either way.
     */
    private static int repondreImpot(CommandContext<CommandSourceStack> c,
            Impots.Reponse quoi) throws CommandSyntaxException {
        ServerPlayer joueur = c.getSource().getPlayerOrException();
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        Impots.Impot i = Impots.enCours(clan.id());
        if (i == null) return echec(c, "Aucun impôt en cours.");
        // Answers are final: a recorded answer, either way, blocks a second one.
        if (i.reponses().containsKey(joueur.getUUID()))
            return echec(c, "Tu as déjà répondu. On ne revient pas dessus.");
        // On retire AVANT d'inscrire la réponse : un joueur sans les fonds n'a pas
        // « payé », et le trésor ne doit jamais encaisser une parole.
        if (quoi == Impots.Reponse.PAYE
                && !Capsules.retirer(joueur, i.montant(), Capsules.Raison.TAXE))
            return echec(c, "Il faut " + i.montant() + " capsules, tu en as "
                    + Capsules.compter(joueur) + ".");
        String refus = Impots.repondre(joueur.getUUID(), clan.id(), quoi);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        if (quoi == Impots.Reponse.PAYE) {
            // The treasury is credited through Clans.encaisser only after Impots.repondre accepted
            // the answer.
            Clans.encaisser(clan, i.montant(), "impôt");
            JournalClan.noter(clan.id(), nomRp(joueur), JournalClan.Categorie.TRESOR,
                    "impôt payé", i.montant());
        } else {
            JournalClan.noter(clan.id(), nomRp(joueur), JournalClan.Categorie.TRESOR,
                    "impôt refusé", 0L);
        }
        // Les autres membres connectés sont prévenus de la réponse.
        for (java.util.UUID u : clan.tousLesMembres()) {
            ServerPlayer m = c.getSource().getServer().getPlayerList().getPlayer(u);
            if (m != null && !u.equals(joueur.getUUID()))
                m.sendSystemMessage(Component.literal(nomRp(joueur) + (quoi == Impots.Reponse.PAYE
                        ? " a payé l'impôt." : " a refusé l'impôt."))
                        .withStyle(quoi == Impots.Reponse.PAYE ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        }
        return ok(c, quoi == Impots.Reponse.PAYE
                ? "Tu verses " + i.montant() + " capsules au trésor."
                : "Tu refuses de payer. C'est ton droit, et le clan le sait.");
    }

    /**
     * Chief only. Impots.clore returns the closed levy, or null when none was running. Its totals
     * go to the treasury log.
     */
    private static int cloreImpot(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.rang(moi.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef clôt un impôt.");
        // The levy returned still holds its answers and total, so the log line can report payers,
        // refusals and the amount collected.
        Impots.Impot parti = Impots.clore(clan.id());
        if (parti == null) return echec(c, "Aucun impôt en cours.");
        JournalClan.noter(clan.id(), nomRp(moi), JournalClan.Categorie.TRESOR,
                "impôt clos — " + parti.combien(Impots.Reponse.PAYE) + " payeur(s), "
                        + parti.combien(Impots.Reponse.REFUSE) + " refus, "
                        + parti.recolte() + " récoltées", 0L);
        return ok(c, "Impôt clos : " + parti.recolte() + " capsules récoltées.");
    }

    // ---------------------------------------------------------------- trésor

    /** Tout le clan peut lire le solde et ce qu'il coûte. */
    private static int voirSolde(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Any member sees the daily salary per paid rank, the total, how many days the treasury
        // lasts, and the arrears owed to each member. The chief also gets the command hint.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        CommandSourceStack src = c.getSource();
        src.sendSuccess(() -> Component.literal("— Solde de " + clan.id() + " —")
                .withStyle(ChatFormatting.GOLD), false);
        long total = 0L;
        for (Clan.Rang r : new Clan.Rang[] {Clan.Rang.CHEF, Clan.Rang.OFFICIER, Clan.Rang.TRESORIER}) {
            int m = clan.indemnite(r);
            // The count is the number of members holding that exact rank. For example, an officer
            // wage of 20 with 3 officers shows "20 par jour × 3 = 60".
            int combien = (int) clan.tousLesMembres().stream()
                    .filter(membre -> clan.rang(membre) == r).count();
            // The sum is kept as a long, so the total does not overflow int over many ranks and
            // members.
            total += (long) m * combien;
            src.sendSuccess(() -> ligne(r.libelle,
                    m == 0 ? "aucune" : m + " par jour × " + combien + " = " + m * combien), false);
        }
        long parJour = total;
        src.sendSuccess(() -> ligne("Coût total", parJour + " par jour"), false);
        // Integer division gives whole days. A treasury of 500 with a daily cost of 60 lasts 8
        // days. A total of 0 reads "indéfiniment".
        src.sendSuccess(() -> ligne("Le trésor tient",
                parJour <= 0L ? "indéfiniment" : (clan.tresor() / parJour) + " jour(s)"), false);
        // L'impayé s'affiche, nommé membre par membre.
        long du = clan.arriereTotal();
        if (du > 0L) {
            src.sendSuccess(() -> Component.literal("  Solde impayée : ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(du + " capsules").withStyle(ChatFormatting.RED)), false);
            for (java.util.UUID u : clan.tousLesMembres()) {
                long arriere = clan.arriere(u);
                if (arriere > 0L) {
                    String nom = nomDe(src.getServer(), u);
                    src.sendSuccess(() -> Component.literal("    " + nom + " : " + arriere)
                            .withStyle(ChatFormatting.RED), false);
                }
            }
            src.sendSuccess(() -> Component.literal("  Pour renflouer : /clan vendre <joueur> <prix>, "
                    + "ou /clan impot lever <montant> <motif>").withStyle(ChatFormatting.DARK_GRAY), false);
        }
        if (clan.rang(joueur.getUUID()) == Clan.Rang.CHEF)
            src.sendSuccess(() -> Component.literal("  /clan solde <chef|officier|tresorier> <par_jour>")
                    .withStyle(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    /** Le chef fixe la solde journalière d'un rang, dans la limite du plafond configuré. */
    private static int fixerSolde(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Chief only. The rank word maps to one of three ranks, and the wage is checked against
        // the configured cap. The wage is stored per rank, logged, and announced to the other
        // online members.
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.rang(moi.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef fixe la solde.");
        String demande = StringArgumentType.getString(c, "rang");
        // Lower-casing with Locale.ROOT keeps the match independent of the server locale. The
        // accented "trésorier" is also accepted, though it is not suggested.
        Clan.Rang rang = switch (demande.toLowerCase(Locale.ROOT)) {
            case "chef" -> Clan.Rang.CHEF;
            case "officier" -> Clan.Rang.OFFICIER;
            case "tresorier", "trésorier" -> Clan.Rang.TRESORIER;
            default -> null;
        };
        if (rang == null)
            return echec(c, "Rang inconnu : " + demande + ". Attendu : chef, officier ou tresorier.");
        int parJour = IntegerArgumentType.getInteger(c, "par_jour");
        int plafond = AlmeVikRp.Config.INDEMNITE_MAX.get();
        // A cap of 0 or less allows any wage.
        if (plafond > 0 && parJour > plafond)
            return echec(c, "Le maximum est de " + plafond + " par jour et par rang.");
        Clans.enregistrer(clan.avecIndemnite(rang, parJour));
        JournalClan.noter(clan.id(), nomRp(moi), JournalClan.Categorie.TRESOR,
                "solde de " + rang.libelle + " fixée à " + parJour + "/jour", 0L);
        for (java.util.UUID u : clan.tousLesMembres()) {
            ServerPlayer m = c.getSource().getServer().getPlayerList().getPlayer(u);
            if (m != null && !u.equals(moi.getUUID()))
                m.sendSystemMessage(Component.literal(nomRp(moi) + " fixe la solde de "
                        + rang.libelle + " à " + parJour + " par jour.").withStyle(ChatFormatting.YELLOW));
        }
        return ok(c, "Solde de " + rang.libelle + " : " + parJour
                + " par jour, prise sur le trésor à chaque connexion.");
    }

    // ----------------------------------------------------------- élections

    private static int election(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // With no poll running, the reply says whether the clan elects its chief. With one open,
        // it shows the closing time, the number of votes and each candidate's count, and marks the
        // candidate the player voted for.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        CommandSourceStack src = c.getSource();
        Elections.Scrutin s = Elections.enCours(clan.id());
        if (s == null && !Elections.elective(clan))
            return ok(c, clan.id() + " n'élit pas son chef : il est nommé par le staff.");
        if (s == null) return ok(c, "Aucun scrutin ouvert pour l'instant chez " + clan.id() + ".");
        src.sendSuccess(() -> Component.literal("— Élection chez " + clan.id() + " —")
                .withStyle(ChatFormatting.GOLD), false);
        src.sendSuccess(() -> ligne("Clôture", jours(s.fermeLe() - System.currentTimeMillis())), false);
        // Seul le nombre de votants s'affiche, pas qui a voté pour qui.
        src.sendSuccess(() -> ligne("Voix exprimées", String.valueOf(s.votes().size())), false);
        if (s.candidats().isEmpty()) {
            src.sendSuccess(() -> Component.literal("  Aucun candidat. /clan election candidater pour te présenter.")
                    .withStyle(ChatFormatting.GRAY), false);
            return 1;
        }
        // Chaque candidat avec son nombre de voix ; seul le vote du joueur est marqué.
        java.util.UUID monVote = s.votes().get(joueur.getUUID());
        for (java.util.UUID u : s.candidats().keySet()) {
            String nom = nomDe(src.getServer(), u);
            boolean mien = u.equals(monVote);
            src.sendSuccess(() -> Component.literal("  " + (mien ? "» " : "  ") + nom)
                    .withStyle(mien ? ChatFormatting.GREEN : ChatFormatting.WHITE)
                    .append(Component.literal(" — " + s.voix(u) + " voix").withStyle(ChatFormatting.GRAY)), false);
        }
        src.sendSuccess(() -> Component.literal(monVote == null
                        ? "  Tu n'as pas encore voté — /clan voter <nom>"
                        : "  Tu peux changer d'avis jusqu'à la clôture.")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        return 1;
    }


    /** /clan candidature : se déclarer candidat à la tête du clan. */
    private static int candidature(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // The member must reach the tier configured for chiefs before Elections.candidater is
        // asked. Both refusals go back as the command's failure.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        String barrage = verifierRang(joueur, clan.faction(), AlmeVikRp.Config.RANG_MIN_CHEF.get(), "se présenter");
        if (barrage != null) return echec(c, "Refusé : " + barrage);

        String refus = Elections.candidater(joueur.getUUID(), clan);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");

        JournalClan.noter(clan.id(), nomRp(joueur), JournalClan.Categorie.ELECTION, "candidature à la direction", 0L);
        // Les autres membres connectés sont prévenus de la candidature.
        for (UUID u : clan.tousLesMembres()) {
            ServerPlayer m = c.getSource().getServer().getPlayerList().getPlayer(u);
            if (m != null && !u.equals(joueur.getUUID())) {
                m.sendSystemMessage(Component.literal(nomRp(joueur) + " se présente à la tête de "
                        + clan.id() + " — /clan election").withStyle(ChatFormatting.YELLOW));
            }
        }
        return ok(c, "Tu es candidat à la tête de " + clan.id() + ".");
    }

    /** /clan voter <nom> : poser sa voix, modifiable jusqu'à la clôture. */
    private static int voter(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // The candidate name resolves through the online list and the profile cache.
        // Elections.voter decides whether the vote is valid and replaces a previous one.
        ServerPlayer joueur = c.getSource().getPlayerOrException();
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");

        String nom = StringArgumentType.getString(c, "nom");
        UUID pour = resoudre(c.getSource().getServer(), nom);
        if (pour == null) return echec(c, "Joueur inconnu : " + nom);

        String refus = Elections.voter(joueur.getUUID(), pour, clan);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        return ok(c, "Ta voix va à " + nom + ". Tu peux en changer jusqu'à la clôture.");
    }

    /** Ouvre ou clôt de force le scrutin du clan. */
    private static int forcer(CommandContext<CommandSourceStack> c, boolean ouvrir) throws CommandSyntaxException {
        // Operator-only by the node's requires. The poll affected is the one of the operator's own
        // clan, so an operator outside any clan has to join one or name a chief first.
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = Clans.duJoueur(moi.getUUID());
        // Le scrutin visé est celui du clan de l'appelant.
        if (clan == null) {
            return echec(c, "Place-toi dans le clan concerné, ou nomme d'abord un chef avec /clan chef <faction> <joueur>.");
        }
        Elections.forcer(c.getSource().getServer(), clan.id(), ouvrir);
        return ok(c, ouvrir ? "Scrutin ouvert chez " + clan.id() + "." : "Scrutin clos chez " + clan.id() + ".");
    }

    /** Nommer ou destituer un trésorier, qui peut puiser dans le trésor. Chef seul. */
    private static int tresorier(CommandContext<CommandSourceStack> c, boolean nomme)
            throws CommandSyntaxException {
        // Chief only, on a member other than the chief. Officers cannot be named treasurer until
        // they are demoted, which keeps the two charges apart. The change is stored, logged and
        // told to the target.
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.rang(moi.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef nomme et destitue les trésoriers.");

        String nom = StringArgumentType.getString(c, "nom");
        UUID cible = resoudre(c.getSource().getServer(), nom);
        if (cible == null || !clan.estMembre(cible))
            return echec(c, nom + " n'est pas dans ce clan.");
        if (cible.equals(moi.getUUID()))
            return echec(c, "Tu es chef : tu puises déjà dans le trésor.");

        // A named treasurer holds the TRESORIER rank, so this test covers both directions: naming
        // someone already treasurer, or removing someone who is not.
        boolean deja = clan.rang(cible) == Clan.Rang.TRESORIER;
        if (deja == nomme)
            return echec(c, nom + (nomme ? " est déjà trésorier." : " n'est pas trésorier."));
        // Officier et trésorier sont des charges séparées : l'officier doit d'abord être rétrogradé.
        if (nomme && clan.rang(cible) == Clan.Rang.OFFICIER)
            return echec(c, nom + " est officier. Les deux charges sont séparées : rétrograde-le d'abord "
                    + "(/clan retrograder " + nom + ").");

        Clans.enregistrer(clan.avecTresorier(cible, nomme));
        JournalClan.noter(clan.id(), nomRp(moi), JournalClan.Categorie.MEMBRES,
                (nomme ? "nomination" : "destitution") + " du trésorier " + nom, 0L);
        prevenir(c.getSource().getServer(), cible,
                Component.literal(nomme ? "Tu es nommé trésorier de " + clan.id() + "."
                        : "Tu n'es plus trésorier de " + clan.id() + ".")
                        .withStyle(nomme ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        return ok(c, nom + (nomme ? " est nommé trésorier." : " n'est plus trésorier."));
    }

    /** /clan annonces : relire jusqu'à 5 annonces du chef. */
    private static int annonces(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Shows at most five announcements, in the order clan.annonces() gives them. Without any,
        // the reply points to the configured site.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.annonces().isEmpty())
            return ok(c, "Aucune annonce. Le chef en écrit depuis l'espace de faction, sur "
                    + AlmeVikRp.Config.URL_SITE.get() + ".");
        var src = c.getSource();
        src.sendSuccess(() -> Component.literal("— Annonces de " + clan.id() + " —").withStyle(ChatFormatting.GOLD), false);
        int n = 0;
        for (Clan.Annonce a : clan.annonces()) {
            // The counter is tested before it is incremented, so exactly five lines are shown when
            // more exist.
            if (n++ >= 5) break;
            src.sendSuccess(() -> Component.literal("  " + quand(a.ecriteLe()) + " ")
                    .withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal(a.auteur() + " : ").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(a.texte()).withStyle(ChatFormatting.WHITE)), false);
        }
        return 1;
    }

    // =====================================================================
    //  Bannissements — chef seul ; le statut d'officier ne suffit pas
    // =====================================================================

    /** /clan bannir <nom> <jours> : exclure et interdire la recandidature (0 = définitif). */
    private static int bannir(CommandContext<CommandSourceStack> c, int jours) throws CommandSyntaxException {
        // Chief only. Any resolvable account can be banned, member or not, except the chief. A
        // member also loses reputation as on exclusion, and any pending candidature is dropped.
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        // L'officier exclut, le chef seul bannit.
        if (clan.rang(moi.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef bannit. Un officier peut exclure (/clan exclure), "
                    + "ce qui n'interdit pas de recandidater.");

        String nom = StringArgumentType.getString(c, "nom");
        UUID cible = resoudre(c.getSource().getServer(), nom);
        if (cible == null) return echec(c, "Joueur inconnu : " + nom);
        if (cible.equals(moi.getUUID())) return echec(c, "Tu ne peux pas te bannir toi-même.");

        // Membership is read before the ban is stored, so the reputation loss depends on the state
        // before the ban.
        boolean etaitMembre = clan.estMembre(cible);
        // 0 stands for a permanent ban. Otherwise the end time is now plus days × 86,400,000 ms,
        // computed in long: 7 days adds 604,800,000 ms.
        long fin = jours == 0 ? 0L : System.currentTimeMillis() + jours * 86400000L;
        Clans.enregistrer(clan.avecBanni(cible, fin));
        // Un membre banni perd de la réputation auprès de la faction.
        if (etaitMembre) {
            punir(c.getSource().getServer(), cible, clan.faction(), AlmeVikRp.Config.PERTE_EXCLUSION.get());
        }
        // Une candidature pendante d'un banni n'a plus de sens.
        Candidatures.retirer(cible);

        JournalClan.noter(clan.id(), nomRp(moi), JournalClan.Categorie.SANCTIONS,
                "bannissement de " + nom + (jours == 0 ? " (définitif)" : " (" + jours + " jour(s))"), 0L);
        prevenir(c.getSource().getServer(), cible, Component.literal("Tu es banni de " + clan.id()
                + (jours == 0 ? " définitivement." : " pour " + jours + " jour(s).")).withStyle(ChatFormatting.DARK_RED));

        return ok(c, nom + " est banni de " + clan.id()
                + (jours == 0 ? " définitivement." : " pour " + jours + " jour(s)."));
    }

    /** /clan pardonner <nom> : lever un ban (avant son terme, ou définitif). */
    private static int pardonner(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Chief only. Only a currently active ban can be lifted; an expired entry reads as "not
        // banned".
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.rang(moi.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef lève un bannissement.");

        String nom = StringArgumentType.getString(c, "nom");
        UUID cible = resoudre(c.getSource().getServer(), nom);
        // An expired ban fails estBanni, so it gives the same "not banned" answer as a name never
        // banned.
        if (cible == null || !clan.estBanni(cible))
            return echec(c, nom + " n'est pas banni de " + clan.id() + ".");

        Clans.enregistrer(clan.sansBanni(cible));
        JournalClan.noter(clan.id(), nomRp(moi), JournalClan.Categorie.SANCTIONS,
                "pardon de " + nom, 0L);
        prevenir(c.getSource().getServer(), cible,
                Component.literal(clan.id() + " lève ton bannissement. Tu peux recandidater.")
                        .withStyle(ChatFormatting.GREEN));
        return ok(c, nom + " peut de nouveau candidater à " + clan.id() + ".");
    }

    /** /clan bannis : liste des bannissements en cours du clan. */
    private static int bannis(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Lists only bans that are still active, with "définitif" or the time left.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        var src = c.getSource();
        // Expired entries stay in the map, and estBanni filters them out here as well as in the
        // BANNIS suggestions.
        List<UUID> actifs = clan.bannis().keySet().stream().filter(clan::estBanni).toList();
        if (actifs.isEmpty()) return ok(c, "Personne n'est banni de " + clan.id() + ".");
        src.sendSuccess(() -> Component.literal("— Bannis de " + clan.id() + " —").withStyle(ChatFormatting.GOLD), false);
        for (UUID u : actifs) {
            String nom = nomDe(src.getServer(), u);
            Long fin = clan.bannis().get(u);
            // An end time of 0 means permanent. Otherwise the remaining milliseconds are formatted
            // by jours.
            String duree = fin == 0L ? "définitif" : "jusqu'à " + jours(fin - System.currentTimeMillis());
            src.sendSuccess(() -> Component.literal("  " + nom + " ").withStyle(ChatFormatting.WHITE)
                    .append(Component.literal("(" + duree + ")").withStyle(ChatFormatting.GRAY)), false);
        }
        return 1;
    }

    /**
     * Formats a span in milliseconds as whole days when at least one day remains, otherwise as
     * whole hours with a floor of 1. 2.5 days gives "dans 2 jour(s)", 30 minutes gives "dans 1 h",
     * and a negative span also gives "dans 1 h".
     */
    private static String jours(long millis) {
        long j = millis / 86400000L;
        if (j >= 1) return "dans " + j + " jour(s)";
        long h = Math.max(1L, millis / 3600000L);
        return "dans " + h + " h";
    }

    /** Retire de la réputation au joueur connecté, ou diffère la pénalité s'il est absent. */
    private static void punir(MinecraftServer serveur, UUID joueur, String faction, int montant) {
        // A zero or negative amount does nothing. An online player loses reputation at once and is
        // told; for an offline player, Clans records the penalty to apply later.
        if (montant <= 0) return;
        ServerPlayer connecte = serveur.getPlayerList().getPlayer(joueur);
        if (connecte != null) {
            Reputation.ajuster(connecte, faction, -montant);
            connecte.sendSystemMessage(Component.literal("−" + montant + " de réputation auprès de "
                    + faction + ".").withStyle(ChatFormatting.RED));
        } else {
            Clans.differerPenalite(joueur, faction, montant);
        }
    }

    // ---------------------------------------------------------------------
    //  Parcelles louées
    // ---------------------------------------------------------------------

    /** /clan parcelles : état des parcelles louées par le clan — revenu, et qui fait défaut. */
    private static int parcelles(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Lists every zone of this clan with its rent and, when positive, its debt, and sums the
        // rents into a daily income.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");

        // Every zone filed under the clan's id is listed here, whatever its type.
        List<Zone> louees = Zones.deLaFaction(clan.id());
        if (louees.isEmpty())
            return ok(c, clan.id() + " ne loue aucune parcelle. /rp coin deux fois, puis /clan louer <joueur> <loyer>.");

        var src = c.getSource();
        src.sendSuccess(() -> Component.literal("— Parcelles de " + clan.id() + " —").withStyle(ChatFormatting.GOLD), false);
        long revenu = 0;
        for (Zone z : louees) {
            revenu += z.loyer();
            src.sendSuccess(() -> Component.literal("  " + z.id() + " ").withStyle(ChatFormatting.WHITE)
                    .append(Component.literal(z.nomProprietaire() + " — " + z.loyer() + "/jour"
                            + (z.dette() > 0 ? ", dette " + z.dette() : "")).withStyle(z.dette() > 0 ? ChatFormatting.RED : ChatFormatting.GRAY)), false);
        }
        long total = revenu;
        src.sendSuccess(() -> ligne("Revenu", total + " capsules par jour"), false);
        return 1;
    }

    // ---------------------------------------------------------------------
    //  Louage et vente : le joueur reçoit une offre qu'il accepte ou refuse.
    // ---------------------------------------------------------------------

    /** /clan louer : proposer au loyer la parcelle qui vient d'être sélectionnée. */
    private static int louer(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Rental form of ceder; the price stays 0.
        return ceder(c, false);
    }

    /** /clan vendre : proposer la vente d'une parcelle — prix, puis taxe d'occupation. */
    private static int vendre(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Sale form of ceder; it reads the price and an optional occupation tax.
        return ceder(c, true);
    }

    /**
     * Préparer une offre ; seule une cession gratuite est conclue sur-le-champ. Le joueur voit le contour,
     * lit les conditions, et répond avec /rp offre accepter — ou ne répond pas, et l'offre tombe dans {@link Offres}.
     */
    private static int ceder(CommandContext<CommandSourceStack> c, boolean vendue)
            throws CommandSyntaxException {
        // Requires admission power. It builds a plot from the caller's selection, checks that it
        // lies in the clan's territory and off church land, and prices it from the quarter when no
        // amount was given. A free offer is concluded at once; any other is posted for the
        // recipient to accept.
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = exigerPouvoirAdmettre(c, moi);
        if (clan == null) return 0;

        ServerPlayer locataire = EntityArgument.getPlayer(c, "joueur");
        // An optional argument that was not parsed would make getInteger throw, so the handler
        // checks the parsed node names first. −1 means no amount was given.
        int loyer = c.getNodes().stream().anyMatch(n -> n.getNode().getName().equals(vendue ? "taxe" : "loyer"))
                ? IntegerArgumentType.getInteger(c, vendue ? "taxe" : "loyer") : -1;
        int prix = vendue ? IntegerArgumentType.getInteger(c, "prix") : 0;

        // One-slot array through which CommandesSol.depuisSelection hands back its refusal reason
        // together with a null zone.
        String[] refus = new String[1];
        Zone brouillon = CommandesSol.depuisSelection(moi, Zone.Type.PARCELLE, clan.id(), loyer, refus);
        if (brouillon == null) return echec(c, "Refusé : " + refus[0] + ".");

        // La parcelle doit rester entièrement dans le territoire du clan.
        for (long cle : brouillon.chunks()) {
            String tenu = Territoire.proprietaire(cle);
            if (tenu == null || !tenu.equalsIgnoreCase(clan.id()))
                return echec(c, "Refusé : la parcelle sort du territoire de " + clan.id() + ".");
        }
        // Le terrain réservé à l'église ne se loue pas.
        if (Zones.reserve(brouillon))
            return echec(c, "Refusé : ce terrain est celui de l'église.");

        // Sans montant donné, le loyer suit le tarif du quartier et la surface.
        Quartiers.Quartier quartier = null;
        if (loyer < 0) {
            // The rent becomes the quarter's price for this surface. With no quarter covering the
            // plot, the command fails and asks for an explicit amount.
            quartier = Quartiers.couvrant(brouillon);
            if (quartier == null)
                return echec(c, "Cette parcelle n'est dans aucun quartier : précise le montant, "
                        + "ou crée un quartier (/clan quartier creer <nom> <taxe_par_bloc>).");
            loyer = Quartiers.tarif(quartier, brouillon.surface());
        }

        // Le modèle fige le montant et le périmètre au moment de l'offre.
        Zone modele = new Zone(brouillon.id(), Zone.Type.PARCELLE, locataire.getUUID(), CommandesSol.nomRp(locataire),
                clan.id(), brouillon.x1(), brouillon.z1(), brouillon.x2(), brouillon.z2(),
                locataire.getBlockY(), loyer, System.currentTimeMillis(), 0L, "", vendue, prix,
                brouillon.contour());
        // The selection is cleared before the offer is concluded or posted, so a refusal below
        // still leaves it empty.
        Selection.effacer(moi.getUUID());

        Offres.Offre offre = new Offres.Offre(locataire.getUUID(), nomRp(moi), clan.id(), modele, prix, loyer, vendue,
                System.currentTimeMillis());

        // Gratuit = conclu sur-le-champ : une offre à 0/0 n'a rien à marchander.
        if (prix <= 0 && loyer <= 0) {
            Offres.Resultat fait = Offres.conclure(offre, locataire);
            if (!fait.abouti()) return echec(c, "Refusé : " + fait.refus() + ".");
            locataire.sendSystemMessage(Component.literal(clan.id() + " te donne la " + fait.zone().lisible()
                    + " — rien à payer.").withStyle(ChatFormatting.GREEN));
            return ok(c, fait.zone().lisible() + " donnée à " + fait.zone().nomProprietaire() + ".");
        }

        // The offer is handed to Offres, which the doc comment names as the place where an
        // unanswered offer lapses.
        Offres.poser(offre);
        // Le contour s'affiche pour le joueur qui reçoit l'offre…
        Bornes.proposer(locataire, modele.polygone(), 60);
        // …et pour celui qui la propose.
        Bornes.proposer(moi, modele.polygone(), 60);
        locataire.sendSystemMessage(Component.literal(offre.termes()
                + " Le contour s'allume autour de toi pendant une minute. /rp offre pour relire · "
                + "/rp offre accepter · /rp offre refuser. Sans réponse, elle tombe dans 5 minutes.")
                .withStyle(ChatFormatting.GOLD));
        Notifications.a(moi.server, locataire.getUUID(), Notifications.Genre.ARGENT,
                offre.termes() + " Réponds avec /rp offre accepter, sous 5 minutes.");
        return ok(c, "Proposé à " + modele.nomProprietaire() + " : "
                + (vendue ? prix + " capsules puis " + loyer + "/jour" : loyer + " capsules par jour")
                + ". Rien n'est débité tant qu'il n'a pas accepté.");
    }

    /** /clan reprendre <id> : reprendre une parcelle du clan.
     *  Une parcelle VENDUE ne se reprend qu'en cas de défaut de paiement de la taxe d'occupation. */
    private static int reprendre(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Requires admission power. A rented plot can be taken back at any time. A sold plot only
        // once its debt puts it in default against DETTE_MAX. The zone is deleted, the owner told
        // if online, and the buildings stay.
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = exigerPouvoirAdmettre(c, moi);
        if (clan == null) return 0;

        String id = StringArgumentType.getString(c, "id");
        Zone zone = Zones.parId(id);
        if (zone == null || zone.type() != Zone.Type.PARCELLE || !zone.faction().equalsIgnoreCase(clan.id())) {
            return echec(c, clan.id() + " ne loue pas de parcelle « " + id + " ».");
        }
        // Zone.enDefaut decides default from the configured maximum debt. The refusal shows the
        // current debt against that maximum.
        if (zone.vendue() && !zone.enDefaut(AlmeVikRp.Config.DETTE_MAX.get())) {
            return echec(c, id + " a été VENDUE à " + zone.nomProprietaire()
                    + " : elle ne se reprend qu'en cas de défaut de paiement de la taxe d'occupation. "
                    + "Dette actuelle : " + zone.dette() + " sur " + AlmeVikRp.Config.DETTE_MAX.get() + ".");
        }

        Zones.supprimer(id);
        JournalClan.noter(clan.id(), nomRp(moi), JournalClan.Categorie.TERRITOIRE,
                "reprise de " + id + " (" + zone.nomProprietaire() + ")", 0L);
        ServerPlayer ancien = c.getSource().getServer().getPlayerList().getPlayer(zone.proprietaire());
        if (ancien != null) ancien.sendSystemMessage(Component.literal(clan.id()
                + " a repris la " + zone.lisible() + ". Tes constructions restent debout.").withStyle(ChatFormatting.RED));
        return ok(c, "Parcelle " + id + " reprise. Les constructions restent debout, le terrain redevient territoire de " + clan.id() + ".");
    }

    // =====================================================================
    //  Coffre du clan
    // =====================================================================

    /** Ouvre le coffre du clan. */
    private static int coffre(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // CoffreClan.ouvrir returns null when it opened the chest, which then needs no reply, or a
        // refusal reason.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        String refus = CoffreClan.ouvrir(joueur, clan);
        return refus == null ? 1 : echec(c, "Refusé : " + refus + ".");
    }

/** Les clans : admission, officiers, territoire. */
    /** {@code /clan tresor} : solde + aperçu du coffre. */
    private static int tresor(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Shows the treasury balance and how many chest slots are used out of the total, both read
        // at the time of the command.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        CommandSourceStack src = c.getSource();
        src.sendSuccess(() -> Component.literal("— Trésor de " + clan.id() + " —")
                .withStyle(ChatFormatting.GOLD), false);
        src.sendSuccess(() -> ligne("Capsules", String.valueOf(clan.tresor())), false);
        src.sendSuccess(() -> ligne("Coffre", CoffreClan.occupes(src.getServer(), clan.id())
                + " / " + CoffreClan.taille() + " emplacements"), false);
        src.sendSuccess(() -> Component.literal(
                "  /clan don <montant> pour alimenter, /clan journal pour l'historique")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    /** {@code /clan don <montant>} : vire des capsules dans le trésor. */
    private static int don(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // The capsules leave the player before the treasury is credited, so a failed withdrawal
        // credits nothing. The donation is logged as a positive amount.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        int montant = IntegerArgumentType.getInteger(c, "montant");
        if (!Capsules.retirer(joueur, montant, Capsules.Raison.TRANSFERT))
            return echec(c, "Solde insuffisant : tu as " + Capsules.compter(joueur) + " capsules.");
        Clans.encaisser(clan, montant, "don");
        JournalClan.noter(clan.id(), nomRp(joueur),
                JournalClan.Categorie.TRESOR, "don au trésor", montant);
        return ok(c, "Tu verses " + montant + " capsules au trésor de " + clan.id() + ".");
    }

    /** {@code /clan prendre <montant>} : chef et trésoriers seulement. */
    private static int prendre(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Limited to callers for whom peutPuiser holds. The treasury must cover the amount, and
        // any salary arrears block withdrawals entirely. The treasury is debited and stored before
        // the player is paid, and the other treasury holders online are told.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        if (!clan.peutPuiser(joueur.getUUID()))
            return echec(c, "Seuls le chef et les trésoriers puisent dans le trésor."
                    + " Un officier recrute, il ne paie pas.");
        int montant = IntegerArgumentType.getInteger(c, "montant");
        if (clan.tresor() < montant)
            return echec(c, "Le trésor n'a que " + clan.tresor() + " capsules.");
        // Une solde due prime sur le retrait.
        long du = clan.arriereTotal();
        if (du > 0)
            return echec(c, clan.id() + " doit encore " + du + " capsules de solde à ses membres."
                    + " Le trésor les paie avant tout retrait — /clan solde pour voir à qui.");
        Clans.enregistrer(clan.avecTresor(clan.tresor() - montant));
        Capsules.verser(joueur, montant, Capsules.Raison.TRANSFERT);
        JournalClan.noter(clan.id(), nomRp(joueur),
                JournalClan.Categorie.TRESOR, "retrait du trésor", -montant);
        for (UUID u : clan.tousLesMembres())
            if (clan.peutPuiser(u) && !u.equals(joueur.getUUID())) {
                ServerPlayer autre = c.getSource().getServer().getPlayerList().getPlayer(u);
                if (autre != null)
                    autre.sendSystemMessage(Component.literal(
                            nomRp(joueur) + " a retiré " + montant + " capsules du trésor.")
                            .withStyle(ChatFormatting.YELLOW));
            }
        return ok(c, "Tu retires " + montant + " capsules du trésor.");
    }

    /** {@code /clan journal} : les dernières lignes. */
    private static int journal(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // The last 10 lines of every category, each with its amount, including 0.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        List<JournalClan.Ligne> lignes = JournalClan.dernieres(clan.id(), 10);
        if (lignes.isEmpty())
            return ok(c, "Le journal de " + clan.id() + " est vide.");
        CommandSourceStack src = c.getSource();
        src.sendSuccess(() -> Component.literal("— Journal de " + clan.id() + " —")
                .withStyle(ChatFormatting.GOLD), false);
        for (JournalClan.Ligne l : lignes) {
            src.sendSuccess(() -> Component.literal("  " + quand(l.quand()) + " ")
                    .withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal(l.auteur()).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" — " + l.action() + " : ")
                            .withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(String.valueOf(l.montant()))
                            .withStyle(ChatFormatting.YELLOW)), false);
        }
        return 1;
    }

    /**
     * Age of a timestamp in words. Under a minute: "à l'instant". Under an hour: minutes. Under 48
     * hours: hours. Beyond that: days. For example, 90 minutes gives "il y a 1 h" and 3,000
     * minutes (50 hours) gives "il y a 2 j".
     */
    private static String quand(long horodatage) {
        long minutes = (System.currentTimeMillis() - horodatage) / 60_000;
        if (minutes < 1) return "à l'instant";
        if (minutes < 60) return "il y a " + minutes + " min";
        long heures = minutes / 60;
        return heures < 48 ? "il y a " + heures + " h" : "il y a " + heures / 24 + " j";
    }

    /**
     * The role-play name when the identity exists, otherwise the account name. It is used for log
     * authors and member notices.
     */
    private static String nomRp(ServerPlayer joueur) {
        Identite id = joueur.getData(AlmeVikRp.IDENTITE);
        return id.existe() ? id.nom() : joueur.getGameProfile().getName();
    }

    /**
     * Le palier de réputation exigé auprès de cette faction. Les factions sans rang ({@code
     * FACTIONS_SANS_RANG}) passent toujours.
     *
     * @return un message d'erreur à montrer au joueur, ou {@code null} s'il peut y aller
     */
    private static String verifierRang(ServerPlayer joueur, String faction, String exigeTexte, String pourQuoi) {
        // Unknown tier labels impose nothing. Exempt factions always pass. Otherwise the player's
        // reputation with that faction must reach the tier, and a failure message gives the
        // current value, the threshold and the shortfall.
        Reputation.Palier exige = Reputation.Palier.parLibelle(exigeTexte);
        if (exige == null) return null; // libellé inconnu : aucune exigence
        // Factions in FACTIONS_SANS_RANG skip the tier check, matched ignoring case.
        for (String f : AlmeVikRp.Config.FACTIONS_SANS_RANG.get())
            if (f.equalsIgnoreCase(faction)) return null;
        int valeur = joueur.getData(AlmeVikRp.IDENTITE).reputation(faction);
        Reputation.Palier actuel = Reputation.palier(valeur);
        if (actuel.auMoins(exige)) return null;
        // The threshold only feeds the message. With a reputation of 20 and a threshold of 50, it
        // reads "20 / 50, il manque 30". Tiers without a listed threshold show 0.
        int seuil = switch (exige) {
            case IDOLATRE -> AlmeVikRp.Config.SEUIL_IDOLATRE.get();
            case AIME -> AlmeVikRp.Config.SEUIL_AIME.get();
            case ACCEPTE -> AlmeVikRp.Config.SEUIL_ACCEPTE.get();
            default -> 0;
        };
        return "Il faut être « " + exige.libelle + " » auprès de " + faction + " pour " + pourQuoi
                + ". Tu es « " + actuel.libelle + " » (" + valeur + " / " + seuil
                + ", il manque " + (seuil - valeur) + ").";
    }

    /** Le clan du joueur, s'il peut admettre dans son état courant — message d'erreur sinon. */
    private static Clan exigerPouvoirAdmettre(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // The three checks run in order: membership, a chief present, then admission power. Each
        // failure sends its own message, so callers only return 0 when this returns null.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) { echec(c, "Tu n'appartiens à aucun clan."); return null; }
        if (clan.chef() == null) {
            echec(c, clan.id() + " est sans chef : le clan est en lecture seule jusqu'à"
                    + " ce que le staff en nomme un.");
            return null;
        }
        if (!clan.peutAdmettre(joueur.getUUID())) {
            echec(c, "Réservé au chef et aux officiers.");
            return null;
        }
        return clan;
    }

    /**
     * Online players give their account name. Otherwise the server's profile cache is asked when
     * present. When it yields nothing, the first 8 characters of the UUID string are shown.
     */
    private static String nomDe(MinecraftServer serveur, UUID joueur) {
        ServerPlayer connecte = serveur.getPlayerList().getPlayer(joueur);
        if (connecte != null) return connecte.getGameProfile().getName();
        Optional<GameProfile> profil = serveur.getProfileCache() == null
                ? Optional.empty() : serveur.getProfileCache().get(joueur);
        return profil.map(GameProfile::getName).orElse(joueur.toString().substring(0, 8));
    }

    /**
     * Resolves an exact online name first, then the profile cache. Null when neither knows the
     * name or the server has no cache.
     */
    private static UUID resoudre(MinecraftServer serveur, String nom) {
        ServerPlayer connecte = serveur.getPlayerList().getPlayerByName(nom);
        if (connecte != null) return connecte.getUUID();
        if (serveur.getProfileCache() == null) return null; // pas de cache de profils
        return serveur.getProfileCache().get(nom).map(GameProfile::getId).orElse(null);
    }

    /**
     * A message to an offline player is not sent and not stored.
     */
    private static void prevenir(MinecraftServer serveur, UUID joueur, Component message) {
        ServerPlayer connecte = serveur.getPlayerList().getPlayer(joueur);
        if (connecte != null) connecte.sendSystemMessage(message);
    }

    /**
     * A grey "key :" followed by the value in white, indented two spaces. The summary screens use
     * it.
     */
    private static Component ligne(String cle, String valeur) {
        return Component.literal("  " + cle + " : ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(valeur).withStyle(ChatFormatting.WHITE));
    }

    /**
     * Chief in gold, officer in yellow, every other rank in grey.
     */
    private static ChatFormatting couleur(Clan.Rang rang) {
        return switch (rang) {
            case CHEF -> ChatFormatting.GOLD;
            case OFFICIER -> ChatFormatting.YELLOW;
            default -> ChatFormatting.GRAY;
        };
    }

    /** Ce que vaut un chunk du périmètre pour le clan appelant. */
    private enum Sort { DEJA, CONVERTIR, PRENDRE, IMPOSSIBLE }

    /**
     * A free chunk can be taken. A chunk owned by another id, compared case-sensitively, is
     * impossible. An owned chunk is already a field when Agriculture records this clan as its
     * field owner, otherwise it only needs converting.
     */
    private static Sort sortDuChunk(Clan clan, long cle) {
        String tenu = Territoire.proprietaire(cle);
        if (tenu == null) return Sort.PRENDRE;
        if (!tenu.equals(clan.id())) return Sort.IMPOSSIBLE;
        return clan.id().equals(Agriculture.proprietaireDuChamp(cle))
                ? Sort.DEJA : Sort.CONVERTIR;
    }

    /**
     * Les chunks dont le centre tombe dans la surface tracée par le joueur. {@code null} si rien
     * n'est tracé.
     */
    private static List<Long> chunksDuTrace(ServerPlayer joueur) {
        // Null when nothing is traced, which callers treat differently from an empty list. Chunks
        // are collected from the bounding box when their centre block lies inside the shape, in
        // x-then-z order.
        Polygone trace = Selection.trace(joueur.getUUID());
        if (trace == null) return null;
        List<Long> cles = new ArrayList<>();
        int cx1 = trace.x1() >> 4;
        int cx2 = trace.x2() >> 4;
        int cz1 = trace.z1() >> 4;
        int cz2 = trace.z2() >> 4;
        for (int cx = cx1; cx <= cx2; cx++)
            for (int cz = cz1; cz <= cz2; cz++)
                // Un contour ne couvre que l'intérieur de sa forme, pas la bounding-box entière.
                if (trace.contient((cx << 4) + 8, (cz << 4) + 8))
                    cles.add(new ChunkPos(cx, cz).toLong());
        return cles;
    }

    /** {@code /clan champ definir 5} : pose une sélection carrée de cette taille au centre du joueur. */
    private static int champDefinir(CommandContext<CommandSourceStack> c, ServerPlayer joueur, int cote) {
        // Writes the same two-corner square as definirChunks, then shows the field preview instead
        // of the territory preview. The default side of 1 covers only the chunk under the player.
        ChunkPos centre = new ChunkPos(joueur.blockPosition());
        int demi = cote / 2; // 3 → -1..1, 5 → -2..2
        int cx1 = centre.x - demi;
        int cz1 = centre.z - demi;
        int cx2 = cx1 + cote - 1;
        int cz2 = cz1 + cote - 1;
        Selection.toutEffacer(joueur.getUUID());
        Selection.marquer(joueur.getUUID(), new BlockPos(cx1 << 4, joueur.getBlockY(), cz1 << 4));
        Selection.marquer(joueur.getUUID(), new BlockPos((cx2 << 4) + 15, joueur.getBlockY(), (cz2 << 4) + 15));
        return champVoir(c, joueur);
    }

    /** {@code /clan champ definir contour} : ajoute le point courant au contour du joueur. */
    private static int champContour(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Same outline step as definirContour. The points go into the one Selection shared by the
        // territory and field commands.
        if (Clans.duJoueur(joueur.getUUID()) == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        int n = Selection.marquerContour(joueur.getUUID(), joueur.blockPosition());
        Bornes.montrer(joueur, 120);
        if (n < 3)
            return ok(c, "Point " + n + " posé en " + joueur.getBlockX() + ", " + joueur.getBlockZ()
                    + ". Il en faut au moins 3 pour fermer une forme — marche jusqu'au coin suivant et"
                    + " retape la commande.");
        return ok(c, "Point " + n + " posé — la forme se referme sur le premier point."
                + " /clan champ voir pour le prix et le nombre de chunks, /clan champ definir contour effacer pour recommencer.");
    }

    /** {@code /clan champ voir} : aperçu du prix et de l'entretien pour la surface tracée. */
    private static int champVoir(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Sorts each traced chunk as already a field, to convert, to take or impossible. It prices
        // only the chunks to take, projects the daily upkeep after the change, and changes
        // nothing.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        List<Long> cles = chunksDuTrace(joueur);
        if (cles == null)
            return echec(c, "Rien à montrer. /clan champ definir (le chunk sous tes pieds),"
                    + " /clan champ definir 3 (un carré), ou /clan champ definir contour.");
        Bornes.montrer(joueur, 60);
        int deja = 0, convertir = 0, prendre = 0, impossible = 0;
        for (long cle : cles) {
            switch (sortDuChunk(clan, cle)) {
                case DEJA -> deja++;
                case CONVERTIR -> convertir++;
                case PRENDRE -> prendre++;
                case IMPOSSIBLE -> impossible++;
            }
        }
        // Only free chunks cost the configured price per chunk. Converting land the clan already
        // owns is free, so 3 free chunks at 40 cost 120.
        int prix = prendre * AlmeVikRp.Config.AGRI_COUT_CHUNK.get();
        // Projection des charges APRÈS prise (territoire pas encore agrandi).
        int champsApres = Agriculture.nombreDeChamps(clan) + convertir + prendre;
        long entretienApres = Agriculture.entretien(
                clan.territoire().size() + prendre, champsApres,
                Clans.membresActifs(clan),
                AlmeVikRp.Config.ENTRETIEN_COUVERTURE.get(),
                Confederation.estCapitale(clan) ? AlmeVikRp.Config.CAPITALE_CHUNKS.get() : 0,
                AlmeVikRp.Config.ENTRETIEN_PAR_CHUNK.get(),
                AlmeVikRp.Config.AGRI_ENTRETIEN_PAR_CHUNK.get());
        if (convertir + prendre == 0)
            return ok(c, "Ce tracé ne fait aucun champ nouveau"
                    + (deja > 0 ? " (" + deja + " déjà en champ)" : "")
                    + (impossible > 0 ? " — " + impossible + " chunk(s) à quelqu'un d'autre" : "") + ".");
        return ok(c, "Regarde autour de toi : "
                + (prendre > 0 ? prendre + " chunk(s) libre(s) à prendre pour " + prix + " capsules (s'ils touchent ton territoire)" : "")
                + (prendre > 0 && convertir > 0 ? ", " : "")
                + (convertir > 0 ? convertir + " chunk(s) à vous à mettre en champ, gratuit" : "")
                + (deja > 0 ? ", " + deja + " déjà en champ" : "")
                + (impossible > 0 ? ", " + impossible + " à quelqu'un d'autre" : "")
                + ". Entretien du clan après : " + entretienApres
                + " capsules par jour. « definir » pour changer, « prendre » pour engager.");
    }

    /** Aperçu avant engagement sur la surface posée : prise de champs, ou retrait si {@code retirer}. */
    private static int champAvant(CommandContext<CommandSourceStack> c, ServerPlayer joueur, boolean retirer) {
        // Without the retirer flag, the field preview is reused and the confirm line added. With
        // it, the owned fields in the trace are counted, and the reply gives the per-field cost of
        // turning them back into buildable land and the upkeep afterwards.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        if (!retirer) {
            int r = champVoir(c, joueur); // même aperçu
            if (r > 0) c.getSource().sendSuccess(
                    () -> Component.literal("Pour engager : /clan champ prendre oui")
                            .withStyle(ChatFormatting.GOLD), false);
            return r;
        }
        List<Long> cles = chunksDuTrace(joueur);
        if (cles == null) return echec(c, "Marque d'abord la surface : /clan champ definir, definir 3, ou definir contour.");
        Bornes.montrer(joueur, 60);
        int champs = 0;
        for (long cle : cles)
            if (clan.id().equals(Agriculture.proprietaireDuChamp(cle)))
                champs++;
        if (champs == 0) return echec(c, "Aucun champ du clan dans ce tracé.");
        // The cost is the gap between the territory price of the next chunk and the field price,
        // floored at 0. For example, 120 − 40 = 80 per field; if fields cost more than territory,
        // it is 0.
        int difference = Math.max(0, Territoire.cout(clan, Clans.membresActifs(clan))
                - AlmeVikRp.Config.AGRI_COUT_CHUNK.get());
        long entretienApres = Agriculture.entretien(
                clan.territoire().size(), Agriculture.nombreDeChamps(clan) - champs,
                Clans.membresActifs(clan),
                AlmeVikRp.Config.ENTRETIEN_COUVERTURE.get(),
                Confederation.estCapitale(clan) ? AlmeVikRp.Config.CAPITALE_CHUNKS.get() : 0,
                AlmeVikRp.Config.ENTRETIEN_PAR_CHUNK.get(),
                AlmeVikRp.Config.AGRI_ENTRETIEN_PAR_CHUNK.get());
        // The result of ok is discarded because the confirm line follows as a second message, and
        // 1 is returned explicitly.
        ok(c, champs + " champ(s) à rendre constructible(s) — environ " + difference
                + " capsules chacun (" + (long) difference * champs + " en tout,"
                + " trésor : " + clan.tresor() + ")."
                + " Entretien du clan après : " + entretienApres + " capsules par jour.");
        c.getSource().sendSuccess(
                () -> Component.literal("Pour engager : /clan champ retirer oui")
                        .withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

/** Commandes du clan. */

    /** Achat des champs : chunk par chunk ; le premier refus rencontré est gardé pour le message. */
    private static int champPrendre(CommandContext<CommandSourceStack> contexte, ServerPlayer joueur) {
        // Requires admission power and at most 64 traced chunks. Each chunk is sorted against a
        // fresh read of the clan. Owned land is declared a field for free, and free land is
        // claimed then paid at the field price, by the treasury if it can cover it, otherwise by
        // the player. The first refusal is kept for the reply.
        Clan clan = exigerPouvoirAdmettre(contexte, joueur);
        if (clan == null) {
            return 0;
        }
        List<Long> chunks = chunksDuTrace(joueur);
        if (chunks == null) {
            return echec(contexte, "Marque d'abord la surface : /clan champ definir, definir 3, ou definir contour.");
        }
        // Unlike revendiquerContour, the cap here counts the chunks inside the shape, not the
        // bounding box.
        if (chunks.size() > 64) {
            return echec(contexte, "Ce tracé couvre " + chunks.size() + " chunks. Au-delà de 64, redécoupe-le.");
        }
        int prix = AlmeVikRp.Config.AGRI_COUT_CHUNK.get();
        int pris = 0;
        int convertis = 0;
        int deja = 0;
        long paye = 0;
        String premierRefus = null;
        for (long cle : chunks) {
            // Read again for each chunk, so each chunk's treasury and territory checks include
            // earlier ones.
            Clan courant = Clans.de(clan.id());
            if (courant == null) {
                break;
            }
            switch (sortDuChunk(courant, cle)) {
                case IMPOSSIBLE -> {
                    if (premierRefus == null) {
                        premierRefus = Territoire.lisible(cle) + " est à quelqu'un d'autre";
                    }
                }
                case DEJA -> deja++;
                case CONVERTIR -> {
                    Agriculture.declarer(courant.id(), cle);
                    convertis++;
                }
                case PRENDRE -> {
                    try {
                        // The claim is asked with the no-charge flag set, and the field price is
                        // settled just after it. A Refus here skips payment and recording for this
                        // chunk.
                        Territoire.revendiquerCle(joueur, courant, cle, true);
                        // For example, with a price of 40 and 70 in the treasury, the first chunk
                        // is paid from the treasury and the next, with 30 left, from the player's
                        // pocket, if the player has it.
                        boolean parLeTresor = courant.tresor() >= prix;
                        if (!parLeTresor && !Capsules.retirer(joueur, prix, Capsules.Raison.TERRITOIRE)) {
                            if (premierRefus == null) {
                                premierRefus = "il faut " + prix + " capsules par chunk, de ta poche ou au trésor";
                            }
                            continue;
                        }
                        Clan apres = courant.avecChunk(cle, true);
                        if (parLeTresor) {
                            apres = apres.avecTresor(apres.tresor() - prix);
                        }
                        Clans.enregistrer(apres);
                        Agriculture.declarer(courant.id(), cle);
                        pris++;
                        // paye counts every taken chunk at the field price, whoever paid it, and
                        // the log records it as a negative amount.
                        paye += prix;
                    } catch (Territoire.Refus refus) {
                        if (premierRefus == null) {
                            premierRefus = refus.getMessage();
                        }
                    }
                }
            }
        }
        Selection.toutEffacer(joueur.getUUID());
        if (pris + convertis == 0) {
            return echec(contexte, premierRefus == null
                    ? "Aucun champ nouveau dans ce tracé" + (deja > 0 ? " : déjà en champ." : ".")
                    : "Rien n'a pu être fait : " + premierRefus + ".");
        }
        JournalClan.noter(clan.id(), nomRp(joueur), JournalClan.Categorie.TERRITOIRE,
                (pris + convertis) + " chunk(s) mis en terre agricole", -paye);
        Bornes.montrer(joueur, 30);
        return ok(contexte, (pris + convertis) + " champ(s)"
                + (pris > 0 ? " — " + pris + " pris pour " + paye + " capsules" : "")
                + (convertis > 0 ? " — " + convertis + " converti(s)" : "")
                + (deja > 0 ? ", " + deja + " déjà en champ" : "")
                + (premierRefus != null ? " — le reste a été refusé : " + premierRefus : "")
                + ". Regarde les bornes vert-jaune.");
    }

    /** Annulation : les champs du tracé redeviennent constructibles, contre l'écart avec le coût d'un chunk de territoire. */
    private static int champRetirer(CommandContext<CommandSourceStack> contexte, ServerPlayer joueur) {
        // Requires admission power. Each traced chunk that is one of the clan's fields is turned
        // back for the gap between the territory and field prices. The treasury pays if it can,
        // otherwise the player, otherwise the chunk is skipped with a refusal.
        Clan clan = exigerPouvoirAdmettre(contexte, joueur);
        if (clan == null) {
            return 0;
        }
        List<Long> chunks = chunksDuTrace(joueur);
        if (chunks == null) {
            return echec(contexte, "Marque d'abord la surface : /clan champ definir, definir 3, ou definir contour.");
        }
        int rendus = 0;
        long paye = 0;
        String premierRefus = null;
        for (long cle : chunks) {
            Clan courant = Clans.de(clan.id());
            // Chunks that are not fields of this clan are skipped silently, and they count neither
            // as returned nor as refused.
            if (courant == null || !courant.id().equals(Agriculture.proprietaireDuChamp(cle))) {
                continue;
            }
            int difference = Math.max(0, Territoire.cout(courant, Clans.membresActifs(courant))
                    - AlmeVikRp.Config.AGRI_COUT_CHUNK.get());
            boolean parLeTresor = courant.tresor() >= difference;
            // A gap of 0 costs nothing and always succeeds. Otherwise the treasury pays when its
            // balance covers the gap, and the player's pocket is tried only when it does not.
            if (difference > 0 && !parLeTresor && !Capsules.retirer(joueur, difference, Capsules.Raison.TERRITOIRE)) {
                if (premierRefus == null) {
                    premierRefus = "rendre un champ constructible coûte " + difference + " capsules, de ta poche ou au trésor";
                }
                continue;
            }
            if (difference > 0 && parLeTresor) {
                Clans.enregistrer(courant.avecTresor(courant.tresor() - difference));
            }
            Agriculture.retirer(courant.id(), cle);
            rendus++;
            paye += difference;
        }
        Selection.toutEffacer(joueur.getUUID());
        if (rendus == 0) {
            return echec(contexte, premierRefus == null ? "Aucun champ du clan dans ce tracé."
                    : "Rien n'a pu être fait : " + premierRefus + ".");
        }
        JournalClan.noter(clan.id(), nomRp(joueur), JournalClan.Categorie.TERRITOIRE,
                rendus + " champ(s) rendu(s) constructible(s)", -paye);
        Bornes.montrer(joueur, 30);
        return ok(contexte, rendus + " champ(s) de nouveau constructible(s)"
                + (paye > 0 ? " — " + paye + " capsules" : "")
                + (premierRefus != null ? " — le reste a été refusé : " + premierRefus : "") + ".");
    }

    /**
     * Lists the clan's fields by chunk with their total daily upkeep, and lights the markers.
     */
    private static int champListe(CommandContext<CommandSourceStack> contexte, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) {
            return echec(contexte, "Tu n'appartiens à aucun clan.");
        }
        Set<Long> champs = Agriculture.champs(clan.id());
        if (champs.isEmpty()) {
            return ok(contexte, clan.id() + " n'a aucune terre agricole. /clan champ definir sur place, "
                    + "puis voir et prendre (" + AlmeVikRp.Config.AGRI_COUT_CHUNK.get()
                    + " capsules par chunk libre, gratuit sur un chunk à vous).");
        }
        // The upkeep shown is the field count times the configured per-chunk field upkeep. 4
        // fields at 5 give 20 a day.
        StringBuilder sb = new StringBuilder(champs.size() + " terre(s) agricole(s), entretien "
                + champs.size() * AlmeVikRp.Config.AGRI_ENTRETIEN_PAR_CHUNK.get() + " capsules par jour :");
        for (long cle : champs) {
            sb.append(' ').append(Territoire.lisible(cle));
        }
        Bornes.montrer(joueur, 30);
        return ok(contexte, sb.toString());
    }

    /** Bureau de l'intendant ou de la mairie : voir, avant, recruter, regler ; toute autre action renvoie. */
    private static int bureau(CommandContext<CommandSourceStack> contexte, ServerPlayer joueur,
            Pnj.Role role, String action) {
        // The action word chooses the step. "voir" shows the office, "avant" previews the hiring
        // cost, "recruter" hires, "regler" settles arrears, and any other word, in practice
        // "renvoyer", dismisses. Only dismissal checks the rank here; the other steps leave their
        // checks to Intendants.
        Clan ville = Clans.duJoueur(joueur.getUUID());
        if (ville == null) {
            return echec(contexte, "Tu n'appartiens à aucun clan.");
        }
        // The role's display name in lower case fills the sentences, and the literal used in the
        // hints is chosen from the role.
        String quoi = role.nom.toLowerCase(Locale.ROOT);
        Intendants.Bureau bureau = Intendants.de(role, ville.id());
        switch (action) {
            case "voir" -> {
                if (bureau == null) {
                    return ok(contexte, ville.nom() + " n'a pas d'" + quoi + ". /clan "
                            + (role == Pnj.Role.INTENDANT ? "intendant" : "mairie") + " recruter pour le prix et les frais.");
                }
                return ok(contexte, role.nom + " de " + ville.nom() + " — "
                        + AlmeVikRp.Config.INTENDANT_FRAIS.get() + " capsules par jour"
                        + (bureau.dette() > 0 ? ", " + bureau.dette() + " dus"
                        + (bureau.ferme() ? " : guichet FERMÉ (/clan " + (role == Pnj.Role.INTENDANT ? "intendant" : "mairie") + " regler)" : "") : "")
                        + ". " + Intendants.quetesLisibles(joueur, bureau));
            }
            case "avant" -> {
                int prix = AlmeVikRp.Config.INTENDANT_PRIX.get();
                ok(contexte, "Recruter un " + quoi + " coûte " + prix + " capsules sur la caisse (elle en a "
                        + ville.tresor() + "), puis " + AlmeVikRp.Config.INTENDANT_FRAIS.get()
                        + " capsules par jour. Il se tiendra ici, là où tu es. "
                        + (role == Pnj.Role.INTENDANT
                        ? "Dons et quêtes du jour pour la bannière — dans la capitale, par le chef de faction."
                        : "Quêtes du jour seulement — par le chef de la ville."));
                ((CommandSourceStack) contexte.getSource()).sendSuccess(
                        () -> Component.literal("Pour engager : /clan "
                        + (role == Pnj.Role.INTENDANT ? "intendant" : "mairie") + " recruter oui")
                        .withStyle(ChatFormatting.GOLD), false);
                return 1;
            }
            case "recruter" -> {
                String refus = Intendants.recruter(role, ville, joueur);
                if (refus != null) {
                    return echec(contexte, "Refusé : " + refus + ".");
                }
                Notifications.auClan(((CommandSourceStack) contexte.getSource()).getServer(), ville,
                        Notifications.Genre.ARGENT, ville.nom() + " a recruté un " + quoi + ".", joueur.getUUID());
                return ok(contexte, role.nom + " recruté — il se tient ici. Clic droit sur lui, ou /rp intendant.");
            }
            case "regler" -> {
                String refus = Intendants.regler(role, ville);
                return refus == null ? ok(contexte, "Arriéré réglé, le guichet rouvre.")
                        : echec(contexte, "Refusé : " + refus + ".");
            }
            default -> {
                // Only the dismissal branch requires the chief here, and Intendants.renvoyer may
                // still refuse it.
                if (ville.rang(joueur.getUUID()) != Clan.Rang.CHEF) {
                    return echec(contexte, "Seul le chef renvoie un " + quoi + ".");
                }
                String refus = Intendants.renvoyer(((CommandSourceStack) contexte.getSource()).getServer(), role, ville);
                return refus == null ? ok(contexte, role.nom + " renvoyé. Rien n'est remboursé.")
                        : echec(contexte, "Refusé : " + refus + ".");
            }
        }
    }

    /** Têtes mises à prix. */
    private static int primes(CommandContext<CommandSourceStack> contexte, ServerPlayer joueur) {
        // Sent straight to the player rather than through the command source, and always returns
        // 1, even when the list is empty.
        List<String> lignes = Primes.lisibles();
        joueur.sendSystemMessage(Component.literal("— Têtes mises à prix —").withStyle(ChatFormatting.GOLD));
        if (lignes.isEmpty()) {
            joueur.sendSystemMessage(Component.literal("  aucune pour le moment.").withStyle(ChatFormatting.GRAY));
        }
        for (String ligne : lignes) {
            joueur.sendSystemMessage(Component.literal("  " + ligne).withStyle(ChatFormatting.GRAY));
        }
        joueur.sendSystemMessage(Component.literal(
                "Le chef de faction pose : /clan prime poser <joueur> <capsules> (de "
                + AlmeVikRp.Config.PRIME_MIN.get() + " à " + AlmeVikRp.Config.PRIME_MAX.get()
                + ", plus " + AlmeVikRp.Config.PRIME_COMMISSION.get() + " % de commission, "
                + AlmeVikRp.Config.PRIME_DUREE_JOURS.get() + " jours). "
                + "Cible : un hors-la-loi, un Pillard ou une bannière rivale.")
                .withStyle(ChatFormatting.DARK_GRAY));
        return 1;
    }

    /**
     * The success message is sent with the broadcast flag set, so the server may also echo it to
     * operators. It always returns 1.
     */
    private static int ok(CommandContext<CommandSourceStack> contexte, String message) {
        ((CommandSourceStack) contexte.getSource()).sendSuccess(() -> Component.literal(message), true);
        return 1;
    }

    /**
     * Sends the message as a failure and returns 0. Handlers return that 0 as the command result.
     */
    private static int echec(CommandContext<CommandSourceStack> contexte, String message) {
        ((CommandSourceStack) contexte.getSource()).sendFailure(Component.literal(message));
        return 0;
    }

    /** Candidatures en attente au clan, proposées seulement à qui peut admettre. */
    private static final SuggestionProvider<CommandSourceStack> CANDIDATS = (contexte, suggestions) -> {
        // Static initialization finishes before enregistrer can run, so the reference to this
        // field from the tree above is valid. A source that is not a player gets no suggestions.
        ServerPlayer moi = ((CommandSourceStack) contexte.getSource()).getPlayer();
        if (moi == null) {
            return Suggestions.empty();
        }
        Clan clan = Clans.duJoueur(moi.getUUID());
        // Candidates are only offered to callers who can admit, and they are shown by account name
        // because that is what /clan accepter resolves.
        if (clan == null || !clan.peutAdmettre(moi.getUUID())) {
            return Suggestions.empty();
        }
        List<String> noms = new ArrayList<>();
        for (Candidatures.Demande demande : Candidatures.pour(clan.id())) {
            noms.add(nomDe(((CommandSourceStack) contexte.getSource()).getServer(), demande.joueur()));
        }
        return SharedSuggestionProvider.suggest(noms, suggestions);
    };

    /** Les autres membres du clan. */
    private static final SuggestionProvider<CommandSourceStack> MEMBRES = (contexte, suggestions) -> {
        // Offers every member of the caller's clan except the caller, by account name.
        ServerPlayer moi = ((CommandSourceStack) contexte.getSource()).getPlayer();
        if (moi == null) {
            return Suggestions.empty();
        }
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null) {
            return Suggestions.empty();
        }
        List<String> noms = new ArrayList<>();
        for (UUID membre : clan.tousLesMembres()) {
            if (!membre.equals(moi.getUUID())) {
                noms.add(nomDe(((CommandSourceStack) contexte.getSource()).getServer(), membre));
            }
        }
        return SharedSuggestionProvider.suggest(noms, suggestions);
    };

    /**
     * Offers the names of the caller's clan's quarters, the key Quartiers.parNom looks up.
     */
    private static final SuggestionProvider<CommandSourceStack> QUARTIERS = (contexte, suggestions) -> {
        ServerPlayer moi = ((CommandSourceStack) contexte.getSource()).getPlayer();
        if (moi == null) {
            return Suggestions.empty();
        }
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null) {
            return Suggestions.empty();
        }
        return SharedSuggestionProvider.suggest(
                Quartiers.deLaFaction(clan.id()).stream().map(Quartiers.Quartier::nom).toList(), suggestions);
    };

    /**
     * Offers the current poll's candidates for the caller's clan, by account name.
     */
    private static final SuggestionProvider<CommandSourceStack> CANDIDATS_CHEF = (contexte, suggestions) -> {
        ServerPlayer moi = ((CommandSourceStack) contexte.getSource()).getPlayer();
        if (moi == null) {
            return Suggestions.empty();
        }
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null) {
            return Suggestions.empty();
        }
        List<String> noms = new ArrayList<>();
        for (UUID membre : Elections.candidats(clan.id())) {
            noms.add(nomDe(((CommandSourceStack) contexte.getSource()).getServer(), membre));
        }
        return SharedSuggestionProvider.suggest(noms, suggestions);
    };

    /**
     * Offers only bans still in force, using the same estBanni filter as /clan bannis.
     */
    private static final SuggestionProvider<CommandSourceStack> BANNIS = (contexte, suggestions) -> {
        ServerPlayer moi = ((CommandSourceStack) contexte.getSource()).getPlayer();
        if (moi == null) {
            return Suggestions.empty();
        }
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null) {
            return Suggestions.empty();
        }
        List<String> noms = new ArrayList<>();
        for (UUID membre : clan.bannis().keySet()) {
            if (clan.estBanni(membre)) {
                noms.add(nomDe(((CommandSourceStack) contexte.getSource()).getServer(), membre));
            }
        }
        return SharedSuggestionProvider.suggest(noms, suggestions);
    };

    /**
     * Offers the ids of every zone filed under the caller's clan; racheter and reprendre then
     * check the type themselves.
     */
    private static final SuggestionProvider<CommandSourceStack> PARCELLES = (contexte, suggestions) -> {
        ServerPlayer moi = ((CommandSourceStack) contexte.getSource()).getPlayer();
        if (moi == null) {
            return Suggestions.empty();
        }
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null) {
            return Suggestions.empty();
        }
        return SharedSuggestionProvider.suggest(
                Zones.deLaFaction(clan.id()).stream().map(Zone::id).toList(), suggestions);
    };
}
