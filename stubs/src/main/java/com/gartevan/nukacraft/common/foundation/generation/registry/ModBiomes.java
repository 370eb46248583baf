// Stand-in for NukaCraft's biome keys.
package com.gartevan.nukacraft.common.foundation.generation.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class ModBiomes {
    /** Every key below, in order (declared first: the keys add themselves as they are made). */
    private static final java.util.List<ResourceKey<Biome>> TOUTES = new java.util.ArrayList<>();
    public static final ResourceKey<Biome> GLOW_SEA = cle("glow_sea");
    public static final ResourceKey<Biome> GLOW_SEA_ABYSS = cle("glow_sea_abyss");
    public static final ResourceKey<Biome> POISON_VALLEY = cle("poison_valley");
    public static final ResourceKey<Biome> ASH_HEAP = cle("ash_heap");
    public static final ResourceKey<Biome> PERMAFROST = cle("permafrost");
    public static final ResourceKey<Biome> GLOW_ICE = cle("glow_ice");
    public static final ResourceKey<Biome> PERMAFROST_FOREST = cle("permafrost_forest");
    public static final ResourceKey<Biome> SAVAGE_DIVIDE = cle("savage_divide");
    public static final ResourceKey<Biome> FROSTED_RUSTED_CREEK = cle("frosted_rusted_creek");
    public static final ResourceKey<Biome> SNOWY_SAVAGE_DIVIDE = cle("snowy_savage_divide");
    public static final ResourceKey<Biome> SAVAGE_DIVIDE_PLATEAU = cle("savage_divide_plateau");
    public static final ResourceKey<Biome> WINDSWEPT_SAVAGE_DIVIDE = cle("windswept_savage_divide");
    public static final ResourceKey<Biome> MIRE = cle("mire");
    public static final ResourceKey<Biome> MOJAVE = cle("mojave");
    public static final ResourceKey<Biome> CRANBERRY_BOG = cle("cranberry_bog");
    public static final ResourceKey<Biome> FROZEN_DUNES = cle("frozen_dunes");
    public static final ResourceKey<Biome> ASH_FOREST = cle("ash_forest");
    public static final ResourceKey<Biome> RUST_PLAINS = cle("rust_plains");
    public static final ResourceKey<Biome> SKYLINE_VALLEY = cle("skyline_valley");
    public static final ResourceKey<Biome> ALIEN_REGION = cle("alien_region");

    private static ResourceKey<Biome> cle(String nom) {
        ResourceKey<Biome> cle = ResourceKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("nukacraft", nom));
        TOUTES.add(cle);
        return cle;
    }

    /** Host side: NukaCraft's data pack puts its biomes in the server's biome registry (their own spawns are not known here: none). */
    public static void enregistrer(net.minecraft.core.Registry<Biome> registre) {
        for (ResourceKey<Biome> cle : TOUTES)
            if (!registre.containsKey(cle.location()))
                net.minecraft.core.Registry.register(registre, cle.location(), new Biome(new net.minecraft.world.level.biome.MobSpawnSettings.Builder().build()));
    }

    private ModBiomes() {}
}
