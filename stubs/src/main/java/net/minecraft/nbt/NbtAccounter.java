// Stand-in for Minecraft's NbtAccounter: the read-size limit, not enforced here.
package net.minecraft.nbt;

public class NbtAccounter {

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(); }
}
