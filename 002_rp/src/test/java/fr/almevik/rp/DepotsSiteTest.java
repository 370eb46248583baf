/*
 * Checks how the mod consumes the JSON files the site drops: clan announcements, town foundings,
 * vote payouts and shop deliveries. Each test writes a file with ecrire, runs 200 ticks, and then
 * checks messages, inventories, clan state and the files left behind. The class setup seeds Yan's
 * vote history and a server config that caps paid votes at two a day, and only the votes test
 * relies on both.
 */
package fr.almevik.rp;

import static fr.almevik.rp.ServeurDeTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;


import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Les autres fichiers que le site dépose — annonces, fondations, votes, livraisons de la
 * boutique. L'exploitant plafonne à deux votes payés par jour ; Yan a voté sur chaque liste six jours d'affilée.
 */
class DepotsSiteTest {

    @BeforeAll
    static void demarrage() {
        // hier is the previous day as Votes counts days. Yan's six-day streak and both lists
        // marked as voted yesterday therefore lead to a seventh day today.
        long hier = Votes.jourCourant() - 1;
        // The config file is written one folder above the mod's files, under world/serverconfig,
        // with max_par_jour set to 2.
        demarrer("votes-payes.json", "{\"" + uuid("Yan") + "\":{\"listes\":{},\"serie\":6,\"jour_complet\":" + hier
                        + ",\"jour_listes\":" + hier + ",\"listes_du_jour\":[\"serveur-minecraft\",\"serveur-prive\"]}}",
                "../world/serverconfig/almevik-server.toml", "[votes]\nmax_par_jour = 2\n");
    }

    /** Une annonce rangée chez Légion ; une ville fondée pour qui est là et paie, les autres attendent. */
    @Test
    void annoncesEtFondations() {
        // Nia gets 1200 capsules to pay for a town, and Pip gets none.
        ligne("join Nia", "join Pip", "/rp faction Nia definir Indépendant", "/rp faction Pip definir Indépendant",
                "/give Nia nukacraft:cap 1200", "tick 20");
        recus("Nia");
        recus("Pip");
        ecrire("clans-annonces.json", "{\"Légion\":[{\"texte\":\"Rassemblement ce soir\",\"auteur\":\"Lina\"}],"
                + "\"Inconnu\":[{\"texte\":\"perdue\"}]}");
        // Nia's request names an autocracy, Pip's names no regime, and Zed never joins.
        ecrire("fondations.json", "{\"fondations\":[{\"fondateur\":\"" + uuid("Nia") + "\",\"nom\":\"Aube\",\"regime\":\"autocratie\"},"
                + "{\"fondateur\":\"" + uuid("Pip") + "\",\"nom\":\"Roc\"},{\"fondateur\":\"" + uuid("Zed") + "\",\"nom\":\"Loin\"}]}");
        ligne("tick 200");
        // Announcements are keyed by clan id, and Légion's first entry is read back through
        // Clans.de.
        assertEquals("Rassemblement ce soir", Clans.de("Légion").annonces().get(0).texte());
        Clan aube = Clans.de("Indépendant:Aube");
        assertEquals(uuid("Nia"), aube.chef().toString());
        assertEquals(Clan.Regime.AUTOCRATIE, aube.regime());
        // Founding takes 1000 of Nia's 1200. Pip cannot pay and Zed is absent, so both requests
        // stay in the file while Aube's is removed.
        assertEquals(200, Capsules.compter(joueur("Nia")));
        assertTrue(texte("Nia").contains("« Aube » est fondée. Tu en es le chef."));
        assertTrue(texte("Pip").contains("Ta ville « Roc » est approuvée, mais il te faut 1000 capsules pour la fonder. Tu en as 0."));
        String reste = lire("fondations.json").toString();
        assertTrue(reste.contains("Roc") && reste.contains("Loin") && !reste.contains("Aube"), reste);
    }

    /** Récompense, délai par liste (nom tel que configuré), série et sa prime, plafond du jour, absent payé à la connexion. */
    @Test
    void votes() {
        ligne("join Vic", "join Yan");
        recus("Vic");
        recus("Yan");
        ecrire("votes.json", "{\"votes\":[{\"uuid\":\"" + uuid("Vic") + "\",\"site\":\"serveur-minecraft\"},"
                + "{\"uuid\":\"" + uuid("Vic") + "\",\"site\":\"serveur-minecraft\"},{\"uuid\":\"" + uuid("Wes") + "\",\"site\":\"serveur-prive\"},"
                + "{\"uuid\":\"" + uuid("Yan") + "\",\"site\":\"serveur-minecraft\"},{\"uuid\":\"" + uuid("Yan") + "\",\"site\":\"serveur-prive\"},"
                + "{\"uuid\":\"" + uuid("Yan") + "\",\"site\":\"autre-liste\"},{\"uuid\":\"pas-un-uuid\",\"site\":\"serveur-prive\"}]}");
        ligne("tick 200", "Vic /rp voter");
        String v = texte("Vic");
        // Vic's vote on serveur-minecraft appears twice but is paid once. The repeat falls inside
        // that list's delay, so the list shows a wait while serveur-prive stays available.
        assertTrue(v.contains("+10 capsules — merci d'avoir voté sur serveur-minecraft.") && v.contains("serveur-minecraft — encore")
                && v.contains("serveur-prive — disponible, 10 capsules"), v);
        assertEquals(10, Capsules.compter(joueur("Vic")));
        String y = texte("Yan");
        // Yan gets 10 for serveur-minecraft plus 60 for serveur-prive, which carries the 50 bonus
        // of a 7-day streak, for 70 in all. The third vote hits the cap of 2.
        assertTrue(y.contains("+60 capsules — merci d'avoir voté sur serveur-prive (dont 50 de prime de régularité : 7 jours d'affilée")
                && y.contains("tes 2 votes récompensés du jour sont déjà faits"), y);
        assertEquals(70, Capsules.compter(joueur("Yan")));
        // Wes is offline, so his 10 wait under en_attente. His next join pays them and removes the
        // field.
        assertEquals(10, lire("votes-payes.json").getAsJsonObject().getAsJsonObject(uuid("Wes")).get("en_attente").getAsInt());
        ligne("join Wes");
        assertEquals(10, Capsules.compter(joueur("Wes")));
        assertFalse(lire("votes-payes.json").getAsJsonObject().getAsJsonObject(uuid("Wes")).has("en_attente"));
    }

    /** Le pain livré au joueur en ligne ; un objet inconnu refusé ; l'absent attend. */
    @Test
    void livraisonsDeLaBoutique() {
        ligne("join Bea");
        // L1 names a real item with quantity 3, L2 names an item the game does not know, and L3 is
        // for Zed, who is offline.
        ecrire("boutique-livraisons.json", "{\"livraisons\":[{\"id\":\"L1\",\"uuid\":\"" + uuid("Bea") + "\",\"item\":\"minecraft:bread\","
                + "\"quantite\":3,\"nom\":\"Pain\"},{\"id\":\"L2\",\"uuid\":\"" + uuid("Bea") + "\",\"item\":\"minecraft:pain_dore\"},"
                + "{\"id\":\"L3\",\"uuid\":\"" + uuid("Zed") + "\",\"item\":\"minecraft:bread\"}]}");
        ligne("tick 200");
        int pains = 0;
        for (ItemStack s : joueur("Bea").getInventory().items) if (s.is(Items.BREAD)) pains += s.getCount();
        assertEquals(3, pains);
        assertTrue(texte("Bea").contains("Boutique : Pain ×3"));
        // The results hold only the two deliveries handled, L1 accepted and L2 refused with a
        // reason, while L3 stays in the delivery file.
        var res = lire("boutique-livraisons-resultats.json").getAsJsonObject().getAsJsonArray("resultats");
        assertEquals(2, res.size());
        assertTrue(res.get(0).getAsJsonObject().get("ok").getAsBoolean());
        JsonObject refus = res.get(1).getAsJsonObject();
        assertFalse(refus.get("ok").getAsBoolean());
        assertEquals("le jeu ne connaît pas l'objet minecraft:pain_dore — version de NukaCraft ?", refus.get("motif").getAsString());
        assertTrue(lire("boutique-livraisons.json").toString().contains("L3"));
    }
}
