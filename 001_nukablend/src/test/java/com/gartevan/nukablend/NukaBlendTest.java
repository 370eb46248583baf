/*
 * Boots a game in a temporary directory and checks, through TerraBlender's registry, that exactly
 * one overworld region ends up registered, named nukablend:overworld. It then checks that the
 * pairs this region places swap vanilla biomes for the mod's own.
 */
package com.gartevan.nukablend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartevan.nukacraft.common.foundation.generation.registry.ModBiomes;

import com.mojang.datafixers.util.Pair;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.Main;
import net.minecraft.world.level.biome.Biomes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import terrablender.api.Region;
import terrablender.api.RegionType;
import terrablender.api.Regions;

/** Le démarrage charge le mod, sa mise en place enregistre la région, qui remplace les biomes vanilla. */
class NukaBlendTest {

    @Test
    void leDemarrageEnregistreLaRegionEtSesRemplacements(@TempDir Path jeu) throws Exception {
        Main.start(jeu);
        List<Region> regions = Regions.get(RegionType.OVERWORLD);
        assertEquals(1, regions.size());
        Region region = regions.get(0);
        assertEquals("nukablend:overworld", region.getName().toString());

        // Each pair holds the vanilla biome first and its replacement second, as the
        // desert-to-Mojave check shows.
        var placements = Regions.place(region);
        var desert = Biomes.OVERWORLD.get(Biomes.DESERT);
        assertTrue(placements.contains(Pair.of(desert, ModBiomes.MOJAVE)), "le désert cède au Mojave");
        assertTrue(placements.stream().noneMatch(p -> p.getSecond().location().getNamespace().equals("minecraft")),
                "chaque biome vanilla de la table est remplacé");
        // Distinct replacements are counted, so two vanilla biomes that map to one mod biome count
        // once.
        assertEquals(19, placements.stream().map(Pair::getSecond).distinct().count(), "chaque biome du mod est placé");
    }
}
