// Stand-in for DataFixerUpper's RecordCodecBuilder: one field of a record codec (its getter and its codec), and
// the group(...).apply(...) that ties the fields to the record's constructor. Held, not run.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.function.BiFunction;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> champ;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> champ) {
        this.getter = getter;
        this.champ = champ;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> champ) {
        return new RecordCodecBuilder<>(getter, champ);
    }

    /**
     * The plan is never called and the codec returned does nothing, whereas DataFixerUpper runs
     * the plan to build a codec that reads and writes the record.
     */
    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> plan) { return new Codec<>() {}; }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> plan) { return new MapCodec<>() {}; }

    private static <O> RecordCodecBuilder<O, O> entier() { return new RecordCodecBuilder<>(o -> o, null); }

    /**
     * Only the 1-, 2-, 9- and 12-field forms of group exist here; DataFixerUpper has one for every
     * count up to 16.
     */
    public static final class Instance<O> {
        public <A> P1<O, A> group(RecordCodecBuilder<O, A> a) { return new P1<>(); }

        public <A, B> P2<O, A, B> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b) { return new P2<>(); }

        public <A, B, C, D, E, G, H, I, J> P9<O, A, B, C, D, E, G, H, I, J> group(
                RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c,
                RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, G> g,
                RecordCodecBuilder<O, H> h, RecordCodecBuilder<O, I> i, RecordCodecBuilder<O, J> j) {
            return new P9<>();
        }

        public <A, B, C, D, E, G, H, I, J, K, L, M> P12<O, A, B, C, D, E, G, H, I, J, K, L, M> group(
                RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c,
                RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, G> g,
                RecordCodecBuilder<O, H> h, RecordCodecBuilder<O, I> i, RecordCodecBuilder<O, J> j,
                RecordCodecBuilder<O, K> k, RecordCodecBuilder<O, L> l, RecordCodecBuilder<O, M> m) {
            return new P12<>();
        }
    }

    public static final class P1<O, A> {
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function<A, O> f) { return entier(); }
    }

    public static final class P2<O, A, B> {
        public RecordCodecBuilder<O, O> apply(Instance<O> i, BiFunction<A, B, O> f) { return entier(); }
    }

    public static final class P9<O, A, B, C, D, E, G, H, I, J> {
        public RecordCodecBuilder<O, O> apply(Instance<O> i, F9<A, B, C, D, E, G, H, I, J, O> f) { return entier(); }
    }

    public static final class P12<O, A, B, C, D, E, G, H, I, J, K, L, M> {
        public RecordCodecBuilder<O, O> apply(Instance<O> i, F12<A, B, C, D, E, G, H, I, J, K, L, M, O> f) { return entier(); }
    }

    public interface F9<A, B, C, D, E, G, H, I, J, R> {
        R apply(A a, B b, C c, D d, E e, G g, H h, I i, J j);
    }

    public interface F12<A, B, C, D, E, G, H, I, J, K, L, M, R> {
        R apply(A a, B b, C c, D d, E e, G g, H h, I i, J j, K k, L l, M m);
    }
}
