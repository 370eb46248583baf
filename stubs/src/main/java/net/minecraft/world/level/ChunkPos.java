// Stand-in for Minecraft's ChunkPos: a 16x16 column of the level, keyed by a long.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {

    public final int x, z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }

    /** From a key made by toLong. */
    public ChunkPos(long key) { this((int) key, (int) (key >>> 32)); }

    public static long asLong(int x, int z) { return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32; }

    public long toLong() { return asLong(x, z); }

    public int getMinBlockX() { return x << 4; }

    public int getMinBlockZ() { return z << 4; }

    public int getMaxBlockX() { return (x << 4) + 15; }

    public int getMaxBlockZ() { return (z << 4) + 15; }

    public BlockPos getWorldPosition() { return new BlockPos(getMinBlockX(), 0, getMinBlockZ()); }

    @Override
    public boolean equals(Object o) { return o instanceof ChunkPos p && p.x == x && p.z == z; }

    /**
     * This stub hashes the packed long, while Minecraft's ChunkPos mixes x and z with its own
     * formula, so the hash values differ.
     */
    @Override
    public int hashCode() { return Long.hashCode(toLong()); }

    @Override
    public String toString() { return "[" + x + ", " + z + "]"; }
}
