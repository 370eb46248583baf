/*
 * Exercises the bank council, its loans to towns, and communities that lend their deposits, on a
 * server seeded in the class setup with six files: clans, a parcel zone, an expired council, one
 * bank account, one unpaid loan and its financing. The tests read and change that shared state:
 * the council election, rate setting and a loan to Légion, then Nova's lending, its banker parcel
 * and the loss on Paco's loan. tresor reads a clan's treasury straight from clans.json on disk.
 */
package fr.almevik.rp;

import static fr.almevik.rp.ServeurDeTest.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Le conseil de la banque, ses prêts aux villes, les communautés prêteuses. */
class ConseilBanqueTest {

    /**
     * Each id is built with uuid(name), so it matches the player who later joins under that name.
     */
    static final String ALICE = uuid("Alice"), ADAM = uuid("Adam"),
            RAOUL = uuid("Raoul"), LEO = uuid("Leo"),
            NINA = uuid("Nina"), OMAR = uuid("Omar"),
            PIA = uuid("Pia"), PACO = uuid("Paco"), SAM = uuid("Sam");

    @BeforeAll
    static void demarrage() {
        long maintenant = System.currentTimeMillis();
        // RNC owns chunk 0 and Nova owns chunk 1 with 3100 in treasury. Parcel n1 spans x 16 to 31
        // and z 0 to 15, so Nina's later teleport to 20 64 5 lands on it.
        demarrer("clans.json", "{\"RNC\":{\"chef\":\"" + RAOUL + "\",\"territoire\":[0],\"derniere_presence\":" + maintenant + "},"
                        + "\"Légion\":{\"chef\":\"" + LEO + "\"},"
                        + "\"Indépendant:Nova\":{\"chef\":\"" + NINA + "\",\"membres\":[\"" + OMAR + "\"],\"territoire\":[1],"
                        + "\"tresor\":3100,\"derniere_presence\":" + maintenant + "},"
                        + "\"Indépendant:Sol\":{\"chef\":\"" + SAM + "\"}}",
                "zones.json", "{\"n1\":{\"type\":\"PARCELLE\",\"proprietaire\":\"" + NINA
                        + "\",\"faction\":\"Indépendant:Nova\",\"x1\":16,\"z1\":0,\"x2\":31,\"z2\":15}}",
                // un conseil élu dont le mandat a expiré : la prochaine veille ouvre le scrutin
                "conseil.json", "{\"administrateurs\":{\"" + ALICE + "\":\"Alice\",\"" + ADAM + "\":\"Adam\"},\"mandat_depuis\":1}",
                // Paco ne rembourse plus depuis 30 jours un prêt que la communauté Pillards:Loups a financé
                "comptes-banque.json", "{\"" + PIA + "\":{\"Pillards\":1000}}",
                "prets.json", "{\"prets\":[{\"id\":1,\"creancier\":\"Banque\",\"debiteur\":\"" + PACO + "\",\"joueur\":true,"
                        + "\"capital\":700,\"interets\":150,\"taux\":5,\"ouvert_le\":0,\"dernier_interet\":99999999}]}",
                "financements.json", "{\"1\":{\"faction\":\"RNC\",\"reserve\":0,\"banque\":0,\"neutre_part\":700,\"neutre\":\"Pillards:Loups\"}}");
    }

    static long tresor(String clan) { return lire("clans.json").getAsJsonObject().getAsJsonObject(clan).get("tresor").getAsLong(); }

    @Test
    void electionAuConseil() {
        // Hugo is set to Pillards so that his council vote can be refused. Kim sees the sitting
        // council of Alice and Adam and the running election.
        ligne("join Kim", "join Gil", "join Hugo", "/rp faction Hugo definir Pillards", "tick 1200", "Kim /rp conseil");
        String t = texte("Kim");
        assertTrue(t.contains("Conseil : Alice, Adam"), t);
        assertTrue(t.contains("Élection en cours"), t);
        // Kim's candidacy has to be filed before Gil and Hugo vote for him.
        ligne("Kim /rp conseil candidater", "Gil /rp conseil voter Kim", "Hugo /rp conseil voter Kim");
        assertTrue(texte("Kim").contains("Ta candidature au conseil de la banque est déposée."));
        assertTrue(texte("Gil").contains("Ta voix est enregistrée pour Kim."));
        assertTrue(texte("Hugo").contains("Refusé : Pillards ne vote pas au conseil de la banque."));
        // The scrutin object in conseil.json keeps votes keyed by voter id with a candidate id as
        // the value, and one exact pair is checked.
        assertEquals("0afe3044-951f-3748-ac5c-74fabcd783df", lire("conseil.json").getAsJsonObject()
                .getAsJsonObject("scrutin").getAsJsonObject("votes").get("e0e24771-2138-3a25-9893-c2dc3e5b27fa").getAsString());
    }

    @Test
    void leConseilFixeLesTauxEtPreteAuxVilles() {
        // Leo deposits 300 for Légion. Carl, not an administrator, is refused, and Alice, seeded
        // as one, sets the loan rate. Carl sees that announcement too.
        ligne("join Alice", "join Carl", "join Leo", "/rp faction Leo definir Légion", "/give Leo nukacraft:cap 300", "tick 20",
                "Leo /rp compte deposer 300", "Carl /rp conseil fixer pret 7");
        assertTrue(texte("Carl").contains("Refusé : seuls les administrateurs de la banque fixent les taux."));
        ligne("Alice /rp conseil fixer pret 7");
        assertTrue(texte("Carl").contains("La banque porte son taux « pret » à 7 % par semaine."));
        // The new rate is written into the mod's config value BANQUE_TAUX_PRET.
        assertEquals(7, AlmeVikRp.Config.BANQUE_TAUX_PRET.get());

        // Leo asks for 300 and Alice grants it. Her refusal afterwards finds no pending request,
        // and Légion's treasury ends at exactly 300.
        ligne("Leo /rp emprunter banque 300", "Alice /rp conseil accorder \"Légion\"", "Alice /rp conseil refuser \"Légion\"");
        String t = texte("Alice");
        assertTrue(t.contains("Prêt accordé."), t);
        assertTrue(t.contains("Refusé : aucune demande de cette ville."), t);
        assertTrue(texte("Leo").contains("La banque prête 300 capsules à Légion à 7 % par semaine."));
        assertEquals(300, tresor("Légion"));
    }

    @Test
    void uneCommunautePreteSesDepotsEtEngageUnBanquier() {
        // Omar is a member of Nova but not its chief, so he is refused. Nina, who is chief,
        // commits Nova's deposits to RNC.
        ligne("join Nina", "join Omar", "join Raoul", "join Adam", "/rp faction Nina definir Indépendant",
                "/rp faction Raoul definir RNC", "/give Nina nukacraft:cap 600", "tick 20", "Nina /rp compte deposer 600",
                "Omar /clan preter RNC oui", "Nina /clan preter RNC oui");
        assertTrue(texte("Omar").contains("Seul le maire engage les dépôts de sa ville."));
        assertTrue(texte("Nina").contains("Nova prête désormais à RNC."));
        // les dépôts de la communauté (sous sa bannière) se voient où on les lit, une fois même si Sol, de la même bannière, prête aussi
        ligne("join Sam", "Sam /clan preter RNC oui", "Raoul /rp compte reserve", "Raoul /rp emprunter banque 500",
                "Adam /rp conseil accorder \"RNC\"", "Nina /clan preter", "Nina /rp compte retirer 600");
        // Raoul sees a reserve of 600, which is Nina's single deposit, and Adam grants RNC a 500
        // loan from it.
        assertTrue(texte("Sam").contains("Sol prête désormais à RNC."));
        assertTrue(texte("Raoul").contains("La banque peut lui prêter 600 capsules"));
        assertTrue(texte("Adam").contains("Prêt accordé."));
        String p = texte("Nina");
        // Of the 600 in reserve, 500 is advanced, so Nina can take out only 100 of the 600 in her
        // account.
        assertTrue(p.contains("Nova prête ses dépôts à : RNC. Réserve : 600 capsules, dont 500 déjà avancées."), p);
        assertTrue(p.contains("Tu peux en sortir 100 — ton compte en a 600"), p); // ce qui est avancé reste en réserve

        // Nina installs the banker on n1, where she stands. Omar is refused the settlement, and
        // closing the counter repays nothing. Nova's treasury ends at 100, down from the seeded
        // 3100.
        ligne("/tp Nina 20 64 5", "Nina /clan banque ici oui", "Omar /clan banque regler", "Nina /clan banque",
                "Nina /clan banque fermer oui");
        String t = texte("Nina");
        assertTrue(t.contains("Banquier installé sur n1."), t);
        assertTrue(t.contains("Guichet de Nova : parcelle n1, à jour."), t);
        assertTrue(t.contains("Guichet fermé. Rien n'est remboursé."), t);
        assertTrue(texte("Omar").contains("Réservé au chef et aux trésoriers."));
        assertEquals(100, tresor("Indépendant:Nova"));

        // le prêt de Paco passe en perte : les déposants de la bannière de Pillards:Loups paient sa part
        ligne("tick 1200");
        // After the tick 1200, Pia, the only depositor seeded under Pillards, goes from 1000 to
        // 150.
        assertEquals(150, lire("comptes-banque.json").getAsJsonObject().getAsJsonObject(PIA).get("Pillards").getAsLong());
    }
}
