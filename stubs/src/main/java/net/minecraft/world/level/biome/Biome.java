// Stand-in for Minecraft's Biome (with NeoForge's modifiable info): a biome and its mob spawn lists.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;

import net.minecraft.core.HolderSet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;

public class Biome {

    /** Held, not run (see Codec). */
    public static final Codec<HolderSet<Biome>> LIST_CODEC = new Codec<>() {};

    private final ModifiableBiomeInfo info;

    public Biome(MobSpawnSettings spawns) { info = new ModifiableBiomeInfo(new ModifiableBiomeInfo.BiomeInfo(spawns)); }

    /** Vanilla plains, with its creatures. */
    public static Biome plains() {
        // Only the four farm animals, all CREATURE; vanilla plains also spawns horses, donkeys,
        // rabbits and the usual monsters.
        MobSpawnSettings.Builder b = new MobSpawnSettings.Builder();
        b.addSpawn(MobCategory.CREATURE, new MobSpawnSettings.SpawnerData(EntityType.SHEEP, 12, 4, 4));
        b.addSpawn(MobCategory.CREATURE, new MobSpawnSettings.SpawnerData(EntityType.PIG, 10, 4, 4));
        b.addSpawn(MobCategory.CREATURE, new MobSpawnSettings.SpawnerData(EntityType.CHICKEN, 10, 4, 4));
        b.addSpawn(MobCategory.CREATURE, new MobSpawnSettings.SpawnerData(EntityType.COW, 8, 4, 4));
        return new Biome(b.build());
    }

    public ModifiableBiomeInfo modifiableBiomeInfo() { return info; }

    public MobSpawnSettings getMobSettings() { return info.get().mobSpawnSettings(); }
}
