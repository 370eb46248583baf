// Stand-in for Minecraft's MobSpawnSettings: a biome's weighted spawn lists, by mob category.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.random.Weight;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {

    private final Map<MobCategory, WeightedRandomList<SpawnerData>> spawners;

    private MobSpawnSettings(Map<MobCategory, WeightedRandomList<SpawnerData>> spawners) { this.spawners = spawners; }

    public WeightedRandomList<SpawnerData> getMobs(MobCategory c) { return spawners.getOrDefault(c, WeightedRandomList.create(List.of())); }

    /** One entry of a spawn list: a type, its weight and its group size. */
    public static class SpawnerData {
        /** Held, not run (see Codec). */
        public static final Codec<SpawnerData> CODEC = new Codec<>() {};
        public final EntityType<?> type;
        public final int minCount, maxCount;
        private final Weight weight;

        public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
            // Stored as given; vanilla SpawnerData puts the pig in place of any type whose
            // category is MISC.
            this.type = type;
            this.weight = Weight.of(weight);
            this.minCount = minCount;
            this.maxCount = maxCount;
        }

        public Weight getWeight() { return weight; }

        @Override
        public String toString() { return type + "*(" + minCount + "-" + maxCount + "):" + weight.asInt(); }
    }

    public static class Builder {
        private final Map<MobCategory, List<SpawnerData>> lists = new EnumMap<>(MobCategory.class);

        public Builder addSpawn(MobCategory c, SpawnerData d) {
            lists.computeIfAbsent(c, k -> new ArrayList<>()).add(d);
            return this;
        }

        public MobSpawnSettings build() {
            Map<MobCategory, WeightedRandomList<SpawnerData>> m = new EnumMap<>(MobCategory.class);
            lists.forEach((c, l) -> m.put(c, WeightedRandomList.create(l)));
            return new MobSpawnSettings(m);
        }
    }
}
