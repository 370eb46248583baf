package fr.almevik.rp;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;

/**
 * Notre table de faune : les bêtes (catégorie CREATURE) des biomes nommés, à la place de celles
 * que le jar de NukaCraft leur donne. C'est dans cette table que Faune tire ses apparitions,
 * pondérées par faune.poids et faune.poids_nuit.
 *
 * Le JSON (data/almevik/neoforge/biome_modifier/table_de_faune.json) :
 *   "biomes"    ... les biomes visés (liste d'identifiants ou étiquette "#...") ;
 *   "creatures" ... les entrées d'apparition : type, weight, minCount, maxCount.
 */
public record TableDeFaune(HolderSet<Biome> biomes, List<MobSpawnSettings.SpawnerData> creatures)
        implements BiomeModifier {

    public static final MapCodec<TableDeFaune> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Biome.LIST_CODEC.fieldOf("biomes").forGetter(TableDeFaune::biomes),
            MobSpawnSettings.SpawnerData.CODEC.listOf().fieldOf("creatures").forGetter(TableDeFaune::creatures)
    ).apply(i, TableDeFaune::new));

    /**
     * Replacing a list is a modification, so this runs in MODIFY, after the ADD phase. A spawn
     * another modifier added to one of these biomes is replaced too. Other categories
     * (MONSTER, AMBIENT...) are left untouched.
     */
    @Override
    public void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder) {
        if (phase != Phase.MODIFY || !biomes.contains(biome)) return;
        List<MobSpawnSettings.SpawnerData> table = builder.getMobSpawnSettings().getSpawner(MobCategory.CREATURE);
        table.clear();
        table.addAll(creatures);
    }

    @Override
    public MapCodec<? extends BiomeModifier> codec() {
        return AlmeVikRp.TABLE_DE_FAUNE.get();
    }
}
