// Stand-in for NukaCraft's SpecialStat: the seven S.P.E.C.I.A.L. stats.
package com.gartevan.nukacraft.common.capabilities.special;

public enum SpecialStat { STRENGTH, PERCEPTION, ENDURANCE, CHARISMA, INTELLIGENCE, AGILITY, LUCK }
