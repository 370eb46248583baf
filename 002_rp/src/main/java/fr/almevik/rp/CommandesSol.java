/*
 * Registers the land commands under a given root: corner and free-outline selection, concessions
 * (define, preview, take, abandon, list, pay), landlord offers, locks and player groups. Each
 * handler reads the calling player and checks ownership and zone type through Zones, Groupes,
 * Offres and Verrous. It replies through ok, which returns 1, or echec, which returns 0. The
 * per-player selection kept by Selection is the shared input: coin, contour and definir fill it,
 * voir and prendre read it through depuisSelection, and a successful prendre clears it. Pending
 * group invitations live only in the static INVITATIONS map, so they are lost when the server
 * process stops.
 */
package fr.almevik.rp;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/// Le sol : coins, contours, concessions, groupes, offres et verrous.
public final class CommandesSol {

  /**
   * Only static handlers live here, so the class is never instantiated.
   */
  private CommandesSol() {}

  /**
   * Attaches seven literal branches to the root: coin, contour, concession, offre, verrou, louer
   * and groupe. In each branch the bare literal runs a summary or default action, and sub-literals
   * run the variants. Every handler that needs a player calls getPlayerOrException, so a console
   * source fails before any handler logic runs.
   */
  public static void ajouter(LiteralArgumentBuilder<CommandSourceStack> racine) {
    racine.then(Commands.literal("coin")
        .executes(c -> coin(c, c.getSource().getPlayerOrException())));
    // Le contour libre : chaque /rp contour pose un point à tes pieds. /rp contour piquet
    // donne l'outil : clic droit marque, clic gauche retire le dernier, accroupi tout efface.
    racine.then(Commands.literal("contour")
        .executes(c -> contour(c, c.getSource().getPlayerOrException()))
        .then(Commands.literal("piquet")
            .executes(c -> piquet(c, c.getSource().getPlayerOrException())))
        .then(Commands.literal("effacer")
            .executes(c -> {
              // Only the free outline is cleared here; definir uses toutEffacer instead, which
              // resets the whole selection before marking new corners.
              Selection.effacerContour(c.getSource().getPlayerOrException().getUUID());
              return ok(c, "Tracé effacé.");
            })));
    // The bare command lists the player's zones. "definir" with one number passes it as both
    // sides, so "definir 32" traces a 32x32 square. Brigadier bounds each side to 1..512, and
    // definir then checks the configured minimum and maximum. "prendre" and "abandonner" without
    // "oui" only preview; the "oui" literal is a separate invocation that redoes every check.
    racine.then(Commands.literal("concession")
        .executes(c -> mesZones(c, c.getSource().getPlayerOrException()))
        .then(Commands.literal("definir")
            .then(Commands.argument("largeur", IntegerArgumentType.integer(1, 512))
                .executes(c -> definir(c, c.getSource().getPlayerOrException(),
                    IntegerArgumentType.getInteger(c, "largeur"),
                    IntegerArgumentType.getInteger(c, "largeur")))
                .then(Commands.argument("profondeur", IntegerArgumentType.integer(1, 512))
                    .executes(c -> definir(c, c.getSource().getPlayerOrException(),
                        IntegerArgumentType.getInteger(c, "largeur"),
                        IntegerArgumentType.getInteger(c, "profondeur"))))))
        .then(Commands.literal("voir")
            .executes(c -> voir(c, c.getSource().getPlayerOrException())))
        .then(Commands.literal("prendre")
            .executes(c -> prendre(c, c.getSource().getPlayerOrException(), false))
            .then(Commands.literal("oui")
                .executes(c -> prendre(c, c.getSource().getPlayerOrException(), true))))
        .then(Commands.literal("abandonner")
            .then(Commands.argument("id", StringArgumentType.word())
                .suggests(MES_ZONES)
                .executes(CommandesSol::annoncerAbandon)
                .then(Commands.literal("oui").executes(CommandesSol::abandonner)))));
    // L'offre : on la lit, « voir » l'allume au sol, puis accepter ou refuser.
    racine.then(Commands.literal("offre")
        .executes(c -> offre(c, c.getSource().getPlayerOrException(), false))
        .then(Commands.literal("voir")
            .executes(c -> offre(c, c.getSource().getPlayerOrException(), true)))
        .then(Commands.literal("accepter")
            .executes(c -> accepterOffre(c, c.getSource().getPlayerOrException())))
        .then(Commands.literal("refuser")
            .executes(c -> refuserOffre(c, c.getSource().getPlayerOrException()))));
    // The bare form toggles a lock on the block being looked at; "liste" sums the locks over the
    // player's concessions.
    racine.then(Commands.literal("verrou")
        .executes(c -> verrou(c, c.getSource().getPlayerOrException()))
        .then(Commands.literal("liste")
            .executes(c -> verrous(c, c.getSource().getPlayerOrException()))));
    // The bare "louer" shows the same list as the bare "concession". "payer" settles the debt on
    // one zone, and its id suggestions come from MES_ZONES.
    racine.then(Commands.literal("louer")
        .executes(c -> mesZones(c, c.getSource().getPlayerOrException()))
        .then(Commands.literal("payer")
            .then(Commands.argument("id", StringArgumentType.word())
                .suggests(MES_ZONES)
                .executes(CommandesSol::payer))));
    // Le groupe : des joueurs qui partagent des concessions ; celui qui partage reste
    // seul à payer la taxe.
    racine.then(Commands.literal("groupe")
        .executes(c -> monGroupe(c, c.getSource().getPlayerOrException()))
        .then(Commands.literal("creer")
            .then(Commands.argument("nom", StringArgumentType.greedyString())
                .executes(CommandesSol::creerGroupe)))
        .then(Commands.literal("inviter")
            .then(Commands.argument("joueur", EntityArgument.player())
                .executes(CommandesSol::inviter)))
        .then(Commands.literal("rejoindre")
            .executes(c -> rejoindre(c, c.getSource().getPlayerOrException())))
        .then(Commands.literal("exclure")
            .then(Commands.argument("joueur", EntityArgument.player())
                .executes(CommandesSol::exclureDuGroupe)))
        .then(Commands.literal("quitter")
            .executes(c -> quitterGroupe(c, c.getSource().getPlayerOrException())))
        .then(Commands.literal("partager")
            .then(Commands.argument("id", StringArgumentType.word())
                .suggests(MES_ZONES)
                .executes(c -> partager(c, true))))
        .then(Commands.literal("reprendre")
            .then(Commands.argument("id", StringArgumentType.word())
                .suggests(MES_ZONES)
                .executes(c -> partager(c, false)))));
  }

  /// Les invitations en attente, en mémoire seulement : une seule par joueur invité.
  private static final Map<UUID, String> INVITATIONS =
      new ConcurrentHashMap<>();
  static final int APERCU_SECONDES = 60;

  /**
   * With no group, the command only peeks at INVITATIONS without removing the entry, so a later
   * rejoindre still finds the invitation. With a group, it prints the name, then every member,
   * then the concessions shared with the group.
   */
  private static int monGroupe(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
    Groupes.Groupe g = Groupes.duJoueur(joueur.getUUID());
    CommandSourceStack src = c.getSource();
    if (g == null) {
      String invite = INVITATIONS.get(joueur.getUUID());
      return ok(c, invite == null
          ? "Tu n'es dans aucun groupe. /rp groupe creer <nom> — un groupe réunit qui tu veux, même d'une faction ennemie."
          : "« " + invite + " » t'a invité. /rp groupe rejoindre pour accepter.");
    }
    src.sendSuccess(() -> Component.literal("— " + g.nom() + " —")
        .withStyle(ChatFormatting.GOLD), false);
    for (UUID u : g.tous()) {
      ServerPlayer m = src.getServer().getPlayerList().getPlayer(u);
      // An offline member cannot be resolved to an RP name, so the first eight characters of the
      // UUID stand in; for "123e4567-e89b-…" the line shows "123e4567".
      String nom = m != null ? nomRp(m) : u.toString().substring(0, 8);
      // The founder is flagged inside the loop rather than printed separately, so the founder
      // appears once only if tous() lists them once.
      boolean fondateur = u.equals(g.fondateur());
      src.sendSuccess(() -> Component.literal("  " + nom)
          .withStyle(ChatFormatting.WHITE)
          .append(Component.literal(fondateur ? " (fondateur)" : "")
              .withStyle(ChatFormatting.YELLOW)), false);
    }
    // Shared concessions are found by group name, the same key that partager writes into a zone
    // and that dissolution clears back to "".
    List<Zone> communes = Zones.duGroupe(g.nom());
    if (communes.isEmpty()) {
      src.sendSuccess(() -> Component.literal("  Aucune concession commune. /rp groupe partager <id>")
          .withStyle(ChatFormatting.DARK_GRAY), false);
    } else {
      for (Zone z : communes) {
        src.sendSuccess(() -> Component.literal("  " + z.lisible() + " — de " + z.nomProprietaire())
            .withStyle(ChatFormatting.GRAY), false);
      }
    }
    return 1;
  }

  private static int creerGroupe(CommandContext<CommandSourceStack> c)
      throws CommandSyntaxException {
    ServerPlayer joueur = c.getSource().getPlayerOrException();
    // A player belongs to at most one group, and creation enforces this before checking the name.
    if (Groupes.duJoueur(joueur.getUUID()) != null) {
      return echec(c, "Tu es déjà dans un groupe. /rp groupe quitter d'abord.");
    }
    // The name is trimmed before the length check, so "  ab  " becomes "ab" with length 2 and is
    // refused, while "  abc " is kept as "abc".
    String nom = StringArgumentType.getString(c, "nom").trim();
    if (nom.length() < 3 || nom.length() > 32) {
      return echec(c, "Le nom fait entre 3 et 32 caractères.");
    }
    // Group names are unique; parNom is also how rejoindre finds the group at join time.
    if (Groupes.parNom(nom) != null) {
      return echec(c, "« " + nom + " » existe déjà.");
    }
    // The founder is passed separately and the member set starts empty; the current time is stored
    // as the creation time.
    Groupes.enregistrer(new Groupes.Groupe(nom, joueur.getUUID(), Set.of(),
        System.currentTimeMillis()));
    return ok(c, "Le groupe « " + nom + " » est fondé. /rp groupe inviter <joueur> pour l'agrandir.");
  }

  /**
   * Any member may invite, not only the founder. The target must be online, since EntityArgument
   * resolves a connected player.
   */
  private static int inviter(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
    ServerPlayer joueur = c.getSource().getPlayerOrException();
    Groupes.Groupe g = Groupes.duJoueur(joueur.getUUID());
    if (g == null) return echec(c, "Tu n'es dans aucun groupe.");
    ServerPlayer cible = EntityArgument.getPlayer(c, "joueur");
    // The membership test comes first so that a player already in this group gets the precise
    // message; duJoueur would also be non-null for them.
    if (g.estMembre(cible.getUUID())) return echec(c, nomRp(cible) + " en fait déjà partie.");
    if (Groupes.duJoueur(cible.getUUID()) != null)
      return echec(c, nomRp(cible) + " est déjà dans un autre groupe.");
    // put replaces any earlier pending invitation for the same target, so only the latest group
    // name is kept.
    INVITATIONS.put(cible.getUUID(), g.nom());
    cible.sendSystemMessage(Component.literal(nomRp(joueur) + " t'invite dans « " + g.nom()
        + " » — /rp groupe rejoindre").withStyle(ChatFormatting.GREEN));
    return ok(c, "Invitation envoyée à " + nomRp(cible) + ".");
  }

  private static int rejoindre(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
    // remove consumes the invitation before any check, so a join that fails here still discards it
    // and a new invitation is needed.
    String nom = INVITATIONS.remove(joueur.getUUID());
    if (nom == null) return echec(c, "Personne ne t'a invité.");
    // The group is looked up by name at join time: if it was dissolved after the invitation,
    // parNom returns null and the join is refused.
    Groupes.Groupe g = Groupes.parNom(nom);
    if (g == null) return echec(c, "« " + nom + " » n'existe plus.");
    // Rechecked because the player may have created or joined another group since being invited.
    if (Groupes.duJoueur(joueur.getUUID()) != null)
      return echec(c, "Tu es déjà dans un groupe.");
    // avec yields the group value with the new member, and that value replaces the stored one.
    Groupes.enregistrer(g.avec(joueur.getUUID()));
    return ok(c, "Tu rejoins « " + g.nom() + " ».");
  }

  /// Le fondateur écarte un membre du groupe.
  private static int exclureDuGroupe(CommandContext<CommandSourceStack> c)
      throws CommandSyntaxException {
    ServerPlayer joueur = c.getSource().getPlayerOrException();
    Groupes.Groupe g = Groupes.duJoueur(joueur.getUUID());
    if (g == null) return echec(c, "Tu n'es dans aucun groupe.");
    // Only the founder can exclude; other members get a refusal.
    if (!g.fondateur().equals(joueur.getUUID()))
      return echec(c, "Seul le fondateur exclut.");
    ServerPlayer cible = EntityArgument.getPlayer(c, "joueur");
    // The founder cannot exclude themselves, because removing the founder would leave a group
    // without one; quitter dissolves instead.
    if (cible.getUUID().equals(g.fondateur()))
      return echec(c, "Pour dissoudre le groupe : /rp groupe quitter.");
    if (!g.estMembre(cible.getUUID()))
      return echec(c, nomRp(cible) + " n'en fait pas partie.");
    // Goes through retirerDuGroupe so that the excluded player's shared concessions are made
    // private before the membership changes.
    retirerDuGroupe(g, cible.getUUID());
    cible.sendSystemMessage(Component.literal("Tu ne fais plus partie de « " + g.nom()
        + " »." ).withStyle(ChatFormatting.RED));
    return ok(c, nomRp(cible) + " est exclu de « " + g.nom() + " ».");
  }

  /// Le membre sort du groupe ; ses concessions partagées redeviennent privées.
  private static void retirerDuGroupe(Groupes.Groupe g, UUID membre) {
    // Only zones owned by the leaving member are unshared, by setting the group to ""; concessions
    // shared by others stay shared.
    for (Zone z : Zones.duGroupe(g.nom()))
      if (z.proprietaire().equals(membre)) Zones.enregistrer(z.avecGroupe(""));
    // sans yields the group without the member, and that value replaces the stored one.
    Groupes.enregistrer(g.sans(membre));
  }

  /// Quitter — et quitter par le fondateur, c'est dissoudre : chaque concession commune
  /// redevient privée, puis le groupe est défait.
  private static int quitterGroupe(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
    Groupes.Groupe g = Groupes.duJoueur(joueur.getUUID());
    if (g == null) return echec(c, "Tu n'es dans aucun groupe.");
    // A member who is not the founder leaves, and their shared concessions become private again;
    // only the founder's departure dissolves the group.
    if (!g.fondateur().equals(joueur.getUUID())) {
      retirerDuGroupe(g, joueur.getUUID());
      return ok(c, "Tu quittes « " + g.nom() + " ».");
    }
    // On the founder's departure every shared concession is unshared, whatever its owner, before
    // the group record is dissolved.
    for (Zone z : Zones.duGroupe(g.nom())) Zones.enregistrer(z.avecGroupe(""));
    Groupes.dissoudre(g.nom());
    // g is the value read before dissolving, so tous() still lists the former members who need the
    // notice; the founder is skipped because they get the command reply.
    for (UUID u : g.tous()) {
      ServerPlayer m = c.getSource().getServer().getPlayerList().getPlayer(u);
      if (m != null && !u.equals(joueur.getUUID()))
        m.sendSystemMessage(Component.literal("« " + g.nom()
            + " » est dissous. Les concessions redeviennent privées ; rien n'est détruit.")
            .withStyle(ChatFormatting.YELLOW));
    }
    return ok(c, "« " + g.nom() + " » est dissous. Les concessions communes "
        + "redeviennent celles de leur propriétaire.");
  }

  /// Partage une concession avec le groupe — ou la reprend. Celui qui partage reste
  /// seul à payer la taxe.
  private static int partager(CommandContext<CommandSourceStack> c, boolean partage)
      throws CommandSyntaxException {
    ServerPlayer joueur = c.getSource().getPlayerOrException();
    Groupes.Groupe g = Groupes.duJoueur(joueur.getUUID());
    // Both sharing and taking back require a group, because the group name is what gets written
    // into the zone.
    if (g == null) return echec(c, "Tu n'es dans aucun groupe.");
    String id = StringArgumentType.getString(c, "id");
    Zone zone = Zones.parId(id);
    // A missing id and a zone owned by someone else get the same reply.
    if (zone == null || !zone.proprietaire().equals(joueur.getUUID()))
      return echec(c, "Tu n'as pas de zone « " + id + " ».");
    // Parcels are rented to a single tenant, so only the CONCESSION type can be shared.
    if (zone.type() != Zone.Type.CONCESSION)
      return echec(c, "Seule une concession se partage : une parcelle est louée à toi seul.");
    // Sharing writes the group name and taking back writes ""; repeating either action just
    // rewrites the same value.
    Zones.enregistrer(zone.avecGroupe(partage ? g.nom() : ""));
    return ok(c, partage
        ? zone.lisible() + " est partagée avec « " + g.nom() + " ». Tu restes seul à payer la taxe."
        : zone.lisible() + " redevient privée.");
  }

  /// Donne le piquet d'arpentage, sauf si l'inventaire principal en contient déjà un.
  private static int piquet(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
    // Only the main item list is scanned, so a stake held in the offhand or elsewhere does not
    // stop a second one from being given.
    for (ItemStack pile : joueur.getInventory().items) {
      if (Piquet.estPiquet(pile))
        return ok(c, "Tu as déjà un piquet d'arpentage.");
    }
    // add returns false when the stack finds no room, and nothing is given in that case.
    if (!joueur.getInventory().add(Piquet.fabriquer()))
      return echec(c, "Ton inventaire est plein.");
    return ok(c, "Piquet d'arpentage reçu. Clic droit pour poser un point, clic gauche "
        + "pour retirer le dernier, accroupi + clic droit pour tout effacer. La bordure "
        + "suit tes clics.");
  }

  private static int contour(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
    // marquerContour appends the player's current block to the outline and returns the new point
    // count n.
    int n = Selection.marquerContour(joueur.getUUID(), joueur.blockPosition());
    Bornes.montrer(joueur, 120);
    // Below three points no polygon exists yet, so the reply only reports the point just placed.
    if (n < 3) {
      return ok(c, "Point " + n + " marqué en " + joueur.getBlockX() + ", "
          + joueur.getBlockZ() + ". Il en faut au moins 3 pour fermer un contour.");
    }
    Polygone p = Selection.contour(joueur.getUUID());
    // verifier returns null when the shape passes the configured minimum and maximum, otherwise a
    // refusal text; a null polygon is reported as unreadable.
    String refus = p == null ? "tracé illisible"
        : p.verifier(AlmeVikRp.Config.ZONE_MIN.get(), AlmeVikRp.Config.ZONE_MAX.get());
    // The reply is always ok, even for a bad shape: the outline only warns here, and
    // depuisSelection enforces the same check when land is taken.
    return ok(c, "Point " + n + " marqué — "
        + (p == null ? "?" : p.lisible())
        + (refus == null ? ". Utilisable tel quel."
            : ". Attention : " + refus + "."));
  }

  private static int coin(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
    // marquer returns the rank of the corner just placed; 1 means the first corner of a new pair.
    int rang = Selection.marquer(joueur.getUUID(), joueur.blockPosition());
    Bornes.montrer(joueur, 30);
    if (rang == 1) {
      return ok(c, "Premier coin marqué en " + joueur.getBlockX() + ", "
          + joueur.getBlockZ() + ". Va au coin opposé et refais /rp coin.");
    }
    // Le second coin complète la sélection : on en annonce la taille.
    Selection.Coin[] coins = Selection.complete(joueur.getUUID());
    // Sizes count blocks inclusively: corners at x 10 and 14 and z 20 and 27 give 5x8 blocks, or
    // 40 m².
    int largeur = Math.abs(coins[0].x() - coins[1].x()) + 1;
    int profondeur = Math.abs(coins[0].z() - coins[1].z()) + 1;
    return ok(c, "Second coin marqué : " + largeur + "x" + profondeur + " blocs, soit "
        + (largeur * profondeur) + " m². /rp concession prendre, ou /clan louer <joueur> <loyer>.");
  }

  /// Construit la zone que décrit la sélection du joueur — ou écrit dans refus[0]
  /// pourquoi non.
  static Zone depuisSelection(ServerPlayer joueur, Zone.Type type, String faction,
                              int loyer, String[] refus) {
    // refus is a one-element out-parameter allocated by the caller. On any refusal the method
    // writes the reason into refus[0] and returns null; a non-null zone means every check passed.
    Polygone trace = Selection.trace(joueur.getUUID());
    if (trace == null) {
      refus[0] = "marque d'abord ton terrain : /rp coin deux fois pour un rectangle, "
          + "ou /rp contour autant de fois qu'il faut pour un tracé libre";
      return null;
    }
    // The shape check runs first, then side lengths, then overlap, so the reported reason is the
    // first one that fails in that order.
    String malForme = trace.verifier(AlmeVikRp.Config.ZONE_MIN.get(),
        AlmeVikRp.Config.ZONE_MAX.get());
    if (malForme != null) {
      refus[0] = malForme;
      return null;
    }
    int min = AlmeVikRp.Config.ZONE_MIN.get();
    int max = AlmeVikRp.Config.ZONE_MAX.get();
    // The zone uses the trace's bounding box, the player's current Y and the outline itself; a
    // null faction is stored as "".
    Zone candidate = new Zone(Zones.prochainId(type), type,
        joueur.getUUID(), nomRp(joueur), faction == null ? "" : faction,
        trace.x1(), trace.z1(), trace.x2(), trace.z2(), joueur.getBlockY(),
        loyer, System.currentTimeMillis(), 0L, "", false, 0, Zone.contourDe(trace));
    // Each side of the candidate is compared to the configured bounds, so a 40x3 shape fails when
    // the minimum is 5, even if its area would be enough.
    if (candidate.largeur() < min || candidate.profondeur() < min) {
      refus[0] = "trop petit : " + min + " blocs de côté au minimum";
      return null;
    }
    if (candidate.largeur() > max || candidate.profondeur() > max) {
      refus[0] = "trop grand : " + max + " blocs de côté au maximum";
      return null;
    }
    // Only an overlap-free candidate comes back; the reason names the zone that chevauchement
    // reports.
    Zone dessus = Zones.chevauchement(candidate);
    if (dessus != null) {
      refus[0] = "ça chevauche " + dessus.lisible();
      return null;
    }
    return candidate;
  }

  /// Trace la concession comme un rectangle centré sur le joueur.
  private static int definir(CommandContext<CommandSourceStack> c, ServerPlayer joueur,
                             int largeur, int profondeur) {
    int min = AlmeVikRp.Config.ZONE_MIN.get();
    int max = AlmeVikRp.Config.ZONE_MAX.get();
    // These are the configured bounds, which are tighter than the 1..512 range Brigadier already
    // enforces.
    if (largeur < min || profondeur < min)
      return echec(c, "Trop petit : " + min + " blocs de côté au minimum.");
    if (largeur > max || profondeur > max)
      return echec(c, "Trop grand : " + max + " blocs de côté au maximum.");
    BlockPos ou = joueur.blockPosition();
    // Integer division centres the rectangle. For a player at x 100 and width 5, x1 is 98 and the
    // far corner 102. For width 4, x1 is 98 and the far corner 101, so the extra block of an even
    // side falls on the lower side.
    int x1 = ou.getX() - largeur / 2;
    int z1 = ou.getZ() - profondeur / 2;
    // Clearing first lets the next two marks form a fresh pair of corners, whatever selection
    // existed before.
    Selection.toutEffacer(joueur.getUUID());
    Selection.marquer(joueur.getUUID(), new BlockPos(x1, ou.getY(), z1));
    Selection.marquer(joueur.getUUID(), new BlockPos(x1 + largeur - 1, ou.getY(), z1 + profondeur - 1));
    // The new rectangle is shown and priced through voir, without taking it.
    return voir(c, joueur);
  }

  /// Montre au sol le terrain tracé et annonce sa taille et son prix.
  private static int voir(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
    Polygone trace = Selection.trace(joueur.getUUID());
    if (trace == null)
      return echec(c, "Rien à montrer. Donne une taille — /rp concession definir 32 "
          + "— ou marque ton terrain avec /rp coin ou /rp contour.");
    Bornes.montrer(joueur, 60);
    // Width and depth come from the bounding box, while surface comes from the trace itself, so a
    // free outline can cost less than width times depth.
    int largeur = trace.x2() - trace.x1() + 1;
    int profondeur = trace.z2() - trace.z1() + 1;
    int surface = trace.surface();
    int cote = AlmeVikRp.Config.CONCESSION_GRATUITE.get();
    // Being the first concession means the player owns no zone of type CONCESSION; parcels do not
    // count.
    boolean premiere = Zones.de(joueur.getUUID()).stream()
        .noneMatch(z -> z.type() == Zone.Type.CONCESSION);
    // Same pricing rule as prendre. With a free side of 16, a first 16x16 costs 0, while a first
    // 20x16 pays 320 blocks times the per-block price.
    int prix = (premiere && largeur <= cote && profondeur <= cote)
        ? 0 : surface * AlmeVikRp.Config.CONCESSION_PRIX_BLOC.get();
    return ok(c, largeur + "x" + profondeur + " au sol, " + surface + " m² — "
        + (prix == 0 ? "gratuit, c'est ta première concession."
            : prix + " capsules.")
        + " Regarde autour de toi. « definir » pour changer, « prendre » pour la prendre.");
  }

  private static int prendre(CommandContext<CommandSourceStack> c, ServerPlayer joueur,
                             boolean engager) {
    // Every call, including the "oui" confirmation, rebuilds the zone from the current selection,
    // so the price charged is the one of the selection at confirmation time.
    String[] refus = new String[1];
    Zone zone = depuisSelection(joueur, Zone.Type.CONCESSION, "", 0, refus);
    if (zone == null)
      return echec(c, "Refusé : " + refus[0] + ".");
    // Pas de concession sur le territoire d'un clan.
    for (long cle : zone.chunks()) {
      // Any chunk of the zone claimed by a clan refuses the whole concession, and the reply names
      // the first owner found.
      String tenu = Territoire.proprietaire(cle);
      if (tenu != null)
        return echec(c, "Refusé : ce terrain est au territoire de " + tenu
            + ". Demande-leur une parcelle.");
    }
    List<Zone> siennes = Zones.de(joueur.getUUID());
    boolean premiere = siennes.stream().noneMatch(z -> z.type() == Zone.Type.CONCESSION);
    // La première concession est gratuite jusqu'au côté configuré ; au-delà, ou pour
    // la suivante, chaque bloc au sol se paie.
    int cote = AlmeVikRp.Config.CONCESSION_GRATUITE.get();
    // Free only for a first concession whose two sides both fit within the configured side; the
    // area alone does not decide.
    boolean gratuite = premiere
        && zone.largeur() <= cote && zone.profondeur() <= cote;
    int prix = gratuite ? 0
        : zone.surface() * AlmeVikRp.Config.CONCESSION_PRIX_BLOC.get();
    // The preview records nothing and charges nothing; it lights the outline and shows price,
    // balance and daily tax.
    if (!engager) {
      Bornes.montrer(joueur, 60);
      int taxeJour = AlmeVikRp.Config.CONCESSION_TAXE_JOUR.get();
      // The return value of ok is ignored because a second, coloured line with the confirm hint
      // follows before returning 1.
      ok(c, zone.lisible() + " : " + zone.largeur() + " x " + zone.profondeur()
          + " blocs (" + zone.surface() + " au sol, sur toute la hauteur) — "
          + (prix > 0
              ? prix + " capsules (tu en as " + Capsules.compter(joueur) + ")"
              : "gratuite (première concession jusqu'à " + cote + "x" + cote + ")")
          + (taxeJour > 0 ? ", puis " + taxeJour + " capsules par jour de taxe." : "."));
      c.getSource().sendSuccess(
          () -> Component.literal("Pour engager : /rp concession prendre oui")
              .withStyle(ChatFormatting.GOLD), false);
      return 1;
    }
    // Payment comes before recording: when retirer fails, nothing is recorded and the refusal adds
    // the free-first rule if it applies.
    if (prix > 0 && !Capsules.retirer(joueur, prix, Capsules.Raison.TERRITOIRE))
      return echec(c, "Il faut " + prix + " capsules, tu en as "
          + Capsules.compter(joueur) + "." + (premiere
              ? " La première concession est gratuite jusqu'à "
                  + cote + "x" + cote + "." : ""));
    Zones.enregistrer(zone);
    // The selection is cleared once the zone is recorded, so the next concession needs new marks.
    Selection.effacer(joueur.getUUID());
    Bornes.montrer(joueur, 30);
    int taxe = AlmeVikRp.Config.CONCESSION_TAXE_JOUR.get();
    ok(c, "La " + zone.lisible() + " est à toi"
        + (prix > 0 ? " — " + prix + " capsules." : " — gratuite."));
    if (taxe > 0)
      c.getSource().sendSuccess(() -> Component.literal(
              "  Taxe : " + taxe + " capsules par jour, prélevée à la connexion.")
          .withStyle(ChatFormatting.GRAY), false);
    return 1;
  }

  /// La première étape d'un abandon : on dit ce que l'on perd, on prévient que rien
  /// n'est remboursé, et l'on demande le « oui ». Une parcelle louée ne s'abandonne
  /// pas ainsi : c'est le clan bailleur qui la reprend.
  private static int annoncerAbandon(CommandContext<CommandSourceStack> c)
      throws CommandSyntaxException {
    ServerPlayer joueur = c.getSource().getPlayerOrException();
    String id = StringArgumentType.getString(c, "id");
    Zone zone = Zones.parId(id);
    // A missing id and a foreign zone give the same reply.
    if (zone == null || !zone.proprietaire().equals(joueur.getUUID()))
      return echec(c, "Tu n'as pas de zone « " + id + " ».");
    if (zone.type() != Zone.Type.CONCESSION)
      return echec(c, "« " + id + " » est une parcelle louée : c'est le clan bailleur qui la reprend.");
    // Lights the zone's own polygon rather than the current selection, so the player sees exactly
    // what would be released.
    Bornes.proposer(joueur, zone.polygone(), 30);
    // Nothing is released at this step; the debt is mentioned only when it is above zero.
    return ok(c, "Tu lâcherais la " + zone.lisible() + " — " + zone.surface()
        + " m², allumés au sol" + (zone.dette() > 0
            ? ", avec " + zone.dette() + " capsules d'arriéré qui restent dus" : "")
        + ". Tes constructions resteront debout, mais n'importe qui pourra y toucher, et "
        + "rien n'est remboursé. /rp concession abandonner " + id + " oui pour confirmer.");
  }

  private static int abandonner(CommandContext<CommandSourceStack> c)
      throws CommandSyntaxException {
    ServerPlayer joueur = c.getSource().getPlayerOrException();
    String id = StringArgumentType.getString(c, "id");
    Zone zone = Zones.parId(id);
    // The "oui" call is a separate command invocation, so ownership and type are checked again
    // here.
    if (zone == null || !zone.proprietaire().equals(joueur.getUUID()))
      return echec(c, "Tu n'as pas de zone « " + id + " ».");
    if (zone.type() != Zone.Type.CONCESSION)
      return echec(c, "« " + id + " » est une parcelle louée : c'est le clan bailleur qui la reprend.");
    // Les verrous de la zone sont oubliés avec elle.
    Zones.supprimer(id);
    // The locks are keyed by the zone id, which is forgotten together with the zone.
    Verrous.oublierZone(id);
    return ok(c, "La concession " + id + " redevient libre. Tes constructions restent "
        + "debout, mais n'importe qui peut désormais y toucher.");
  }

  private static int mesZones(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
    List<Zone> siennes = Zones.de(joueur.getUUID());
    CommandSourceStack src = c.getSource();
    if (siennes.isEmpty()) return ok(c,
        "Tu ne tiens aucune parcelle ni concession. /rp coin deux fois, "
            + "puis /rp concession prendre.");
    src.sendSuccess(() -> Component.literal("— Ton sol —").withStyle(ChatFormatting.GOLD), false);
    int taxe = AlmeVikRp.Config.CONCESSION_TAXE_JOUR.get();
    for (Zone z : siennes) {
      // A parcel shows its own rent, owed to its faction; any other zone shows the global daily
      // concession tax.
      int parJour = z.type() == Zone.Type.PARCELLE ? z.loyer() : taxe;
      src.sendSuccess(() -> Component.literal("  " + z.lisible())
          .withStyle(ChatFormatting.WHITE)
          .append(Component.literal(" — " + parJour + "/jour"
              + (z.type() == Zone.Type.PARCELLE ? " à " + z.faction() : " de taxe")
              + (z.dette() > 0 ? ", dette " + z.dette() : ""))
              .withStyle(z.dette() > 0 ? ChatFormatting.RED : ChatFormatting.GRAY)), false);
    }
    return 1;
  }

  private static int payer(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
    ServerPlayer joueur = c.getSource().getPlayerOrException();
    String id = StringArgumentType.getString(c, "id");
    Zone zone = Zones.parId(id);
    if (zone == null || !zone.proprietaire().equals(joueur.getUUID()))
      return echec(c, "Tu n'as pas de zone « " + id + " ».");
    // Nothing is settled when the debt is zero or below.
    if (zone.dette() <= 0) return ok(c, "Tu ne dois rien sur " + id + ".");
    // regler returns the amount actually paid; zero or less means nothing could be taken from the
    // player.
    long paye = Loyers.regler(joueur, zone);
    if (paye <= 0)
      return echec(c, "Solde insuffisant : tu dois " + zone.dette()
          + " capsules et tu en as " + Capsules.compter(joueur) + ".");
    // The remainder subtracts what was paid from the debt read on zone: a debt of 50 with 30 paid
    // leaves 20, which is reported as still due.
    long reste = zone.dette() - paye;
    return ok(c, "Tu règles " + paye + " capsules sur " + id
        + (reste > 0 ? ". Il reste " + reste + "." : ". Tu es à jour."));
  }

  /**
   * Other classes in the package use this to show the character name when an identity exists, and
   * the account name otherwise.
   */
  static String nomRp(ServerPlayer joueur) {
    Identite id = joueur.getData(AlmeVikRp.IDENTITE);
    return id.existe() ? id.nom() : joueur.getGameProfile().getName();
  }

  // ---- les offres du bailleur ---------------------------------------------

  /// Rappelle l'offre en cours et le temps qui lui reste ; avec « voir », son contour
  /// s'allume au sol.
  private static int offre(CommandContext<CommandSourceStack> c, ServerPlayer joueur,
                           boolean rallumer) {
    Offres.Offre offre = Offres.pour(joueur.getUUID());
    if (offre == null)
      return echec(c, "Aucune offre en cours. Une offre tombe au bout de cinq minutes.");
    // une offre tient cinq minutes
    long reste = (300000L - (System.currentTimeMillis() - offre.posee())) / 1000;
    // Only with "voir" is the offered zone's polygon lit on the ground.
    if (rallumer) Bornes.proposer(joueur, offre.zone().polygone(), 60);
    return ok(c, offre.termes() + " Proposé par " + offre.nomVendeur()
        + ". Il reste " + Math.max(0, reste) + " secondes"
        + (rallumer ? ", le contour est allumé."
            : ". /rp offre voir pour l'allumer au sol, /rp offre accepter pour conclure."));
  }

  private static int accepterOffre(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
    Offres.Offre offre = Offres.pour(joueur.getUUID());
    if (offre == null)
      return echec(c, "Aucune offre en cours : elle est tombée, ou il n'y en a jamais eu.");
    // conclure performs the transaction and reports success, refusal text and resulting zone.
    Offres.Resultat fait = Offres.conclure(offre, joueur);
    // On refusal the offer is kept, so the player can fix the cause and accept again before it
    // expires.
    if (!fait.abouti()) return echec(c, "Refusé : " + fait.refus() + ".");
    // The offer and its lit outline are cleared only after a successful conclusion.
    Offres.retirer(joueur.getUUID());
    Bornes.neProposePlus(joueur.getUUID());
    // Le terrain s'allume : c'est lui qui vient de changer de main.
    Bornes.montrer(joueur, 30);
    // The clan is notified only if it still exists.
    Clan clan = Clans.de(offre.clan());
    if (clan != null) Notifications.auClan(clan, Notifications.Genre.ARGENT,
        nomRp(joueur) + " accepte " + fait.zone().lisible()
            + (offre.vendue() ? " pour " + offre.prix() + " capsules." : " en location."));
    // A sale reports price and occupation tax; a rental reports only the daily rent.
    return ok(c, offre.vendue()
        ? fait.zone().lisible() + " est à toi pour " + offre.prix()
            + " capsules — taxe d'occupation " + offre.loyer() + "/jour. Le contour est allumé."
        : fait.zone().lisible() + " est louée " + offre.loyer()
            + " capsules par jour. Le contour est allumé.");
  }

  private static int refuserOffre(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
    Offres.Offre offre = Offres.pour(joueur.getUUID());
    if (offre == null) return echec(c, "Aucune offre en cours.");
    // Refusing charges nothing; it only drops the offer and its lit outline.
    Offres.retirer(joueur.getUUID());
    Bornes.neProposePlus(joueur.getUUID());
    Clan clan = Clans.de(offre.clan());
    if (clan != null) Notifications.auClan(clan, Notifications.Genre.ARGENT,
        nomRp(joueur) + " refuse le lot proposé par " + offre.nomVendeur() + ".");
    return ok(c, "Offre refusée. Rien n'a été débité.");
  }

  // ---- le verrou -----------------------------------------------------------

  /// Pose ou retire un verrou sur le bloc que l'on regarde :
  ///   - ta concession → tu paies ;
  ///   - le terrain de ta bande (chef ou officier) → c'est la caisse qui paie ;
  ///   - une zone de la ville → rien à verrouiller ;
  ///   - ailleurs → rien ne se verrouille.
  private static int verrou(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
    // Picks within five blocks without stopping on fluids, so a block seen through water can still
    // be targeted.
    HitResult vise = joueur.pick(5.0, 0.0F, false);
    // A miss can still come back as a BlockHitResult, so the type is checked as well as the class.
    if (!(vise instanceof BlockHitResult coup) || vise.getType() == HitResult.Type.MISS)
      return echec(c, "Regarde le coffre ou la porte à verrouiller, à moins de cinq blocs.");
    BlockPos ou = coup.getBlockPos();
    ServerLevel niveau = joueur.serverLevel();
    Block bloc = niveau.getBlockState(ou).getBlock();
    // A block can take a lock if its block entity is a Container or if it is a door, trapdoor or
    // fence gate.
    boolean ouvrable = niveau.getBlockEntity(ou) instanceof Container
        || bloc instanceof DoorBlock || bloc instanceof TrapDoorBlock
        || bloc instanceof FenceGateBlock;
    if (!ouvrable)
      return echec(c, "Un verrou va sur un coffre, une porte, une trappe ou un portillon — "
          + "pas sur ce bloc.");
    // Either half of a door maps to the lower half's position, so one lock covers the whole door.
    if (bloc instanceof DoorBlock && niveau.getBlockState(ou).getValue(DoorBlock.HALF)
        == DoubleBlockHalf.UPPER)
      ou = ou.below(); // une porte se verrouille par sa moitié basse
    // With no zone at this column, the code falls back to clan territory, which works per chunk.
    Zone zone = Zones.a(ou.getX(), ou.getZ());
    if (zone == null) {
      String tenu = Territoire.proprietaire(new ChunkPos(ou));
      Clan sien = Clans.duJoueur(joueur.getUUID());
      // The territory must belong to the player's own clan, compared case-insensitively, and that
      // clan must be a band.
      if (tenu != null && sien != null && sien.id().equalsIgnoreCase(tenu)
          && sien.estBande()) {
        // Per its message, peutAdmettre gates band locks to chief or officer, since the band
        // treasury pays for them.
        if (!sien.peutAdmettre(joueur.getUUID()))
          return echec(c, "Chef ou officier seulement : c'est la caisse de la bande qui paie les verrous.");
        // Band locks use their own key from cleDeBande instead of a zone id, so they are counted
        // separately from concession locks.
        String cle = Verrous.cleDeBande(sien.id());
        int prix = AlmeVikRp.Config.VERROU_PAR_JOUR.get();
        // Locking is a toggle: a locked position gets unlocked, any other gets locked.
        if (Verrous.verrouille(cle, ou)) {
          Verrous.retirer(cle, ou);
          // The count is read after removal, and the daily cost is count times price: 3 remaining
          // locks at 2 capsules cost 6 a day.
          return ok(c, "Verrou retiré. " + Verrous.combien(cle) + " verrou(s) sur le "
              + "territoire de " + sien.nom() + ", " + Verrous.combien(cle) * prix
              + " capsules par jour sur la caisse.");
        }
        Verrous.poser(cle, ou);
        return ok(c, "Verrouillé : " + prix + " capsules par jour sur la caisse. "
            + Verrous.combien(cle) + " verrou(s) sur le territoire de " + sien.nom()
            + ". Un verrou se crochète — mais il ne s'ouvre plus tout seul quand la "
            + "bande dort.");
      }
      return echec(c, "Ce bloc n'est ni sur une de tes concessions ni sur le territoire "
          + "de ta bande. En terre libre, rien ne se verrouille.");
    }
    // A zone that is not a concession is protected by the town, so the reply is ok but nothing is
    // locked.
    if (zone.type() != Zone.Type.CONCESSION)
      return ok(c, "Ici, c'est la ville qui protège : rien à payer, rien à verrouiller.");
    // Only the owner can lock; group members of a shared concession get refused.
    if (!zone.proprietaire().equals(joueur.getUUID()))
      return echec(c, "Cette concession n'est pas à toi.");
    int prix = AlmeVikRp.Config.VERROU_PAR_JOUR.get();
    // Same toggle as for bands, keyed by the zone id.
    if (Verrous.verrouille(zone.id(), ou)) {
      Verrous.retirer(zone.id(), ou);
      return ok(c, "Verrou retiré. " + Verrous.combien(zone.id()) + " verrou(s) sur "
          + zone.id() + ", " + Verrous.combien(zone.id()) * prix + " capsules par jour.");
    }
    Verrous.poser(zone.id(), ou);
    return ok(c, "Verrouillé : " + prix + " capsules par jour. " + Verrous.combien(zone.id())
        + " verrou(s) sur " + zone.id() + ", " + Verrous.combien(zone.id()) * prix
        + "/jour en plus de la taxe. Sans verrou, ce bloc s'ouvrait à n'importe "
        + "qui en ton absence.");
  }

  private static int verrous(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
    int prix = AlmeVikRp.Config.VERROU_PAR_JOUR.get();
    StringBuilder s = new StringBuilder();
    int total = 0;
    // Only concessions are counted; parcels and band locks are left out of the total.
    for (Zone z : Zones.de(joueur.getUUID())) {
      if (z.type() != Zone.Type.CONCESSION) continue;
      int n = Verrous.combien(z.id());
      total += n;
      // Entries are joined with " · ", for example "C1 : 2 verrou(s) · C2 : 0 verrou(s)"; at 2
      // capsules per lock that makes 4 a day.
      s.append(s.isEmpty() ? "" : " · ").append(z.id()).append(" : ").append(n).append(" verrou(s)");
    }
    // The text stays empty only when the player owns no concession, since a concession with zero
    // locks still adds an entry.
    if (s.isEmpty())
      return ok(c, "Aucune concession. Un verrou se pose sur un coffre ou une porte "
          + "d'une concession à toi : /rp verrou en le regardant.");
    return ok(c, s + " — " + (total * prix)
        + " capsules par jour en tout. Sans verrou, un coffre ou une porte s'ouvre "
        + "à n'importe qui quand tu n'es pas là.");
  }

  /**
   * Returns 1 so that Brigadier counts the command as successful; the message is not broadcast to
   * operators.
   */
  private static int ok(CommandContext<CommandSourceStack> c, String message) {
    c.getSource().sendSuccess(() -> Component.literal(message), false);
    return 1;
  }

  /**
   * Returns 0 and sends the message as a failure, which Brigadier shows to the caller in red.
   */
  private static int echec(CommandContext<CommandSourceStack> c, String message) {
    c.getSource().sendFailure(Component.literal(message));
    return 0;
  }

  /**
   * getPlayer is null for a non-player source such as the console, which gets no suggestions. A
   * player gets the ids of all zones they own, parcels included, though several commands then
   * refuse parcels.
   */
  private static final SuggestionProvider<CommandSourceStack> MES_ZONES = (c, b) -> {
    ServerPlayer moi = c.getSource().getPlayer();
    if (moi == null) return Suggestions.empty();
    return SharedSuggestionProvider.suggest(
        Zones.de(moi.getUUID()).stream().map(Zone::id).toList(), b);
  };
}
