// Stand-in for Minecraft's ChunkAccess: a chunk of the level, with the positions of its block entities.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

public class ChunkAccess {

    private final Set<BlockPos> blockEntities;

    public ChunkAccess(List<BlockPos> blockEntities) { this.blockEntities = Set.copyOf(blockEntities); }

    public Set<BlockPos> getBlockEntitiesPos() { return blockEntities; }
}
