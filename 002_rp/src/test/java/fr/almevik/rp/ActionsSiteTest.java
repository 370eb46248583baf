/*
 * Drives the site's action queue against one server, started once in the @BeforeAll method for the
 * whole class, so each test sees the clans, players and files that other tests leave behind. Each
 * test writes actions as JSON, lets the game run a pass, and reads back one verdict per action id.
 * It then checks the saved JSON files and what players were told. Player names in action text are
 * written as @Nom and become UUIDs before the file is written.
 */
package fr.almevik.rp;

import static fr.almevik.rp.ServeurDeTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Les actions que le site dépose dans clans-actions.json, et les réglages. RNC (conseil) a
 * pour chef Ana, Légion (chef seul) Lina ; Indépendant:Nova (démocratie : Gil, l'officier Hal, Ivy) tient le chunk
 * (0, 0), la parcelle p1, un poste de douane endetté et deux amendes d'Ivy ; les bandes Pillards:Rats (Kim) et
 * Pillards:Corbeaux (Lou, trois chunks) ; Alba siège au conseil de la banque, où Légion et RNC demandent un prêt.
 */
class ActionsSiteTest {

    /** « @Nom » devient l'UUID du joueur. */
    private static String uuids(String texte) {
        // The \w class matches only ASCII letters, digits and underscores, so a name stops at its
        // first accented letter; every name used with @ here is plain ASCII.
        Matcher m = Pattern.compile("@(\\w+)").matcher(texte);
        // For example, "{\"auteur\":\"@Ana\"}" becomes the same text with uuid("Ana") in place of
        // @Ana, and the text between matches is copied unchanged.
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, uuid(m.group(1)));
        // Without appendTail, the closing quotes and braces after the last name would be lost and
        // the JSON would no longer parse.
        return m.appendTail(sb).toString();
    }

    /** Le site dépose ces actions (s'il y en a) ; un passage du jeu ; les verdicts, id → « ok » ou motif. */
    private static Map<String, String> agir(String... actions) {
        // With no arguments nothing is written, so agir() only runs a pass and reads results; the
        // first test uses this to pick up a file dropped in during the previous pass.
        if (actions.length > 0) ecrire("clans-actions.json", uuids("{\"actions\":[" + String.join(",", actions) + "]}"));
        // The verdicts are read only after this tick line, so they come from the pass it runs.
        ligne("tick 100");
        Map<String, String> v = new HashMap<>();
        // The results file is read whole each time; a later entry with the same id overwrites the
        // earlier one in the map.
        for (JsonElement e : lire("clans-actions-resultats.json").getAsJsonObject().getAsJsonArray("resultats")) {
            JsonObject o = e.getAsJsonObject();
            // Entries without an id are skipped, and a refusal must carry a motif, whose text
            // becomes the verdict in place of "ok".
            if (o.has("id")) v.put(o.get("id").getAsString(), o.get("ok").getAsBoolean() ? "ok" : o.get("motif").getAsString());
        }
        return v;
    }

    /**
     * Returns the clan's object from clans.json, or null when no clan has that key, since Gson's
     * getAsJsonObject returns null for an absent member.
     */
    private static JsonObject clan(String id) { return lire("clans.json").getAsJsonObject().getAsJsonObject(id); }

    /**
     * Returns the clan's journal as raw JSON text, so tests can match phrases with contains
     * whatever the journal's structure.
     */
    private static String journal(String clan) { return lire("clans-journal.json").getAsJsonObject().get(clan).toString(); }

    private static void entrer(String nom, String faction) {
        ligne("join " + nom, "/rp faction " + nom + " definir " + faction);
        // recus takes the messages the join produced out of the way, which is why
        // banqueForumMessages can expect Cyd's list to hold only the two site messages.
        recus(nom);
    }

    @BeforeAll
    static void demarrage() {
        // One timestamp feeds derniere_presence, contestee_le and mandat_depuis, so the seeded
        // clans, fine 1 and the bank council all date from this start.
        long maintenant = System.currentTimeMillis();
        // demarrer takes pairs of file name and content. Fine 1 is contested and fine 2 is not,
        // which justiceEtDouane relies on. The customs post owes 30, which douane_regler clears to
        // 0. Légion's pending request of 300 is what banqueForumMessages later finds in the
        // treasury. The toml path leaves the almevik folder and is read back in reglages.
        demarrer("clans.json", uuids("{\"Indépendant:Nova\":{\"chef\":\"@Gil\",\"officiers\":[\"@Hal\"],\"membres\":[\"@Hal\",\"@Ivy\"],"
                        + "\"territoire\":[0],\"tresor\":5000,\"regime\":\"democratie\",\"derniere_presence\":" + maintenant + "},"
                        + "\"Pillards:Rats\":{\"chef\":\"@Kim\",\"territoire\":[10],\"derniere_presence\":" + maintenant + "},"
                        + "\"Pillards:Corbeaux\":{\"chef\":\"@Lou\",\"territoire\":[12,13,14],\"derniere_presence\":" + maintenant + "}}"),
                "zones.json", uuids("{\"p1\":{\"type\":\"PARCELLE\",\"proprietaire\":\"@Gil\",\"faction\":\"Indépendant:Nova\","
                        + "\"x1\":0,\"z1\":0,\"x2\":7,\"z2\":7}}"),
                "quartiers.json", "{\"q1\":{\"faction\":\"RNC\",\"nom\":\"Marche\",\"x1\":100,\"z1\":100,\"x2\":120,\"z2\":120,\"taxe_centiemes\":10}}",
                "douanes.json", "{\"postes\":{\"Indépendant:Nova\":{\"parcelle\":\"p1\",\"ouvert_le\":1,\"dette\":30}}}",
                "amendes.json", uuids("{\"amendes\":[{\"id\":1,\"clan\":\"Indépendant:Nova\",\"joueur\":\"@Ivy\",\"intitule\":\"Tapage\","
                        + "\"montant\":20,\"contestation\":\"pas moi\",\"contestee_le\":" + maintenant + "},"
                        + "{\"id\":2,\"clan\":\"Indépendant:Nova\",\"joueur\":\"@Ivy\",\"intitule\":\"Tapage\",\"montant\":20}]}"),
                "conseil.json", uuids("{\"administrateurs\":{\"@Alba\":\"Alba\"},\"mandat_depuis\":" + maintenant
                        + ",\"demandes\":{\"Légion\":300,\"RNC\":200}}"),
                "comptes-banque.json", uuids("{\"@Lina\":{\"Légion\":1000}}"),
                // la config du serveur, comme l'exploitant la laisse : pas de guerre hebdomadaire
                "../world/serverconfig/almevik-server.toml", "[guerre]\nduree_heures = 0\n");
        entrer("Ana", "RNC");
        entrer("Lina", "Légion");
        // Ana and Lina become chiefs here, which every action they author as chief depends on;
        // Légion is quoted in commands throughout, while RNC is not.
        ligne("/clan chef RNC Ana", "/clan chef \"Légion\" Lina");
    }

    /** Pris, appliqué une fois, verdicts ; un dépôt fait pendant le passage n'est pas perdu. */
    @Test
    void lesActionsSontPrisesUneFoisEtJugees() {
        entrer("Max", "Légion");
        // Max must be a Légion member before the actions run, or the grade changes below would
        // have no one to act on.
        ligne("/rp reputation Max \"Légion\" 300", "Max /clan candidater", "Lina /clan accepter Max");
        // Le site dépose une nouvelle demande pendant que le jeu traite la précédente (au message privé à Max).
        String suivant = uuids("{\"actions\":[{\"id\":\"s6\",\"auteur\":\"@Lina\",\"action\":\"grade\",\"joueur\":\"@Max\",\"grade\":\"tresorier\"},"
                + "{\"id\":\"s1\",\"auteur\":\"@Lina\",\"action\":\"grade\",\"joueur\":\"@Max\",\"grade\":\"membre\"}]}");
        // The replaced System.out watches for the private message that action s5 sends to Max, and
        // writes the next action file at that moment, in the middle of the pass. The file holds s6
        // and a second action reusing the id s1.
        PrintStream avant = System.out;
        System.setOut(new PrintStream(avant, true, StandardCharsets.UTF_8) {
            @Override
            public void println(String x) {
                super.println(x);
                // Only println(String) is intercepted, and the output still reaches the real
                // stream first.
                if (x.startsWith("[Max] Le site t'écrit")) ecrire("clans-actions.json", suivant);
            }
        });
        Map<String, String> v;
        try {
            // The five actions cover one success, an unknown action, a grade given by someone who
            // is not chief, an author in no clan, and the private message that triggers the
            // mid-pass write.
            v = agir("{\"id\":\"s1\",\"auteur\":\"@Lina\",\"action\":\"grade\",\"joueur\":\"@Max\",\"grade\":\"officier\"}",
                    "{\"id\":\"s2\",\"auteur\":\"@Lina\",\"action\":\"voler\"}",
                    "{\"id\":\"s3\",\"auteur\":\"@Max\",\"action\":\"grade\",\"joueur\":\"@Lina\",\"grade\":\"membre\"}",
                    "{\"id\":\"s4\",\"auteur\":\"@Zoe\",\"action\":\"journal\",\"ouvert\":true}",
                    "{\"id\":\"s5\",\"auteur\":\"@Lina\",\"action\":\"message_prive\",\"vers\":\"@Max\",\"auteur_nom\":\"Le site\"}");
        } finally {
            // Restoring the stream in finally keeps the hook from firing in later tests even when
            // agir throws.
            System.setOut(avant);
        }
        assertEquals("ok", v.get("s1"));
        assertTrue(clan("Légion").getAsJsonArray("officiers").toString().contains(uuid("Max")));
        assertTrue(v.get("s2").startsWith("le jeu ne connaît pas l'action « voler »"), v.get("s2"));
        assertEquals("seul le chef nomme", v.get("s3"));
        assertEquals("tu n'es plus dans aucun clan", v.get("s4"));
        // A refused action is also reported in game to its author, here Max for s3.
        assertTrue(texte("Max").contains("Ta demande depuis le site a été refusée : seul le chef nomme."));

        // Au passage suivant : la demande déposée pendant le premier est là ; s1, déjà vu, n'est pas rejoué.
        assertEquals("ok", agir().get("s6"));
        JsonObject legion = clan("Légion");
        // Had the repeated s1 (grade membre) run after s6, Max would no longer be treasurer and
        // this check would fail, which shows a seen id is not replayed.
        assertTrue(legion.getAsJsonArray("tresoriers").toString().contains(uuid("Max")), legion.toString());
        // Becoming treasurer took Max out of the officers, so a grade replaces the previous one
        // rather than adding to it.
        assertFalse(legion.getAsJsonArray("officiers").toString().contains(uuid("Max")), legion.toString());
    }

    /** Solde, cotisation, quota, taxe de quartier, impôt passent au conseil de RNC ; vote, retrait, caisse, clôture. */
    @Test
    void tresorEtBudget() {
        entrer("Bob", "RNC");
        // Bob has to be an RNC member and then an officer (b0) before he can vote on the budget
        // below.
        ligne("/rp reputation Bob RNC 300", "Bob /clan candidater", "Ana /clan accepter Bob");
        // Proposals and votes alternate. Ana's pay for officers (b1) passes on Bob's vote (b2).
        // Her membership fee (b3) is withdrawn before any vote (b4). Bob's quota (b5) is refused,
        // but Ana's (b6) passes on his vote (b7). Bob's district tax (b9) passes on Ana's vote
        // (b10). Ana's tax of 10 (b11) passes on Bob's vote (b12) and is closed (b13).
        Map<String, String> v = agir(
                "{\"id\":\"b0\",\"auteur\":\"@Ana\",\"action\":\"grade\",\"joueur\":\"@Bob\",\"grade\":\"officier\"}",
                "{\"id\":\"b1\",\"auteur\":\"@Ana\",\"action\":\"solde\",\"rang\":\"officier\",\"par_jour\":5}",
                "{\"id\":\"b2\",\"auteur\":\"@Bob\",\"action\":\"budget_voter\",\"pour\":true}",
                "{\"id\":\"b3\",\"auteur\":\"@Ana\",\"action\":\"appartenance\",\"par_jour\":3}",
                "{\"id\":\"b4\",\"auteur\":\"@Ana\",\"action\":\"budget_retirer\"}",
                "{\"id\":\"b5\",\"auteur\":\"@Bob\",\"action\":\"quota_marchand\",\"par_jour\":40}",
                "{\"id\":\"b6\",\"auteur\":\"@Ana\",\"action\":\"quota_marchand\",\"par_jour\":40}",
                "{\"id\":\"b7\",\"auteur\":\"@Bob\",\"action\":\"budget_voter\",\"pour\":true}",
                "{\"id\":\"b8\",\"auteur\":\"@Ana\",\"action\":\"journal\",\"ouvert\":true}",
                "{\"id\":\"b9\",\"auteur\":\"@Bob\",\"action\":\"quartier_taxe\",\"nom\":\"Marche\",\"taxe_centiemes\":50}",
                "{\"id\":\"b10\",\"auteur\":\"@Ana\",\"action\":\"budget_voter\",\"pour\":true}",
                "{\"id\":\"b11\",\"auteur\":\"@Ana\",\"action\":\"impot_lever\",\"montant\":10,\"motif\":\"murs\"}",
                "{\"id\":\"b12\",\"auteur\":\"@Bob\",\"action\":\"budget_voter\",\"pour\":true}",
                "{\"id\":\"b13\",\"auteur\":\"@Ana\",\"action\":\"impot_clore\"}");
        // All 14 verdicts from b0 to b13 must be "ok" except b5.
        for (int i = 0; i <= 13; i++) if (i != 5) assertEquals("ok", v.get("b" + i), "b" + i);
        // Bob is an officer, not chief or treasurer, so the quota b5 is refused while the same
        // request from Ana in b6 goes through.
        assertEquals("seuls le chef et les trésoriers fixent le quota", v.get("b5"));
        JsonObject rnc = clan("RNC");
        // The rank sent as "officier" is stored under the key OFFICIER with the daily amount of 5.
        assertEquals(5, rnc.getAsJsonObject("indemnites").get("OFFICIER").getAsInt());
        // The fee of 3 from b3 never took effect because b4 withdrew it before the vote.
        assertEquals(0, rnc.get("impot_appartenance").getAsInt());
        assertEquals(40, rnc.get("quota_marchand").getAsInt());
        assertTrue(rnc.get("journal_ouvert").getAsBoolean());
        // No budget entry is left once every proposal has been voted on or withdrawn.
        assertFalse(rnc.has("budget"));
        // The district seeded as q1 and named Marche is now found under the key RNC/marche,
        // carrying the 50 hundredths set by b9.
        assertEquals(50, lire("quartiers.json").getAsJsonObject().getAsJsonObject("RNC/marche").get("taxe_centiemes").getAsInt());
        String j = journal("RNC");
        assertTrue(j.contains("budget retiré avant le vote") && j.contains("impôt exceptionnel levé : murs")
                && j.contains("impôt clos (site)"), j);
        // Bob, as a member of RNC, is told of the tax with its amount and its reason.
        assertTrue(texte("Bob").contains("lève un impôt de 10 capsules — « murs »"));
    }

    /** Candidatures, grade, exclusion (un simple membre n'exclut pas), bannissement et pardon, chez Légion. */
    @Test
    void membres() {
        for (String n : new String[] {"Mia", "Ned"}) {
            entrer(n, "Légion");
            // Both players need reputation 300 with Légion before applying, as Max and Bob did in
            // the other tests.
            ligne("/rp reputation " + n + " \"Légion\" 300", n + " /clan candidater");
        }
        Map<String, String> v = agir(
                "{\"id\":\"m1\",\"auteur\":\"@Lina\",\"action\":\"candidature\",\"joueur\":\"@Mia\",\"accepte\":true}",
                "{\"id\":\"m2\",\"auteur\":\"@Lina\",\"action\":\"candidature\",\"joueur\":\"@Ned\",\"accepte\":true}",
                "{\"id\":\"m3\",\"auteur\":\"@Lina\",\"action\":\"grade\",\"joueur\":\"@Mia\",\"grade\":\"officier\"}",
                "{\"id\":\"m4\",\"auteur\":\"@Ned\",\"action\":\"exclure\",\"joueur\":\"@Mia\"}",
                "{\"id\":\"m5\",\"auteur\":\"@Mia\",\"action\":\"exclure\",\"joueur\":\"@Ned\"}",
                "{\"id\":\"m6\",\"auteur\":\"@Lina\",\"action\":\"bannir\",\"joueur\":\"@Ned\",\"jours\":2}");
        // m4 is left out of the loop because it is the one refusal.
        for (String id : new String[] {"m1", "m2", "m3", "m5", "m6"}) assertEquals("ok", v.get(id), id);
        // Ned is a simple member, so he cannot exclude Mia; Mia became an officer through m3 and
        // can exclude Ned in m5.
        assertEquals("réservé au chef et aux officiers", v.get("m4"));
        JsonObject legion = clan("Légion");
        assertTrue(legion.getAsJsonArray("officiers").toString().contains(uuid("Mia")));
        assertFalse(legion.getAsJsonArray("membres").toString().contains(uuid("Ned")));
        // The ban in m6 still applies to Ned after the exclusion in m5, and is recorded under his
        // UUID.
        assertTrue(legion.getAsJsonObject("bannis").has(uuid("Ned")));
        String n = texte("Ned");
        assertTrue(n.contains("Tu es admis chez Légion.") && n.contains("Tu as été exclu de Légion."), n);
        // The pardon is a separate pass, so the ban from m6 is already saved before it is lifted.
        assertEquals("ok", agir("{\"id\":\"m7\",\"auteur\":\"@Lina\",\"action\":\"pardonner\",\"joueur\":\"@Ned\"}").get("m7"));
        assertFalse(clan("Légion").getAsJsonObject("bannis").has(uuid("Ned")));
    }

    /** La maîtrise de Pillards votée par les chefs de bande, le code écrit, signé, rompu ; défi ; conquête de Légion. */
    @Test
    void politiqueDeBanniere() {
        // Kim and Lou were seeded as chiefs of the bands Pillards:Rats and Pillards:Corbeaux.
        entrer("Kim", "Pillards");
        entrer("Lou", "Pillards");
        // The mastery vote is opened and closed by commands, and only the votes come from the
        // site.
        ligne("/clan maitrise scrutin");
        Map<String, String> v = agir(
                "{\"id\":\"c1\",\"auteur\":\"@Kim\",\"action\":\"maitrise_voter\",\"bande\":\"Pillards:Rats\"}",
                "{\"id\":\"c2\",\"auteur\":\"@Lou\",\"action\":\"maitrise_voter\",\"bande\":\"Pillards:Rats\"}");
        assertEquals("ok", v.get("c1"));
        assertEquals("ok", v.get("c2"));
        ligne("/clan maitrise clore");
        v = agir("{\"id\":\"c3\",\"auteur\":\"@Lou\",\"action\":\"code_ecrire\",\"articles\":[\"Rien\"]}",
                "{\"id\":\"c4\",\"auteur\":\"@Kim\",\"action\":\"code_ecrire\",\"articles\":[\"On ne vole pas une bande soeur.\",\" \"]}",
                "{\"id\":\"c5\",\"auteur\":\"@Lou\",\"action\":\"code_signer\",\"signe\":true}",
                "{\"id\":\"c6\",\"auteur\":\"@Kim\",\"action\":\"code_rupture\",\"bande\":\"Pillards:Corbeaux\",\"article\":1,\"motif\":\"vol\"}",
                "{\"id\":\"c7\",\"auteur\":\"@Lou\",\"action\":\"maitrise_defier\"}",
                "{\"id\":\"c8\",\"auteur\":\"@Lina\",\"action\":\"guerre_conquete\",\"oui\":true}");
        assertEquals("seule la bande qui tient la maîtrise écrit le code", v.get("c3"));
        for (int i = 4; i <= 8; i++) assertEquals("ok", v.get("c" + i), "c" + i);
        JsonObject pillards = lire("confederation.json").getAsJsonObject().getAsJsonObject("Pillards");
        assertEquals("Pillards:Rats", pillards.get("maitre").getAsString());
        JsonObject code = pillards.getAsJsonObject("code");
        assertEquals("[\"On ne vole pas une bande soeur.\"]", code.getAsJsonArray("articles").toString());
        // Lou's signature in c5 is recorded under the band's name, not the player's.
        assertTrue(code.getAsJsonObject("signataires").has("Pillards:Corbeaux"));
        assertTrue(code.getAsJsonArray("ruptures").toString().contains("\"motif\":\"vol\""));
        // The challenge in c7 names the band of its author, Lou, as challenger.
        assertEquals("Pillards:Corbeaux", pillards.getAsJsonObject("defi").get("challenger").getAsString());
        assertTrue(texte("Kim").contains("Corbeaux défie Rats pour la maîtrise de Pillards"));
        // c8 comes from Légion's chief and is checked through Guerres rather than a file.
        assertTrue(Guerres.aAccepte("Légion"));
    }

    /** Un chantier sur la parcelle p1 de Nova, ses besoins corrigés, ouvert, livré, fermé et clos. */
    @Test
    void chantiers() {
        entrer("Gil", "Indépendant");
        entrer("Hal", "Indépendant");
        Map<String, String> v = agir(
                "{\"id\":\"p1\",\"auteur\":\"@Hal\",\"action\":\"projet_creer\",\"nom\":\"Puits\",\"parcelle\":\"p1\",\"besoins\":["
                        + "{\"metier\":\"main_oeuvre\",\"quoi\":\"creuser\",\"volume\":4,\"prix\":10},"
                        + "{\"metier\":\"architecte\",\"quoi\":\"plan\",\"volume\":1,\"prix\":50}]}",
                "{\"id\":\"p2\",\"auteur\":\"@Hal\",\"action\":\"projet_besoin\",\"projet\":1,\"ligne\":1,\"volume\":2,\"prix\":20}",
                "{\"id\":\"p3\",\"auteur\":\"@Hal\",\"action\":\"projet_besoin_ajouter\",\"projet\":1,\"metier\":\"materiau\","
                        + "\"quoi\":\"minecraft:cobblestone\",\"volume\":8,\"prix\":1}",
                "{\"id\":\"p4\",\"auteur\":\"@Hal\",\"action\":\"projet_besoin_retirer\",\"projet\":1,\"ligne\":3}",
                "{\"id\":\"p5\",\"auteur\":\"@Hal\",\"action\":\"projet_ouvrir\",\"projet\":1}",
                "{\"id\":\"p6\",\"auteur\":\"@Gil\",\"action\":\"projet_ouvrir\",\"projet\":1}");
        for (String id : new String[] {"p1", "p2", "p3", "p4", "p6"}) assertEquals("ok", v.get(id), id);
        assertEquals("seul le chef engage la caisse sur un chantier", v.get("p5"));
        // The id 1 assumes this is the first project created on this server.
        Projets.Projet p = Projets.parId(1);
        assertTrue(p.ouvert());
        // Lines are numbered from 1 in actions but read from index 0 in besoins().
        assertEquals(2, p.besoins().size());
        assertEquals(2, p.besoins().get(0).volume());
        assertEquals(20, p.besoins().get(0).prixUnitaire());
        // The budget is 2 × 20 + 1 × 50 = 90, once the removed cobblestone line is no longer
        // counted.
        assertEquals(90, p.budget());
        ligne("/tp Hal 4 64 4", "Hal /rp chantier 1 livrer 1 2", "Hal /rp chantier 1 livrer 2 1");
        v = agir("{\"id\":\"p7\",\"auteur\":\"@Gil\",\"action\":\"projet_fermer\",\"projet\":1}",
                "{\"id\":\"p8\",\"auteur\":\"@Gil\",\"action\":\"projet_cloturer\",\"projet\":1}");
        assertEquals("ok", v.get("p7"));
        assertEquals("ok", v.get("p8"));
        p = Projets.parId(1);
        // Closing and then finishing leaves the project both not open and closed for good, and its
        // members are told.
        assertTrue(!p.ouvert() && p.cloture());
        assertTrue(texte("Hal").contains("Chantier clos : « Puits »."));
    }

    /** RNC et Légion proposent, acceptent, dénoncent, refusent ; un objet inconnu ne se négocie pas. */
    @Test
    void accords() {
        // The taxe proposal is accepted by Lina, the interets proposal is refused by Ana, and dime
        // is not a known subject.
        Map<String, String> v = agir(
                "{\"id\":\"d1\",\"auteur\":\"@Ana\",\"action\":\"accord_proposer\",\"objet\":\"taxe\",\"avec\":\"Légion\",\"taux\":5}",
                "{\"id\":\"d2\",\"auteur\":\"@Lina\",\"action\":\"accord_accepter\",\"objet\":\"taxe\",\"avec\":\"RNC\"}",
                "{\"id\":\"d3\",\"auteur\":\"@Lina\",\"action\":\"accord_proposer\",\"objet\":\"interets\",\"avec\":\"RNC\",\"taux\":3}",
                "{\"id\":\"d4\",\"auteur\":\"@Ana\",\"action\":\"accord_refuser\",\"objet\":\"interets\",\"avec\":\"Légion\"}",
                "{\"id\":\"d5\",\"auteur\":\"@Ana\",\"action\":\"accord_proposer\",\"objet\":\"dime\",\"avec\":\"Légion\",\"taux\":5}");
        for (int i = 1; i <= 4; i++) assertEquals("ok", v.get("d" + i), "d" + i);
        assertEquals("objet de négociation inconnu", v.get("d5"));
        JsonObject accords = lire("accords.json").getAsJsonObject();
        assertTrue(accords.get("accords").toString().contains("\"taux\":5"), accords.toString());
        // Both proposals leave the list once answered, whether accepted or refused.
        assertEquals(0, accords.getAsJsonArray("propositions").size());
        assertTrue(texte("Ana").contains("Légion accepte votre proposition sur « taxe »."));
        // Either party can renounce an agreement, here Lina for one that Ana proposed.
        assertEquals("ok", agir("{\"id\":\"d6\",\"auteur\":\"@Lina\",\"action\":\"accord_denoncer\",\"objet\":\"taxe\",\"avec\":\"RNC\"}").get("d6"));
        assertEquals(0, lire("accords.json").getAsJsonObject().getAsJsonArray("accords").size());
    }

    /** Règlement de Nova voté au conseil, partage des amendes de Légion, cadrans, douane, amendes contestées. */
    @Test
    void justiceEtDouane() {
        entrer("Gil", "Indépendant");
        entrer("Ivy", "Indépendant");
        // Hal is an officer and Nova is a democracy, so Hal cannot write the rule (j1) but his
        // vote (j3) adopts Gil's. j4 is Lina's and sets Légion's share of fines, while the rest
        // are Gil's as chief.
        Map<String, String> v = agir(
                "{\"id\":\"j1\",\"auteur\":\"@Hal\",\"action\":\"loi_ecrire\",\"categorie\":\"armes\",\"titre\":\"Arme au fourreau\",\"amende\":50}",
                "{\"id\":\"j2\",\"auteur\":\"@Gil\",\"action\":\"loi_ecrire\",\"categorie\":\"armes\",\"titre\":\"Arme au fourreau\","
                        + "\"amende\":50,\"verbalisent\":[\"chef\",\"officier\"]}",
                "{\"id\":\"j3\",\"auteur\":\"@Hal\",\"action\":\"loi_voter\",\"pour\":true}",
                "{\"id\":\"j4\",\"auteur\":\"@Lina\",\"action\":\"loi_partage\",\"part_officier\":10,\"part_chef\":5}",
                "{\"id\":\"j5\",\"auteur\":\"@Gil\",\"action\":\"loi_cadrans\",\"articles_max\":5,\"amende_max\":100}",
                "{\"id\":\"j6\",\"auteur\":\"@Gil\",\"action\":\"douane_tarif\",\"prix\":5,\"par_banniere\":{\"RNC\":2},\"karma_minimum\":0}",
                "{\"id\":\"j7\",\"auteur\":\"@Gil\",\"action\":\"douane_regler\"}",
                "{\"id\":\"j8\",\"auteur\":\"@Gil\",\"action\":\"amende_maintenir\",\"numero\":1}",
                "{\"id\":\"j9\",\"auteur\":\"@Gil\",\"action\":\"amende_annuler\",\"numero\":2}");
        assertEquals("seul le chef rédige le règlement", v.get("j1"));
        for (int i = 2; i <= 9; i++) assertEquals("ok", v.get("j" + i), "j" + i);
        assertEquals("Arme au fourreau", Lois.loi("Indépendant:Nova", 1).titre());
        JsonObject lois = lire("lois.json").getAsJsonObject();
        assertEquals(10, lois.getAsJsonObject("Légion").get("part_officier").getAsInt());
        assertEquals(100, lois.getAsJsonObject("Indépendant:Nova").getAsJsonObject("cadrans").get("amende_max").getAsInt());
        assertEquals(2, Douanes.tarif("Indépendant:Nova").parBanniere().get("RNC"));
        JsonObject poste = lire("douanes.json").getAsJsonObject().getAsJsonObject("postes").getAsJsonObject("Indépendant:Nova");
        // The debt of 30 seeded for the post is paid off by j7.
        assertEquals(0, poste.get("dette").getAsInt());
        String amendes = lire("amendes.json").toString();
        // The maintained fine 1 stays but loses its contest text, and the cancelled fine 2 is
        // gone.
        assertTrue(amendes.contains("\"id\":1") && !amendes.contains("\"id\":2") && !amendes.contains("pas moi"), amendes);
        String i = texte("Ivy");
        assertTrue(i.contains("Gil a examiné ta contestation et maintient l'amende n°1")
                && i.contains("Ton amende de Nova (« Tapage », 20 capsules) a été annulée par Gil."), i);

        // Repealing article 1 also goes through Hal's vote, and closing the post removes it from
        // postes.
        v = agir("{\"id\":\"j10\",\"auteur\":\"@Gil\",\"action\":\"loi_abroger\",\"article\":1}",
                "{\"id\":\"j11\",\"auteur\":\"@Hal\",\"action\":\"loi_voter\",\"pour\":true}",
                "{\"id\":\"j12\",\"auteur\":\"@Gil\",\"action\":\"douane_fermer\"}");
        for (int n = 10; n <= 12; n++) assertEquals("ok", v.get("j" + n), "j" + n);
        assertNull(Lois.loi("Indépendant:Nova", 1));
        assertEquals(0, lire("douanes.json").getAsJsonObject().getAsJsonObject("postes").size());
    }

    /** Le conseil de la banque fixe un taux, prête à Légion, éconduit RNC ; forum et message privé. */
    @Test
    void banqueForumMessages() {
        entrer("Alba", "RNC");
        entrer("Cyd", "RNC");
        // Ana is not on the bank council, so k1 is refused; Alba, seeded as its administrator,
        // sets the rate and answers both town requests.
        Map<String, String> v = agir(
                "{\"id\":\"k1\",\"auteur\":\"@Ana\",\"action\":\"banque_taux\",\"quoi\":\"pret\",\"valeur\":7}",
                "{\"id\":\"k2\",\"auteur\":\"@Alba\",\"action\":\"banque_taux\",\"quoi\":\"pret\",\"valeur\":7}",
                "{\"id\":\"k3\",\"auteur\":\"@Alba\",\"action\":\"banque_accorder\",\"ville\":\"Légion\"}",
                "{\"id\":\"k4\",\"auteur\":\"@Alba\",\"action\":\"banque_refuser\",\"ville\":\"RNC\"}",
                "{\"id\":\"k5\",\"auteur\":\"@Alba\",\"action\":\"forum_reponse\",\"vers\":\"@Cyd\",\"sujet\":\"s1\",\"titre\":\"Le   puits\"}",
                "{\"id\":\"k6\",\"auteur\":\"@Alba\",\"action\":\"forum_reponse\",\"vers\":\"@Cyd\",\"sujet\":\"s1\",\"titre\":\"encore\"}",
                "{\"id\":\"k7\",\"auteur\":\"@Alba\",\"action\":\"message_prive\",\"vers\":\"@Cyd\",\"auteur_nom\":\"Alba la Rouge\"}");
        assertEquals("tu ne sieges pas au conseil de la banque", v.get("k1"));
        for (int i = 2; i <= 7; i++) assertEquals("ok", v.get("k" + i), "k" + i);
        // The rate is stored in the server's config value, not in a JSON file.
        assertEquals(7, AlmeVikRp.Config.BANQUE_TAUX_PRET.get());
        // Granting Légion's request moves the 300 asked into its treasury.
        assertEquals(300, clan("Légion").get("tresor").getAsInt());
        // The request from RNC is removed after its refusal, just as the one from Légion is after
        // it is granted.
        assertEquals(0, lire("conseil.json").getAsJsonObject().getAsJsonObject("demandes").size());
        // The title sent with three spaces reaches Cyd with one. The second reply on subject s1 is
        // accepted but sends no new message, so the list holds only two messages.
        assertEquals(java.util.List.of("Alba a répondu sur le forum : « Le puits ».",
                "Alba la Rouge t'écrit un message privé — à lire sur le site."), recus("Cyd"));
    }

    /** Le catalogue publié au démarrage (avec la valeur lue du .toml), une valeur réglée et relue, une hors bornes refusée. */
    @Test
    void reglages() throws Exception {
        // The catalogue holds the value 0 read from the toml written at startup.
        assertTrue(catalogue("guerre.duree_heures").contains("\"valeur\":0"));
        // Settings come through their own file and are not sent through agir. 25 is a value within
        // range, while 2000000 is refused for prime.
        ecrire("reglages-actions.json", "{\"reglages\":[{\"cle\":\"votes.recompense\",\"valeur\":25,\"auteur\":\"admin\"},"
                + "{\"cle\":\"votes.prime\",\"valeur\":2000000,\"auteur\":\"admin\"}]}");
        entrer("Uma", "RNC");
        // The tick line applies the settings before Uma votes, so the vote pays the new reward of
        // 25.
        ligne("tick 100", "Uma /rp voter");
        assertTrue(texte("Uma").contains("serveur-minecraft — disponible, 25 capsules"));
        assertTrue(catalogue("votes.recompense").contains("\"valeur\":25"));
        // prime keeps 50 because the out-of-range value was refused.
        assertTrue(catalogue("votes.prime").contains("\"valeur\":50"));
        String toml = Files.readString(almevik("../world/serverconfig/almevik-server.toml"));
        // Accepted settings are also written back into the toml, next to the value that was kept.
        assertTrue(toml.contains("recompense = 25") && toml.contains("prime = 50"), toml);
    }

    /**
     * Scans reglages.json for the entry whose cle matches and returns its JSON text. When no entry
     * matches, the returned text contains nothing, so the contains checks fail instead of
     * throwing.
     */
    private static String catalogue(String cle) {
        for (JsonElement e : lire("reglages.json").getAsJsonObject().getAsJsonArray("reglages"))
            if (e.getAsJsonObject().get("cle").getAsString().equals(cle)) return e.toString();
        return "";
    }
}
