// Stand-in for Minecraft's StatType: a family of statistics (e.g. the custom ones, keyed by id).
package net.minecraft.stats;

public class StatType<T> {

    public Stat<T> get(T value) { return new Stat<>(this, value); }
}
