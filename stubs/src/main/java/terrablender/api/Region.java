// Stand-in for TerraBlender's Region: a weighted set of biome placements that a mod adds to a dimension.
package terrablender.api;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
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
     * The vanilla overworld placement, with the replacements the builder collects: each point of a
     * replaced vanilla biome goes to each of its replacements, the other biomes keep their points.
     */
    protected void addModifiedVanillaOverworldBiomes(Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mapper,
                                                     Consumer<ModifiedVanillaOverworldBuilder> onModify) {
        ModifiedVanillaOverworldBuilder builder = new ModifiedVanillaOverworldBuilder();
        onModify.accept(builder);
        for (Map.Entry<ResourceKey<Biome>, Climate.ParameterPoint> vanilla : Biomes.OVERWORLD.entrySet()) {
            List<ResourceKey<Biome>> remplacants = builder.replacements.getOrDefault(vanilla.getKey(), List.of(vanilla.getKey()));
            for (ResourceKey<Biome> biome : remplacants)
                mapper.accept(Pair.of(vanilla.getValue(), biome));
        }
    }

    /** Collects vanilla-to-mod biome replacements. */
    public static class ModifiedVanillaOverworldBuilder {
        private final Map<ResourceKey<Biome>, List<ResourceKey<Biome>>> replacements = new java.util.LinkedHashMap<>();

        public void replaceBiome(ResourceKey<Biome> from, ResourceKey<Biome> to) {
            replacements.computeIfAbsent(from, k -> new ArrayList<>()).add(to);
        }
    }
}
