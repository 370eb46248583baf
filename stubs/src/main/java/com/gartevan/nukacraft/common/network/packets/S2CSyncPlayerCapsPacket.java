// Stand-in for NukaCraft's S2CSyncPlayerCapsPacket: the player's caps count sent to the client.
package com.gartevan.nukacraft.common.network.packets;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record S2CSyncPlayerCapsPacket(int caps) implements CustomPacketPayload {
    public static final Type<S2CSyncPlayerCapsPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("nukacraft", "sync_player_caps"));

    @Override
    public Type<S2CSyncPlayerCapsPacket> type() { return TYPE; }
}
