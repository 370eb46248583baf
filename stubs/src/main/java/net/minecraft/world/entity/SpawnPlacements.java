// Stand-in for Minecraft's SpawnPlacements: the spawn rule of a type (here, for all: free space on solid ground).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

public final class SpawnPlacements {

    public static boolean checkSpawnRules(EntityType<?> type, Level level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        return level.getBlockState(pos.below()).getBlock().solid && !level.getBlockState(pos).getBlock().solid;
    }

    private SpawnPlacements() {}
}
