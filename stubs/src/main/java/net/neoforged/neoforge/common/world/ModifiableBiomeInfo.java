// Stand-in for NeoForge's ModifiableBiomeInfo: a biome's settings as the biome modifiers left them (here, its
// mob spawns).
package net.neoforged.neoforge.common.world;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;

public class ModifiableBiomeInfo {
    private BiomeInfo info;

    public ModifiableBiomeInfo(BiomeInfo original) { info = original; }

    public BiomeInfo get() { return info; }

    /** Host side: runs every modifier on a copy of the settings, phase by phase, then keeps the result. */
    public void applyBiomeModifications(Holder<Biome> biome, List<BiomeModifier> modificateurs) {
        BiomeInfo.Builder copie = new BiomeInfo.Builder(info);
        for (BiomeModifier.Phase phase : BiomeModifier.Phase.values())
            for (BiomeModifier m : modificateurs) m.modify(biome, phase, copie);
        info = copie.build();
    }

    public record BiomeInfo(MobSpawnSettings mobSpawnSettings) {

        public static class Builder {
            private final MobSpawnSettingsBuilder apparitions;

            public Builder(BiomeInfo original) { apparitions = new MobSpawnSettingsBuilder(original.mobSpawnSettings()); }

            public MobSpawnSettingsBuilder getMobSpawnSettings() { return apparitions; }

            public BiomeInfo build() { return new BiomeInfo(apparitions.build()); }
        }
    }
}
