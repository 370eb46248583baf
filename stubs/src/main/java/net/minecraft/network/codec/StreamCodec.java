// Stand-in for Minecraft's StreamCodec: how a payload crosses the network. The stand-in has no network, so it is
// held, not run.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {

    /** The codec of a payload with no content: always the same value. */
    static <B, V> StreamCodec<B, V> unit(V valeur) { return new StreamCodec<>() {}; }
}
