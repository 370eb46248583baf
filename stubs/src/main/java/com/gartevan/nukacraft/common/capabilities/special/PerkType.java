// Stand-in for NukaCraft's PerkType: a few perks, each with its stat, max rank and level per rank.
package com.gartevan.nukacraft.common.capabilities.special;

import static com.gartevan.nukacraft.common.capabilities.special.SpecialStat.*;

public enum PerkType {
    IRON_FIST(STRENGTH, 3, 1, null),
    STEADY_HAND(PERCEPTION, 3, 2, AGILITY),
    TOUGHNESS(ENDURANCE, 3, 1, null),
    CAP_COLLECTOR(CHARISMA, 3, 2, LUCK),
    HACKER(INTELLIGENCE, 2, 3, null),
    ACTION_BOY(AGILITY, 2, 3, ENDURANCE),
    SCROUNGER(LUCK, 3, 1, null);

    public final SpecialStat stat, secondaryStat;
    public final int maxRank;
    private final int baseLevel;

    PerkType(SpecialStat stat, int maxRank, int baseLevel, SpecialStat secondaryStat) {
        this.stat = stat;
        this.maxRank = maxRank;
        this.baseLevel = baseLevel;
        this.secondaryStat = secondaryStat;
    }

    public boolean hasSecondaryStat() { return secondaryStat != null; }

    // Each rank asks two more points of the primary stat, and one more of the secondary.
    public int getRequiredLevelForRank(int rank) { return baseLevel + 2 * (rank - 1); }

    public int getSecondaryLevelForRank(int rank) { return rank; }
}
