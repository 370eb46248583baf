package com.gartevan.nukablend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartevan.nukacraft.common.foundation.generation.registry.ModBiomes;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.Main;
import net.minecraft.world.level.biome.Biomes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import terrablender.api.Region;
import terrablender.api.RegionType;
import terrablender.api.Regions;

/** NB-REGION : le démarrage charge le mod, sa mise en place enregistre la région, qui remplace les biomes vanilla. */
class NukaBlendTest {

    @Test
    void leDemarrageEnregistreLaRegionEtSesRemplacements(@TempDir Path jeu) throws Exception {
        Main.start(jeu);
        List<Region> regions = Regions.get(RegionType.OVERWORLD);
        assertEquals(1, regions.size());
        Region region = regions.get(0);
        assertEquals("nukablend:overworld", region.getName().toString());

        var placements = Regions.place(region);
        var plaines = Biomes.OVERWORLD.get(Biomes.PLAINS);
        List<?> auxPlaines = placements.stream().filter(p -> p.getFirst().equals(plaines)).map(p -> p.getSecond()).toList();
        assertEquals(List.of(ModBiomes.POISON_VALLEY, ModBiomes.ASH_HEAP, ModBiomes.FROSTED_RUSTED_CREEK,
                ModBiomes.SAVAGE_DIVIDE_PLATEAU, ModBiomes.WINDSWEPT_SAVAGE_DIVIDE, ModBiomes.RUST_PLAINS,
                ModBiomes.SKYLINE_VALLEY), auxPlaines);
        assertTrue(placements.stream().noneMatch(p -> p.getSecond().equals(Biomes.DESERT)), "le désert cède au Mojave");
        assertTrue(placements.stream().anyMatch(p -> p.getSecond().equals(ModBiomes.MOJAVE)));
    }
}
