// Stand-in for Minecraft's BlockEntity: the extra state of a block at a position (a chest's contents).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {

    protected final BlockPos worldPosition;
    private BlockState state;
    protected Level level;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos;
        this.state = state;
    }

    public BlockPos getBlockPos() { return worldPosition; }

    public BlockState getBlockState() { return state; }

    public void setBlockState(BlockState state) { this.state = state; }

    public Level getLevel() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public void setChanged() { }
}
