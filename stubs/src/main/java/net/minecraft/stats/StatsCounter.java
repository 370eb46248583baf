// Stand-in for Minecraft's StatsCounter: a player's statistic values (0 until counted).
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

public class StatsCounter {
    private final Map<Stat<?>, Integer> valeurs = new HashMap<>();

    public void increment(Player player, Stat<?> stat, int amount) {
        setValue(player, stat, (int) Math.min((long) getValue(stat) + amount, Integer.MAX_VALUE));
    }

    public void setValue(Player player, Stat<?> stat, int value) { valeurs.put(stat, value); }

    public int getValue(Stat<?> stat) { return valeurs.getOrDefault(stat, 0); }
}
