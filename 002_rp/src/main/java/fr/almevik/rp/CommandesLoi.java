/*
 * Registers the role-play law commands under two Brigadier roots supplied by the caller.
 * enregistrerRp adds what any player uses on the spot: the local rules, customs passes and their
 * own fines. enregistrerClan adds town management: issuing fines, reputation, tithe, war claims,
 * secession, the customs post and council votes. Each executor resolves the calling player and
 * their clan, either by membership or by the chunk they stand in, checks rank where needed, and
 * hands the change to a helper such as Amendes, Douanes, Lois, Dime or Secessions. A helper's null
 * means success, and any other string is shown as the refusal reason. Costly actions come in two
 * steps: the bare command describes the price, and the same path followed by "oui" acts, checking
 * the chief rank again.
 */
package fr.almevik.rp;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * La loi côté jeu : ce qui s'y fait, ce qui y coûte, et ce qui se vote.
 */
public final class CommandesLoi {

    /**
     * Static holder only; the private constructor keeps it from being instantiated.
     */
    private CommandesLoi() {}

    /**
     * Tab completion for the article argument of verbaliser. It offers the ids of every law of the
     * caller's own clan as strings, and offers nothing when the caller has no clan.
     */
    private static final SuggestionProvider<CommandSourceStack> MES_ARTICLES = (c, b) -> {
        try {
            // getPlayerOrException throws CommandSyntaxException when the source is not a player,
            // for example the console; the catch below handles it.
            Clan clan = Clans.duJoueur(c.getSource().getPlayerOrException().getUUID());
            if (clan == null) return b.buildFuture();
            return SharedSuggestionProvider.suggest(
                    Lois.lois(clan.id()).stream().map(l -> String.valueOf(l.id())), b);
        } catch (RuntimeException | com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            // Any failure while building suggestions yields an empty list, so completion never
            // surfaces an error to the typing player.
            return b.buildFuture();
        }
    };

    /**
     * Adds the player-side subtrees "lois", "douane" and "amende" to the given root; the hints
     * printed later call it /rp. Every executor calls getPlayerOrException, so only players can
     * run these. Numeric arguments have a minimum of 1, so "lois 0" or "amende payer 0" is
     * rejected by the parser before any handler runs.
     */
    public static void enregistrerRp(LiteralArgumentBuilder<CommandSourceStack> racine) {
        // Le règlement de la ville où l'on se tient.
        racine.then(Commands.literal("lois")
                .executes(c -> ici(c, c.getSource().getPlayerOrException()))
                .then(Commands.argument("article", IntegerArgumentType.integer(1))
                        .executes(c -> article(c, c.getSource().getPlayerOrException()))));

        // La douane : voir le péage et payer son laissez-passer.
        racine.then(Commands.literal("douane")
                .executes(c -> douaneIci(c, c.getSource().getPlayerOrException()))
                .then(Commands.literal("payer")
                        .executes(c -> payerLeasse(c, c.getSource().getPlayerOrException()))));

        // The bare "amende" lists the caller's fines; "payer" and "contester" take the fine number
        // shown in that list. motif is a greedy string, so it swallows the rest of the line,
        // spaces included, and has to stay the last argument.
        racine.then(Commands.literal("amende")
                .executes(c -> mesAmendes(c, c.getSource().getPlayerOrException()))
                .then(Commands.literal("payer")
                        .then(Commands.argument("numero", LongArgumentType.longArg(1))
                                .executes(c -> payer(c, c.getSource().getPlayerOrException()))))
                .then(Commands.literal("contester")
                        .then(Commands.argument("numero", LongArgumentType.longArg(1))
                                .then(Commands.argument("motif", StringArgumentType.greedyString())
                                        .executes(c -> contester(c, c.getSource().getPlayerOrException()))))));
    }

    /**
     * Lists the rules of the town that owns the chunk under the player.
     */
    private static int ici(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Chunk ownership decides which rules apply, not the player's own clan: a member standing
        // in another town reads that town's rules.
        String proprietaire = Territoire.proprietaire(Territoire.chunkDe(joueur));
        // A null owner means unclaimed land, where no rules apply.
        if (proprietaire == null) {
            return echec(c, "Tu es en terre libre : aucun règlement ne s'y applique, "
                    + "et personne ne peut t'y verbaliser.");
        }
        // An owner id with no matching Clan gets its own message, separate from unclaimed land.
        Clan clan = Clans.de(proprietaire);
        if (clan == null) return echec(c, "Ce territoire n'a plus de propriétaire.");

        // Each line below reads "id. [category] title — fine capsules", for example "3. [Ordre]
        // Tapage — 50 capsules".
        List<Lois.Loi> lois = Lois.lois(clan.id());
        joueur.sendSystemMessage(Component.literal(
                        "— Règlement de " + clan.nom() + " (" + clan.faction() + ") —")
                .withStyle(ChatFormatting.GOLD));
        if (lois.isEmpty()) {
            joueur.sendSystemMessage(Component.literal(
                            "Aucun article. On y fait ce qu'on veut — ce qui en dit déjà "
                                    + "quelque chose sur la ville.")
                    .withStyle(ChatFormatting.GRAY));
            // An empty rulebook still counts as a successful run, so the command returns 1.
            return 1;
        }
        for (Lois.Loi l : lois) {
            joueur.sendSystemMessage(Component.literal("  " + l.id() + ". [" + l.categorie().libelle
                            + "] " + l.titre() + " — " + l.amende() + " capsules")
                    .withStyle(ChatFormatting.AQUA));
        }
        joueur.sendSystemMessage(Component.literal(
                        "/rp lois <numéro> pour le texte d'un article.")
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * Shows one article of the local town's rules, looked up by the number typed.
     */
    private static int article(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        String proprietaire = Territoire.proprietaire(Territoire.chunkDe(joueur));
        // Unlike ici, unclaimed land and an owner with no clan end up in the same single message.
        Clan clan = proprietaire == null ? null : Clans.de(proprietaire);
        if (clan == null) return echec(c, "Tu es en terre libre.");

        // The parser already guarantees numero ≥ 1. Lois.loi returns null when the town has no
        // article with that number.
        int numero = IntegerArgumentType.getInteger(c, "article");
        Lois.Loi l = Lois.loi(clan.id(), numero);
        if (l == null) return echec(c, clan.nom() + " n'a pas d'article " + numero + ".");

        joueur.sendSystemMessage(Component.literal("Article " + l.id() + " — " + l.titre()
                        + " (" + l.categorie().libelle + ")")
                .withStyle(ChatFormatting.GOLD));
        // A blank text is skipped rather than printed as an empty chat line.
        if (!l.texte().isBlank()) {
            joueur.sendSystemMessage(Component.literal(l.texte()).withStyle(ChatFormatting.WHITE));
        }
        // auteur is printed as the helper stores it.
        joueur.sendSystemMessage(Component.literal(
                        "Amende : " + l.amende() + " capsules. Promulgué par " + l.auteur() + ".")
                .withStyle(ChatFormatting.GRAY));
        // Ce que le jeu applique lui-même.
        if (l.effet() != Lois.Effet.AUCUN) {
            // Shown only for laws with a game effect. aide is followed directly by valeur with no
            // separator, so the aide text has to lead straight into the number.
            joueur.sendSystemMessage(Component.literal("Le jeu l'applique : " + l.effet().aide
                    + l.valeur() + " sur les parcelles accordées.")
                    .withStyle(ChatFormatting.YELLOW));
        }
        return 1;
    }

    /**
     * Lists every fine the player owes, across all towns.
     */
    private static int mesAmendes(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        List<Amendes.Amende> mes = Amendes.duJoueur(joueur.getUUID());
        // With no fines the command succeeds with a single green line.
        if (mes.isEmpty()) return ok(c, "Tu n'as aucune amende. Rien à régler nulle part.");

        joueur.sendSystemMessage(Component.literal("— Tes amendes —")
                .withStyle(ChatFormatting.GOLD));
        // Line colour: a contested fine is grey whatever its surcharge, an uncontested one with a
        // surcharge is red, and any other is yellow. For example, a contested fine with majoration
        // 5 shows "(dont 5 de majoration)" and the contested note, in grey.
        for (Amendes.Amende a : mes) {
            // The issuing clan may no longer resolve; the line then falls back to the raw clan id
            // stored on the fine.
            Clan clan = Clans.de(a.clan());
            // Le numéro sert à payer ou à contester.
            joueur.sendSystemMessage(Component.literal("  n°" + a.id() + " · "
                            + (clan == null ? a.clan() : clan.nom()) + " · " + a.intitule()
                            + " · " + a.du() + " capsules"
                            + (a.majoration() > 0 ? " (dont " + a.majoration() + " de majoration)" : "")
                            + (a.contestee() ? " · contestée, en attente de réponse" : ""))
                    .withStyle(a.contestee() ? ChatFormatting.GRAY
                            : a.majoration() > 0 ? ChatFormatting.RED : ChatFormatting.YELLOW));
        }
        // Hints follow the list only when it is not empty, because the empty case returned
        // earlier.
        joueur.sendSystemMessage(Component.literal(
                        "/rp amende payer <numéro>. Chaque jour d'attente ajoute à la note "
                                + "et te coûte la confiance de la bannière.")
                .withStyle(ChatFormatting.GRAY));
        // Describes contesting from the player's side; the freeze on the surcharge and the
        // dropping of the fine are handled by Amendes, not here.
        joueur.sendSystemMessage(Component.literal(
                        "Injuste ? /rp amende contester <numéro> <pourquoi> — elle cesse de "
                                + "majorer, et tombe si personne ne te répond.")
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * Pays one fine by number; whether this player may pay it is left to Amendes.payer.
     */
    private static int payer(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        long numero = LongArgumentType.getLong(c, "numero");
        // The amount is read before paying, so the confirmation reports the sum owed at that
        // moment.
        Amendes.Amende a = Amendes.de(numero);
        // An unknown number gives du = 0, but Amendes.payer is still called and decides the
        // refusal, so the 0 is never reported as a success.
        long du = a == null ? 0 : a.du();
        // The server is passed through to the helper.
        String refus = Amendes.payer(c.getSource().getServer(), joueur, numero);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        return ok(c, "Amende n°" + numero + " réglée — " + du + " capsules. "
                + "Ce que la ville en fait dépend de son régime.");
    }

    /**
     * Contests one fine; the greedy motif is passed on word for word, and Amendes.contester
     * decides whether the fine can be contested.
     */
    private static int contester(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        long numero = LongArgumentType.getLong(c, "numero");
        String refus = Amendes.contester(c.getSource().getServer(), joueur, numero,
                StringArgumentType.getString(c, "motif"));
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        return ok(c, "Amende n°" + numero + " contestée — elle ne majore plus, "
                + "et tombe si personne ne te répond.");
    }

    // ----- La douane --------------------------------------------------------

    private static int douaneIci(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // villeProche also looks at neighbouring chunks, so a traveller standing just outside a
        // border can read its tariff.
        Clan ville = villeProche(joueur);
        if (ville == null) {
            return echec(c, "Aucune ville alentour. Les terres libres ne se paient pas.");
        }
        // A town with no post held by a guard lets everyone in, so no price is worked out.
        if (!Douanes.tenue(ville.id())) {
            return ok(c, ville.nom() + " n'a pas de poste de douane tenu : on y entre librement.");
        }
        // A pass that is still valid is reported before any price is computed, so a holder is
        // never quoted a fee.
        long reste = Douanes.minutesRestantes(joueur.getUUID(), ville.id());
        if (reste > 0) {
            return ok(c, "Ton laissez-passer pour " + ville.nom()
                    + " vaut encore " + reste + " minutes.");
        }

        // prixPour uses -1 to mean entry refused, 0 for free and a positive number for a price,
        // the same coding as the per-banner table in maDouane.
        int prix = Douanes.prixPour(ville, joueur);
        if (prix == -1) {
            return echec(c, ville.nom() + " ne t'ouvre pas ses portes. "
                    + "Ce n'est pas une question d'argent.");
        }
        // The post is a zone looked up by the post's parcel id. When it does not resolve, the
        // location line is simply left out.
        Zone guichet = Zones.parId(Douanes.parcelle(ville.id()));
        joueur.sendSystemMessage(Component.literal("— Douane de " + ville.nom() + " —")
                .withStyle(ChatFormatting.GOLD));
        // The pass duration comes from configuration in hours, and is printed only when there is a
        // price to pay.
        joueur.sendSystemMessage(Component.literal(prix > 0
                        ? "Le passage te coûte " + prix + " capsules, valable "
                        + AlmeVikRp.Config.DOUANE_PASSE_HEURES.get() + " heures."
                        : "Le passage t'est gratuit — présente-toi quand même au poste.")
                .withStyle(ChatFormatting.WHITE));
        if (guichet != null) {
            // The position shown is the zone's x1/z1 corner, not its centre.
            joueur.sendSystemMessage(Component.literal("Le poste est en "
                            + guichet.x1() + "/" + guichet.z1() + " — /rp douane payer sur place.")
                    .withStyle(ChatFormatting.GRAY));
        }
        return 1;
    }

    /** La ville du chunk où l'on se tient, ou celle d'un chunk voisin. */
    private static Clan villeProche(ServerPlayer joueur) {
        // If the current chunk is owned, its clan is returned directly, even when Clans.de yields
        // null; the neighbours are searched only on unclaimed land.
        String ici = Territoire.proprietaire(Territoire.chunkDe(joueur));
        if (ici != null) return Clans.de(ici);
        // Sinon, on regarde les huit chunks voisins.
        ChunkPos p = joueur.chunkPosition();
        // The eight neighbours are scanned with dx outer and dz inner, and the first owned one
        // wins. For example, if (x-1, z+1) and (x, z-1) belong to different towns, the one at
        // (x-1, z+1) is returned because dx = -1 is visited first.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Skips the centre chunk, which was already checked above.
                if (dx == 0 && dz == 0) continue;
                // The neighbour is turned into the packed long chunk key that
                // Territoire.proprietaire takes.
                String v = Territoire.proprietaire(new ChunkPos(p.x + dx, p.z + dz).toLong());
                if (v != null) return Clans.de(v);
            }
        }
        // Null when neither the chunk nor any of its eight neighbours is owned.
        return null;
    }

    /**
     * Buys a pass for the same town that douaneIci would quote, because both resolve it through
     * villeProche.
     */
    private static int payerLeasse(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan ville = villeProche(joueur);
        if (ville == null) return echec(c, "Aucune ville alentour.");
        // Price, refusal and any placement rule are all left to Douanes.payer; this handler only
        // reports the outcome.
        String refus = Douanes.payer(c.getSource().getServer(), joueur, ville);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        // The validity shown is read from configuration again, not taken from the purchase.
        return ok(c, "Laissez-passer pour " + ville.nom()
                + ", valable " + AlmeVikRp.Config.DOUANE_PASSE_HEURES.get() + " heures.");
    }

    /**
     * Adds the clan-side subtrees to the given root; hints call it /clan. The verbaliser article
     * suggests the caller's own laws through MES_ARTICLES. dime only accepts 0 to 100. guerre's
     * town is a single word or a quoted string. douane ici <parcelle> announces the post and adds
     * "oui" to confirm, and fermer works the same way. lois voter suggests pour/contre, but the
     * parser accepts any word, so voter checks it.
     */
    public static void enregistrerClan(LiteralArgumentBuilder<CommandSourceStack> racine) {
        // Verbaliser : on cite l'article du règlement.
        racine.then(Commands.literal("verbaliser")
                .then(Commands.argument("joueur", EntityArgument.player())
                        .then(Commands.argument("article", IntegerArgumentType.integer(1))
                                .suggests(MES_ARTICLES)
                                .executes(c -> verbaliser(c, c.getSource().getPlayerOrException(),
                                        EntityArgument.getPlayer(c, "joueur"))))));

        // Les amendes impayées du clan, à annuler ou à maintenir.
        racine.then(Commands.literal("amende")
                .executes(c -> amendesDuClan(c, c.getSource().getPlayerOrException()))
                .then(Commands.literal("annuler")
                        .then(Commands.argument("numero", LongArgumentType.longArg(1))
                                .executes(c -> annuler(c, c.getSource().getPlayerOrException()))))
                .then(Commands.literal("maintenir")
                        .then(Commands.argument("numero", LongArgumentType.longArg(1))
                                .executes(c -> maintenir(c, c.getSource().getPlayerOrException())))));

        // La renommée : ce qu'on vaut, et l'état de son droit de partir.
        racine.then(Commands.literal("renommee")
                .executes(c -> maRenommee(c, c.getSource().getPlayerOrException())));

        // La dîme : le chef de faction la fixe pour ses villes.
        racine.then(Commands.literal("dime")
                .executes(c -> voirLaDime(c, c.getSource().getPlayerOrException()))
                .then(Commands.argument("pourcent", IntegerArgumentType.integer(0, 100))
                        .executes(c -> fixerLaDime(c, c.getSource().getPlayerOrException()))));

        // La guerre : le chef de faction revendique une ville.
        racine.then(Commands.literal("guerre")
                .then(Commands.literal("revendiquer")
                        .then(Commands.argument("ville", StringArgumentType.string())
                                .executes(c -> revendiquer(c, c.getSource().getPlayerOrException())))));

        // La sécession : annoncée, puis confirmée par le chef.
        racine.then(Commands.literal("secession")
                .executes(c -> annoncerSecession(c, c.getSource().getPlayerOrException()))
                .then(Commands.literal("oui")
                        .executes(c -> secession(c, c.getSource().getPlayerOrException()))));

        // La douane de la ville : poste, péage, gage du garde et renvoi.
        racine.then(Commands.literal("douane")
                .executes(c -> maDouane(c, c.getSource().getPlayerOrException()))
                .then(Commands.literal("ici")
                        .then(Commands.argument("parcelle", StringArgumentType.string())
                                .executes(c -> annoncerDouane(c, c.getSource().getPlayerOrException()))
                                .then(Commands.literal("oui")
                                        .executes(c -> ouvrirDouane(c, c.getSource().getPlayerOrException())))))
                .then(Commands.literal("prix")
                        .then(Commands.argument("capsules", IntegerArgumentType.integer(0))
                                .executes(c -> fixerPrix(c, c.getSource().getPlayerOrException()))))
                .then(Commands.literal("regler")
                        .executes(c -> reglerDouane(c, c.getSource().getPlayerOrException())))
                .then(Commands.literal("fermer")
                        .executes(c -> annoncerFermetureDouane(c, c.getSource().getPlayerOrException()))
                        .then(Commands.literal("oui")
                                .executes(c -> fermerDouane(c, c.getSource().getPlayerOrException())))));

        // Le règlement de la ville, et le vote du conseil.
        racine.then(Commands.literal("lois")
                .executes(c -> monReglement(c, c.getSource().getPlayerOrException()))
                .then(Commands.literal("voter")
                        .then(Commands.argument("avis", StringArgumentType.word())
                                .suggests((x, b) -> SharedSuggestionProvider.suggest(
                                        java.util.List.of("pour", "contre"), b))
                                .executes(c -> voter(c, c.getSource().getPlayerOrException())))));
    }

    /**
     * Fines a player in the name of the issuer's own clan, citing one of that clan's articles.
     * Neither the target nor the issuer's rank is checked here; both are left to Amendes.dresser.
     */
    private static int verbaliser(CommandContext<CommandSourceStack> c, ServerPlayer agent, ServerPlayer cible) {
        Clan clan = Clans.duJoueur(agent.getUUID());
        if (clan == null) {
            return echec(c, "Tu n'appartiens à aucun clan : on ne verbalise qu'au nom d'une ville.");
        }
        // The article number is looked up in the issuer's clan, not in the clan that owns the
        // ground where it happens.
        int numero = IntegerArgumentType.getInteger(c, "article");
        Lois.Loi l = Lois.loi(clan.id(), numero);
        if (l == null) {
            return echec(c, clan.nom() + " n'a pas d'article " + numero + ". /clan lois pour le règlement.");
        }
        // The server, clan, both players and the law are all handed over, and the helper works out
        // the fine.
        String refus = Amendes.dresser(c.getSource().getServer(), clan, agent, cible, l);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        return ok(c, "Amende dressée : « " + l.titre() + " », " + l.amende()
                + " capsules. Le chef de la ville peut l'annuler.");
    }

    /**
     * Lists the clan's unpaid fines, each with who issued it and, if contested, the player's
     * reason.
     */
    private static int amendesDuClan(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        java.util.List<Amendes.Amende> liste = Amendes.duClan(clan.id());
        if (liste.isEmpty()) return ok(c, clan.nom() + " n'a aucune amende impayée.");

        joueur.sendSystemMessage(Component.literal("— Amendes impayées de " + clan.nom() + " —")
                .withStyle(ChatFormatting.GOLD));
        for (Amendes.Amende a : liste) {
            joueur.sendSystemMessage(Component.literal(
                            "  n°" + a.id() + " · " + a.intitule() + " · " + a.du()
                                    + " capsules · dressée par " + a.parQui()
                                    + (a.contestee() ? "  ⚑ CONTESTÉE : « "
                                    + a.contestation() + " »" : ""))
                    .withStyle(a.contestee() ? ChatFormatting.YELLOW : ChatFormatting.AQUA));
        }
        // The hint about answering contests appears only when at least one fine in the list is
        // contested.
        if (liste.stream().anyMatch(Amendes.Amende::contestee)) {
            joueur.sendSystemMessage(Component.literal(
                    "Une contestation gèle la majoration, et fait tomber l'amende si "
                            + "personne ne répond. /clan amende maintenir <n> ou "
                            + "/clan amende annuler <n>.")
                    .withStyle(ChatFormatting.GRAY));
        }
        return 1;
    }

    /**
     * Cancels a fine by number. No rank is checked here; Amendes.annuler decides through its
     * refusal string, and it receives the role-play name for its records.
     */
    private static int annuler(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        long numero = LongArgumentType.getLong(c, "numero");
        String refus = Amendes.annuler(c.getSource().getServer(), joueur.getUUID(),
                nomRp(joueur), numero);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        return ok(c, "Amende n°" + numero + " annulée.");
    }

    /**
     * Upholds a contested fine and, like annuler, leaves every permission check to the helper.
     */
    private static int maintenir(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        long numero = LongArgumentType.getLong(c, "numero");
        String refus = Amendes.maintenir(c.getSource().getServer(), joueur.getUUID(),
                nomRp(joueur), numero);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        return ok(c, "Amende n°" + numero + " maintenue. Elle recommence à majorer, "
                + "et l'intéressé est prévenu.");
    }

    // ----- La renommée ------------------------------------------------------

    private static int maRenommee(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Shows the clan's standing with every faction listed in configuration, then the state of
        // its right to secede.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");

        joueur.sendSystemMessage(Component.literal("— Ce que vaut " + clan.nom() + " —")
                .withStyle(ChatFormatting.GOLD));
        // For each banner it prints the tier label and the raw score, coloured by tier. The clan's
        // own banner is matched without regard to case, and a marker is added when the clan can be
        // claimed by that banner.
        for (String b : AlmeVikRp.Config.FACTIONS.get()) {
            Reputation.Palier p = Renommee.palier(clan.id(), b);
            joueur.sendSystemMessage(Component.literal("  " + b + " : " + p.libelle
                            + " (" + Renommee.de(clan.id(), b) + ")"
                            + (b.equalsIgnoreCase(clan.faction()) ? "  ← ta bannière" : "")
                            + (Renommee.estRevendicable(clan.id(), b) ? "  ⚑ revendicable" : ""))
                    .withStyle(p.couleur));
        }

        // A negative value means the faction is not leaving the clan adrift, so the line is
        // omitted. For example, derive 3 with ABANDON_JOURS 7 prints "depuis 3 jour(s) sur 7".
        long derive = Renommee.joursDeDerive(clan);
        if (derive >= 0) {
            int delai = AlmeVikRp.Config.ABANDON_JOURS.get();
            joueur.sendSystemMessage(Component.literal(
                            clan.faction() + " vous laisse dériver depuis " + derive
                                    + " jour(s) sur " + delai + ". Au terme, la sécession vous "
                                    + "sera ouverte.")
                    .withStyle(ChatFormatting.YELLOW));
        }

        // A null refusal means secession is open now and prints green; any other reason prints
        // grey after "Sécession :".
        String refus = Secessions.refusDePartir(clan);
        joueur.sendSystemMessage(Component.literal(refus == null
                        ? "La sécession vous est ouverte — /clan secession."
                        : "Sécession : " + refus + ".")
                .withStyle(refus == null ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        return 1;
    }

    // ----- La dîme ----------------------------------------------------------

    private static int voirLaDime(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Shows the faction's general tithe next to this town's actual rate, which may differ when
        // a negotiated agreement exists.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");

        joueur.sendSystemMessage(Component.literal("Dîme générale de " + clan.faction()
                        + " : " + Dime.general(clan.faction()) + " %. Pour " + clan.nom()
                        + " : " + Dime.taux(clan) + " % (un accord négocié l'emporte).")
                .withStyle(ChatFormatting.GOLD));
        // The arrears part appears only when Dime.du is positive.
        joueur.sendSystemMessage(Component.literal("Recettes du jour : "
                        + Dime.recettesDuJour(clan.id())
                        + (Dime.du(clan.id()) > 0 ? " · arriéré de " + Dime.du(clan.id()) : ""))
                .withStyle(ChatFormatting.GRAY));
        joueur.sendSystemMessage(Component.literal(
                        "Au-dessus de " + AlmeVikRp.Config.DIME_INDOLORE.get() + " %, tes villes "
                                + "s'aigrissent chaque jour. En dessous, elles se rapprochent. "
                                + "/clan renommee pour voir où elles en sont.")
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * Sets the general tithe of the caller's faction; only the faction head may do so.
     */
    private static int fixerLaDime(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        // When the faction has no head, equals(null) is false, so the caller gets the same "seul
        // le chef" refusal rather than a separate message.
        if (!joueur.getUUID().equals(Confederation.chefDeFaction(clan.faction()))) {
            return echec(c, "Seul le chef de " + clan.faction() + " fixe la dîme de ses villes.");
        }
        // The parser already bounds the rate to 0–100; Dime.fixerGeneral may still refuse it.
        int taux = IntegerArgumentType.getInteger(c, "pourcent");
        String refus = Dime.fixerGeneral(clan.faction(), taux);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        // The warning needs a rate strictly above DIME_INDOLORE. With a threshold of 10, a rate of
        // 15 warns, while 10 gets the reassuring line.
        return ok(c, "Dîme de " + clan.faction() + " fixée à " + taux + " %. "
                + (taux > AlmeVikRp.Config.DIME_INDOLORE.get()
                ? "Au-dessus de " + AlmeVikRp.Config.DIME_INDOLORE.get()
                + " %, tes villes s'en aigriront chaque jour." : "Tes villes s'en trouveront bien."));
    }

    // ----- La guerre --------------------------------------------------------

    /**
     * La revendication d'une ville par le chef de faction ; la fenêtre ne
     * s'ouvre qu'après un préavis.
     */
    private static int revendiquer(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // A claim is made for the caller's faction, so the caller must belong to a clan first.
        Clan mien = Clans.duJoueur(joueur.getUUID());
        if (mien == null) return echec(c, "Tu n'appartiens à aucun clan.");
        java.util.UUID chefDeFaction = Confederation.chefDeFaction(mien.faction());
        // Unlike fixerLaDime, a faction with no head gets its own explanation before the head
        // check.
        if (chefDeFaction == null) {
            return echec(c, mien.faction() + " n'a pas de capitale, donc pas de chef de "
                    + "faction : personne ne peut revendiquer en son nom.");
        }
        if (!joueur.getUUID().equals(chefDeFaction)) {
            return echec(c, "Seul le chef de " + mien.faction() + " revendique une ville.");
        }

        String cible = StringArgumentType.getString(c, "ville");
        // The argument has to be the town's full id, banner included, since Clans.de looks it up
        // exactly as typed.
        Clan ville = Clans.de(cible);
        if (ville == null) {
            return echec(c, "Aucune ville ne s'appelle « " + cible + " ». Il faut son identifiant "
                    + "complet, bannière comprise.");
        }
        // Whether the town can be claimed at all is decided by Revendications.declarer.
        String refus = Revendications.declarer(c.getSource().getServer(), ville, mien.faction(),
                joueur.getUUID(), nomRp(joueur));
        if (refus != null) return echec(c, "Refusé : " + refus + ".");

        // The notice period shown is read from configuration; opening the window is not handled
        // here.
        return ok(c, ville.nom() + " est revendiquée. La fenêtre s'ouvre dans "
                + AlmeVikRp.Config.REVENDICATION_JOURS.get()
                + " jours — d'ici là, elle a le temps de se préparer, et toi de rassembler.");
    }

    // ----- La sécession -----------------------------------------------------

    private static int annoncerSecession(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Checks the chief rank; the clan null check comes first, so rang is never called on null.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null || clan.rang(joueur.getUUID()) != Clan.Rang.CHEF) {
            return echec(c, "Seul le chef décide d'une sécession.");
        }
        // The right to leave is checked before the price is spelled out, so a clan that cannot
        // leave is not shown the consequences.
        String refus = Secessions.refusDePartir(clan);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        // Le prix, dit avant de confirmer.
        return ok(c, clan.nom() + " quitterait " + clan.faction() + " pour de bon. Vous gardez "
                + "tout — nom, territoire, caisse — mais plus aucune bannière ne vous protège : "
                + "ni allié, ni recours, et la réputation gagnée chez " + clan.faction() + " ne sert "
                + "plus à rien. On ne revient pas dans une confédération comme on en sort. "
                + "/clan secession oui pour confirmer.");
    }

    /**
     * Carries out the secession once confirmed with "oui".
     */
    private static int secession(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        // Rank and the right to leave are checked again because "oui" can be typed directly, and
        // things may have changed since the announcement.
        if (clan == null || clan.rang(joueur.getUUID()) != Clan.Rang.CHEF) {
            return echec(c, "Seul le chef décide d'une sécession.");
        }
        String refus = Secessions.refusDePartir(clan);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        // Here a null result means failure, the reverse of the refusal strings used elsewhere in
        // this class.
        String neuf = Secessions.faire(c.getSource().getServer(), clan, nomRp(joueur));
        if (neuf == null) return echec(c, "La sécession n'a pas pu aboutir.");
        return ok(c, clan.nom() + " est libre. Vous gardez tout — nom, territoire, caisse — "
                + "mais plus aucune bannière ne vous protège.");
    }

    // ----- La douane --------------------------------------------------------

    private static int maDouane(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // Shows the caller's own customs post: whether it is manned, the guard's unpaid wages, the
        // base tariff and the per-banner exceptions.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");

        Douanes.Poste p = Douanes.poste(clan.id());
        // With no post it explains how to set one up, quoting the hiring price and the base daily
        // wage from configuration.
        if (p == null) {
            return ok(c, clan.nom() + " n'a pas de douane : on y entre librement. "
                    + "/clan douane ici <parcelle> pour engager un garde ("
                    + AlmeVikRp.Config.DOUANE_PRIX_GARDE.get() + " capsules, puis "
                    + AlmeVikRp.Config.DOUANE_GAGE.get() + " par jour).");
        }

        Douanes.Tarif t = Douanes.tarif(clan.id());
        joueur.sendSystemMessage(Component.literal("— Douane de " + clan.nom() + " —")
                .withStyle(ChatFormatting.GOLD));
        // Whether the guard holds the post sets both the text and the colour: white when held, red
        // when the border is open. Unpaid wages are mentioned only when above zero.
        joueur.sendSystemMessage(Component.literal("Poste sur la parcelle " + p.parcelle()
                        + (Douanes.tenue(clan.id()) ? " · le garde tient la frontière"
                        : " · LE GARDE A QUITTÉ SON POSTE, la frontière est ouverte")
                        + (p.dette() > 0 ? " · " + p.dette() + " de gage impayé" : ""))
                .withStyle(Douanes.tenue(clan.id()) ? ChatFormatting.WHITE : ChatFormatting.RED));
        // The karma minimum is shown only when it is not 0, and the free-from-reputation level
        // only when one is set.
        joueur.sendSystemMessage(Component.literal("Péage : " + t.prix() + " capsules pour un inconnu"
                        + (t.karmaMinimum() != 0 ? " · karma minimum " + t.karmaMinimum() : "")
                        + (t.reputationLibre() != null
                        ? " · libre à partir de « " + t.reputationLibre() + " »" : ""))
                .withStyle(ChatFormatting.AQUA));
        // In the per-banner table, -1 means refused, 0 means free and any other value is a price
        // in capsules.
        for (java.util.Map.Entry<String, Integer> e : t.parBanniere().entrySet()) {
            joueur.sendSystemMessage(Component.literal("  " + e.getKey() + " : "
                            + (e.getValue() == -1 ? "REFUSÉE"
                            : e.getValue() == 0 ? "libre" : e.getValue() + " capsules"))
                    .withStyle(e.getValue() == -1 ? ChatFormatting.RED
                            : ChatFormatting.GRAY));
        }
        joueur.sendSystemMessage(Component.literal(
                        "Le détail des tarifs se règle sur le site. Les habitants de "
                                + clan.nom() + " ne paient jamais.")
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * First step of setting up a post. Nothing is paid or changed; it checks the rank and that the
     * parcel exists, then shows its outline and the cost.
     */
    private static int annoncerDouane(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null || clan.rang(joueur.getUUID()) != Clan.Rang.CHEF) {
            return echec(c, "Seul le chef engage un garde-frontière.");
        }
        String id = StringArgumentType.getString(c, "parcelle");
        Zone parcelle = Zones.parId(id);
        if (parcelle == null) return echec(c, "Aucune parcelle « " + id + " ».");

        // On montre le contour de la parcelle avant de demander confirmation.
        Bornes.proposer(joueur, parcelle.polygone(), 30);
        // The daily wage grows with the town: base plus a share per active member. For example, a
        // base of 5, 2 per active member and 4 active members gives 13 a day.
        int prix = AlmeVikRp.Config.DOUANE_PRIX_GARDE.get();
        int gage = AlmeVikRp.Config.DOUANE_GAGE.get()
                + AlmeVikRp.Config.DOUANE_GAGE_PAR_ACTIF.get() * Clans.membresActifs(clan);
        return ok(c, "Poste sur " + parcelle.lisible() + " — le contour est allumé. " + prix
                + " capsules sur la caisse (elle en a " + clan.tresor() + "), puis " + gage
                + " par jour. LA FRONTIÈRE DE " + clan.nom()
                + " SE FERMERA : seule cette parcelle restera franchissable, pour qu'on puisse "
                + "venir payer. Pose-la sur un BORD, pas au centre — au centre, personne ne "
                + "peut l'atteindre. /clan douane ici " + id + " oui pour confirmer.");
    }

    /**
     * Confirmation step. The parcel id comes from the same argument as in the announcement, and
     * Douanes.fonder does the checks and the charging.
     */
    private static int ouvrirDouane(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null || clan.rang(joueur.getUUID()) != Clan.Rang.CHEF) {
            return echec(c, "Seul le chef engage un garde-frontière.");
        }
        String refus = Douanes.fonder(clan, StringArgumentType.getString(c, "parcelle"));
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        return ok(c, "Le garde prend son poste. La frontière de " + clan.nom()
                + " se ferme — sauf sur la parcelle du guichet, qu'il faut pouvoir atteindre "
                + "pour payer. Pose ton poste sur un bord, pas au centre.");
    }

    /**
     * Changes only the base toll from the command.
     */
    private static int fixerPrix(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null || clan.rang(joueur.getUUID()) != Clan.Rang.CHEF) {
            return echec(c, "Seul le chef fixe le péage.");
        }
        // Par la commande, on ne touche qu'au prix de base : le reste du tarif
        // est conservé tel quel.
        Douanes.Tarif t = Douanes.tarif(clan.id());
        // A new Tarif is built from the typed price plus the current per-banner map, karma minimum
        // and reputation level, so those settings stay as they were.
        String refus = Douanes.fixer(clan, new Douanes.Tarif(
                IntegerArgumentType.getInteger(c, "capsules"), t.parBanniere(),
                t.karmaMinimum(), t.reputationLibre()));
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        return ok(c, "Péage fixé. Le détail par bannière, le karma et la réputation "
                + "se règlent sur le site.");
    }

    /**
     * Pays the guard's arrears from the treasury.
     */
    private static int reglerDouane(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        // peutPuiser is used rather than the chief rank, so anyone allowed to draw from the
        // treasury may pay.
        if (clan == null || !clan.peutPuiser(joueur.getUUID())) {
            return echec(c, "Seuls le chef et les trésoriers règlent le garde.");
        }
        String refus = Douanes.regler(clan);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        return ok(c, "Arriéré réglé. Le garde reprend son poste.");
    }

    /**
     * Only warns about the consequences; no state changes until "fermer oui".
     */
    private static int annoncerFermetureDouane(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null || clan.rang(joueur.getUUID()) != Clan.Rang.CHEF) {
            return echec(c, "Seul le chef renvoie le garde.");
        }
        return ok(c, "Renvoyer le garde ouvre " + clan.nom()
                + " à tous, et ne rembourse rien : le rappeler coûterait de nouveau "
                + AlmeVikRp.Config.DOUANE_PRIX_GARDE.get() + " capsules. "
                + "/clan douane fermer oui pour confirmer.");
    }

    /**
     * Dismisses the guard; what is refunded or kept is decided by Douanes.fermer.
     */
    private static int fermerDouane(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null || clan.rang(joueur.getUUID()) != Clan.Rang.CHEF) {
            return echec(c, "Seul le chef renvoie le garde.");
        }
        String refus = Douanes.fermer(clan);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        return ok(c, "Le garde s'en va. " + clan.nom()
                + " est ouverte à tous.");
    }

    /**
     * Shows the caller's own rulebook: each law with who may issue fines under it, any proposal
     * before the council with its tally, how fines are split, and the town's severity settings.
     * Towns for which Lois.estUneCommunaute is true show their own cadran values; the others are
     * told they follow server rules.
     */
    private static int monReglement(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");

        Lois.Reglement r = Lois.de(clan.id());
        joueur.sendSystemMessage(Component.literal("— Règlement de " + clan.nom() + " · "
                        + (Budget.parConseil(clan) ? "voté par le conseil" : "décidé par le chef") + " —")
                .withStyle(ChatFormatting.GOLD));
        // An empty rulebook prints a notice, and the loop below then simply adds nothing.
        if (r.lois().isEmpty()) {
            joueur.sendSystemMessage(Component.literal("Aucun article. Le chef en écrit sur le site.")
                    .withStyle(ChatFormatting.GRAY));
        }
        for (Lois.Loi l : r.lois()) {
            joueur.sendSystemMessage(Component.literal("  " + l.id() + ". [" + l.categorie().libelle + "] "
                            + l.titre() + " — " + l.amende() + " capsules · verbalisent : " + rangs(l))
                    .withStyle(ChatFormatting.AQUA));
        }
        // Ce qu'on vote, si quelque chose attend.
        if (r.enAttente() != null) {
            // The tally shows pour and contre counts for this clan against the majority that
            // Budget.majorite requires.
            joueur.sendSystemMessage(Component.literal("Au conseil : " + r.enAttente().lisible()
                            + " — " + r.enAttente().pour(clan) + " pour, "
                            + r.enAttente().contre(clan) + " contre, "
                            + Budget.majorite(clan) + " requises. /clan lois voter pour|contre")
                    .withStyle(ChatFormatting.YELLOW));
        }
        // The split line appears only when the agent's or the chief's share is above zero. For
        // example, 20 and 10 give "20 % à l'agent, 10 % au chef", which leaves 70 % to the
        // treasury.
        int po = Lois.partOfficier(clan);
        int pc = Lois.partChef(clan);
        if (po > 0 || pc > 0) {
            joueur.sendSystemMessage(Component.literal("Sur chaque amende : " + po + " % à l'agent, "
                            + pc + " % au chef, le reste au trésor.")
                    .withStyle(ChatFormatting.GRAY));
        }
        // Les communautés règlent elles-mêmes leur sévérité ; les autres suivent les règles du serveur.
        joueur.sendSystemMessage(Component.literal(Lois.estUneCommunaute(clan)
                        ? "Cette ville règle elle-même sa sévérité : amende jusqu'à "
                        + Lois.cadran(clan, "amende_max") + ", majoration "
                        + Lois.cadran(clan, "majoration_jour") + " %/jour plafonnée à "
                        + Lois.cadran(clan, "majoration_max") + " %, "
                        + Lois.cadran(clan, "reputation_jour") + " de réputation par jour d'impayé."
                        : clan.nom() + " suit les règles du serveur : ses usages viennent de "
                        + "la fiction, pas d'un vote.")
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * Casts the caller's vote on the pending proposal. The choice is matched without regard to
     * case, so "POUR" counts as for, and any other word is refused before Lois.voter is reached.
     */
    private static int voter(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        String avis = StringArgumentType.getString(c, "avis");
        if (!avis.equalsIgnoreCase("pour") && !avis.equalsIgnoreCase("contre")) {
            return echec(c, "« pour » ou « contre ».");
        }
        // Eligibility, duplicate votes and the tally are all left to Lois.voter.
        String refus = Lois.voter(c.getSource().getServer(), clan, joueur.getUUID(),
                nomRp(joueur), avis.equalsIgnoreCase("pour"));
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        return ok(c, "Voix prise.");
    }

    /**
     * Lists the ranks allowed to issue fines under a law. An empty list means only the chief may.
     */
    private static String rangs(Lois.Loi l) {
        if (l.verbalisent().isEmpty()) return "le chef seul";
        java.util.ArrayList<String> noms = new java.util.ArrayList<>();
        for (Clan.Rang r : l.verbalisent()) noms.add(r.libelle);
        return String.join(", ", noms);
    }

    /**
     * The name recorded on actions: the role-play identity's name when one exists, otherwise the
     * account name.
     */
    private static String nomRp(ServerPlayer joueur) {
        Identite id = joueur.getData(fr.almevik.rp.AlmeVikRp.IDENTITE);
        return id.existe() ? id.nom() : joueur.getGameProfile().getName();
    }

    /**
     * Green success feedback. The false argument keeps it from being relayed to operators, and the
     * handler returns 1 as its success count.
     */
    private static int ok(CommandContext<CommandSourceStack> c, String m) {
        c.getSource().sendSuccess(() -> Component.literal(m).withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    /**
     * Failure feedback; returning 0 marks the command as having done nothing.
     */
    private static int echec(CommandContext<CommandSourceStack> c, String m) {
        c.getSource().sendFailure(Component.literal(m));
        return 0;
    }
}
