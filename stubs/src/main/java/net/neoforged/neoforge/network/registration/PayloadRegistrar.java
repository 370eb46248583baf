// Stand-in for NeoForge's PayloadRegistrar: registers payload types under one version.
package net.neoforged.neoforge.network.registration;

import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private final String version;
    private final Map<ResourceLocation, String> canaux;

    public PayloadRegistrar(String version, Map<ResourceLocation, String> canaux) {
        this.version = version;
        this.canaux = canaux;
    }

    /** A server-to-client payload: its handler runs on the client, so only the channel is kept. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        canaux.put(type.id(), version);
        return this;
    }
}
