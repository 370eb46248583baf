// Stand-in for Minecraft's RecipeManager: the server's loaded recipes.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RecipeManager {
    private List<RecipeHolder<?>> recettes = List.of();

    public Collection<RecipeHolder<?>> getRecipes() { return recettes; }

    /**
     * Stored as a plain list; Minecraft also indexes recipes by type.
     */
    public void replaceRecipes(Iterable<RecipeHolder<?>> nouvelles) {
        List<RecipeHolder<?>> l = new ArrayList<>();
        nouvelles.forEach(l::add);
        recettes = List.copyOf(l);
    }
}
