// Stand-in for DataFixerUpper's MapCodec: a codec for named fields (held, not run).
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

public abstract class MapCodec<A> {

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> vers, Function<? super S, ? extends A> depuis) {
        return new MapCodec<>() {};
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }
}
