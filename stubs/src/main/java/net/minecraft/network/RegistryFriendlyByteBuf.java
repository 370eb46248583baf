// Stand-in for Minecraft's RegistryFriendlyByteBuf: the buffer play payloads are written to (never filled here).
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
