package fr.almevik.rp;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Estampille posée sur les objets achetés, dans les données personnalisées de la pile.
 */
public final class Achats {

    /** Clé de balise : achat légitime. */
    public static final String CLE = "almevik_achete";

    private Achats() {}

    /** Marque une pile après un achat. Nop sur une pile vide ou une capsule. */
    public static void marquer(ItemStack pile) {
        if (pile == null || pile.isEmpty()) {
            return;
        }
        // Les capsules Nukacraft ne sont jamais marquées.
        if ("nukacraft:cap".equals(BuiltInRegistries.ITEM.getKey(pile.getItem()).toString())) {
            return;
        }
        // Mise à jour de la balise existante : les autres données de la pile sont conservées.
        CustomData.update(DataComponents.CUSTOM_DATA, pile, tag -> tag.putBoolean(CLE, true));
    }

    /** Une pile porte-t-elle l'estampille d'achat ? */
    public static boolean estAchete(ItemStack pile) {
        if (pile == null || pile.isEmpty()) {
            return false;
        }
        // A stack without a custom data component was never marked.
        CustomData d = pile.get(DataComponents.CUSTOM_DATA);
        // Only the presence of the key is tested. The stored boolean is never read, so any value
        // under CLE counts as bought.
        return d != null && d.contains(CLE);
    }
}
