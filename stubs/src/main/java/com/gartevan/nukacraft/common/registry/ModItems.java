// Stand-in for NukaCraft's ModItems: the NukaCraft items the mods look up by id, registered in BuiltInRegistries.ITEM.
package com.gartevan.nukacraft.common.registry;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ModItems {
    public static final Item CAP = register("cap"), PREWAR_MONEY = register("prewarmoney");
    /** In the mod's default welcome kit (accueil.kit). */
    public static final Item STIMPAK = register("stimpak"), WATERCOLA = register("watercola"),
            COMBAT_KNIFE = register("combat_knife");

    private ModItems() {}

    private static Item register(String name) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("nukacraft", name),
                new Item(new Item.Properties()));
    }
}
