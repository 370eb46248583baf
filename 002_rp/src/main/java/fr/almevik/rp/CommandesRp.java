/*
 * Builds the whole /rp command tree when the game fires RegisterCommandsEvent, and sends each
 * branch to the menu, economy, reputation, vote and identity helpers. enregistrer attaches
 * literals and arguments to a single "rp" root and lets CommandesChantier, CommandesBanque,
 * CommandesCompte, CommandesLoi and CommandesSol add their branches to that same root. It then
 * registers the root once, at the very end. Player branches act on the sender, while admin
 * branches are gated at permission level 2 and read a "joueur" argument. Sheet edits go through
 * modifier, which rewrites the IDENTITE attachment and flags player states for saving; ok and
 * echec report results and return 1 or 0.
 */
package fr.almevik.rp;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Les commandes /rp, pour les joueurs comme pour les admins. */
@EventBusSubscriber(modid = "almevik")
public final class CommandesRp {

    /**
     * Only static members are used, so the private constructor stops anyone creating an instance.
     */
    private CommandesRp() {
    }

    /**
     * The bus finds this static handler through the class-level EventBusSubscriber annotation.
     * Every branch must be attached before the register call at the end, because Brigadier builds
     * the node tree from the builder at that moment.
     */
    @SubscribeEvent
    public static void enregistrer(RegisterCommandsEvent event) {
        // This one builder is shared by every branch, including those that other classes add
        // through the enregistrer and ajouter calls below.
        LiteralArgumentBuilder<CommandSourceStack> racine = Commands.literal("rp");

        // /rp : le menu principal, rien de moins.
        racine.executes(c -> {
            // getPlayerOrException throws a CommandSyntaxException when the source is not a
            // player, such as the console, so these menu branches work only in game. The return
            // value 1 is the Brigadier success count.
            Menus.principal(c.getSource().getPlayerOrException());
            return 1;
        });

        // /rp terrain : le menu du terrain.
        racine.then(Commands.literal("terrain").executes(c -> {
            // Same pattern as the bare /rp: open a menu for the sender and report one success.
            Menus.terrain(c.getSource().getPlayerOrException());
            return 1;
        }));

        // Raccourcis : l'argent et la ville.
        racine.then(Commands.literal("argent").executes(c -> {
            // Shortcut that opens the money menu directly, skipping the main menu.
            Menus.argent(c.getSource().getPlayerOrException());
            return 1;
        }));
        racine.then(Commands.literal("ville").executes(c -> {
            // Shortcut that opens the town menu directly.
            Menus.ville(c.getSource().getPlayerOrException());
            return 1;
        }));

        // /rp gerer : le menu de gestion, et /rp gerer argent pour l'argent.
        racine.then(Commands.literal("gerer").executes(c -> {
            // Bare "/rp gerer" opens the management menu.
            Menus.gerer(c.getSource().getPlayerOrException());
            return 1;
        }).then(Commands.literal("argent").executes(c -> {
            // This literal is nested under "gerer", so "/rp gerer argent" resolves here and never
            // reaches the top-level "argent" branch.
            Menus.gererArgent(c.getSource().getPlayerOrException());
            return 1;
        })));

        // /rp bande : le menu de la bande.
        racine.then(Commands.literal("bande").executes(c -> {
            // Opens the gang menu for the sender.
            Menus.bande(c.getSource().getPlayerOrException());
            return 1;
        }));

        // /rp fonder : le dossier se dépose sur le site ; approuvé, la ville se fonde ici.
        racine.then(Commands.literal("fonder").executes(c -> {
            // The site URL is read from the config on every run, so a changed config value shows
            // up without registering the command again.
            Menus.note(c.getSource().getPlayerOrException(), "Le dossier se dépose sur "
                    + AlmeVikRp.Config.URL_SITE.get() + ", un administrateur l'approuve, puis tu la fondes en jeu.");
            // Fondations.consommer receives the server on every use of the command, after the note
            // has been sent to the player.
            Fondations.consommer(c.getSource().getServer());
            return 1;
        }));

        // /rp metiers opens the trades menu for the sender.
        racine.then(Commands.literal("metiers").executes(c -> {
            Menus.metiers(c.getSource().getPlayerOrException());
            return 1;
        }));

        // /rp aptitudes : le menu des aptitudes.
        racine.then(Commands.literal("aptitudes").executes(c -> {
            Menus.aptitudes(c.getSource().getPlayerOrException());
            return 1;
        }));

        // With no argument the sender sees their own sheet. The "joueur" node requires level 2, so
        // only admins can view someone else's. voir returns 0 when the target has no sheet.
        racine.then(Commands.literal("voir")
                .executes(c -> voir(c, c.getSource().getPlayerOrException()))
                .then(Commands.argument("joueur", EntityArgument.player())
                        .requires(s -> s.hasPermission(2))
                        .executes(c -> voir(c, EntityArgument.getPlayer(c, "joueur")))));

        // Les frontieres : affichage temporaire des bornes.
        racine.then(Commands.literal("bornes").executes(c -> {
            // The player is needed here both for Bornes.montrer and to fail early when the source
            // is not a player.
            net.minecraft.server.level.ServerPlayer j = c.getSource().getPlayerOrException();
            // The 30 passed here must agree with the "30 secondes" in the confirmation text below;
            // change both together.
            Bornes.montrer(j, 30);
            // ok broadcasts this text as command feedback, in addition to showing it to the
            // sender.
            return ok(c, "Bornes affichées 30 secondes — vert : tes parcelles · doré : ton clan · rouge : chez quelqu'un d'autre.");
        }));

        // /rp capsules : combien les gens portent sur eux.
        racine.then(Commands.literal("capsules")
                .executes(c -> capsules(c, c.getSource().getPlayerOrException()))
                .then(Commands.argument("joueur", EntityArgument.player())
                        .requires(s -> s.hasPermission(2))
                        .executes(c -> capsules(c, EntityArgument.getPlayer(c, "joueur")))));

        // /rp payer <joueur> <montant> : transferer des capsules a quelqu'un.
        racine.then(Commands.literal("payer")
                .then(Commands.argument("joueur", EntityArgument.player())
                        .then(Commands.argument("montant", IntegerArgumentType.integer(1))
                                .executes(c -> payer(c, c.getSource().getPlayerOrException(),
                                        EntityArgument.getPlayer(c, "joueur"),
                                        IntegerArgumentType.getInteger(c, "montant"))))));

        // /rp banque : le cote client. Ouvrir un compte, payer sa dette, voir son loyer.
        racine.then(Commands.literal("banque")
                .executes(c -> {
                    // The bare /rp banque branch opens an account for the sender.
                    var j = c.getSource().getPlayerOrException();
                    // Banque.ouvrir returns null on success and a refusal reason otherwise.
                    String refus = fr.almevik.rp.Banque.ouvrir(j);
                    if (refus != null) {
                        // The reason is wrapped as "Refusé : <reason>." and the command reports 0.
                        c.getSource().sendFailure(Component.literal("Refusé : " + refus + "."));
                        return 0;
                    }
                    return 1;
                })
                .then(Commands.literal("payer").executes(c -> {
                    var j = c.getSource().getPlayerOrException();
                    // Banque.payer returns the amount actually paid. Any value of 0 or less gives
                    // the single "nothing to pay, or not enough" reply.
                    long paye = fr.almevik.rp.Banque.payer(j);
                    // The remaining debt is read from Banque.compte after the payment, so it shows
                    // the balance after this payment, not before.
                    j.sendSystemMessage(Component.literal(paye > 0
                            ? paye + " capsule(s) versée(s) — il reste "
                                    + fr.almevik.rp.Banque.compte(j.getUUID()).dette() + " dû."
                            : "Rien à payer, ou pas de quoi."));
                    return 1;
                }))
                .then(Commands.literal("loyer").executes(c -> {
                    var j = c.getSource().getPlayerOrException();
                    // The kept value and the daily rent are fetched by separate calls, both from
                    // Banque.
                    long v = fr.almevik.rp.Banque.valeurGardee(j);
                    j.sendSystemMessage(Component.literal("Coffre-fort : " + v
                            + " capsules de valeur, " + fr.almevik.rp.Banque.loyer(j) + " de loyer par jour."));
                    return 1;
                })));

        // Sous-commandes declarees dans d'autres classes.
        CommandesChantier.enregistrer(racine);
        // Like the other external registrations, this adds subcommands to the same root before the
        // dispatcher receives it.
        CommandesBanque.enregistrer(racine);
        CommandesCompte.enregistrer(racine);
        // CommandesLoi exposes a separate enregistrerRp entry point for its /rp branches.
        CommandesLoi.enregistrerRp(racine);

        // /rp voter : les listes de vote, et leur etat pour soi.
        racine.then(Commands.literal("voter")
                .executes(c -> voter(c, c.getSource().getPlayerOrException())));

        // /rp primes : les tetes mises a prix.
        racine.then(Commands.literal("primes")
                .executes(c -> {
                    // Primes.lisibles supplies ready-made display lines, one per bounty.
                    ServerPlayer j = c.getSource().getPlayerOrException();
                    List<String> l = Primes.lisibles();
                    // The header is always sent, so an empty list still produces a header plus the
                    // "aucune" line.
                    j.sendSystemMessage(Component.literal("— Têtes mises à prix —").withStyle(ChatFormatting.GOLD));
                    // This placeholder line appears only when the list is empty; otherwise the
                    // loop prints each bounty indented.
                    if (l.isEmpty()) j.sendSystemMessage(Component.literal("  aucune pour le moment.").withStyle(ChatFormatting.GRAY));
                    for (String x : l) j.sendSystemMessage(Component.literal("  " + x).withStyle(ChatFormatting.GRAY));
                    return 1;
                }));

        // /rp aide : remontrer le guide de l'arrivee.
        racine.then(Commands.literal("aide").executes(c -> {
            // The welcome guide is replayed before the reminder note, so the note comes last in
            // chat.
            ServerPlayer j = c.getSource().getPlayerOrException();
            Accueil.rejouer(j);
            Menus.note(j, "Tape /rp pour choisir dans un menu.");
            return 1;
        }));
        // /rp signaler <texte> : quelque chose ne va pas, dire quoi.
        racine.then(Commands.literal("signaler")
                .executes(c -> echec(c, "Dis ce qui se passe : /rp signaler <texte>."))
                .then(Commands.argument("texte", StringArgumentType.greedyString())
                        .executes(c -> {
                            // Signalements.deposer returns null when the report is accepted.
                            // Otherwise its text becomes the failure message through echec. The
                            // greedy argument keeps every word after "signaler", spaces included.
                            String refus = Signalements.deposer(
                                    c.getSource().getPlayerOrException(),
                                    StringArgumentType.getString(c, "texte"));
                            return refus == null ? 1 : echec(c, refus);
                        })));
        // `/rp messages` : lire ses messages. `vider` : tout effacer.
        racine.then(Commands.literal("messages")
                .executes(c -> messages(c, c.getSource().getPlayerOrException()))
                .then(Commands.literal("vider")
                        .executes(c -> viderMessages(c, c.getSource().getPlayerOrException()))));

        // `/rp intendant` : voir la situation des quetes, en remettre une,
        // ou donner des capsules a l'intendant devant lequel on se tient.
        racine.then(Commands.literal("intendant")
                .executes(c -> intendant(c, c.getSource().getPlayerOrException(), "voir", 0))
                .then(Commands.literal("remettre")
                        .then(Commands.argument("quete", IntegerArgumentType.integer(1, 20))
                                .executes(c -> intendant(c, c.getSource().getPlayerOrException(),
                                        "remettre", IntegerArgumentType.getInteger(c, "quete")))))
                .then(Commands.literal("donner")
                        .then(Commands.argument("capsules", IntegerArgumentType.integer(1, 1000000))
                                .executes(c -> intendant(c, c.getSource().getPlayerOrException(),
                                        "donner", IntegerArgumentType.getInteger(c, "capsules"))))));
        // /rp confesser [oui] : se confesser, si on se trouve dans une eglise.
        // Sans argument, on dit le prix ; avec, on paie.
        racine.then(Commands.literal("confesser")
                .executes(c -> {
                    // Without "oui" this branch only quotes the price; nothing is paid.
                    ServerPlayer j = c.getSource().getPlayerOrException();
                    // Eglises.ici returns null when the player is not inside a church, which ends
                    // the command with 0.
                    fr.almevik.rp.Eglises.Eglise e = fr.almevik.rp.Eglises.ici(j);
                    if (e == null) {
                        c.getSource().sendFailure(Component.literal("Il n'y a pas d'église ici."));
                        return 0;
                    }
                    // The price comes from Eglises.prix for this player and this church, so it can
                    // differ between players.
                    j.sendSystemMessage(Component.literal("La confession te coûterait "
                            + fr.almevik.rp.Eglises.prix(j, e)
                            + " capsules. /rp confesser oui pour la recevoir.")
                            .withStyle(ChatFormatting.AQUA));
                    return 1;
                })
                .then(Commands.literal("oui")
                        .executes(c -> {
                            // Confirming with "oui" triggers the actual confession and payment.
                            ServerPlayer j = c.getSource().getPlayerOrException();
                            // The church is looked up again here rather than reused from the price
                            // step, so the player's position when typing "oui" is what counts.
                            // Eglises.confesser returns null on success or a refusal reason.
                            String refus = fr.almevik.rp.Eglises.confesser(
                                    j, fr.almevik.rp.Eglises.ici(j));
                            if (refus != null) {
                                c.getSource().sendFailure(Component.literal("Refusé : " + refus + "."));
                                return 0;
                            }
                            return 1;
                        })));

        // `/rp karma` : le karma du joueur.
        racine.then(Commands.literal("karma")
                .executes(c -> CommandesBande.karma(
                        c, c.getSource().getPlayerOrException())));
        // `/rp faune` : l'etat de la faune pour le joueur.
        racine.then(Commands.literal("faune")
                .executes(c -> faune(c, c.getSource().getPlayerOrException())));

        // /rp reputation [joueur] : ou en est-on aupres de chaque faction, et le
        // gain possible aujourd'hui. Sert aussi de commande admin pour voir et
        // poser les scores.
        racine.then(Commands.literal("reputation")
                .executes(c -> reputations(c, c.getSource().getPlayerOrException()))
                .then(Commands.argument("joueur", EntityArgument.player())
                        .requires(s -> s.hasPermission(2))
                        .executes(c -> reputations(c, EntityArgument.getPlayer(c, "joueur")))
                        .then(Commands.argument("faction", StringArgumentType.string())
                                .then(Commands.argument("valeur",
                                                IntegerArgumentType.integer(-1_000_000, 1_000_000))
                                        .executes(CommandesRp::poserReputation)))));

        // Admin : remplir la fiche d'un joueur.
        racine.then(Commands.literal("identite")
                .requires(s -> s.hasPermission(2))
                .then(Commands.argument("joueur", EntityArgument.player())
                        .then(champTexte("nom", (id, v) -> id.avecNom(v)))
                        .then(champTexte("origine", (id, v) -> id.avecOrigine(v)))
                        .then(champTexte("histoire", (id, v) -> id.avecHistoire(v)))
                        .then(Commands.literal("age")
                                .then(Commands.argument("valeur", IntegerArgumentType.integer(1, 200))
                                        .executes(c -> {
                                            // The age range 1 to 200 is enforced by the argument
                                            // type before this code runs, so no range check is
                                            // needed here.
                                            ServerPlayer j = EntityArgument.getPlayer(c, "joueur");
                                            int v = IntegerArgumentType.getInteger(c, "valeur");
                                            // Goes through modifier, so the new age is written
                                            // back and the player states are flagged for saving.
                                            modifier(j, id -> id.avecAge(v));
                                            return ok(c, j.getGameProfile().getName() + " : age = " + v);
                                        })))));

        // Admin : attribuer les SPECIAL (une valeur pour chacun des 7).
        var special = Commands.literal("special").requires(s -> s.hasPermission(2))
                .then(Commands.argument("joueur", EntityArgument.player())
                        .then(argSpecial(0, argSpecial(1, argSpecial(2, argSpecial(3,
                                argSpecial(4, argSpecial(5, argSpecialFinal()))))))));
        // The chain is built inside out: argSpecial(0, argSpecial(1, ... argSpecialFinal())) gives
        // /rp special <joueur> <v0> <v1> ... <v6>. Only the last node executes, so all seven
        // values are required.
        racine.then(special);

        // Admin : reinitialiser le personnage d'un joueur. Efface la fiche
        // pour que le joueur recommence sur le site.
        racine.then(Commands.literal("reinitialiser")
                .requires(s -> s.hasPermission(2))
                .then(Commands.argument("joueur", EntityArgument.player())
                        .executes(CommandesRp::reinitialiser)));

        // Admin : definir la faction ou la reputation d'un joueur.
        racine.then(Commands.literal("faction").requires(s -> s.hasPermission(2))
                .then(Commands.argument("joueur", EntityArgument.player())
                        .then(Commands.literal("definir")
                                .then(Commands.argument("nom", StringArgumentType.greedyString())
                                        .executes(CommandesRp::definirFaction)))
                        .then(Commands.literal("reputation")
                                .then(Commands.argument("nom", StringArgumentType.string())
                                        .then(Commands.argument("valeur",
                                                        IntegerArgumentType.integer(-10_000, 10_000))
                                                .executes(CommandesRp::definirReputation))))));

        // CommandesSol adds its branches last, just before the root is handed to the dispatcher.
        CommandesSol.ajouter(racine);
        // Registration builds the final node tree from the builder. Branches attached to racine
        // after this line would not be part of the command.
        event.getDispatcher().register(racine);
    }

    // --- Fiche ----------------------------------------------------------------

    private interface Transformation {
        /**
         * Maps the current sheet to its replacement; modifier feeds it the stored sheet and stores
         * the result.
         */
        Identite appliquer(Identite id);
    }

    /** Un champ de fiche en texte libre : /rp identite <joueur> <champ> <valeur...> */
    private static LiteralArgumentBuilder<CommandSourceStack> champTexte(
            String nom, Modif modif) {
        // Builds "<nom> <valeur...>" with a greedy value, so the text may contain spaces. The
        // "joueur" read inside comes from the parent node, so this builder only works under a node
        // that declares a player argument named "joueur", as in the identite branch. The echo is
        // shortened by resume.
        return Commands.literal(nom).then(Commands.argument("valeur", StringArgumentType.greedyString())
                .executes(c -> {
                    // The target player is resolved from the parent node's "joueur" argument.
                    ServerPlayer j = EntityArgument.getPlayer(c, "joueur");
                    String v = StringArgumentType.getString(c, "valeur");
                    // The two-argument Modif is bound to the typed text here, turning it into the
                    // one-argument Transformation that modifier expects.
                    modifier(j, id -> modif.appliquer(id, v));
                    return ok(c, j.getGameProfile().getName() + " : " + nom + " = " + resume(v));
                }));
    }

    private interface Modif {
        /**
         * Used by champTexte so each text field can name its own Identite setter, such as avecNom
         * or avecOrigine.
         */
        Identite appliquer(Identite id, String valeur);
    }

    // --- SPECIAL ---------------------------------------------------------------

    /** Un maillon de la chaine `/rp special <joueur> <valeur> ... <valeur>`. */
    private static RequiredArgumentBuilder<CommandSourceStack, Integer>
            argSpecial(int index, ArgumentBuilder<CommandSourceStack, ?> suite) {
        // Each argument is named after the lowercased NOMS_FR entry at that index.
        // appliquerSpecial reads the values back with the same expression, so the two must stay
        // identical. The parse range 1 to 10 is a first filter; the configured bounds are checked
        // again later.
        return Commands.argument(PontNukaCraft.NOMS_FR[index].toLowerCase(),
                IntegerArgumentType.integer(1, 10)).then(suite);
    }

    private static RequiredArgumentBuilder<CommandSourceStack, Integer>
            argSpecialFinal() {
        // Index 6 is the seventh and last value, and this is the only node in the chain that
        // executes.
        return Commands.argument(PontNukaCraft.NOMS_FR[6].toLowerCase(),
                        IntegerArgumentType.integer(1, 10))
                .executes(CommandesRp::appliquerSpecial);
    }

    private static int appliquerSpecial(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        // The player comes from the "joueur" node that heads the special branch.
        ServerPlayer joueur = EntityArgument.getPlayer(c, "joueur");
        int[] valeurs = new int[7];
        for (int i = 0; i < 7; i++) {
            // The values are read back under the same lowercased names used to declare the
            // arguments.
            valeurs[i] = IntegerArgumentType.getInteger(c, PontNukaCraft.NOMS_FR[i].toLowerCase());
        }
        // The configured min and max can narrow the 1 to 10 parse range, but values outside 1 to
        // 10 are already rejected by the parser.
        int min = AlmeVikRp.Config.MIN_SPECIAL.get();
        int max = AlmeVikRp.Config.MAX_SPECIAL.get();
        int budget = AlmeVikRp.Config.BUDGET_SPECIAL.get();
        for (int i = 0; i < 7; i++) {
            // The range check stops at the first value out of range and names that stat in the
            // failure message.
            if (valeurs[i] < min || valeurs[i] > max) {
                return echec(c, PontNukaCraft.NOMS_FR[i] + " doit etre entre " + min + " et " + max);
            }
        }
        // The sum must equal the budget exactly. Example with a budget of 40: values 5,6,7,5,6,5,6
        // add up to 40 and pass. Seven 5s add up to 35 and fail with "total de 35 points, il en
        // faut exactement 40".
        int total = Arrays.stream(valeurs).sum();
        if (total != budget) {
            return echec(c, "total de " + total + " points, il en faut exactement " + budget);
        }
        // The external write happens first. Only if it succeeds is the sheet marked
        // avecSpecialAttribue(true), so a refused write leaves that flag untouched.
        if (!PontNukaCraft.appliquerSpecial(joueur, valeurs)) {
            return echec(c, "NukaCraft a refuse l'ecriture — voir le journal du serveur");
        }
        modifier(joueur, id -> id.avecSpecialAttribue(true));
        // Builds the summary from tokens made of each stat's first letter plus its value,
        // separated by single spaces. Names starting with A and B with values 5 and 6 would give
        // "A5 B6".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            sb.append(i > 0 ? " " : "").append(PontNukaCraft.NOMS_FR[i].charAt(0)).append(valeurs[i]);
        }
        // The target player receives the summary privately, while the admin gets the broadcast
        // version through ok.
        joueur.sendSystemMessage(Component.literal("Tes SPECIAL ont ete attribues. " + sb)
                .withStyle(net.minecraft.ChatFormatting.GREEN));
        return ok(c, joueur.getGameProfile().getName() + " : SPECIAL " + sb);
    }

    // --- Reinitialisation -------------------------------------------------------

    private static int reinitialiser(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        // Only players that already have a character can be reset; otherwise echec reports it and
        // nothing changes.
        ServerPlayer joueur = EntityArgument.getPlayer(c, "joueur");
        // The previous sheet is kept so its character name can appear in the confirmation after
        // the data is wiped.
        Identite avant = joueur.getData(AlmeVikRp.IDENTITE);
        if (!avant.existe()) {
            return echec(c, joueur.getGameProfile().getName() + " n'a pas de personnage.");
        }
        // The whole sheet is replaced with Identite.VIDE directly instead of going through
        // modifier, so the save flag is set by hand on the next line. Only the IDENTITE attachment
        // is reset here; ECONOMIE data and SPECIAL values written through PontNukaCraft are not
        // touched.
        joueur.setData(AlmeVikRp.IDENTITE, Identite.VIDE);
        EtatsJoueurs.marquerASauver();
        joueur.sendSystemMessage(Component.literal(
                "Ton personnage a été effacé. Refais ta fiche sur "
                + AlmeVikRp.Config.URL_SITE.get()).withStyle(net.minecraft.ChatFormatting.GOLD));
        return ok(c, joueur.getGameProfile().getName()
                + " : personnage « " + avant.nom() + " » effacé");
    }

    // --- Faune -----------------------------------------------------------------

    /** `/rp faune` : l'etat de la faune pour ce joueur. */
    private static int faune(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Faune.etat returns the text to show, and ok also broadcasts it as command feedback.
        return ok(c, Faune.etat(joueur));
    }

    // --- Intendants --------------------------------------------------------------

    /**
     * `/rp intendant ...` : la situation, une remise de quete, ou un
     * don de capsules, devant l'intendant le plus proche.
     */
    private static int intendant(CommandContext<CommandSourceStack> c, ServerPlayer joueur,
                                 String action, int valeur) {
        // Intendants.ici returns null when no steward or secretary is within reach, and then no
        // action runs.
        Intendants.Bureau b =
                Intendants.ici(joueur);
        if (b == null) {
            c.getSource().sendFailure(Component.literal(
                    "Aucun intendant ni secrétaire à portée : il faut se tenir devant lui."));
            return 0;
        }
        // "remettre" and "donner" each return null on success or a refusal reason. Any other
        // action, including the "voir" passed by the bare command, sends the welcome text and
        // yields null, so valeur is ignored there. The quest range 1 to 20 and the gift range 1 to
        // 1,000,000 are enforced by the argument types.
        String refus = switch (action) {
            case "remettre" -> Intendants.remettre(joueur, b, valeur);
            case "donner" -> Intendants.donner(joueur, b, valeur);
            default -> {
                // The welcome text depends on the bureau's role and town as well as on the player.
                joueur.sendSystemMessage(Component.literal(
                        Intendants.accueil(joueur, b.role(), b.ville()))
                        .withStyle(ChatFormatting.AQUA));
                yield null;
            }
        };
        // Refusals from either action share one failure format and return 0.
        if (refus != null) {
            c.getSource().sendFailure(Component.literal("Refusé : " + refus + "."));
            return 0;
        }
        return 1;
    }

    // --- Messages ----------------------------------------------------------------

    /** `/rp messages` : lire la boite du joueur. */
    private static int messages(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Reading the box does not empty it; only "/rp messages vider" clears it.
        List<Notifications.Message> boite = Notifications.pour(joueur.getUUID());
        // An empty box is still a success and returns 1, with a single "Rien de neuf." line.
        if (boite.isEmpty()) return ok(c, "Rien de neuf.");
        joueur.sendSystemMessage(Component.literal("— " + boite.size() + " message(s) —")
                .withStyle(ChatFormatting.GOLD));
        for (Notifications.Message m : boite) {
            // Each message takes the colour of its genre, so different kinds of notice stand out.
            joueur.sendSystemMessage(Component.literal("  " + m.texte()).withStyle(m.genre().couleur));
        }
        joueur.sendSystemMessage(Component.literal("  /rp messages vider").withStyle(ChatFormatting.GRAY));
        return 1;
    }

    private static int viderMessages(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // The count is read before clearing so the reply can say how many messages were removed.
        // With 0 it prints "Il n'y avait rien." instead.
        int combien = Notifications.combien(joueur.getUUID());
        Notifications.vider(joueur.getUUID());
        return ok(c, combien == 0 ? "Il n'y avait rien." : combien + " message(s) effacé(s).");
    }

    private static int echec(CommandContext<CommandSourceStack> c, String message) {
        // The shared failure path: the text is sent as a failure and the command result is 0.
        c.getSource().sendFailure(Component.literal(message));
        return 0;
    }

    // --- Faction ----------------------------------------------------------------

    private static int definirFaction(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        ServerPlayer joueur = EntityArgument.getPlayer(c, "joueur");
        // The name is a greedy argument, so faction names containing spaces can be typed whole.
        String demande = StringArgumentType.getString(c, "nom");
        // Config.canonique returns the configured spelling for the typed name, or null when no
        // faction matches. The canonical form is what gets stored.
        String faction = AlmeVikRp.Config.canonique(demande);
        if (faction == null) {
            return echec(c, "faction inconnue : " + demande);
        }
        modifier(joueur, id -> id.avecFaction(faction));
        joueur.sendSystemMessage(Component.literal("Tu rejoins : " + faction)
                .withStyle(net.minecraft.ChatFormatting.GOLD));
        return ok(c, joueur.getGameProfile().getName() + " rejoint " + faction);
    }

    private static int definirReputation(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        ServerPlayer joueur = EntityArgument.getPlayer(c, "joueur");
        // Here the name is a single-word string argument, unlike the greedy one in definirFaction,
        // so multi-word names must be quoted.
        String demande = StringArgumentType.getString(c, "nom");
        String faction = AlmeVikRp.Config.canonique(demande);
        if (faction == null) {
            return echec(c, "faction inconnue : " + demande);
        }
        int valeur = IntegerArgumentType.getInteger(c, "valeur");
        int min = AlmeVikRp.Config.REPUTATION_MIN.get();
        int max = AlmeVikRp.Config.REPUTATION_MAX.get();
        // Clamps the requested value to the configured bounds. Example with min -1000 and max
        // 1000: a requested 5000 stores 1000, and the reply ends "= 1000 (borne)"; a requested 300
        // is stored and shown unchanged.
        int borne = Math.max(min, Math.min(max, valeur));
        modifier(joueur, id -> id.avecReputation(faction, borne));
        return ok(c, joueur.getGameProfile().getName() + " : " + faction + " = " + borne
                + (borne != valeur ? " (borne)" : ""));
    }

    // --- Lecture --------------------------------------------------------------

    /** `/rp capsules`, et `/rp capsules <joueur>` pour les admins. */
    private static int capsules(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        CommandSourceStack src = c.getSource();
        // Capsules.compter gives the count the player is carrying, which is also the command's
        // return value. A player carrying nothing therefore gives a result of 0.
        int porte = fr.almevik.rp.Capsules.compter(joueur);
        // These lines pass false, so they are not broadcast as command feedback, unlike messages
        // sent through ok.
        src.sendSuccess(() -> Component.literal("— Portefeuille —")
                .withStyle(net.minecraft.ChatFormatting.GOLD), false);
        src.sendSuccess(() -> Component.literal("  solde : ")
                .withStyle(net.minecraft.ChatFormatting.GRAY)
                .append(Component.literal(porte + " capsules")
                        .withStyle(net.minecraft.ChatFormatting.YELLOW)), false);
        // The structure count comes from the ECONOMIE attachment, not from the identity sheet.
        var eco = joueur.getData(AlmeVikRp.ECONOMIE);
        src.sendSuccess(() -> Component.literal("  structures decouvertes : ")
                .withStyle(net.minecraft.ChatFormatting.GRAY)
                .append(Component.literal(String.valueOf(eco.structuresVues().size()))
                        .withStyle(net.minecraft.ChatFormatting.WHITE)), false);
        return porte;
    }

    /** Admin : poser le score d'un joueur auprès d'une faction, d'un coup. */
    private static int poserReputation(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        ServerPlayer joueur = EntityArgument.getPlayer(c, "joueur");
        String demande = StringArgumentType.getString(c, "faction");
        // Unknown factions are rejected before any score is read or changed.
        String faction = AlmeVikRp.Config.canonique(demande);
        if (faction == null) {
            return echec(c, "Faction inconnue : " + demande);
        }
        int cible = IntegerArgumentType.getInteger(c, "valeur");
        // On pose en passant l'écart à Reputation.ajuster.
        int actuel = joueur.getData(AlmeVikRp.IDENTITE).reputation(faction);
        // The target is reached by passing the difference to Reputation.ajuster. Example: current
        // 120 and target 50 give a delta of -70. The value ajuster returns, not cible, is the one
        // reported and ranked with palier.
        int pose = fr.almevik.rp.Reputation.ajuster(joueur, faction, cible - actuel, false);
        return ok(c, joueur.getGameProfile().getName() + " — " + faction + " : " + pose
                + " (" + fr.almevik.rp.Reputation.palier(pose).libelle + ")");
    }

    /** `/rp reputation [joueur]` : le score aupres de chaque faction, et le gain encore possible aujourd'hui. */
    private static int reputations(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Both attachments are read once and reused for every faction line.
        Identite id = joueur.getData(AlmeVikRp.IDENTITE);
        Economie eco = joueur.getData(AlmeVikRp.ECONOMIE);
        int plafond = AlmeVikRp.Config.REPUTATION_PLAFOND_JOUR.get();
        CommandSourceStack src = c.getSource();
        src.sendSuccess(() -> Component.literal("— Réputation de "
                + (id.existe() ? id.nom() : joueur.getGameProfile().getName()) + " —")
                .withStyle(ChatFormatting.GOLD), false);
        // Every configured faction gets a line, including those the player has never dealt with.
        for (String faction : AlmeVikRp.Config.FACTIONS.get()) {
            int valeur = id.reputation(faction);
            Reputation.Palier palier = Reputation.palier(valeur);
            // The player's own faction is matched ignoring case, then marked with "» " and shown
            // in white.
            boolean sienne = faction.equalsIgnoreCase(id.faction());
            // Used for the "encore N" suffix that says how far the next tier is.
            int reste = Reputation.resteAvantPalierSuivant(valeur);
            // Un reste negatif signifie qu'il n'y a plus de palier au-dessus.
            String suite = reste < 0 ? " — au sommet" : " — encore " + reste;
            src.sendSuccess(() -> Component.literal((sienne ? "» " : "  ") + faction + " : ")
                    .withStyle(sienne ? ChatFormatting.WHITE : ChatFormatting.GRAY)
                    .append(Component.literal(palier.libelle + " (" + valeur + ")").withStyle(palier.couleur))
                    .append(Component.literal(suite).withStyle(ChatFormatting.DARK_GRAY)), false);
        }
        // With a cap of 0 or less the daily line is left out entirely.
        if (plafond > 0) {
            String mien = AlmeVikRp.Config.canonique(id.faction());
            // When the player's faction does not resolve to a configured one, the full cap is
            // shown as a per-faction allowance. Example with a cap of 50: "50 / 50 encore
            // gagnables aujourd'hui par faction".
            int libre = mien == null ? plafond : eco.resteReputationAujourdHui(mien, plafond);
            src.sendSuccess(() -> Component.literal("  " + libre + " / " + plafond + " encore gagnables aujourd'hui"
                    + (mien == null ? " par faction" : " auprès de " + mien)).withStyle(ChatFormatting.DARK_GRAY),
                    false);
        }
        return 1;
    }

    /** `/rp payer <joueur> <montant>` — transfert de capsules entre joueurs. */
    private static int payer(CommandContext<CommandSourceStack> c,
                             ServerPlayer source, ServerPlayer cible, int montant) {
        CommandSourceStack src = c.getSource();
        // Identity is compared by UUID, so paying yourself is refused before any capsules move.
        if (source.getUUID().equals(cible.getUUID())) {
            src.sendFailure(Component.literal("Tu ne peux pas te payer toi-meme."));
            return 0;
        }
        // The withdrawal runs first and the deposit only after it succeeds. A failed withdrawal
        // therefore leaves both players' capsules unchanged.
        if (!fr.almevik.rp.Capsules.retirer(source, montant,
                fr.almevik.rp.Capsules.Raison.TRANSFERT)) {
            // The failure shows the payer's current count next to the requested amount.
            src.sendFailure(Component.literal(
                    "Solde insuffisant : tu as "
                    + fr.almevik.rp.Capsules.compter(source)
                    + " capsules, il en faut " + montant + "."));
            return 0;
        }
        // Both sides are recorded with the same TRANSFERT reason.
        fr.almevik.rp.Capsules.verser(cible, montant,
                fr.almevik.rp.Capsules.Raison.TRANSFERT);
        // Nom RP du payeur et du destinataire si remplis, pseudo sinon.
        var idSource = source.getData(AlmeVikRp.IDENTITE);
        var idCible = cible.getData(AlmeVikRp.IDENTITE);
        String nomSource = idSource.existe() ? idSource.nom() : source.getGameProfile().getName();
        String nomCible = idCible.existe() ? idCible.nom() : cible.getGameProfile().getName();
        // The payer's confirmation names the recipient, and the recipient's message names the
        // payer.
        src.sendSuccess(() -> Component.literal("Tu as verse ")
                .withStyle(net.minecraft.ChatFormatting.GRAY)
                .append(Component.literal(montant + " capsules")
                        .withStyle(net.minecraft.ChatFormatting.YELLOW))
                .append(Component.literal(" a " + nomCible + ".")
                        .withStyle(net.minecraft.ChatFormatting.GRAY)), false);
        cible.sendSystemMessage(Component.literal(nomSource + " t'a verse ")
                .withStyle(net.minecraft.ChatFormatting.GRAY)
                .append(Component.literal(montant + " capsules")
                        .withStyle(net.minecraft.ChatFormatting.YELLOW))
                .append(Component.literal(".")
                        .withStyle(net.minecraft.ChatFormatting.GRAY)));
        // The result is the amount transferred, not 1.
        return montant;
    }

    private static int voir(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // The sheet is read from the IDENTITE attachment, which may be empty.
        Identite id = joueur.getData(AlmeVikRp.IDENTITE);
        CommandSourceStack src = c.getSource();
        // A player without a sheet gets a grey notice and the command returns 0.
        if (!id.existe()) {
            src.sendSuccess(() -> Component.literal(joueur.getGameProfile().getName()
                    + " n'a pas encore de fiche.").withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        src.sendSuccess(() -> Component.literal("— " + id.nom() + " —")
                .withStyle(ChatFormatting.GOLD), false);
        // Age is always shown, while the origin is appended only when it is not blank.
        src.sendSuccess(() -> Component.literal("Age : " + id.age()
                + (id.origine().isBlank() ? "" : "   Origine : " + id.origine())), false);
        // The faction line appears only when a faction is set, with its score and tier colour.
        if (!id.faction().isBlank()) {
            int rep = id.reputation(id.faction());
            var palier = fr.almevik.rp.Reputation.palier(rep);
            src.sendSuccess(() -> Component.literal("Faction : " + id.faction() + " — ")
                    .append(Component.literal(palier.libelle + " (" + rep + ")")
                            .withStyle(palier.couleur)), false);
        }
        // SPECIAL values come from NukaCraft rather than the sheet. A null result leaves out the
        // line.
        int[] sp = PontNukaCraft.lireSpecial(joueur);
        if (sp != null) {
            StringBuilder sb = new StringBuilder("SPECIAL :");
            for (int i = 0; i < sp.length; i++) {
                // Uses the same first-letter-plus-value format as the confirmation in
                // appliquerSpecial.
                sb.append(' ').append(PontNukaCraft.NOMS_FR[i].charAt(0)).append(sp[i]);
            }
            src.sendSuccess(() -> Component.literal(sb.toString()), false);
        }
        // The history is shown last, in grey, and only when it is not blank.
        if (!id.histoire().isBlank()) {
            src.sendSuccess(() -> Component.literal(id.histoire()).withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    // --- Utilitaires ------------------------------------------------------------

    private static void modifier(ServerPlayer joueur, Transformation t) {
        // Reads the current sheet, applies the change and writes the result back. Every sheet edit
        // here except the reset in reinitialiser goes through this method, so the save flag is
        // always set.
        joueur.setData(AlmeVikRp.IDENTITE, t.appliquer(joueur.getData(AlmeVikRp.IDENTITE)));
        EtatsJoueurs.marquerASauver();
    }

    private static int ok(CommandContext<CommandSourceStack> c, String message) {
        // The true flag lets the game relay the message to other operators and the server log,
        // unlike the false used in the player-facing listings.
        c.getSource().sendSuccess(() -> Component.literal(message), true);
        return 1;
    }

    /** /rp voter : etat des listes pour ce joueur, et la suite. */
    private static int voter(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // The configured lists are copied into a local list so emptiness can be checked before
        // anything is printed.
        ArrayList<String> listes = new ArrayList<>();
        for (String x : fr.almevik.rp.AlmeVikRp.Config.VOTE_LISTES.get()) listes.add(x);
        if (listes.isEmpty()) return ok(c, "Aucune liste n'est déclarée pour le moment.");
        int recompense = fr.almevik.rp.AlmeVikRp.Config.VOTE_RECOMPENSE.get();
        joueur.sendSystemMessage(Component.literal("— Voter pour le serveur —")
                .withStyle(ChatFormatting.GOLD));
        // Converts the configured delay from hours to milliseconds, 3,600,000 per hour.
        long delai = fr.almevik.rp.AlmeVikRp.Config.VOTE_DELAI_HEURES.get() * 3_600_000L;
        for (String liste : listes) {
            long dernier = fr.almevik.rp.Votes.dernierVote(joueur.getUUID(), liste);
            // reste is the time left before the next vote on this list. Example with a 24-hour
            // delay: a vote 20.5 hours ago leaves 3.5 hours, which integer division shows as "3
            // h". Math.max raises anything under an hour to "1 h".
            long reste = (dernier + delai) - System.currentTimeMillis();
            // Whether a list shows as available comes from Votes.peutEtrePaye; reste is used only
            // for the displayed wait.
            boolean pret = fr.almevik.rp.Votes.peutEtrePaye(joueur.getUUID(), liste);
            joueur.sendSystemMessage(Component.literal("  " + liste + " — "
                    + (pret ? "disponible, " + recompense + " capsules"
                             : "encore " + Math.max(1, reste / 3_600_000L) + " h"))
                    .withStyle(pret ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        }
        // La serie : celui qui vote sur toutes les listes, jour apres jour, touche la prime.
        int total = fr.almevik.rp.Votes.total(joueur.getUUID());
        // The streak and bonus text appear only when the configured bonus interval is above 0.
        int palier = fr.almevik.rp.AlmeVikRp.Config.VOTE_PALIER.get();
        long serie = fr.almevik.rp.Votes.serie(joueur.getUUID());
        joueur.sendSystemMessage(Component.literal(total + " vote(s) à ton actif"
                + (palier > 0
                    ? " — série : " + serie + " jour(s) d'affilée avec un vote sur chaque liste"
                        + " ; prime de " + fr.almevik.rp.AlmeVikRp.Config.VOTE_PRIME.get()
                        + " capsules tous les " + palier + " jours."
                    : ".") + " On vote sur le site.")
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }

    private static String resume(String texte) {
        // Texts up to 60 characters are returned unchanged. Longer ones are cut to 57 characters
        // plus "...", so a 100-character text comes back 60 characters long.
        return texte.length() <= 60 ? texte : texte.substring(0, 57) + "...";
    }
}
