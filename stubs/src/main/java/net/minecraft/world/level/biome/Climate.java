// Stand-in for Minecraft's Climate: the noise point a biome is placed at.
package net.minecraft.world.level.biome;

public final class Climate {

    /** One point of the climate space (temperature, humidity, continentalness, erosion, depth, weirdness). */
    public record ParameterPoint(float temperature, float humidity, float continentalness, float erosion,
                                 float depth, float weirdness) {
    }

    private Climate() {}
}
