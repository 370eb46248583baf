// Stand-in for Minecraft's BlockHitResult: the block a look hit, or a miss.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {

    private final BlockPos pos;
    private final boolean miss;

    /**
     * Location, face and inside are dropped; only the position is kept.
     */
    public BlockHitResult(Vec3 location, Direction face, BlockPos pos, boolean inside) { this(pos, false); }

    private BlockHitResult(BlockPos pos, boolean miss) {
        this.pos = pos;
        this.miss = miss;
    }

    public static BlockHitResult miss(Vec3 location, Direction face, BlockPos pos) { return new BlockHitResult(pos, true); }

    public BlockPos getBlockPos() { return pos; }

    @Override
    public Type getType() { return miss ? Type.MISS : Type.BLOCK; }
}
