// Stand-in for Minecraft's StructureStart: one placed structure, or the invalid start when none.
package net.minecraft.world.level.levelgen.structure;

public record StructureStart(Structure structure) {

    public static final StructureStart INVALID_START = new StructureStart(null);

    public boolean isValid() { return structure != null; }
}
