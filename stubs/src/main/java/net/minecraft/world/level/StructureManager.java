// Stand-in for Minecraft's StructureManager: which structures stand where; each placed structure covers one box, set in the map.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;

public class StructureManager {

    /** The placed structures and the box each covers. */
    public final Map<Structure, AABB> placed = new HashMap<>();

    /** The structures covering the position, each with the key of its start chunk. */
    public Map<Structure, LongSet> getAllStructuresAt(BlockPos p) {
        Map<Structure, LongSet> m = new HashMap<>();
        placed.forEach((s, b) -> {
            if (b.intersects(new AABB(p))) m.put(s, new LongOpenHashSet(new long[] {new ChunkPos(BlockPos.containing(b.minX, b.minY, b.minZ)).toLong()}));
        });
        return m;
    }

    public StructureStart getStructureWithPieceAt(BlockPos p, Structure s) {
        AABB b = placed.get(s);
        return b != null && b.intersects(new AABB(p)) ? new StructureStart(s) : StructureStart.INVALID_START;
    }
}
