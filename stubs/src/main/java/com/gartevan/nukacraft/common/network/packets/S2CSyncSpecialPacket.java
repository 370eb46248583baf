// Stand-in for NukaCraft's S2CSyncSpecialPacket: a copy of the player's stats, taken when it is built.
package com.gartevan.nukacraft.common.network.packets;

import com.gartevan.nukacraft.common.capabilities.special.ISpecialData;
import com.gartevan.nukacraft.common.capabilities.special.SpecialStat;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record S2CSyncSpecialPacket(Map<SpecialStat, Integer> stats) implements CustomPacketPayload {
    public static final Type<S2CSyncSpecialPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("nukacraft", "sync_special"));

    public S2CSyncSpecialPacket(ISpecialData data) { this(copie(data)); }

    private static Map<SpecialStat, Integer> copie(ISpecialData data) {
        Map<SpecialStat, Integer> m = new EnumMap<>(SpecialStat.class);
        for (SpecialStat s : SpecialStat.values()) m.put(s, data.getStatValue(s));
        return m;
    }

    @Override
    public Type<S2CSyncSpecialPacket> type() { return TYPE; }
}
