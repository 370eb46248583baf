// Stand-in for Minecraft's BlockHitResult: the block (and face) a look hit, or a miss.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {

    private final Direction face;
    private final BlockPos pos;
    private final boolean miss, inside;

    private BlockHitResult(boolean miss, Vec3 location, Direction face, BlockPos pos, boolean inside) {
        super(location);
        this.miss = miss;
        this.face = face;
        this.pos = pos;
        this.inside = inside;
    }

    public BlockHitResult(Vec3 location, Direction face, BlockPos pos, boolean inside) { this(false, location, face, pos, inside); }

    public static BlockHitResult miss(Vec3 location, Direction face, BlockPos pos) { return new BlockHitResult(true, location, face, pos, false); }

    public BlockPos getBlockPos() { return pos; }

    public Direction getDirection() { return face; }

    public boolean isInside() { return inside; }

    @Override
    public Type getType() { return miss ? Type.MISS : Type.BLOCK; }
}
