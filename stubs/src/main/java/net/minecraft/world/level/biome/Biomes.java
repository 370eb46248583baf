// Stand-in for Minecraft's Biomes: the vanilla overworld biome keys, each with the climate point the stand-in places it at.
package net.minecraft.world.level.biome;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {

    /** The vanilla overworld, one climate point a biome (the stand-in's placement). */
    public static final Map<ResourceKey<Biome>, Climate.ParameterPoint> OVERWORLD = new LinkedHashMap<>();

    public static final ResourceKey<Biome> PLAINS = register("plains", 0.5f, 0.0f, 0.3f);
    public static final ResourceKey<Biome> DESERT = register("desert", 1.0f, -1.0f, 0.3f);
    public static final ResourceKey<Biome> FOREST = register("forest", 0.2f, 0.3f, 0.3f);
    public static final ResourceKey<Biome> TAIGA = register("taiga", -0.3f, 0.3f, 0.3f);
    public static final ResourceKey<Biome> SNOWY_PLAINS = register("snowy_plains", -0.8f, 0.0f, 0.3f);
    public static final ResourceKey<Biome> SNOWY_TAIGA = register("snowy_taiga", -0.8f, 0.4f, 0.3f);
    public static final ResourceKey<Biome> SWAMP = register("swamp", 0.4f, 0.8f, 0.1f);
    public static final ResourceKey<Biome> MANGROVE_SWAMP = register("mangrove_swamp", 0.8f, 0.8f, 0.1f);
    public static final ResourceKey<Biome> SNOWY_BEACH = register("snowy_beach", -0.8f, 0.0f, -0.1f);
    public static final ResourceKey<Biome> OCEAN = register("ocean", 0.3f, 0.0f, -0.6f);
    public static final ResourceKey<Biome> DEEP_OCEAN = register("deep_ocean", 0.3f, 0.0f, -1.0f);
    public static final ResourceKey<Biome> SUNFLOWER_PLAINS = register("sunflower_plains", 0.5f, 0.1f, 0.3f);
    public static final ResourceKey<Biome> BADLANDS = register("badlands", 1.0f, -0.8f, 0.5f);
    public static final ResourceKey<Biome> FROZEN_RIVER = register("frozen_river", -0.9f, 0.0f, -0.2f);
    public static final ResourceKey<Biome> SAVANNA_PLATEAU = register("savanna_plateau", 0.9f, -0.5f, 0.6f);
    public static final ResourceKey<Biome> WINDSWEPT_HILLS = register("windswept_hills", 0.0f, 0.0f, 0.8f);
    public static final ResourceKey<Biome> MEADOW = register("meadow", 0.3f, 0.2f, 0.7f);
    public static final ResourceKey<Biome> OLD_GROWTH_PINE_TAIGA = register("old_growth_pine_taiga", -0.3f, 0.6f, 0.3f);
    public static final ResourceKey<Biome> SNOWY_SLOPES = register("snowy_slopes", -0.8f, 0.2f, 0.8f);

    private static ResourceKey<Biome> register(String nom, float temperature, float humidite, float continentalite) {
        ResourceKey<Biome> cle = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(nom));
        // Erosion, depth and weirdness are all 0, and each biome gets one point, while vanilla
        // places overworld biomes over ranges of all six parameters.
        OVERWORLD.put(cle, new Climate.ParameterPoint(temperature, humidite, continentalite, 0f, 0f, 0f));
        return cle;
    }

    private Biomes() {}
}
