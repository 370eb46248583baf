// Stand-in for TerraBlender's Region: a weighted set of biome placements that a mod adds to a dimension.
package terrablender.api;

import com.mojang.datafixers.util.Pair;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;

public abstract class Region {

    private final ResourceLocation name;
    private final RegionType type;
    private final int weight;

    public Region(ResourceLocation name, RegionType type, int weight) {
        this.name = name;
        this.type = type;
        this.weight = weight;
    }

    public ResourceLocation getName() { return name; }

    public RegionType getType() { return type; }

    public int getWeight() { return weight; }

    /** Hands each of the region's climate points, with the biome placed there, to the mapper. */
    public void addBiomes(Registry<Biome> registry, Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mapper) {
    }

    /**
     * The vanilla overworld placement, with the replacements the builder collects: the points of a
     * replaced vanilla biome go to its replacement, the other biomes keep their points.
     */
    protected void addModifiedVanillaOverworldBiomes(Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mapper,
                                                     Consumer<ModifiedVanillaOverworldBuilder> onModify) {
        ModifiedVanillaOverworldBuilder builder = new ModifiedVanillaOverworldBuilder();
        onModify.accept(builder);
        for (Map.Entry<ResourceKey<Biome>, Climate.ParameterPoint> vanilla : Biomes.OVERWORLD.entrySet()) {
            mapper.accept(Pair.of(vanilla.getValue(), builder.replacements.getOrDefault(vanilla.getKey(), vanilla.getKey())));
        }
    }

    /** Collects vanilla-to-mod biome replacements, one for each vanilla biome: a later one replaces an earlier. */
    public static class ModifiedVanillaOverworldBuilder {
        private final Map<ResourceKey<Biome>, ResourceKey<Biome>> replacements = new java.util.HashMap<>();

        public void replaceBiome(ResourceKey<Biome> from, ResourceKey<Biome> to) {
            replacements.put(from, to);
        }
    }
}
