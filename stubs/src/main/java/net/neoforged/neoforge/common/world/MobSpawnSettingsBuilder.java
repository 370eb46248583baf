// Stand-in for NeoForge's MobSpawnSettingsBuilder: a biome's spawn lists, copied so that modifiers may edit them.
package net.neoforged.neoforge.common.world;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.MobSpawnSettings;

public class MobSpawnSettingsBuilder {
    private final Map<MobCategory, List<MobSpawnSettings.SpawnerData>> listes = new EnumMap<>(MobCategory.class);

    public MobSpawnSettingsBuilder(MobSpawnSettings original) {
        for (MobCategory c : MobCategory.values()) listes.put(c, new ArrayList<>(original.getMobs(c).unwrap()));
    }

    /** The editable spawn list of a category. */
    public List<MobSpawnSettings.SpawnerData> getSpawner(MobCategory categorie) { return listes.get(categorie); }

    public MobSpawnSettings build() {
        MobSpawnSettings.Builder b = new MobSpawnSettings.Builder();
        listes.forEach((c, l) -> l.forEach(d -> b.addSpawn(c, d)));
        return b.build();
    }
}
