package fr.almevik.rp;

import static fr.almevik.rp.ServeurDeTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;


import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/**
 * Ce que lancent les arrivées et départs des joueurs, leurs morts, leurs entrées dans les structures et le
 * passage des jours, par les lignes de console et les événements que poste l'hôte.
 */
class ArriveesDepartsJoursTest {

    private static final long HIER = Economie.aujourdHui() - 1;

    /** Les fichiers du site et l'état posés avant le démarrage, communs à toute la classe. */
    private static MinecraftServer demarrerAvecLesFichiers() {
        return demarrer(
                "fiches.json", "{\"" + uuid("Fiche") + "\":{\"nom\":\"Vane\",\"cree_le\":5,\"special\":{\"strength\":6,"
                        + "\"perception\":6,\"endurance\":6,\"charisma\":6,\"intelligence\":6,\"agility\":5,\"luck\":5}},"
                        + "\"" + uuid("Faux") + "\":{\"nom\":\"Bancal\",\"cree_le\":5,\"special\":{\"strength\":6}}}",
                "clans.json", "{\"Légion\":{\"membres\":[\"" + uuid("Fiche") + "\",\"" + uuid("Vic") + "\"]},"
                        + "\"RNC\":{\"territoire\":[4294967297,4294967298,4294967299,4294967300,4294967301,4294967302,"
                        + "4294967303,4294967304,4294967305,42949672970],\"tresor\":100},"
                        + "\"RNC:Primm\":{\"membres\":[\"" + uuid("Maire") + "\"],\"territoire\":[85899345940,85899345941]},"
                        + "\"_penalites\":{\"" + uuid("Pen") + "\":{\"Légion\":5,\"RNC\":\"beaucoup\"}}}",
                "votes-payes.json", "{\"" + uuid("Pen") + "\":{\"listes\":{},\"en_attente\":50},"
                        + "\"" + uuid("Vic") + "\":{\"listes\":{},\"en_attente\":1000}}",
                "primes.json", "{\"primes\":[{\"id\":\"p1\",\"cible\":\"" + uuid("Vic") + "\",\"cible_nom\":\"Vic\","
                        + "\"faction\":\"RNC\",\"poseur\":\"" + uuid("Poseur") + "\",\"poseur_nom\":\"Poseur\",\"montant\":100,"
                        + "\"posee_le\":1,\"expire_le\":" + Long.MAX_VALUE / 2 + ",\"etat\":\"active\"}]}",
                "zones.json", "{\"z1\":{\"type\":\"PARCELLE\",\"proprietaire\":\"" + uuid("Coffre") + "\",\"faction\":\"RNC\","
                        + "\"x1\":160,\"z1\":160,\"x2\":175,\"z2\":175}}",
                "banques.json", "{\"RNC\":{\"parcelle\":\"z1\",\"ouverte_le\":0,\"dernier_entretien\":" + (HIER + 1) + "}}",
                "entretien.json", "{\"dernier_jour\":" + HIER + "}",
                "revendications.json", "{\"RNC:Primm\":{\"banniere\":\"Légion\",\"auteur\":\"" + uuid("Poseur") + "\","
                        + "\"declaree_le\":1,\"ouvre_le\":1,\"clot_le\":2,\"pris\":0,\"taille\":2}}");
    }

    /** Filtre IP allumé, une adresse jamais approuvée est refusée et mise en attente. */
    @Test
    void uneAdresseInconnueEstRefuseeEtSignalee() {
        demarrerAvecLesFichiers();
        ecrire("acces.json", "{\"" + uuid("Ami") + "\":{\"ips\":[\"127.0.0.1\"]}}");
        AlmeVikRp.Config.FILTRE_IP.set(true);
        try {
            ligne("join Intrus", "join Ami");
        } finally {
            AlmeVikRp.Config.FILTRE_IP.set(false);
        }
        assertNull(joueur("Intrus"));
        JsonObject attente = lire("ips-en-attente.json").getAsJsonObject().getAsJsonObject(uuid("Intrus"));
        assertEquals("127.0.0.1", attente.getAsJsonArray("ips").get(0).getAsString());
        assertEquals("Intrus", attente.get("pseudo").getAsString());
        // l'adresse approuvée passe
        assertNotNull(joueur("Ami"));
    }

    /** La fiche du site, l'accueil, le kit, le premier conseil ; au retour, le nom dans la liste. */
    @Test
    void laFicheDuSiteFaitLePersonnage() {
        demarrerAvecLesFichiers();
        ligne("join Fiche");
        String t = texte("Fiche");
        assertTrue(t.contains("Bienvenue dans le Mojave, Vane."), t);
        assertTrue(t.contains("Tes SPECIAL sont attribues"), t);
        assertTrue(t.contains("Un kit de départ t'attend"), t);
        ServerPlayer fiche = joueur("Fiche");
        Identite idt = fiche.getData(AlmeVikRp.IDENTITE);
        assertEquals("Vane", idt.nom());
        assertTrue(idt.specialAttribue());
        assertEquals("Légion", idt.faction());
        assertTrue(fiche.getInventory().items.stream().anyMatch(p -> p.getCount() == 2
                && BuiltInRegistries.ITEM.getKey(p.getItem()).toString().equals("nukacraft:stimpak")));
        assertEquals(10, fiche.getData(AlmeVikRp.ECONOMIE).solde());

        ligne("tick 200");
        assertTrue(texte("Fiche").contains("» Un conseil toutes les minutes"));
        assertEquals(1, lire("accueil.json").getAsJsonObject().getAsJsonObject(uuid("Fiche")).get("etape").getAsInt());

        ligne("leave Fiche", "join Fiche");
        assertTrue(texte("Fiche").contains("Bon retour, Vane."));
        assertEquals("[Légion] Fiche", joueur("Fiche").getTabListDisplayName().getString());

        // une fiche aux SPECIAL incomplets donne le personnage, sans les SPECIAL
        ligne("join Faux");
        t = texte("Faux");
        assertTrue(t.contains("Bienvenue dans le Mojave, Bancal."), t);
        assertFalse(t.contains("Tes SPECIAL"), t);
        assertFalse(joueur("Faux").getData(AlmeVikRp.IDENTITE).specialAttribue());
    }

    /** Les pénalités dues pendant l'absence et les capsules de vote en attente. */
    @Test
    void cequiEstDuALaConnexion() {
        demarrerAvecLesFichiers();
        ligne("join Pen");
        assertTrue(texte("Pen").contains("En ton absence : \u22125 de réputation auprès de Légion."));
        ServerPlayer pen = joueur("Pen");
        assertEquals(-5, pen.getData(AlmeVikRp.IDENTITE).reputation("Légion"));
        // le solde illisible est ignoré, pas les autres
        assertEquals(0, pen.getData(AlmeVikRp.IDENTITE).reputation("RNC"));
        assertEquals(50, pen.getData(AlmeVikRp.ECONOMIE).solde());
        assertFalse(lire("votes-payes.json").getAsJsonObject().getAsJsonObject(uuid("Pen")).has("en_attente"));
    }

    /** Le coffre-fort ouvert au guichet est écrit quand le joueur se déconnecte. */
    @Test
    void leCoffreOuvertEstSauveAuDepart() throws Exception {
        demarrerAvecLesFichiers();
        ligne("join Coffre", "Coffre /rp banque");
        assertTrue(texte("Coffre").contains("il n'y a pas de banque ici"));
        ligne("/tp Coffre 165 64 165", "Coffre /rp banque");
        ((ChestMenu) joueur("Coffre").containerMenu).getContainer().setItem(0, new ItemStack(Items.BREAD, 3));
        ligne("leave Coffre");
        String nbt = NbtIo.readCompressed(almevik("banque/" + uuid("Coffre") + ".nbt"), NbtAccounter.unlimitedHeap()).toString();
        assertTrue(nbt.contains("minecraft:bread"), nbt);
    }

    /** Un joueur en tue un autre ; la mort et la réapparition comme chez l'hôte. */
    @Test
    void unMeurtreEntreJoueurs() {
        demarrerAvecLesFichiers();
        ligne("join Vic", "join Kim");
        ServerPlayer vic = joueur("Vic"), kim = joueur("Kim");
        assertEquals(1000, vic.getData(AlmeVikRp.ECONOMIE).solde());
        int cout = Karma.coutDuMeurtre(vic);
        recus("Kim");
        ligne("kill Vic Kim");
        // 5 % de la bourse au tueur ; l'économie survit à la mort (copyOnDeath)
        assertEquals(950, joueur("Vic").getData(AlmeVikRp.ECONOMIE).solde());
        assertEquals("Légion", joueur("Vic").getData(AlmeVikRp.IDENTITE).faction());
        // La prime de 100 en plus
        assertEquals(150, kim.getData(AlmeVikRp.ECONOMIE).solde());
        assertTrue(texte("Kim").contains("Tête à prix abattue : 100 capsules."));
        assertEquals("payée:Kim", lire("primes.json").getAsJsonObject().getAsJsonArray("primes").get(0)
                .getAsJsonObject().get("etat").getAsString());
        // Karma et réputation du meurtrier, les rivales de la Légion y gagnent
        assertEquals(-cout, Karma.de(kim));
        assertEquals(-AlmeVikRp.Config.PERTE_MEURTRE.get(), kim.getData(AlmeVikRp.IDENTITE).reputation("Légion"));
        assertEquals(AlmeVikRp.Config.PERTE_MEURTRE.get() / 2, kim.getData(AlmeVikRp.IDENTITE).reputation("RNC"));

        // une tête déjà tombée ne paie plus
        ligne("kill Vic Kim");
        assertEquals(150 + 47, kim.getData(AlmeVikRp.ECONOMIE).solde());
        // L'état du joueur pour le site, à la déconnexion
        ligne("leave Vic");
        JsonObject etat = lire("etats.json").getAsJsonObject().getAsJsonObject(uuid("Vic"));
        assertEquals(2, etat.get("morts").getAsInt());
        assertEquals(903, etat.get("capsules").getAsLong());
        assertTrue(lire("perks.json").getAsJsonObject().size() > 0);
    }

    /** La première entrée dans une structure NukaCraft paie, une fois. */
    @Test
    void uneStructureNukaCraftPaieUneFois() {
        demarrerAvecLesFichiers();
        ligne("structure nukacraft:diner 500 60 500 520 80 520", "structure village 600 60 600 620 80 620");
        ligne("join Expl", "/tp Expl 610 64 610", "tick 40");
        recus("Expl");
        assertEquals(0, joueur("Expl").getData(AlmeVikRp.ECONOMIE).solde());
        ligne("/tp Expl 510 64 510", "tick 40");
        assertTrue(texte("Expl").contains("+35 capsules — tu as trouve un vieux diner"));
        ligne("tick 40");
        assertEquals(35, joueur("Expl").getData(AlmeVikRp.ECONOMIE).solde());
    }

    /** L'entretien du territoire passe une fois par jour. */
    @Test
    void lEntretienPasseUneFoisParJour() {
        demarrerAvecLesFichiers();
        ligne("tick 1200");
        // 10 chunks, 1 membre actif compté par défaut × 3 couverts : 7 × 15 = 105 pour 100 en caisse
        JsonObject rnc = lire("clans.json").getAsJsonObject().getAsJsonObject("RNC");
        assertEquals(0, rnc.get("tresor").getAsLong());
        assertEquals(5, rnc.getAsJsonObject("arrieres").get(Entretien.ENTRETIEN.toString()).getAsLong());
        assertEquals(HIER + 1, lire("entretien.json").getAsJsonObject().get("dernier_jour").getAsLong());
        ligne("tick 1200");
        rnc = lire("clans.json").getAsJsonObject().getAsJsonObject("RNC");
        assertEquals(5, rnc.getAsJsonObject("arrieres").get(Entretien.ENTRETIEN.toString()).getAsLong());
    }

    /** Une revendication close sans assez de prises est repoussée et ouvre la sécession. */
    @Test
    void uneRevendicationRepousseeOuvreLaSecession() {
        demarrerAvecLesFichiers();
        ligne("join Maire", "tick 100");
        assertTrue(lire("notifications.json").toString().contains("Primm a repoussé Légion. Vous vous êtes défendus seuls"));
        assertEquals("RNC:Primm", lire("secessions.json").getAsJsonObject().getAsJsonArray("meritees").get(0).getAsString());
        assertEquals(0, lire("revendications.json").getAsJsonObject().size());
    }
}
