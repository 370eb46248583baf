// Stand-in for NukaCraft's ISpecialData: a player's S.P.E.C.I.A.L. as the mods write and read it.
package com.gartevan.nukacraft.common.capabilities.special;

public interface ISpecialData {
    int getStatValue(SpecialStat stat);

    void setStatValue(SpecialStat stat, int value);

    void setAvailablePoints(int points);

    void setInitialized(boolean initialized);

    void invalidateCES();
}
