// Stand-in for Minecraft's BlockEntity: the extra state of a block at a position (a chest's contents).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {

    protected final BlockPos worldPosition;

    public BlockEntity(BlockPos pos, BlockState state) { worldPosition = pos; }
}
