// Stand-in for Minecraft's WeightedRandomList: an unmodifiable list of weighted entries.
package net.minecraft.util.random;

import java.util.List;

public record WeightedRandomList<E>(List<E> unwrap) {

    public static <E> WeightedRandomList<E> create(List<E> items) { return new WeightedRandomList<>(List.copyOf(items)); }
}
