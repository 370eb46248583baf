// Stand-in for DataFixerUpper's Codec: the shape of a value's encoding. The stand-in server keeps its data in
// memory, so codecs are held, not run.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface Codec<A> {
    Codec<String> STRING = new Codec<>() {};
    Codec<Integer> INT = new Codec<>() {};
    Codec<Long> LONG = new Codec<>() {};
    Codec<Boolean> BOOL = new Codec<>() {};

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> cles, Codec<V> valeurs) { return new Codec<>() {}; }

    default Codec<List<A>> listOf() { return new Codec<>() {}; }

    default MapCodec<A> fieldOf(String nom) { return new MapCodec<>() {}; }

    default MapCodec<A> optionalFieldOf(String nom, A defaut) { return new MapCodec<>() {}; }
}
