/*
 * Defines a TerraBlender overworld region that reuses the vanilla overworld climate layout but
 * swaps selected vanilla biomes for mod biomes. The region is built with a name and weight, and
 * TerraBlender later calls addBiomes to collect its climate-point-to-biome pairs through the
 * mapper.
 */
package com.gartevan.nukablend.common;

import com.mojang.datafixers.util.Pair;
import com.gartevan.nukacraft.common.foundation.generation.registry.ModBiomes;

import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;

import terrablender.api.Region;
import terrablender.api.RegionType;

public class NukaRegion extends Region
{
    public NukaRegion(ResourceLocation name, int weight)
    {
        // The region type is fixed to the overworld; only the name and weight come from the
        // caller, and the weight sets how often this region is picked relative to other regions.
        super(name, RegionType.OVERWORLD, weight);
    }

    @Override
    public void addBiomes(Registry<Biome> registry, Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mapper)
    {
        // Each vanilla overworld climate point is passed to mapper with its biome, swapped if the
        // builder has a replacement, so replaced biomes appear exactly where the vanilla ones
        // would; unlisted biomes such as JUNGLE stay vanilla.
        addModifiedVanillaOverworldBiomes(mapper, builder ->
        {
            builder.replaceBiome(Biomes.OCEAN, ModBiomes.GLOW_SEA);
            builder.replaceBiome(Biomes.DEEP_OCEAN, ModBiomes.GLOW_SEA_ABYSS);
            builder.replaceBiome(Biomes.SUNFLOWER_PLAINS, ModBiomes.POISON_VALLEY);
            builder.replaceBiome(Biomes.BADLANDS, ModBiomes.ASH_HEAP);
            builder.replaceBiome(Biomes.TAIGA, ModBiomes.PERMAFROST);
            builder.replaceBiome(Biomes.SNOWY_PLAINS, ModBiomes.GLOW_ICE);
            builder.replaceBiome(Biomes.SNOWY_TAIGA, ModBiomes.PERMAFROST_FOREST);
            builder.replaceBiome(Biomes.FOREST, ModBiomes.SAVAGE_DIVIDE);
            builder.replaceBiome(Biomes.FROZEN_RIVER, ModBiomes.FROSTED_RUSTED_CREEK);
            builder.replaceBiome(Biomes.SNOWY_SLOPES, ModBiomes.SNOWY_SAVAGE_DIVIDE);
            builder.replaceBiome(Biomes.SAVANNA_PLATEAU, ModBiomes.SAVAGE_DIVIDE_PLATEAU);
            builder.replaceBiome(Biomes.WINDSWEPT_HILLS, ModBiomes.WINDSWEPT_SAVAGE_DIVIDE);
            builder.replaceBiome(Biomes.MANGROVE_SWAMP, ModBiomes.MIRE);
            builder.replaceBiome(Biomes.DESERT, ModBiomes.MOJAVE);
            builder.replaceBiome(Biomes.SWAMP, ModBiomes.CRANBERRY_BOG);
            builder.replaceBiome(Biomes.SNOWY_BEACH, ModBiomes.FROZEN_DUNES);
            builder.replaceBiome(Biomes.OLD_GROWTH_PINE_TAIGA, ModBiomes.ASH_FOREST);
            builder.replaceBiome(Biomes.PLAINS, ModBiomes.RUST_PLAINS);
            builder.replaceBiome(Biomes.MEADOW, ModBiomes.SKYLINE_VALLEY);


            // This call sits inside the builder callback, so it runs when this region's biome list
            // is built rather than when the region is constructed.
            ModBiomes.ALIEN_REGION.registry();

        });
    }
}
