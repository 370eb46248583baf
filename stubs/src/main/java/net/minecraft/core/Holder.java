// Stand-in for Minecraft's Holder: a registry entry known by its key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {

    T value();

    boolean is(ResourceKey<T> key);

    /** A key and its value, equal to any other reference of that key (the value may be null when only the key is known here, e.g. a parsed enchantment). */
    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
        @Override public boolean is(ResourceKey<T> k) { return key.equals(k); }

        @Override public boolean equals(Object o) { return o instanceof Reference<?> r && key.equals(r.key); }

        @Override public int hashCode() { return key.hashCode(); }
    }
}
