// Stand-in for Minecraft's Weight: the weight of an entry of a weighted list.
package net.minecraft.util.random;

public record Weight(int asInt) {

    public static Weight of(int w) { return new Weight(w); }
}
