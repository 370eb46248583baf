// Stand-in for TerraBlender's registry of regions.
package terrablender.api;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;

public final class Regions {

    private static final List<Region> REGIONS = new ArrayList<>();

    public static void register(Region region) { REGIONS.add(region); }

    /** The regions registered for one dimension, in registration order. */
    public static List<Region> get(RegionType type) {
        return REGIONS.stream().filter(r -> r.getType() == type).toList();
    }

    /** The region's biome placements, as TerraBlender takes them when the world's biome source is built. */
    public static List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> place(Region region) {
        List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> placements = new ArrayList<>();
        region.addBiomes(new Registry<>(Registries.BIOME), placements::add);
        return placements;
    }

    private Regions() {}
}
