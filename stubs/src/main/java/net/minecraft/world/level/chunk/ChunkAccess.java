// Stand-in for Minecraft's ChunkAccess: a chunk of the level, with the positions of its block entities.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public class ChunkAccess {

    private final ChunkPos pos;
    private final Set<BlockPos> blockEntities;

    public ChunkAccess(ChunkPos pos, List<BlockPos> blockEntities) {
        this.pos = pos;
        this.blockEntities = Set.copyOf(blockEntities);
    }

    public ChunkPos getPos() { return pos; }

    public Set<BlockPos> getBlockEntitiesPos() { return blockEntities; }
}
