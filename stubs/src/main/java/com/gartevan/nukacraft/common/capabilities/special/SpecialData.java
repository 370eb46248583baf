// Stand-in for NukaCraft's SpecialData: the stats (1 each at first), unspent points, initialised flag, highest level.
package com.gartevan.nukacraft.common.capabilities.special;

import java.util.Arrays;

public class SpecialData implements ISpecialData {
    private final int[] stats = new int[SpecialStat.values().length];
    private int availablePoints, highestLevelReached = 1;
    private boolean initialized;

    public SpecialData() { Arrays.fill(stats, 1); }

    public int getStatValue(SpecialStat stat) { return stats[stat.ordinal()]; }

    public void setStatValue(SpecialStat stat, int value) { stats[stat.ordinal()] = value; }

    public int getAvailablePoints() { return availablePoints; }

    public void setAvailablePoints(int points) { availablePoints = points; }

    public boolean isInitialized() { return initialized; }

    public void setInitialized(boolean initialized) { this.initialized = initialized; }

    public int getHighestLevelReached() { return highestLevelReached; }

    // No derived stats are cached here, so there is nothing to drop.
    public void invalidateCES() {}
}
