/*
 * Drives a test server through scripted join, command and tick lines to check these features:
 * founding and dissolving a gang, the gang fence and its daily fees, the vote for a banner's
 * mastery, the signed code and its ruptures, war and town claims, referendums and attachment, laws
 * with fines and council votes, and secession. demarrage writes the mod's data files before the
 * server starts. Each test then asserts on the text its players received or on those files reread
 * from disk. Tests run in @Order sequence because some rely on earlier ones: the code test needs
 * Rats to have won the mastery vote in test 3.
 */
package fr.almevik.rp;

import static fr.almevik.rp.ServeurDeTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gartevan.nukacraft.common.entity.custom.WastelandMerchantEntity;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Bandes, guerre et villes. Les villes, bandes, capitales et scrutins de départ sont posés dans les
 * fichiers du mod avant le démarrage ; chaque méthode a ses joueurs. Chunks (x, 0) : RNC 0, RNC:Vega 2,
 * Légion:Orion 4, Indépendant:Nova 6, Indépendant:Lune 8, Pillards:Rats 10, Pillards:Corbeaux 12.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BandesVillesTest {

    /** Une ville : son chef, ses officiers, ses membres, un chunk (x, 0), son trésor. */
    private static String ville(String id, String chef, String officiers, String membres, int chunk, int tresor, String plus) {
        // Builds one "id":{...} JSON member by string concatenation. officiers and membres must
        // already be comma-joined quoted UUIDs (see q), or empty. plus is spliced raw before the
        // closing brace, so it must start with a comma, as in ",\"regime\":\"democratie\"" for
        // Nova. derniere_presence is stamped with the current time.
        return "\"" + id + "\":{\"chef\":\"" + uuid(chef) + "\",\"officiers\":[" + officiers + "],\"membres\":[" + membres
                + "],\"territoire\":[" + chunk + "],\"tresor\":" + tresor + ",\"derniere_presence\":" + System.currentTimeMillis() + plus + "}";
    }

    /**
     * Fixed id for the Hyenes fence, kept so receleurEtSesFrais can later try to add an entity
     * carrying that same UUID.
     */
    private static final UUID RECELEUR_DES_HYENES = UUID.randomUUID();

    /**
     * Quotes the UUID derived from a name, giving a JSON string element for officiers, membres or
     * the voix map.
     */
    private static String q(String nom) { return "\"" + uuid(nom) + "\""; }

    @BeforeAll
    static void demarrage() {
        // Taken once so that Corbeaux's maitre_depuis is the start time, which keeps its mastery
        // too recent when test 3 has a chief ask for a vote.
        long maintenant = System.currentTimeMillis();
        // Seeded state the tests lean on: Vega's claim by Légion and Lune's referendum already
        // have closing times in the past. Both gang fences were last maintained yesterday, and
        // Hyenes carries a 400 debt. Two laws arrive as loi_ecrire actions, from Alice for RNC and
        // from Gil for Nova.
        demarrer(
                "clans.json", "{" + String.join(",",
                        ville("RNC", "Alice", "", q("Bob"), 0, 0, ""),
                        ville("RNC:Vega", "Carl", "", q("Dan") + "," + q("Eve"), 2, 500, ""),
                        ville("Légion:Orion", "Odo", "", "", 4, 0, ""),
                        ville("Indépendant:Nova", "Gil", q("Hal"), q("Ivy"), 6, 0, ",\"regime\":\"democratie\""),
                        ville("Indépendant:Lune", "Fay", "", q("Jo"), 8, 0, ""),
                        ville("Pillards:Rats", "Kim", "", "", 10, 0, ""),
                        ville("Pillards:Corbeaux", "Lou", "", "", 12, 3500, ""),
                        ville("Pillards:Hyenes", "Max", "", "", 14, 0, "")) + "}",
                "confederation.json", "{\"RNC\":{\"capitale\":\"RNC\"},\"Légion\":{\"capitale\":\"Légion\"},"
                        + "\"Pillards\":{\"maitre\":\"Pillards:Corbeaux\",\"maitre_depuis\":" + maintenant
                        + ",\"code\":{\"auteur\":\"Pillards:Corbeaux\",\"ecrit_le\":1,\"articles\":[\"On ne vole pas une bande soeur.\"]}}}",
                "renommee.json", "{\"villes\":{\"Indépendant:Nova\":{\"RNC\":150},\"Légion:Orion\":{\"RNC\":-500}}}",
                "referendums.json", "{\"votes\":{\"Indépendant:Lune\":{\"faction\":\"RNC\",\"ouvert_le\":1,\"clot_le\":2,"
                        + "\"voix\":{" + q("Fay") + ":true," + q("Jo") + ":true," + q("Gil") + ":true}}}}",
                "revendications.json", "{\"RNC:Vega\":{\"banniere\":\"Légion\",\"auteur\":\"" + uuid("Odo")
                        + "\",\"declaree_le\":1,\"ouvre_le\":2,\"clot_le\":3,\"pris\":0,\"prises\":[],\"taille\":1}}",
                "marchands-de-bande.json", "{\"Pillards:Rats\":{\"marchand\":\"" + UUID.randomUUID()
                        + "\",\"venu_le\":1,\"dernier_entretien\":" + (Economie.aujourdHui() - 1) + ",\"dette\":0},"
                        + "\"Pillards:Hyenes\":{\"marchand\":\"" + RECELEUR_DES_HYENES + "\",\"venu_le\":1,\"dernier_entretien\":"
                        + (Economie.aujourdHui() - 1) + ",\"dette\":400}}",
                "clans-actions.json", "{\"actions\":[{\"id\":\"l1\",\"auteur\":\"" + uuid("Alice") + "\",\"action\":\"loi_ecrire\","
                        + "\"categorie\":\"armes\",\"titre\":\"Arme au fourreau\",\"amende\":50,\"verbalisent\":[\"chef\",\"officier\"]},"
                        + "{\"id\":\"l2\",\"auteur\":\"" + uuid("Gil") + "\",\"action\":\"loi_ecrire\",\"categorie\":\"accueil\","
                        + "\"titre\":\"Saluer\",\"amende\":10}]}");
        // Alice joins once for the whole class and is made RNC's member and chief, so later tests
        // use her without entrer.
        ligne("join Alice", "/rp faction Alice definir RNC", "/clan chef RNC Alice");
    }

    /** Entre en jeu, dans une faction. */
    private static void entrer(String nom, String faction) {
        // One call mixes player and console lines: a line starting with a name is that player's
        // command, a bare slash is the console.
        ligne("join " + nom, "/rp faction " + nom + " definir " + faction);
        // Called right after the player is placed in the faction, before any test reads that
        // player's text.
        recus(nom);
    }

    /** Fonder sur sa bourse, voir la bannière, dissoudre seul. */
    @Test
    @Order(1)
    void bandeFondeeEtDissoute() {
        // Ana is Pillards but founds nothing yet; Lou, Kim and the others are only made to join in
        // later tests.
        entrer("Ana", "Pillards");
        // Reputation 150 ranks as « Accepté », below the « Aimé » required, so this first founding
        // attempt is refused.
        ligne("/rp reputation Ana Pillards 150", "Ana /clan bande fonder Loups");
        assertTrue(texte("Ana").contains("Il faut être « Aimé » chez Pillards pour fonder une bande. Tu es « Accepté »."));
        // Reputation 500 reaches « Aimé ». 2100 caps are given and 20 ticks run before founding,
        // since founding is paid from the purse.
        ligne("/rp reputation Ana Pillards 500", "/give Ana nukacraft:cap 2100", "tick 20", "Ana /clan bande fonder Loups",
                "Ana /clan bande");
        String a = texte("Ana");
        assertTrue(a.contains("« Loups » est fondée. Tu en es le chef.") && a.contains("— Pillards —")
                && a.contains("Loups — 1 membre(s)"), a);
        // Dissolution takes two steps: the bare command only asks for the oui confirmation.
        ligne("Ana /clan bande dissoudre", "Ana /clan bande dissoudre oui");
        a = texte("Ana");
        assertTrue(a.contains("/clan bande dissoudre oui pour confirmer") && a.contains("« Loups » n'existe plus."), a);
        // The gang is stored under its banner and name joined by a colon, and must be gone from
        // Clans after dissolution.
        assertNull(Clans.de("Pillards:Loups"));
    }

    /** Le receleur de NukaCraft vient sur la terre de la bande ; ses frais tombent chaque jour. */
    @Test
    @Order(2)
    void receleurEtSesFrais() {
        // Lou is the chief of Corbeaux, whose only chunk is x 12 with a seeded treasury of 3500.
        entrer("Lou", "Pillards");
        ligne("Lou /clan bande marchand");
        // Lou has not been teleported yet, so he is not standing on chunk 12 and the fence is
        // refused.
        assertTrue(texte("Lou").contains("Refusé : il faut être sur le territoire de la bande"));
        // Block x 200 lies in chunk 200 / 16 = 12, Corbeaux's land. The first call only describes
        // the offer, and oui installs the fence.
        ligne("/tp Lou 200 64 8", "Lou /clan bande marchand", "Lou /clan bande marchand oui");
        String l = texte("Lou");
        assertTrue(l.contains("Un receleur s'installerait ici") && l.contains("Le receleur est là."), l);
        // Exactly one merchant entity must exist in the whole level after the install.
        var marchands = joueur("Lou").serverLevel().getEntitiesOfClass(WastelandMerchantEntity.class, AABB.INFINITE);
        assertEquals(1, marchands.size());
        // The treasury drops from 3500 to 500, so installing the fence cost 3000.
        assertEquals(500, Clans.de("Pillards:Corbeaux").tresor());

        // Le jour a changé depuis le dernier entretien des Rats, dont la caisse est vide : la dette enfle.
        ligne("tick 1200");
        JsonObject rats = lire("marchands-de-bande.json").getAsJsonObject().getAsJsonObject("Pillards:Rats");
        assertEquals(Economie.aujourdHui(), rats.get("dernier_entretien").getAsLong());
        // Rats's treasury is 0, so a full day's fee from fraisDe lands in the debt, which started
        // at 0.
        assertEquals(MarchandsDeBande.fraisDe(Clans.de("Pillards:Rats")), rats.get("dette").getAsLong());
        // Les Hyènes doivent trop : leur receleur, dont le chunk dort, s'en va et ne revient pas quand il se charge.
        assertFalse(lire("marchands-de-bande.json").getAsJsonObject().has("Pillards:Hyenes"));
        // Rebuilds an entity of the fence type in Lou's level and gives it the UUID of the Hyenes
        // fence, whose entry was dropped over its 400 debt.
        var receleur = net.minecraft.world.entity.EntityType.byString(MarchandsDeBande.TYPE).orElseThrow().create(joueur("Lou").serverLevel());
        receleur.setUUID(RECELEUR_DES_HYENES);
        // addFreshEntity must refuse that entity, so the departed fence cannot come back when its
        // chunk loads.
        assertFalse(joueur("Lou").serverLevel().addFreshEntity(receleur));
    }

    /** Scrutin (refusé à un chef tant que le maître est récent), votes, dépouillement, défi. */
    @Test
    @Order(3)
    void maitriseVoteeParLesBandes() {
        // Kim leads Rats and Lou leads Corbeaux, the current master.
        entrer("Kim", "Pillards");
        entrer("Lou", "Pillards");
        ligne("Kim /clan maitrise scrutin");
        // Corbeaux became master at class start, so Kim's request fails the minimum tenure.
        assertTrue(texte("Kim").contains("Refusé : le maître tient depuis moins de"));
        // La console ouvre le scrutin de chaque bannière à maîtrise ; elle lit sa réponse sur la sortie du serveur.
        var sortie = new java.io.ByteArrayOutputStream();
        // System.out is swapped for a UTF-8 buffer because the console's reply goes to server
        // output, not to a player. The finally block restores the original stream even if the line
        // throws.
        var avant = System.out;
        System.setOut(new java.io.PrintStream(sortie, true, StandardCharsets.UTF_8));
        try { ligne("/clan maitrise scrutin"); } finally { System.setOut(avant); }
        assertTrue(sortie.toString(StandardCharsets.UTF_8).contains("[Server] Scrutin ouvert."), sortie.toString(StandardCharsets.UTF_8));
        // Kim and Lou each give their gang's voice to Rats, and a vote for an unknown gang is
        // refused. The console then closes the tally, and Lou challenges the result.
        ligne("Kim /clan maitrise voter Rats", "Lou /clan maitrise voter Rats",
                "Kim /clan maitrise voter Nimporte", "/clan maitrise clore", "Kim /clan maitrise", "Lou /clan maitrise defier");
        String k = texte("Kim");
        assertTrue(k.contains("Un scrutin s'ouvre chez Pillards") && k.contains("La voix de « Rats » va à « Rats ».")
                && k.contains("Refusé : cette bande n'existe pas sous cette bannière.")
                && k.contains("Rats tient désormais la maîtrise de Pillards") && k.contains("Maîtrise : Rats"), k);
        // Corbeaux holds a single chunk, short of the 3 a challenge requires.
        assertTrue(texte("Lou").contains("Refusé : il faut tenir au moins 3 chunk(s)"));
    }

    /** Lire, signer, retirer ; seule la maîtrise (Rats, élue plus haut) déclare une rupture. */
    @Test
    @Order(4)
    void codeSigneEtRupture() {
        // Rats holds the mastery since test 3, so only Kim can declare a rupture here.
        entrer("Kim", "Pillards");
        entrer("Lou", "Pillards");
        // Lou reads the code, signs, sees « a signé » on the gang list, then withdraws. His
        // rupture is refused because Corbeaux no longer holds the mastery.
        ligne("Lou /clan code", "Lou /clan code signer", "Lou /clan bande", "Lou /clan code retirer",
                "Lou /clan code rupture Rats 1 vol");
        String l = texte("Lou");
        assertTrue(l.contains("1. On ne vole pas une bande soeur.") && l.contains("« Corbeaux » a signé le code.")
                && l.contains("Corbeaux — 1 membre(s), 1 chunk(s) · a signé") && l.contains("« Corbeaux » retire sa signature.")
                && l.contains("Refusé : seule la bande qui tient la maîtrise déclare une rupture."), l);
        // The seeded code has one article, so article 9 is refused and article 1 is accepted with
        // the motive « vol de butin ».
        ligne("Kim /clan code rupture Corbeaux 9 vol", "Kim /clan code rupture Corbeaux 1 vol de butin");
        String k = texte("Kim");
        assertTrue(k.contains("Refusé : il n'y a pas d'article 9.") && k.contains("C'est dit, daté et public."), k);
        // The rupture's motive must be persisted in confederation.json.
        assertTrue(lire("confederation.json").toString().contains("\"motif\":\"vol de butin\""));
    }

    /** Fenêtre forcée, accord de conquête, revendication d'une ville par le chef de faction. */
    @Test
    @Order(5)
    void guerreConqueteEtRevendication() {
        // Bob is an RNC member but not its chief.
        entrer("Bob", "RNC");
        // Alice first sees no war. Conquest cannot be accepted while the console-opened war runs.
        // After clore, RNC's yes is recorded while Légion has not answered.
        ligne("Alice /clan guerre", "/clan guerre ouvrir 2", "Alice /clan guerre conquete oui", "/clan guerre clore",
                "Alice /clan guerre conquete oui");
        String a = texte("Alice");
        assertTrue(a.contains("Pas de guerre en ce moment.") && a.contains("Refusé : la guerre a commencé")
                && a.contains("La guerre est finie.")
                && a.contains("RNC accepte la conquête. RNC : oui · Légion : pas encore"), a);
        // Bob is refused as non-chief, and the bare Légion is refused as a capital. Alice's claim
        // on the town Orion succeeds.
        ligne("Bob /clan guerre revendiquer \"Légion:Orion\"", "Alice /clan guerre revendiquer \"Légion\"",
                "Alice /clan guerre revendiquer \"Légion:Orion\"");
        assertTrue(texte("Bob").contains("Seul le chef de RNC revendique une ville."));
        a = texte("Alice");
        assertTrue(a.contains("Refusé : une capitale ne se revendique pas") && a.contains("Orion est revendiquée."), a);
        // The claim is stored against the town, with RNC as its banner.
        assertEquals("RNC", Revendications.de("Légion:Orion").banniere());
    }

    /** La renommée ouvre ou ferme la demande ; le chef de faction accepte, la ville garde ses gens. */
    @Test
    @Order(6)
    void referendumEtRattachement() {
        // Gil leads Nova, Hal is its officer, and Jo belongs to Lune.
        entrer("Gil", "Indépendant");
        entrer("Hal", "Indépendant");
        entrer("Jo", "Indépendant");
        // Nova's seeded renown is 150 with RNC and absent for Légion, so only the RNC request
        // opens. Hal's single yes is 100 %, but it falls below the 3-voter minimum.
        ligne("Gil /clan referendum \"Légion\"", "Gil /clan referendum RNC", "Hal /clan referendum oui", "Gil /clan referendum");
        String g = texte("Gil");
        assertTrue(g.contains("Refusé : Légion ne vous connaît pas assez : il faut être au moins « Accepté » à ses yeux, et Nova n'y est que « Neutre »")
                && g.contains("Nova consulte ses habitants sur son rattachement à RNC")
                && g.contains("1 oui sur 1 votant(s), soit 100 % ; il en faut 80 %, et au moins 3 votant(s)"), g);
        assertTrue(texte("Hal").contains("Ta voix est enregistrée : oui."));

        // Le vote de Lune, clos d'avance, passe au relevé : le chef de RNC répond.
        ligne("tick 1200", "Alice /clan rattachement", "Gil /clan rattachement accepter \"Indépendant:Lune\"",
                "Alice /clan rattachement accepter \"Indépendant:Lune\"", "Jo /clan");
        // Lune's seeded vote has three yes voices and closed in the past, so after the tick it
        // sits waiting for RNC's chief. Gil is refused, and Alice accepts.
        String a = texte("Alice");
        assertTrue(a.contains("Indépendant:Lune → RNC  (en attente du chef de RNC)") && a.contains("Rattachement accepté."), a);
        assertTrue(texte("Gil").contains("Refusé : seul le chef de RNC répond à cette demande."));
        // Jo's town now shows as RNC:Lune, and Jo is still listed in it.
        assertTrue(texte("Jo").contains("— RNC:Lune —"));
    }

    /** Articles venus du site, verbaliser, contester, maintenir, annuler ; vote du conseil. */
    @Test
    @Order(7)
    void loisAmendesEtConseil() {
        // Gil, Hal and Ivy are Nova's chief, officer and member.
        entrer("Bob", "RNC");
        entrer("Gil", "Indépendant");
        entrer("Hal", "Indépendant");
        entrer("Ivy", "Indépendant");
        // Alice and Bob stand at block 8, 8, inside chunk 0, RNC's land. Law l1 lets chiefs and
        // officers fine, so Bob is refused. Alice's fines become n°1, maintained after Bob
        // contests it, and n°2, annulled.
        ligne("tick 100", "/tp Alice 8 64 8", "/tp Bob 8 64 8", "Alice /clan lois", "Alice /clan verbaliser Bob 7",
                "Bob /clan verbaliser Alice 1", "Alice /clan verbaliser Bob 1", "Bob /rp amende contester 1 je n'avais rien",
                "Alice /clan amende", "Alice /clan amende maintenir 1", "Alice /clan verbaliser Bob 1",
                "Alice /clan amende annuler 2");
        String a = texte("Alice");
        assertTrue(a.contains("1. [armes] Arme au fourreau — 50 capsules") && a.contains("RNC n'a pas d'article 7.")
                && a.contains("Amende dressée : « Arme au fourreau », 50 capsules.") && a.contains("⚑ CONTESTÉE : « je n'avais rien »")
                && a.contains("Amende n°1 maintenue.") && a.contains("Amende n°2 annulée."), a);
        assertTrue(texte("Bob").contains("Refusé : cet article ne t'autorise pas à verbaliser"));

        // Nova's seeded democratic regime sends law l2 to its council. Ivy, a plain member, cannot
        // vote, while Hal's vote counts.
        ligne("Gil /clan lois", "Ivy /clan lois voter pour", "Hal /clan lois voter pour", "Gil /clan lois");
        assertTrue(texte("Gil").contains("Au conseil : promulguer « Saluer »"));
        assertTrue(texte("Ivy").contains("Refusé : seuls le chef et les officiers votent."));
        // Once promulgated, « Saluer » becomes Nova's article 1.
        assertEquals("Saluer", Lois.loi("Indépendant:Nova", 1).titre());
    }

    /** Une revendication repoussée ouvre la sécession ; la ville part avec ses gens, son coffre, son élection. */
    @Test
    @Order(8)
    void secessionApresRevendicationRepoussee() {
        // Carl leads Vega, and Dan is one of its members.
        entrer("Carl", "RNC");
        entrer("Dan", "RNC");
        // Dan's reputation of 1000 lets him stand for election. After the tick, the seeded claim
        // by Légion, closed in the past, counts as repelled and opens secession.
        ligne("/rp reputation Dan RNC 1000", "tick 1200", "Dan /clan election candidater", "Dan /clan secession",
                "/tp Carl 40 64 8", "Carl /clan renommee", "Carl /clan coffre");
        assertTrue(texte("Dan").contains("Seul le chef décide d'une sécession."));
        String c = texte("Carl");
        // Block x 40 lies in chunk 2, Vega's land, where Carl opens the town chest. His renown
        // with RNC reads Neutre (0).
        assertTrue(c.contains("La sécession vous est ouverte — /clan secession.") && c.contains("RNC : Neutre (0)  ← ta bannière"), c);
        ((ChestMenu) joueur("Carl").containerMenu).getContainer().setItem(0, new ItemStack(Items.STICK, 3));
        // Three sticks are put in slot 0 before closing the chest. Dan's candidacy carries over
        // into the election of the new Indépendant:Vega.
        ligne("close Carl", "Carl /clan secession", "Carl /clan secession oui", "Dan /clan", "Carl /clan election",
                "Carl /clan coffre");
        c = texte("Carl");
        assertTrue(c.contains("/clan secession oui pour confirmer") && c.contains("Vega est libre. Vous gardez tout")
                && c.contains("— Élection chez Indépendant:Vega —") && c.contains("Dan"), c);
        assertTrue(texte("Dan").contains("— Indépendant:Vega —"));
        // Le droit de partir est consommé par cette sécession.
        assertFalse(lire("secessions.json").toString().contains("Vega"));
        // The reopened chest must still hold the same three sticks in slot 0.
        ItemStack garde = ((ChestMenu) joueur("Carl").containerMenu).getContainer().getItem(0);
        assertTrue(garde.is(Items.STICK) && garde.getCount() == 3, garde.toString());
    }
}
