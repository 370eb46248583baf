// Stand-in for Minecraft's BuiltInRegistries: the registries of items, blocks and entity types, filled by Items, Blocks and EntityType.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = cree(Registries.ITEM, "air");
    public static final Registry<Block> BLOCK = cree(Registries.BLOCK, "air");
    public static final Registry<EntityType<?>> ENTITY_TYPE = cree(Registries.ENTITY_TYPE, "pig");

    static {
        // The constants register themselves in their class's initialiser: load those classes now,
        // so that a lookup by id finds them even before any code names a constant.
        for (String c : new String[] {"net.minecraft.world.item.Items", "net.minecraft.world.level.block.Blocks",
                "net.minecraft.world.entity.EntityType", "net.minecraft.core.component.DataComponents",
                "com.gartevan.nukacraft.common.registry.ModItems", "com.gartevan.nukacraft.common.registry.ModEntityTypes"}) {
            try { Class.forName(c); } catch (ClassNotFoundException e) { /* not written */ }
        }
    }

    private BuiltInRegistries() {}

    private static <T> Registry<T> cree(ResourceKey<Registry<T>> key, String defaut) {
        return new Registry<>(key, ResourceLocation.withDefaultNamespace(defaut));
    }
}
