// Stand-in for NeoForge's PacketDistributor: there is no client, so each payload sent is kept, with its player.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {

    /** A payload sent to a player. */
    public record Envoi(ServerPlayer joueur, CustomPacketPayload charge) {
    }

    /** Everything sent during the run, in order. */
    public static final List<Envoi> ENVOYES = Collections.synchronizedList(new ArrayList<>());

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ENVOYES.add(new Envoi(player, payload));
        for (CustomPacketPayload p : payloads) ENVOYES.add(new Envoi(player, p));
    }

    private PacketDistributor() {}
}
