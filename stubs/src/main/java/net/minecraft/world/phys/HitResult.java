// Stand-in for Minecraft's HitResult: what a look or a shot hit.
package net.minecraft.world.phys;

public abstract class HitResult {

    public enum Type { MISS, BLOCK, ENTITY }

    public abstract Type getType();
}
