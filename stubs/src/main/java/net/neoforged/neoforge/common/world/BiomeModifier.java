// Stand-in for NeoForge's BiomeModifier: a data-driven change to the biomes, applied phase by phase at server start.
package net.neoforged.neoforge.common.world;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public interface BiomeModifier {

    void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder);

    /** The codec registered for this modifier's "type". */
    MapCodec<? extends BiomeModifier> codec();

    /** The phases, in the order they are applied. */
    enum Phase { BEFORE_EVERYTHING, ADD, REMOVE, MODIFY, AFTER_EVERYTHING }
}
