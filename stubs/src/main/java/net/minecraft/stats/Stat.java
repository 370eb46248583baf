// Stand-in for Minecraft's Stat: one statistic, a type and a value (equal when both are).
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
}
