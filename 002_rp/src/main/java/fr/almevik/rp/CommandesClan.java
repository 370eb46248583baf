package fr.almevik.rp;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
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
     * The config list is read again on each suggestion, so edits to FACTIONS show up without
     * re-registering. Every entry is cast to String, and a non-string entry throws while
     * suggesting.
     */
    private static final SuggestionProvider<CommandSourceStack> FACTIONS = (c, b) ->
        SharedSuggestionProvider.suggest(AlmeVikRp.Config.FACTIONS.get().stream().map(String.class::cast).toList(), b);

    /**
     * Holds only static members and is never instantiated.
     */
    private CommandesClan() {
    }

    /**
     * Found through the class-level subscriber annotation. The whole tree is rebuilt each time the
     * event fires.
     */
    @SubscribeEvent
    public static void enregistrer(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> racine = Commands.literal("clan");
        // The sub-registries attach their children to the root before the clan's own literals are
        // added. Any literal they share with this method is merged into one node.
        CommandesBande.enregistrer(racine);
        CommandesRattachement.enregistrer(racine);
        CommandesLoi.enregistrerClan(racine);
        // Fails for a non-player source, so the console cannot use the bare command. The info
        // result is returned after the menu is shown, so the menu never changes the outcome.
        racine.executes(c -> { int r = info(c, c.getSource().getPlayerOrException());
            Menus.choix(c.getSource().getPlayerOrException(), "Tout ce que je peux faire ici",
                "/rp ville", "Le menu de ta ville ou de ta bande, dans tes mots.");
            return r; });
        racine.then(Commands.literal("membres").executes(c -> membres(c, c.getSource().getPlayerOrException())));
        // Without an argument the handler receives null. The greedy string takes the rest of the
        // line, so clan names may contain spaces.
        racine.then(Commands.literal("candidater")
            .executes(c -> candidater(c, c.getSource().getPlayerOrException(), null))
            .then(Commands.argument("clan", StringArgumentType.greedyString())
                .suggests(CommandesClan::clansDeSaFaction)
                .executes(c -> candidater(c, c.getSource().getPlayerOrException(),
                    StringArgumentType.getString(c, "clan")))));
        racine.then(Commands.literal("annuler").executes(c -> annuler(c, c.getSource().getPlayerOrException())));
        // Sans « oui », le départ est seulement annoncé ; « oui » le confirme.
        racine.then(Commands.literal("quitter")
            .executes(c -> annoncerDepart(c, c.getSource().getPlayerOrException()))
            .then(Commands.literal("oui").executes(c -> quitter(c, c.getSource().getPlayerOrException()))));
        racine.then(Commands.literal("territoire").executes(c -> territoire(c, c.getSource().getPlayerOrException())));
        // Unlike "champ", "definir" here has no executor of its own, so a chunk count, "contour"
        // or "contour effacer" is required.
        racine.then(Commands.literal("revendiquer")
            .executes(c -> revendiquer(c, c.getSource().getPlayerOrException()))
            .then(Commands.literal("definir")
                .then(Commands.argument("chunks", IntegerArgumentType.integer(1, 8))
                    .executes(c -> definirChunks(c, c.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(c, "chunks"))))
                .then(Commands.literal("contour")
                    .executes(c -> definirContour(c, c.getSource().getPlayerOrException()))
                    .then(Commands.literal("effacer").executes(c -> { var j = c.getSource().getPlayerOrException();
                        // Clears the traced outline for this player only, keyed by UUID, before
                        // the markers are shown again.
                        Selection.effacerContour(j.getUUID());
                        Bornes.montrer(j, 10);
                        return ok(c, "Tracé effacé."); }))))
            .then(Commands.literal("voir").executes(c -> voirChunks(c, c.getSource().getPlayerOrException())))
            .then(Commands.literal("prendre")
                .executes(c -> avantDePrendre(c, c.getSource().getPlayerOrException(), "/clan revendiquer prendre oui"))
                .then(Commands.literal("oui").executes(c -> revendiquerContour(c, c.getSource().getPlayerOrException())))));
        // L'intendant et la mairie partagent les mêmes sous-commandes de bureau.
        for (String nom : new String[] {"intendant", "mairie"}) {
            // Each iteration declares its own role, so each lambda built below captures
            // "intendant" or "mairie" and never the other.
            Pnj.Role role = nom.equals("intendant") ? Pnj.Role.INTENDANT : Pnj.Role.MAIRE;
            // "renvoyer" has no executor of its own, so only "renvoyer oui" runs. "recruter" alone
            // shows the "avant" step, and "oui" confirms it.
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
        // The amount is limited to 1 through 1,000,000 before Primes.poser is called.
        racine.then(Commands.literal("prime")
            .executes(c -> primes(c, c.getSource().getPlayerOrException()))
            .then(Commands.literal("poser")
                .then(Commands.argument("joueur", StringArgumentType.word())
                    .then(Commands.argument("montant", IntegerArgumentType.integer(1, 1_000_000)).executes(c -> {
                        var j = c.getSource().getPlayerOrException();
                        String refus = Primes.poser(j.server, j,
                            StringArgumentType.getString(c, "joueur"), IntegerArgumentType.getInteger(c, "montant"));
                        // A null refusal means the bounty was placed; any other value is the
                        // reason shown to the player.
                        return refus == null
                            ? ok(c, "Tête mise à prix. La caisse a payé la prime et la commission ; la cible est prévenue et recherchée sur tout le territoire.")
                            : echec(c, "Refusé : " + refus + ".");
                    }))))
            .then(Commands.literal("retirer")
                .then(Commands.argument("joueur", StringArgumentType.word()).executes(c -> {
                    var j = c.getSource().getPlayerOrException();
                    // Same convention: null means success and anything else is the refusal reason.
                    String refus = Primes.retirer(j.server, j, StringArgumentType.getString(c, "joueur"));
                    return refus == null
                        ? ok(c, "Prime retirée ; la caisse récupère la prime, pas la commission.")
                        : echec(c, "Refusé : " + refus + ".");
                }))));
        // Plain "definir" passes 1 chunk. An explicit count must be between 1 and 8.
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
                        // Same clearing as for claims; the outline store is shared by player UUID,
                        // so this also clears an outline traced for "revendiquer".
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
        racine.then(Commands.literal("entrepot")
            .executes(c -> entrepot(c, c.getSource().getPlayerOrException()))
            .then(Commands.literal("ici").executes(
                c -> designerEntrepot(c, c.getSource().getPlayerOrException()))));
        // The parser rejects any height outside 0 to 320 and any depth outside -64 to 320 before
        // fixerLimites runs. It does not check that depth is below height.
        racine.then(Commands.literal("limites").executes(c -> limites(c, c.getSource().getPlayerOrException()))
            .then(Commands.argument("hauteur", IntegerArgumentType.integer(0, 320))
                .then(Commands.argument("profondeur", IntegerArgumentType.integer(-64, 320))
                    .executes(c -> fixerLimites(c, c.getSource().getPlayerOrException())))));
        // The tax accepts 0 to 500 percent; founding needs the "oui" confirmation.
        racine.then(Commands.literal("eglise").executes(c -> eglise(c, c.getSource().getPlayerOrException()))
            .then(Commands.literal("fonder")
                .executes(c -> annoncerEglise(c, c.getSource().getPlayerOrException()))
                .then(Commands.literal("oui").executes(c -> fonderEglise(c, c.getSource().getPlayerOrException()))))
            .then(Commands.literal("taxe")
                .then(Commands.argument("pourcent", IntegerArgumentType.integer(0, 500))
                    .executes(c -> taxeEglise(c, c.getSource().getPlayerOrException()))))
            .then(Commands.literal("regler").executes(c -> reglerEglise(c, c.getSource().getPlayerOrException()))));
        // The city name is a greedy string, so it may contain spaces and must come last.
        racine.then(Commands.literal("capitale") .executes(c -> capitale(c, c.getSource().getPlayerOrException()))
            .then(Commands.literal("designer")
                .then(Commands.argument("ville", StringArgumentType.greedyString())
                    .executes(c -> designerCapitale(c, c.getSource().getPlayerOrException())))));
        // Abandoning takes effect only with "oui"; without it the step is only announced.
        racine.then(Commands.literal("abandonner")
            .executes(c -> annoncerAbandon(c, c.getSource().getPlayerOrException()))
            .then(Commands.literal("oui").executes(c -> abandonner(c, c.getSource().getPlayerOrException()))));
        racine.then(Commands.literal("coffre").executes(c -> coffre(c, c.getSource().getPlayerOrException())));
        racine.then(Commands.literal("tresor").executes(c -> tresor(c, c.getSource().getPlayerOrException())));
        // Any positive int is accepted, up to Integer.MAX_VALUE; there is no upper bound here.
        racine.then(Commands.literal("don").then(Commands.argument("montant", IntegerArgumentType.integer(1))
            .executes(c -> don(c, c.getSource().getPlayerOrException()))));
        racine.then(Commands.literal("prendre").then(Commands.argument("montant", IntegerArgumentType.integer(1))
            .executes(c -> prendre(c, c.getSource().getPlayerOrException()))));
        racine.then(Commands.literal("journal")
            .executes(c -> journal(c, c.getSource().getPlayerOrException()))
            .then(Commands.literal("caisse").executes(c -> journalCaisse(c, c.getSource().getPlayerOrException())))
            .then(Commands.literal("ouvrir").executes(c -> ouvrirJournal(c, true)))
            .then(Commands.literal("fermer").executes(c -> ouvrirJournal(c, false))));
        // Zero is allowed, and the handler reads the value from the context itself.
        racine.then(Commands.literal("appartenance")
            .then(Commands.argument("par_jour", IntegerArgumentType.integer(0))
                .executes(CommandesClan::fixerAppartenance)));
        racine.then(Commands.literal("impot").executes(c -> impot(c, c.getSource().getPlayerOrException()))
            .then(Commands.literal("payer").executes(c -> repondreImpot(c, Impots.Reponse.PAYE)))
            .then(Commands.literal("refuser").executes(c -> repondreImpot(c, Impots.Reponse.REFUSE)))
            .then(Commands.literal("clore").executes(CommandesClan::cloreImpot))
            .then(Commands.literal("lever")
                .then(Commands.argument("montant", IntegerArgumentType.integer(1))
                    .then(Commands.argument("motif", StringArgumentType.greedyString())
                        .executes(CommandesClan::leverImpot)))));
        // The rank is suggested from three values, but any word parses, so fixerSolde has to
        // reject unknown ranks.
        racine.then(Commands.literal("solde").executes(c -> voirSolde(c, c.getSource().getPlayerOrException()))
            .then(Commands.argument("rang", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("chef", "officier", "tresorier"), b))
                .then(Commands.argument("par_jour", IntegerArgumentType.integer(0))
                    .executes(CommandesClan::fixerSolde))));
        racine.then(Commands.literal("parcelles").executes(c -> parcelles(c, c.getSource().getPlayerOrException())));
        // The same handler is reached with and without "loyer", so it has to cope with that
        // argument being absent.
        racine.then(Commands.literal("louer")
            .then(Commands.argument("joueur", EntityArgument.player())
                .executes(CommandesClan::louer)
                .then(Commands.argument("loyer", IntegerArgumentType.integer(0)).executes(CommandesClan::louer))));
        // Reached with and without "taxe"; the handler has to cope with that argument being
        // absent.
        racine.then(Commands.literal("vendre")
            .then(Commands.argument("joueur", EntityArgument.player())
                .then(Commands.argument("prix", IntegerArgumentType.integer(0))
                    .executes(CommandesClan::vendre)
                    .then(Commands.argument("taxe", IntegerArgumentType.integer(0)).executes(CommandesClan::vendre)))));
        racine.then(Commands.literal("racheter")
            .then(Commands.argument("id", StringArgumentType.word()).suggests(PARCELLES)
                .executes(CommandesClan::racheter)));
        // The per-block tax is a double of at least 0, with no upper bound.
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
        racine.then(Commands.literal("reprendre")
            .then(Commands.argument("id", StringArgumentType.word()).suggests(PARCELLES)
                .executes(CommandesClan::reprendre)));
        racine.then(Commands.literal("candidatures").executes(c -> candidatures(c, c.getSource().getPlayerOrException())));
        // Accept and refuse share one handler, which the boolean tells apart.
        racine.then(Commands.literal("accepter").then(Commands.argument("nom", StringArgumentType.word()).suggests(CANDIDATS)
            .executes(c -> repondre(c, true))));
        racine.then(Commands.literal("refuser").then(Commands.argument("nom", StringArgumentType.word()).suggests(CANDIDATS)
            .executes(c -> repondre(c, false))));
        racine.then(Commands.literal("exclure").then(Commands.argument("nom", StringArgumentType.word()).suggests(MEMBRES)
            .executes(CommandesClan::exclure)));
        // Promote and demote share grader, which the boolean tells apart.
        racine.then(Commands.literal("promouvoir").then(Commands.argument("nom", StringArgumentType.word()).suggests(MEMBRES)
            .executes(c -> grader(c, true))));
        racine.then(Commands.literal("retrograder").then(Commands.argument("nom", StringArgumentType.word()).suggests(MEMBRES)
            .executes(c -> grader(c, false))));
        // Sans durée, bannir reçoit 0 jour.
        racine.then(Commands.literal("bannir").then(Commands.argument("nom", StringArgumentType.word()).suggests(MEMBRES)
            .executes(c -> bannir(c, 0))
            .then(Commands.argument("jours", IntegerArgumentType.integer(1, 3650))
                .executes(c -> bannir(c, IntegerArgumentType.getInteger(c, "jours"))))));
        racine.then(Commands.literal("pardonner").then(Commands.argument("nom", StringArgumentType.word()).suggests(BANNIS)
            .executes(CommandesClan::pardonner)));
        racine.then(Commands.literal("bannis").executes(c -> bannis(c, c.getSource().getPlayerOrException())));
        // Naming and dismissing the treasurer share tresorier, which the boolean tells apart.
        racine.then(Commands.literal("tresorier").then(Commands.argument("nom", StringArgumentType.word()).suggests(MEMBRES)
            .executes(c -> tresorier(c, true))));
        racine.then(Commands.literal("destituer").then(Commands.argument("nom", StringArgumentType.word()).suggests(MEMBRES)
            .executes(c -> tresorier(c, false))));
        racine.then(Commands.literal("annonces").executes(c -> annonces(c, c.getSource().getPlayerOrException())));
        // Ouvrir ou clore une élection de force est réservé aux opérateurs.
        racine.then(Commands.literal("election")
            .executes(c -> election(c, c.getSource().getPlayerOrException()))
            .then(Commands.literal("ouvrir").requires(s -> s.hasPermission(2))
                .executes(c -> forcer(c, true)))
            .then(Commands.literal("clore").requires(s -> s.hasPermission(2))
                .executes(c -> forcer(c, false))));
        // Brigadier merges a literal with the same name into the node already registered, so
        // "candidater" sits beside "ouvrir" and "clore" under "election". It carries no permission
        // requirement of its own, and the bare "election" keeps the executor set above.
        racine.then(Commands.literal("election")
            .then(Commands.literal("candidater")
                .executes(c -> candidature(c, c.getSource().getPlayerOrException()))));
        racine.then(Commands.literal("voter").then(Commands.argument("nom", StringArgumentType.word())
            .suggests(CANDIDATS_CHEF).executes(CommandesClan::voter)));
        // Brigadier tries the literal before the argument, so the word "aucun" after the faction
        // always goes to destituerChef and never to a player lookup. The faction is only suggested
        // from the config; the parser accepts any word.
        racine.then(Commands.literal("chef").requires(s -> s.hasPermission(2))
            .then(Commands.argument("faction", StringArgumentType.word()).suggests(FACTIONS)
                .then(Commands.argument("joueur", EntityArgument.player())
                    .executes(CommandesClan::nommerChef))
                .then(Commands.literal("aucun").executes(CommandesClan::destituerChef))));
        // Registration must come last, because the dispatcher gets the tree as built at this
        // point.
        event.getDispatcher().register(racine);
    }
}
