/*
 * Registers the player-facing "chantier" subcommand under a root passed in, and implements listing
 * open projects, showing one project's quote and delivering against one line of it. Delivery
 * checks run in a fixed order (project open, line valid and unfinished, city present, warehouse
 * presence for materials, quantity, treasury, territory) before anything moves. For material lines
 * the items enter the city warehouse first and leave the player's inventory after; only then does
 * Projets record the delivery. The payment amount Projets returns is debited from the city and
 * credited to the player, and inventory helpers match stacks by item registry key string.
 */
package fr.almevik.rp;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Les chantiers, côté joueur : les voir, les lire, livrer dedans.
 *
 * <pre>
 *   /rp chantier                           les chantiers ouverts, toutes villes
 *   /rp chantier &lt;n&gt;                      le devis, ligne par ligne
 *   /rp chantier &lt;n&gt; livrer &lt;l&gt;         livrer tout ce qui manque sur la ligne
 *   /rp chantier &lt;n&gt; livrer &lt;l&gt; &lt;q&gt;   livrer &lt;q&gt; unités
 * </pre>
 *
 * <p>On livre sur le territoire de la ville du chantier.</p>
 */
public final class CommandesChantier {
    private CommandesChantier() {
    }

    /**
     * Builds the tree: the bare literal lists, an integer project id of at least 1 shows details,
     * and "livrer <besoin> [combien]" delivers. Leaving out combien passes 0, which livrer reads
     * as "everything still missing". Every handler calls getPlayerOrException, so a non-player
     * source makes the command fail.
     */
    public static void enregistrer(LiteralArgumentBuilder<CommandSourceStack> racine) {
        racine.then(Commands.literal("chantier")
                .executes(c -> lister(c, c.getSource().getPlayerOrException()))
                .then(Commands.argument("projet", IntegerArgumentType.integer(1))
                        .executes(c -> detail(c, c.getSource().getPlayerOrException()))
                        .then(Commands.literal("livrer")
                                .then(Commands.argument("besoin", IntegerArgumentType.integer(1))
                                        .executes(c -> livrer(c, c.getSource().getPlayerOrException(), 0))
                                        .then(Commands.argument("combien", IntegerArgumentType.integer(1))
                                                .executes(c -> livrer(c, c.getSource().getPlayerOrException(),
                                                        IntegerArgumentType.getInteger(c, "combien"))))))));
    }

    /**
     * Prints one line per open project, naming the city by its clan name and falling back to the
     * raw city id when Clans.de finds no clan. An empty list ends in echec and a result of 0.
     */
    private static int lister(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        List<Projets.Projet> ouverts = Projets.ouverts();
        if (ouverts.isEmpty()) {
            return echec(c, "Aucun chantier ouvert en ce moment.");
        }
        joueur.sendSystemMessage(Component.literal("— Chantiers ouverts —")
                .withStyle(ChatFormatting.GOLD));
        for (Projets.Projet p : ouverts) {
            Clan ville = Clans.de(p.ville());
            joueur.sendSystemMessage(Component.literal("  #" + p.id() + " " + p.nom()
                            + " — " + (ville != null ? ville.nom() : p.ville())
                            + " · " + p.reste() + " capsules à gagner")
                    .withStyle(ChatFormatting.WHITE));
        }
        joueur.sendSystemMessage(Component.literal("/rp chantier <numéro> pour le détail.")
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * Looks the project up by id without checking that it is open, so closed projects can still be
     * read here.
     */
    private static int detail(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Projets.Projet p = Projets.parId(IntegerArgumentType.getInteger(c, "projet"));
        if (p == null) {
            return echec(c, "Ce chantier n'existe pas.");
        }
        Clan ville = Clans.de(p.ville());
        joueur.sendSystemMessage(Component.literal("— " + p.nom() + " · "
                        + (ville != null ? ville.nom() : p.ville()) + " —")
                .withStyle(ChatFormatting.GOLD));
        if (!p.description().isBlank()) {
            joueur.sendSystemMessage(Component.literal(p.description()).withStyle(ChatFormatting.GRAY));
        }
        joueur.sendSystemMessage(Component.literal("Budget " + p.budget() + " · dépensé " + p.depense()
                        + " · architecte " + (p.nomArchitecte().isBlank() ? "—" : p.nomArchitecte()))
                .withStyle(ChatFormatting.WHITE));
        // La parcelle où l'on bâtit, si le chantier en a une.
        Zone chantier = p.parcelle().isBlank() ? null : Zones.parId(p.parcelle());
        if (chantier != null) {
            joueur.sendSystemMessage(Component.literal("On bâtit sur la parcelle " + chantier.id()
                            + " (" + chantier.x1() + "/" + chantier.z1()
                            + " à " + chantier.x2() + "/" + chantier.z2() + ").")
                    .withStyle(ChatFormatting.GRAY));
        }
        // Les matériaux se livrent à l'entrepôt : on dit où il est.
        Zone entrepot = ville == null ? null : Entrepots.zone(ville.id());
        joueur.sendSystemMessage(Component.literal(entrepot == null
                        ? "Cette ville n'a pas d'entrepôt : on ne peut pas y livrer de matériaux."
                        : "Les matériaux se livrent à l'entrepôt — parcelle " + entrepot.id()
                                + " (" + entrepot.x1() + "/" + entrepot.z1()
                                + " à " + entrepot.x2() + "/" + entrepot.z2() + ").")
                .withStyle(ChatFormatting.GRAY));
        List<Projets.Besoin> besoins = p.besoins();
        // Lines are numbered from 1 so that the number a player types after "livrer" maps back to
        // index i through the minus one in livrer.
        for (int i = 0; i < besoins.size(); i++) {
            Projets.Besoin b = besoins.get(i);
            joueur.sendSystemMessage(Component.literal("  " + (i + 1) + ". " + b.metier().libelle
                            + " · " + b.quoi() + " — " + b.fourni() + "/" + b.volume()
                            + " à " + b.prixUnitaire() + " l'unité" + (b.fini() ? " (complet)" : ""))
                    .withStyle(b.fini() ? ChatFormatting.DARK_GRAY : ChatFormatting.WHITE));
        }
        // On rappelle la syntaxe de livraison.
        joueur.sendSystemMessage(Component.literal("/rp chantier " + p.id() + " livrer <ligne> [combien]")
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * demande is 0 when no quantity was typed, meaning "deliver the whole remainder of the line".
     */
    private static int livrer(CommandContext<CommandSourceStack> c, ServerPlayer joueur, int demande) {
        long id = IntegerArgumentType.getInteger(c, "projet");
        // Converts the typed 1-based line number to a list index; the bounds check below still
        // guards against numbers past the end.
        int ligne = IntegerArgumentType.getInteger(c, "besoin") - 1;
        Projets.Projet p = Projets.parId(id);
        if (p == null || !p.ouvert()) {
            return echec(c, "Ce chantier n'est pas ouvert.");
        }
        if (ligne < 0 || ligne >= p.besoins().size()) {
            return echec(c, "Cette ligne n'existe pas.");
        }
        Projets.Besoin b = p.besoins().get(ligne);
        if (b.fini()) {
            return echec(c, "Cette ligne est déjà complète.");
        }
        Clan ville = Clans.de(p.ville());
        if (ville == null) {
            return echec(c, "La ville de ce chantier n'existe plus.");
        }
        // Les matériaux se livrent à l'entrepôt de la ville : il faut y être.
        Zone entrepot = Entrepots.zone(ville.id());
        // Only material lines require a warehouse and the player standing in it; other trades are
        // declared work and skip this check.
        if (b.metier() == Projets.Metier.MATERIAU) {
            if (entrepot == null) {
                return echec(c, ville.nom() + " n'a pas d'entrepôt : le chef doit en désigner un"
                        + " avant qu'on puisse livrer.");
            }
            if (!Entrepots.dedans(joueur, ville.id())) {
                return echec(c, "Il faut être dans l'entrepôt de " + ville.nom()
                        + " — parcelle " + entrepot.id()
                        + ", entre " + entrepot.x1() + "/" + entrepot.z1()
                        + " et " + entrepot.x2() + "/" + entrepot.z2() + ".");
            }
        }

        // With 10 units remaining, a demande of 4 gives 4, 25 gives 10, and 0 gives 10.
        int combien = demande > 0 ? Math.min(demande, b.reste()) : b.reste();

        // Les matériaux se comptent dans le sac. Les autres postes sont des
        // déclarations : on demande le nombre d'unités exécutées.
        ItemStack modele = ItemStack.EMPTY;
        if (b.metier() == Projets.Metier.MATERIAU) {
            // Material deliveries are further capped by what the player carries: 10 remaining but
            // 6 in the bag gives 6.
            combien = Math.min(combien, compter(joueur, b.quoi()));
            if (combien <= 0) {
                return echec(c, "Tu n'as pas de « " + b.quoi() + " » sur toi.");
            }
            // A matching stack exists here because compter found more than zero, so the template
            // is not empty.
            modele = premiere(joueur, b.quoi());
            // On ne prend à personne plus que la place disponible à l'entrepôt.
            int place = Entrepots.placeDisponible((ServerLevel) joueur.level(), entrepot, modele);
            if (place <= 0) {
                return echec(c, "L'entrepôt de " + ville.nom() + " est plein.");
            }
            if (place < combien) {
                combien = place;
            }
        } else if (demande <= 0) {
            return echec(c, "Précise combien d'unités : /rp chantier " + id
                    + " livrer " + (ligne + 1) + " <combien>");
        }

        // The product is computed in long so a large count times unit price cannot overflow int; 6
        // units at 15 gives 90 capsules to check against the treasury.
        long du = (long) combien * b.prixUnitaire();
        if (ville.tresor() < du) {
            return echec(c, "La caisse de " + ville.nom() + " ne peut pas payer " + du
                    + " capsules — elle en a " + ville.tresor() + ".");
        }

        // Territory is checked after the treasury; a null owner means the chunk belongs to no
        // city, and ids are compared ignoring case.
        String tenu = Territoire.proprietaire(joueur.chunkPosition());
        if (tenu == null || !tenu.equalsIgnoreCase(ville.id())) {
            return echec(c, "Il faut être sur le territoire de " + ville.nom() + " pour y travailler.");
        }

        // On prend d'abord les objets, on crédite ensuite.
        if (b.metier() == Projets.Metier.MATERIAU) {
            // Deposits before removing from the bag; the amount actually accepted replaces
            // combien, so removal, recording and payment all use what really entered.
            int entre = Entrepots.deposer((ServerLevel) joueur.level(), entrepot, modele, combien);
            if (entre <= 0) {
                return echec(c, "L'entrepôt n'a rien pu prendre.");
            }
            combien = entre; // l'entrepôt peut en accepter moins que demandé
            // retirer counts first and removes nothing when the bag holds too few.
            if (!retirer(joueur, b.quoi(), combien)) {
                return echec(c, "Impossible de prendre les objets dans ton sac.");
            }
        }

        // A negative return means Projets refused the delivery; otherwise it is the sum to pay,
        // which is used below instead of du.
        long paye = Projets.noterLivraison(id, ligne, joueur.getUUID(), nomRp(joueur), combien);
        if (paye < 0) {
            return echec(c, "Livraison refusée.");
        }

        // Writes the city back with its treasury reduced by the payment, then pays the player,
        // logs the spend as a negative amount in the city journal and grants reputation with the
        // city's faction.
        Clans.enregistrer(ville.avecTresor(ville.tresor() - paye));
        Capsules.verser(joueur, (int) paye, Capsules.Raison.TROC);
        JournalClan.noter(ville.id(), nomRp(joueur), JournalClan.Categorie.TRESOR,
                b.metier().libelle + " · " + combien + " " + b.quoi()
                        + " (chantier « " + p.nom() + " »)", -paye);
        Projets.payerEnReputation(joueur, ville.faction(), paye);

        // Re-reads the project after recording so the completion check sees this delivery, then
        // announces completion to every connected player.
        Projets.Projet apres = Projets.parId(id);
        if (apres != null && apres.acheve()) {
            c.getSource().getServer().getPlayerList().broadcastSystemMessage(
                    Component.literal("Le chantier « " + p.nom() + " » de " + ville.nom()
                                    + " est achevé.").withStyle(ChatFormatting.GOLD), false);
        }
        return ok(c, combien + " × " + b.quoi() + " livré(s) — " + paye + " capsules.");
    }

    // --- sac ---------------------------------------------------------------

    /** Une pile « type », prête à servir de modèle au transfert vers l'entrepôt. */
    private static ItemStack premiere(ServerPlayer joueur, String item) {
        // Takes the first matching stack of the main inventory list and copies it with a count of
        // 1, so the player's own stack is untouched and only serves as a template.
        for (ItemStack pile : joueur.getInventory().items) {
            if (!pile.isEmpty() && cle(pile).equals(item)) {
                ItemStack modele = pile.copy();
                modele.setCount(1);
                return modele;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Sums the counts of every main inventory stack whose registry key equals item exactly.
     */
    private static int compter(ServerPlayer joueur, String item) {
        int n = 0;
        for (ItemStack pile : joueur.getInventory().items) {
            if (!pile.isEmpty() && cle(pile).equals(item)) {
                n += pile.getCount();
            }
        }
        return n;
    }

    /**
     * Checks the total before touching anything, then shrinks matching stacks in inventory order:
     * needing 10 from stacks of 6 and 64 empties the first and leaves 60 in the second.
     */
    private static boolean retirer(ServerPlayer joueur, String item, int combien) {
        if (compter(joueur, item) < combien) {
            return false;
        }
        int reste = combien;
        for (ItemStack pile : joueur.getInventory().items) {
            if (reste <= 0) {
                break;
            }
            if (!pile.isEmpty() && cle(pile).equals(item)) {
                int pris = Math.min(reste, pile.getCount());
                pile.shrink(pris);
                reste -= pris;
            }
        }
        return reste <= 0;
    }

    /**
     * Gives the item's registry key as a namespace:path string, the same form compared against
     * b.quoi().
     */
    private static String cle(ItemStack pile) {
        return BuiltInRegistries.ITEM.getKey(pile.getItem()).toString();
    }

    /**
     * Uses the roleplay name when the player has an identity, otherwise the account name; the same
     * name goes to Projets and to the city journal.
     */
    private static String nomRp(ServerPlayer joueur) {
        Identite id = joueur.getData(AlmeVikRp.IDENTITE);
        return id.existe() ? id.nom() : joueur.getGameProfile().getName();
    }

    /**
     * Returns 1 so Brigadier counts the command as succeeded.
     */
    private static int ok(CommandContext<CommandSourceStack> c, String m) {
        c.getSource().sendSuccess(() -> Component.literal(m).withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    /**
     * Returns 0 after sending the message as a failure, which every refusal in this class goes
     * through.
     */
    private static int echec(CommandContext<CommandSourceStack> c, String m) {
        c.getSource().sendFailure(Component.literal(m));
        return 0;
    }
}
