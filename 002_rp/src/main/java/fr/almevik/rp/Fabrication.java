package fr.almevik.rp;

import com.gartevan.nukacraft.common.economics.PriceRegistry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Plafond de prix des objets fabriqués.
 *
 * On lit les recettes au démarrage du serveur : pour chaque objet produit, on
 * additionne la valeur de revente de l'ingrédient le moins cher de chaque case,
 * divisée par le nombre d'objets produits, et on garde la recette la moins chère.
 */
@EventBusSubscriber(modid = "almevik")
public final class Fabrication {
    /** Table figée, remplacée en bloc à chaque démarrage. */
    private static Map<Item, Integer> plafonds = Map.of();

    private Fabrication() {}

    /**
     * Le coût d'ingrédients admis pour l'objet, d'après les recettes.
     * -1 s'il n'y a aucun plafond.
     */
    public static int plafond(ItemStack pile) {
        // Empty or null stacks have no ceiling.
        if (pile == null || pile.isEmpty()) return -1;
        Integer p = plafonds.get(pile.getItem());
        return p == null ? -1 : p.intValue();
    }

    @SubscribeEvent
    public static void auDemarrage(ServerStartedEvent event) {
        if (!AlmeVikRp.Config.INVARIANT_FABRICATION.get()) {
            plafonds = Map.of();
            return;
        }
        Map<Item, Integer> table = new HashMap<>();
        int lues = 0;
        // Recipes are read only once the server has started, so the table is empty before that.
        for (RecipeHolder<?> holder : event.getServer().getRecipeManager().getRecipes()) {
            // une recette illisible ne doit pas empêcher de bâtir la table
            try {
                ItemStack sortie = holder.value().getResultItem(event.getServer().registryAccess());
                if (sortie == null || sortie.isEmpty()) continue;
                int somme = 0;
                for (Ingredient ing : holder.value().getIngredients()) {
                    somme += moinsCher(ing);
                }
                // coût par objet produit
                int parUnite = somme / Math.max(1, sortie.getCount());
                lues++;
                // When several recipes make the same item, the cheapest one sets the ceiling.
                table.merge(sortie.getItem(), parUnite, Math::min);
            } catch (RuntimeException e) {
                AlmeVikRp.LOG.debug("recette illisible pour le plafond : {}", holder.id(), e);
            }
        }
        // The table is built aside and swapped in whole as an immutable copy, never mutated in
        // place.
        plafonds = Map.copyOf(table);
        AlmeVikRp.LOG.info("invariant de fabrication : {} recette(s) lues, {} objet(s) plafonnes",
                lues, plafonds.size());
    }

    /** La valeur de revente de la variante la moins chère de l'ingrédient ;
     *  0 si l'ingrédient est vide. */
    private static int moinsCher(Ingredient ing) {
        ItemStack[] possibles = ing.getItems();
        if (possibles == null || possibles.length == 0) return 0;
        int bas = Integer.MAX_VALUE;
        for (ItemStack p : possibles) {
            // nos tarifs d'abord ; -1 compte pour zéro, sinon le prix de vente NukaCraft
            int notre = Tarifs.revente(p);
            int v = notre >= 0 ? notre : (notre == -1 ? 0 : PriceRegistry.getSellPrice(p));
            // Negative prices count as zero, so a variant never lowers the sum.
            bas = Math.min(bas, Math.max(0, v));
        }
        return bas == Integer.MAX_VALUE ? 0 : bas;
    }

}
