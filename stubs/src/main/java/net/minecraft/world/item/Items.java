// Stand-in for Minecraft's Items: the vanilla items the mods and their jobs name, registered in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;

public final class Items {
    /**
     * Only these items are registered here; any other id is unknown, while Minecraft registers
     * every vanilla item.
     */
    public static final Item AIR = item("air"), STICK = item("stick"), WHEAT = item("wheat"), LEATHER = item("leather"),
            COAL = item("coal"), GUNPOWDER = item("gunpowder"), BONE = item("bone"), STRING = item("string"),
            IRON_INGOT = item("iron_ingot"), RAW_IRON = item("raw_iron"), COBBLESTONE = item("cobblestone"), BONE_MEAL = item("bone_meal"),
            BREAD = register("bread", new Item(new Item.Properties().food(new FoodProperties(5, 6.0f)))),
            MUTTON = register("mutton", new Item(new Item.Properties().food(new FoodProperties(2, 1.2f)))),
            RED_BED = register("red_bed", new Item(new Item.Properties().stacksTo(1))),
            IRON_PICKAXE = register("iron_pickaxe", new Item(new Item.Properties().durability(250)));

    private Items() {}

    private static Item item(String id) { return register(id, new Item(new Item.Properties())); }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}
