package fr.almevik.rp;

import static fr.almevik.rp.ServeurDeTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gartevan.nukacraft.common.entity.custom.WastelandMerchantEntity;
import com.gartevan.nukacraft.common.foundation.generation.registry.ModBiomes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Les gestes des joueurs dans le monde (casser, poser, cliquer, frapper, ramasser, fouiller un coffre,
 * marcher) et ce que le monde fait de lui-même, par les lignes de console du serveur. Les Crocs (bande des
 * Pillards, chef Corbeau jamais en ligne) tiennent les chunks 2 et 3 (x 32..63), le 3 en champ, avec une douane ;
 * RNC (sanctuaire) tient le chunk 5 (x 80..95) ; les Vautours (chef Vautour) le chunk 7 (x 112..127).
 */
class GestesDuMondeTest {

    @BeforeAll
    static void monde() {
        demarrer("clans.json", """
                {"Pillards:Crocs":{"chef":"%s","territoire":[2,3]},"RNC":{"territoire":[5]},
                 "Pillards:Vautours":{"chef":"%s","territoire":[7],"tresor":10000}}""".formatted(uuid("Corbeau"), uuid("Vautour")),
                "champs.json", "{\"Pillards:Crocs\":[3]}",
                "douanes.json", "{\"postes\":{\"Pillards:Crocs\":{\"parcelle\":\"guichet\"}}}",
                "pnjs.json", "{\"BANQUIER:Pillards:Crocs\":{\"role\":\"BANQUIER\",\"clan\":\"Pillards:Crocs\",\"x\":20,\"y\":64,\"z\":20}}");
    }

    static ServerLevel niveau() { return demarrer().overworld(); }

    static java.util.List<ItemEntity> objetsEn(int x, int y, int z) {
        return niveau().getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(x, y, z)).inflate(1));
    }

    /** Casse et pose refusées sur la terre d'autrui, coffre ouvert, explosion épargnant le sanctuaire, pas la terre désertée. */
    @Test
    void protectionDesBlocs() {
        ligne("join Brise", "break Brise 40 63 8", "place Brise 40 64 8 stone");
        assertEquals(Blocks.GRASS_BLOCK, niveau().getBlockState(new BlockPos(40, 63, 8)).getBlock());
        assertTrue(niveau().getBlockState(new BlockPos(40, 64, 8)).isAir());
        assertTrue(texte("Brise").contains("Territoire de Crocs — défendu"));
        ligne("set 41 64 8 chest", "use Brise 41 64 8");
        assertInstanceOf(ChestMenu.class, joueur("Brise").containerMenu);
        ligne("close Brise", "explode 96 63 8 2");
        assertFalse(niveau().getBlockState(new BlockPos(95, 63, 8)).isAir());   // RNC, sanctuaire
        assertTrue(niveau().getBlockState(new BlockPos(97, 63, 8)).isAir());    // terres libres
        // Le dernier des Vautours parti, leur terre n'est plus défendue
        ligne("join Vautour", "leave Vautour", "explode 112 63 8 2");
        assertTrue(niveau().getBlockState(new BlockPos(113, 63, 8)).isAir());
    }

    /** La douane refoule à la dernière place sûre ; l'entrée sur un territoire est annoncée. */
    @Test
    void douaneEtFrontieres() {
        ligne("join Passant", "/tp Passant 8 64 8", "tick 2", "/tp Passant 40 64 8", "tick 1");
        assertEquals(8, joueur("Passant").getBlockX());
        assertTrue(texte("Passant").contains("il faut un laissez-passer de Crocs — présente-toi au poste de douane. /rp douane"));
        ligne("/tp Passant 88 64 8", "tick 1");
        assertTrue(texte("Passant").contains("Tu entres sur le territoire de RNC"));
    }

    /** Pas de coup en sanctuaire, sauf contre un hors-la-loi. */
    @Test
    void sanctuaire() {
        ligne("join Cogneur", "join Cible", "/tp Cible 85 64 8", "attack Cogneur Cible");
        assertEquals(20f, joueur("Cible").getHealth());
        assertTrue(texte("Cogneur").contains("Territoire de RNC — on n'y règle pas ses comptes"));
        var cible = joueur("Cible");
        cible.setData(AlmeVikRp.IDENTITE, cible.getData(AlmeVikRp.IDENTITE).avecKarma(AlmeVikRp.Config.KARMA_MIN.get()));
        ligne("attack Cogneur Cible");
        assertEquals(19f, cible.getHealth());
    }

    /** La croissance suit les champs, l'engrais est refusé hors champ, la récolte volée est marquée. */
    @Test
    void agriculture() {
        AlmeVikRp.Config.METIER_PLANCHER.set(100);
        AlmeVikRp.Config.AGRI_CROISSANCE_LIBRE.set(0);
        try {
            ligne("join Glaneur", "set 50 64 8 wheat[age=7]", "break Glaneur 50 64 8");
            assertTrue(texte("Glaneur").contains("Récolte volée à Crocs"));
            assertTrue(Vol.estVole(objetsEn(50, 64, 8).get(0).getItem()));
            ligne("set 52 64 8 wheat", "set 10 64 8 wheat", "/give Glaneur minecraft:bone_meal 2", "use Glaneur 10 64 8");
            assertTrue(texte("Glaneur").contains("Le désert ne prend pas l'engrais"));
            assertEquals(2, joueur("Glaneur").getInventory().getSelected().getCount());
            niveau().randomTickSpeed = 4096;
            ligne("tick 60");
            assertTrue(niveau().getBlockState(new BlockPos(52, 64, 8)).getValue(CropBlock.AGE) > 0);
            assertEquals(0, niveau().getBlockState(new BlockPos(10, 64, 8)).getValue(CropBlock.AGE));
        } finally {
            niveau().randomTickSpeed = 3;
            AlmeVikRp.Config.METIER_PLANCHER.set(AlmeVikRp.Config.METIER_PLANCHER.getDefault());
            AlmeVikRp.Config.AGRI_CROISSANCE_LIBRE.set(AlmeVikRp.Config.AGRI_CROISSANCE_LIBRE.getDefault());
        }
    }

    /** Le mineur débutant perd une part du minerai, l'outil forgé sort usé, le chasseur gagne ; l'expérience suit. */
    @Test
    void metiers() {
        AlmeVikRp.Config.METIER_PLANCHER.set(10);
        try {
            ligne("join Apprenti");
            for (int x = 200; x < 210; x++) ligne("set " + x + " 64 0 iron_ore", "break Apprenti " + x + " 64 0");
            long restes = niveau().getEntitiesOfClass(ItemEntity.class, new AABB(200, 63, -1, 210, 66, 2)).size();
            assertTrue(restes < 10, "minerai intact : " + restes);
            assertTrue(texte("Apprenti").contains("Tu viens de perdre une part de ce que tu sors d'un minerai"));
            var competences = joueur("Apprenti").getData(AlmeVikRp.COMPETENCES);
            assertEquals(30, competences.experience("mineur"));
            ligne("craft Apprenti iron_pickaxe", "craft Apprenti bread");   // le pain ne s'use pas : rien pour le forgeron
            assertEquals(225, joueur("Apprenti").getInventory().items.stream().filter(p -> p.is(Items.IRON_PICKAXE)).findFirst().orElseThrow().getDamageValue());
            assertEquals(5, joueur("Apprenti").getData(AlmeVikRp.COMPETENCES).experience("forgeron"));
            ligne("spawn minecraft:sheep 215 64 0", "attack Apprenti 215 64 0 20");
            assertEquals(AlmeVikRp.Config.METIER_XP_CHASSE.get(), joueur("Apprenti").getData(AlmeVikRp.COMPETENCES).experience("chasseur"));
        } finally {
            AlmeVikRp.Config.METIER_PLANCHER.set(AlmeVikRp.Config.METIER_PLANCHER.getDefault());
        }
    }

    /** Le piquet trace un contour, les bornes le montrent en particules, shift-clic l'efface. */
    @Test
    void piquetEtBornes() {
        ligne("join Arpent", "Arpent /rp contour piquet", "hit Arpent 300 63 300");
        assertTrue(texte("Arpent").contains("Aucun point à retirer."));
        ligne("use Arpent 300 63 300", "use Arpent 310 63 300", "use Arpent 310 63 310", "use Arpent 300 63 310");
        assertTrue(texte("Arpent").contains("Point 4 posé — 4 points, 121 blocs. Utilisable tel quel."));
        ligne("hit Arpent 300 63 310");
        assertEquals("Dernier point retiré — 3 points, 66 blocs. Utilisable tel quel.", texte("Arpent"));
        niveau().sentParticles.clear();
        ligne("tick 20");
        assertTrue(niveau().sentParticles.stream().anyMatch(p -> p.to() == joueur("Arpent")));
        ligne("use Arpent 300 63 300 sneak");
        assertTrue(texte("Arpent").contains("Tracé effacé."));
    }

    /** Ce qui est pris dans le coffre des Crocs est gardé, marqué volé, et le voleur est recherché. */
    @Test
    void vol() {
        AlmeVikRp.Config.VOL_MAX_VILLE.set(100);
        try {
            ligne("join Voleur", "set 44 64 8 chest");
            PontNukaCraft.appliquerSpecial(joueur("Voleur"), new int[] {1, 10, 1, 1, 7, 10, 10});
            ((Container) niveau().getBlockEntity(new BlockPos(44, 64, 8))).setItem(0, new ItemStack(Items.BREAD, 3));
            ligne("use Voleur 44 64 8", "take Voleur 0", "close Voleur");
            ItemStack pain = joueur("Voleur").getInventory().items.stream().filter(p -> p.is(Items.BREAD)).findFirst().orElseThrow();
            assertEquals(3, pain.getCount());
            assertTrue(Vol.estVole(pain));
            assertTrue(Recherches.recherche(joueur("Voleur").getUUID(), "Pillards:Crocs"));
            assertTrue(texte("Voleur").contains("3 objet(s) volé(s)"));
            // Raté : seul ce qui a été pris retourne au coffre, le pain qu'on avait déjà reste
            AlmeVikRp.Config.VOL_MAX_VILLE.set(0);
            ligne("set 45 64 9 chest");
            ((Container) niveau().getBlockEntity(new BlockPos(45, 64, 9))).setItem(0, new ItemStack(Items.BREAD, 3));
            ligne("join Glaneur", "pickup Glaneur minecraft:bread 5", "use Glaneur 45 64 9", "take Glaneur 0", "close Glaneur");
            assertEquals(5, joueur("Glaneur").getInventory().items.stream().filter(p -> p.is(Items.BREAD)).mapToInt(ItemStack::getCount).sum());
            assertEquals(3, ((Container) niveau().getBlockEntity(new BlockPos(45, 64, 9))).getItem(0).getCount());
        } finally {
            AlmeVikRp.Config.VOL_MAX_VILLE.set(AlmeVikRp.Config.VOL_MAX_VILLE.getDefault());
        }
    }

    /** Les capsules ramassées vont au solde ; au marchand elles sortent en objets, et reviennent à la fermeture. */
    @Test
    void capsules() {
        ligne("join Glaneuse", "pickup Glaneuse nukacraft:cap 10", "pickup Glaneuse minecraft:bread 1");
        var j = joueur("Glaneuse");
        assertEquals(10, j.getData(AlmeVikRp.ECONOMIE).solde());
        assertFalse(j.getInventory().items.stream().anyMatch(p -> !p.isEmpty() && !p.is(Items.BREAD)
                && BuiltInRegistries.ITEM.getKey(p.getItem()).toString().equals("nukacraft:cap")));
        ligne("spawn nukacraft:wasteland_merchant 230 64 0", "use Glaneuse 230 64 0", "tick 20");   // au comptoir, rien n'est absorbé
        assertEquals(10, j.getInventory().items.stream().filter(p -> BuiltInRegistries.ITEM.getKey(p.getItem()).toString().equals("nukacraft:cap"))
                .mapToInt(ItemStack::getCount).sum());
        assertEquals(0, j.getData(AlmeVikRp.ECONOMIE).solde());
        ligne("close Glaneuse", "/give Glaneuse nukacraft:cap 5", "tick 20");
        assertEquals(15, j.getData(AlmeVikRp.ECONOMIE).solde());
    }

    /** Les bêtes de la table de faune du biome apparaissent autour du joueur ; pas d'apparition naturelle en territoire. */
    @Test
    void faune() {
        AlmeVikRp.Config.FAUNE_DELAI_MIN.set(5);
        AlmeVikRp.Config.FAUNE_DELAI_MAX.set(5);
        try {
            var reg = demarrer().registryAccess().registryOrThrow(Registries.BIOME);
            var mojave = new Holder.Reference<>(ModBiomes.MOJAVE, reg.get(ModBiomes.MOJAVE));
            for (int x = 55; x <= 70; x++) for (int z = 55; z <= 70; z++) niveau().biomes.put(new ChunkPos(x, z), mojave);
            ligne("join Errant", "/tp Errant 1000 64 1000", "tick 300");
            var betes = niveau().getEntitiesOfClass(Mob.class, joueur("Errant").getBoundingBox().inflate(80),
                    m -> m.getPersistentData().getBoolean("almevik_faune"));
            assertFalse(betes.isEmpty());
            for (Mob m : betes) {
                assertEquals("nukacraft", BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).getNamespace());
                double d = Math.sqrt(Math.pow(m.getX() - 1000, 2) + Math.pow(m.getZ() - 1000, 2));
                assertTrue(d > 23 && d < 77, "distance " + d);   // 28–72, et le groupe à ±2 blocs
            }
            ligne("spawn nukacraft:radscorpion 36 64 8", "spawn nukacraft:radscorpion 20 64 40");
            assertTrue(niveau().getEntitiesOfClass(Mob.class, new AABB(new BlockPos(36, 64, 8))).isEmpty());
            assertFalse(niveau().getEntitiesOfClass(Mob.class, new AABB(new BlockPos(20, 64, 40))).isEmpty());
        } finally {
            AlmeVikRp.Config.FAUNE_DELAI_MIN.set(AlmeVikRp.Config.FAUNE_DELAI_MIN.getDefault());
            AlmeVikRp.Config.FAUNE_DELAI_MAX.set(AlmeVikRp.Config.FAUNE_DELAI_MAX.getDefault());
        }
    }

    /** Le banquier des Crocs est reposé à sa place et répond au clic droit ; un villageois ordinaire non. */
    @Test
    void pnj() {
        ligne("join Client", "tick 600");
        var banquier = niveau().getEntitiesOfClass(Villager.class, new AABB(new BlockPos(20, 64, 20)));
        assertEquals(1, banquier.size());
        assertEquals("Banquier", banquier.get(0).getCustomName().getString());
        assertEquals(banquier.get(0).getUUID().toString(), lire("pnjs.json").getAsJsonObject()
                .getAsJsonObject("BANQUIER:Pillards:Crocs").get("entite").getAsString());
        recus("Client");
        ligne("use Client 20 64 20");
        assertTrue(texte("Client").startsWith("Banquier — « Le guichet est fermé"));
        ligne("spawn minecraft:villager 24 64 20", "use Client 24 64 20");
        assertTrue(recus("Client").isEmpty());
    }

    /** Le receleur d'une bande est ancré chez elle, et sa bourse remonte au plancher quand les quotas sont coupés. */
    @Test
    void marchands() {
        ligne("join Vautour", "/tp Vautour 120 64 8", "Vautour /clan bande marchand oui");
        assertTrue(texte("Vautour").contains("Le receleur est là."));
        var marchand = niveau().getEntitiesOfClass(WastelandMerchantEntity.class, new AABB(new BlockPos(120, 64, 8))).get(0);
        assertEquals(new BlockPos(120, 64, 8), marchand.getRestrictCenter());
        ligne("Vautour /clan bande marchand oui");
        assertTrue(texte("Vautour").contains("cette bande a déjà son marchand"));
        AlmeVikRp.Config.QUOTAS_ACTIFS.set(false);
        AlmeVikRp.Config.MARCHANDS_PERIODE.set(1);
        AlmeVikRp.Config.MARCHANDS_BOURSE.set(500);
        try {
            marchand.setCaps(100);
            ligne("tick 1200");
            assertEquals(500, marchand.getCaps());
        } finally {
            AlmeVikRp.Config.QUOTAS_ACTIFS.set(AlmeVikRp.Config.QUOTAS_ACTIFS.getDefault());
            AlmeVikRp.Config.MARCHANDS_PERIODE.set(AlmeVikRp.Config.MARCHANDS_PERIODE.getDefault());
            AlmeVikRp.Config.MARCHANDS_BOURSE.set(AlmeVikRp.Config.MARCHANDS_BOURSE.getDefault());
        }
    }
}
