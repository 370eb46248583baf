// Stand-in for NukaCraft's PerkData: a player's rank in each perk.
package com.gartevan.nukacraft.common.capabilities.special;

import java.util.EnumMap;
import java.util.Map;

public class PerkData {
    private final Map<PerkType, Integer> ranks = new EnumMap<>(PerkType.class);

    public Map<PerkType, Integer> getPerkRanks() { return ranks; }

    public int getPerkRank(PerkType perk) { return ranks.getOrDefault(perk, 0); }
}
