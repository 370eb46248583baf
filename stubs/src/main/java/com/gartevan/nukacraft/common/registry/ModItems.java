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
    /** In the mod's default quest tables of the intendants (intendant.table_*). */
    public static final Item SCRAP = register("scrap"), MOLDED_PLASTIC = register("molded_plastic"),
            COPPERWIRES = register("copperwires"), LOOSE_SCREWS = register("loose_screws"),
            LOOSE_GEARS = register("loose_gears"), LOOSE_SPRINGS = register("loose_springs"),
            RAW_MOLERAT = register("raw_molerat"), WILD_TATO = register("wild_tato"), RAW_CLOTH = register("raw_cloth"),
            LEATHERHARD = register("leatherhard"), WASTE_ACID = register("waste_acid"),
            MOLERAT_TEETH = register("molerat_teeth"), DEADWOOD_LOG = register("deadwood_log"),
            RUSTY_PIPE = register("rusty_pipe"), WASTE_OIL = register("waste_oil"), NUKA_COLA = register("nuka_cola"),
            NUKAMELON_PIECE = register("nukamelon_piece"), RAW_RADROACH_MEAT = register("raw_radroach_meat");

    private ModItems() {}

    private static Item register(String name) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("nukacraft", name),
                new Item(new Item.Properties()));
    }
}
