/*
 * Checks the bank through a test server: a player's sealed safe and its rent, faction accounts
 * with deposits, withdrawals, wires and transfers between reserves, and loans that are requested,
 * granted and repaid. demarrage seeds two towns, RNC with 5000 and Légion with 100. It also seeds
 * a bank parcel for Légion, a 600-cap safe debt for Vera and two open loans. Tests that touch a
 * treasury compare it with a value read just before, through tresor, rather than with a fixed
 * amount.
 */
package fr.almevik.rp;

import static fr.almevik.rp.ServeurDeTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gartevan.nukacraft.common.economics.PriceRegistry;
import com.google.gson.JsonObject;

import java.nio.file.Files;

import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Le coffre-fort, les comptes, les prêts. */
class BanqueTest {

    /**
     * Name-derived UUIDs used to write the seeded JSON.
     */
    static final String ALICE = uuid("Alice"), BOB = uuid("Bob"),
            CARL = uuid("Carl"), TOM = uuid("Tom"),
            FINN = uuid("Finn"), DORA = uuid("Dora"),
            VERA = uuid("Vera"), LEON = uuid("Leon");

    @BeforeAll
    static void demarrage() {
        // RNC (chunk 0,0) : Alice cheffe, Tom trésorier ; Légion (chunk 0,1) : Vera cheffe, Leon trésorier, guichet sur l1
        demarrer("clans.json", "{\"RNC\":{\"chef\":\"" + ALICE + "\",\"tresoriers\":[\"" + TOM + "\"],\"membres\":[\"" + BOB
                        + "\",\"" + CARL + "\",\"" + FINN + "\",\"" + DORA + "\"],\"territoire\":[0],\"tresor\":5000},"
                        + "\"Légion\":{\"chef\":\"" + VERA + "\",\"tresoriers\":[\"" + LEON + "\"],\"territoire\":[4294967296],\"tresor\":100}}",
                "zones.json", "{\"l1\":{\"type\":\"PARCELLE\",\"proprietaire\":\"" + VERA
                        + "\",\"faction\":\"Légion\",\"x1\":0,\"z1\":16,\"x2\":15,\"z2\":31}}",
                "banques.json", "{\"Légion\":{\"parcelle\":\"l1\",\"ouverte_le\":0,\"dernier_entretien\":99999999,\"dette\":0}}",
                "banque.json", "{\"" + VERA + "\":{\"dette\":600,\"dernier_loyer\":0}}",
                // Dora doit 100 + 10 d'intérêts à RNC ; Légion doit 200 + 20 à la banque, sur ses fonds propres
                "prets.json", "{\"prets\":[{\"id\":1,\"creancier\":\"RNC\",\"debiteur\":\"" + DORA + "\",\"joueur\":true,"
                        + "\"capital\":100,\"interets\":10,\"taux\":5,\"ouvert_le\":0,\"dernier_interet\":99999999},"
                        + "{\"id\":2,\"creancier\":\"Banque\",\"debiteur\":\"Légion\",\"joueur\":false,"
                        + "\"capital\":200,\"interets\":20,\"taux\":5,\"ouvert_le\":0,\"dernier_interet\":99999999}]}",
                "financements.json", "{\"2\":{\"faction\":\"Légion\",\"reserve\":0,\"banque\":200}}");
    }

    /**
     * Reads a town's treasury from clans.json, as saved on disk.
     */
    static long tresor(String clan) { return lire("clans.json").getAsJsonObject().getAsJsonObject(clan).get("tresor").getAsLong(); }

    @Test
    void coffreFortGardeSonContenuEtSaDette() throws Exception {
        // Vera's seeded debt of 600 marks the safe as sealed at login and blocks opening it.
        ligne("join Vera");
        assertTrue(texte("Vera").contains("Ton coffre-fort est SCELLÉ : 600 capsules"));
        ligne("Vera /rp banque");
        assertTrue(texte("Vera").contains("Refusé : ton coffre-fort est scellé — 600 capsules"));
        // 700 caps cover the 600 owed; 20 ticks run before paying.
        ligne("/give Vera nukacraft:cap 700", "tick 20");
        long caisse = Caisse.solde();
        ligne("Vera /rp banque payer");
        assertTrue(texte("Vera").contains("600 capsule(s) versée(s) — il reste 0 dû."));
        // le loyer payé en retard va, comme à l'heure, à la caisse de la banque et au livret
        assertEquals(caisse + 600, Caisse.solde());
        // The bank journal's first entry for Vera records the payment as -600.
        assertEquals(-600, JournalBanque.pour(java.util.UUID.fromString(VERA)).get(0).montant());
        // Block 100, 100 lies outside parcel l1 (x 0 to 15, z 16 to 31), and 5, 20 lies inside it.
        ligne("/tp Vera 100 64 100", "Vera /rp banque");
        assertTrue(texte("Vera").contains("Refusé : il n'y a pas de banque ici"));

        ligne("/tp Vera 5 64 20", "Vera /rp banque");
        ChestMenu menu = (ChestMenu) joueur("Vera").containerMenu;
        // The safe opens as a single 27-slot chest.
        assertEquals(27, menu.getContainer().getContainerSize());
        menu.getContainer().setItem(0, new ItemStack(Items.BREAD, 3));
        // With bread priced 20 and bought back at 10, three loaves are worth 30, and the rent
        // shown is 6 per day.
        PriceRegistry.PRICES.put("minecraft:bread", 20); // NukaCraft rachète le pain 10
        ligne("Vera /rp banque loyer");
        assertTrue(texte("Vera").contains("Coffre-fort : 30 capsules de valeur, 6 de loyer par jour."));
        // Closing, leaving and rejoining checks that the contents are written to banque/<uuid>.nbt
        // and loaded again.
        ligne("close Vera", "leave Vera", "join Vera", "/tp Vera 5 64 20", "Vera /rp banque");
        assertTrue(Files.exists(almevik("banque/" + VERA + ".nbt")));
        ItemStack garde = ((ChestMenu) joueur("Vera").containerMenu).getContainer().getItem(0);
        assertEquals(Items.BREAD, garde.getItem());
        assertEquals(3, garde.getCount());
        ligne("close Vera");
        // un coffre plein (celui de Vera, recopié) se paie à la première connexion du jour ; la poche vide, c'est une dette
        Files.copy(almevik("banque/" + VERA + ".nbt"), almevik("banque/8de14dc4-2b77-398d-b0be-ce2204a89f1e.nbt"));
        // The copied safe is billed at the first login of the day. Wes has no caps in pocket, so
        // he pays 0 and still owes 6.
        ligne("join Wes");
        assertTrue(texte("Wes").contains("Coffre-fort : 0 capsule(s) de garde — il reste 6 dû."));
    }

    @Test
    void compteDeposerRetirerReserve() {
        // Ivy joins without a faction, while Eve gets RNC and 200 caps.
        ligne("join Eve", "join Ivy", "/rp faction Eve definir RNC", "/give Eve nukacraft:cap 200", "/give Ivy nukacraft:cap 10", "tick 20");
        recus("Eve");
        ligne("Ivy /rp compte deposer 5");
        assertTrue(texte("Ivy").contains("Il faut une bannière"));
        ligne("Eve /rp compte deposer 100");
        assertTrue(texte("Eve").contains("100 capsules déposées sur ton compte RNC."));
        // After 100 is deposited and 50 withdrawn, the account holds 50. Withdrawing 80 is
        // refused, and the purse stands at 200 - 100 + 50 = 150.
        ligne("Eve /rp compte retirer 50", "Eve /rp compte retirer 80", "Eve /rp compte", "Eve /rp compte reserve");
        String t = texte("Eve");
        assertTrue(t.contains("50 capsules retirées."), t);
        assertTrue(t.contains("Tu peux en sortir 50 — ton compte en a 50"), t);
        assertTrue(t.contains("Bourse : 150 / 5000 capsules"), t);
        assertTrue(t.contains("RNC : 50 capsules"), t);
        // Eve's 50 in the account make up RNC's reserve, none of it lent.
        assertTrue(t.contains("Réserve de RNC : 50 capsules déposées, dont 0 déjà prêtées."), t);
    }

    @Test
    void virementEtTransfertEntreReserves() {
        ligne("join Gus", "join Hana", "/rp faction Gus definir Légion", "/rp faction Hana definir Légion",
                "/give Gus nukacraft:cap 200", "tick 20", "Gus /rp compte deposer 200");
        recus("Gus");
        recus("Hana");
        // Gus deposited all 200. Wiring to himself is refused, and 30 to Hana costs no fee.
        ligne("Gus /rp compte virer Gus 10", "Gus /rp compte virer Hana 30");
        String t = texte("Gus");
        assertTrue(t.contains("Refusé : on ne se vire pas à soi-même."), t);
        assertTrue(t.contains("30 capsules virées à Hana. Aucun frais"), t);
        assertTrue(texte("Hana").contains("Gus t'a viré 30 capsules sur ton compte Légion."));

        // After Gus is switched to Indépendant, moving 100 out of Légion would deliver 92. The
        // move only happens with the trailing oui.
        ligne("/rp faction Gus definir Indépendant", "Gus /rp compte transferer \"Légion\" 100");
        assertTrue(texte("Gus").contains("il en arriverait 92 sur ton compte Indépendant"));
        ligne("Gus /rp compte transferer \"Légion\" 100 oui");
        assertTrue(texte("Gus").contains("92 capsules sont arrivées sur ton compte Indépendant"));
        JsonObject gus = lire("comptes-banque.json").getAsJsonObject().getAsJsonObject(
                "0404ef2e-a576-39df-bd03-8000a79e8c0d");
        // Légion keeps 200 - 30 - 100 = 70, and Indépendant holds the 92 that arrived.
        assertEquals(70, gus.get("Légion").getAsLong());
        assertEquals(92, gus.get("Indépendant").getAsLong());
    }

    @Test
    void emprunterAuxTresoriersEtALaBanque() {
        // Carl has no loan, so the bare emprunter reports nothing owed.
        ligne("join Alice", "join Carl", "Carl /rp emprunter");
        assertTrue(texte("Carl").contains("Ni toi ni ta ville ne devez rien."));
        recus("Alice");
        // A member's request to the faction is logged and announced to the chief. A request to the
        // bank needs the chief or a treasurer.
        ligne("Carl /rp emprunter faction 100", "Carl /rp emprunter banque 1000");
        String t = texte("Carl");
        assertTrue(t.contains("Demande notée au journal de RNC"), t);
        assertTrue(t.contains("Seuls le chef et les trésoriers engagent la ville."), t);
        assertTrue(texte("Alice").contains("Carl demande 100 capsules à RNC — /rp preter Carl 100 <taux>"));
        ligne("Alice /rp emprunter banque 1000");
        assertTrue(texte("Alice").contains("Demande déposée auprès du conseil de la banque"));
        // Alice's 1000 request is stored in conseil.json under demandes, keyed by town.
        assertEquals(1000, lire("conseil.json").getAsJsonObject().getAsJsonObject("demandes").get("RNC").getAsLong());
    }

    @Test
    void preterAUnMembre() {
        // Finn is a plain member and cannot lend.
        ligne("join Tom", "join Bob", "join Finn", "Finn /rp preter Bob 100 5");
        assertTrue(texte("Finn").contains("Réservé au chef et aux trésoriers."));
        // The treasury is read just before the loan, so the check holds whatever other tests
        // changed.
        long avant = tresor("RNC");
        ligne("Tom /rp preter Bob 100 5");
        assertTrue(texte("Tom").contains("Prêt accordé."));
        assertTrue(texte("Bob").contains("RNC te prête 100 capsules à 5 % par semaine."));
        assertEquals(avant - 100, tresor("RNC"));
        // Bob's purse is read from the ECONOMIE player data.
        assertEquals(100, joueur("Bob").getData(AlmeVikRp.ECONOMIE).solde());
    }

    @Test
    void rembourserLesInteretsDAbord() {
        // Zoe has no loan.
        ligne("join Dora", "join Leon", "join Zoe", "/give Dora nukacraft:cap 50", "tick 20", "Zoe /rp rembourser 5");
        assertTrue(texte("Zoe").contains("Tu ne dois rien."));
        recus("Dora");
        long avant = tresor("RNC");
        // Dora owes 100 in capital and 10 in interest. The 15 paid clears the 10 of interest
        // first, then 5 of capital, leaving 95 and no interest.
        ligne("Dora /rp rembourser 15", "Dora /rp emprunter");
        String t = texte("Dora");
        assertTrue(t.contains("15 capsules versées. Il te reste 95 à devoir."), t);
        assertTrue(t.contains("Tu dois 95 à RNC — 95 de capital, 0 d'intérêts"), t);
        assertEquals(avant + 15, tresor("RNC"));

        long caisse = Caisse.solde();
        ligne("Leon /rp rembourser ville 30");
        // Légion owes 200 + 20. Leon's 30, paid from the town treasury, leaves 190 owed and drops
        // the treasury from 100 to 70.
        assertTrue(texte("Leon").contains("30 capsules versées à Banque. Légion doit encore 190."));
        assertEquals(70, tresor("Légion"));
        assertEquals(caisse + 30, Caisse.solde()); // intérêts et capital reviennent aux fonds propres qui ont prêté
    }
}
