package fr.almevik.rp;

import static fr.almevik.rp.ServeurDeTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.junit.jupiter.api.Test;

/** Le mod démarre comme sous NeoForge, charge ses fichiers et répond sur la console. */
class DemarrageTest {

    @Test
    void leModDemarreEtRepond() {
        demarrer();
        // Les trois attachements, enregistrés sur le bus du mod, et la config lisible une fois le serveur lancé
        for (String a : new String[] {"identite", "competences", "economie"})
            assertNotNull(NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.fromNamespaceAndPath("almevik", a)), a);
        assertNotNull(AlmeVikRp.TABLE_DE_FAUNE.get());
        assertEquals(40, AlmeVikRp.Config.BUDGET_SPECIAL.get());
        // Un clan par faction non confédérée
        assertNotNull(Clans.de("RNC"));

        ligne("join Alice", "Alice /rp");
        String menu = texte("Alice");
        assertTrue(menu.contains("— Que veux-tu faire ? —"), menu);
        assertTrue(menu.contains("[Mon terrain]"), menu);
        ligne("Alice /clan");
        assertTrue(texte("Alice").contains("faction"));
        ligne("Alice /rp nimporte");
        assertTrue(texte("Alice").startsWith("Unknown argument 'nimporte'"));
        ligne("tick 100");
        assertEquals(100, demarrer().getTickCount());
        assertTrue(Files.exists(almevik("clans.json")));
    }
}
