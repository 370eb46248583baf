// Stand-in for Minecraft's RandomSource: a seedable source of random numbers.
package net.minecraft.util;

import java.util.Random;

/**
 * This stub lacks nextLong, nextBoolean and Minecraft's other RandomSource methods.
 */
public interface RandomSource {

    int nextInt(int bound);

    double nextDouble();

    float nextFloat();

    static RandomSource create() { return create(new Random().nextLong()); }

    static RandomSource create(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            public int nextInt(int bound) { return r.nextInt(bound); }
            public double nextDouble() { return r.nextDouble(); }
            public float nextFloat() { return r.nextFloat(); }
        };
    }
}
