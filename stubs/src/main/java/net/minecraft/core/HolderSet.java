// Stand-in for Minecraft's HolderSet: a set of registry entries (e.g. the biomes a modifier names).
package net.minecraft.core;

import java.util.List;

public record HolderSet<T>(List<Holder<T>> holders) {

    public static <T> HolderSet<T> direct(List<Holder<T>> holders) { return new HolderSet<>(List.copyOf(holders)); }

    public boolean contains(Holder<T> holder) { return holders.contains(holder); }
}
