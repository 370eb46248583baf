// Stand-in for NukaCraft's C2SAllocateSpecialPointPacket: the client spends one unspent point on a stat.
package com.gartevan.nukacraft.common.network.packets;

import com.gartevan.nukacraft.common.capabilities.special.SpecialData;
import com.gartevan.nukacraft.common.capabilities.special.SpecialStat;
import com.gartevan.nukacraft.common.registry.ModAttachments;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record C2SAllocateSpecialPointPacket(SpecialStat stat) implements CustomPacketPayload {
    public static final Type<C2SAllocateSpecialPointPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("nukacraft", "allocate_special_point"));

    @Override
    public Type<C2SAllocateSpecialPointPacket> type() { return TYPE; }

    // One point moves from the unspent pool to the stat, up to 10.
    public static void handle(C2SAllocateSpecialPointPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            SpecialData d = context.player().getData(ModAttachments.SPECIAL);
            if (d.getAvailablePoints() <= 0 || d.getStatValue(packet.stat) >= 10) return;
            d.setStatValue(packet.stat, d.getStatValue(packet.stat) + 1);
            d.setAvailablePoints(d.getAvailablePoints() - 1);
        });
    }
}
