/*
 * Tests the /rp menus and the commands for the character sheet, reputation, purse, votes,
 * bounties, messages and reports. Besides the text checks, espion joins players whose received
 * components are kept, and verifierClics walks each clickable command in them down the Brigadier
 * tree, so a menu that points at a missing command fails. The class setup seeds two bounties, one
 * active and one paid, to see which ones /rp primes lists.
 */
package fr.almevik.rp;

import static fr.almevik.rp.ServeurDeTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Les menus de /rp, la fiche, la réputation, la bourse, les votes, les primes, les messages. */
class FicheRpTest {

    /**
     * One day in milliseconds.
     */
    static final long JOUR = 86_400_000L;

    @BeforeAll
    static void demarrage() {
        // Expiry times come from the wall clock, so Hal's bounty ends six days and one hour from
        // now and shows as « encore 6 j ».
        long t = System.currentTimeMillis();
        // Une prime active et une échue (celle-ci ne doit pas s'afficher).
        demarrer("primes.json", "{\"primes\":["
                + prime("p1", "Hal", "active", t + 6 * JOUR + 3_600_000L) + ","
                + prime("p2", "Vieux", "payee", t + 6 * JOUR) + "]}");
    }

    /**
     * Builds one bounty entry of 200 capsules for RNC, placed by Chef seven days before it
     * expires.
     */
    static String prime(String id, String cible, String etat, long expire) {
        return "{\"id\":\"" + id + "\",\"cible\":\"" + uuid(cible) + "\",\"cible_nom\":\"" + cible
                + "\",\"faction\":\"RNC\",\"poseur\":\"" + uuid("Chef") + "\",\"poseur_nom\":\"Chef\",\"montant\":200,"
                + "\"posee_le\":" + (expire - 7 * JOUR) + ",\"expire_le\":" + expire + ",\"etat\":\"" + etat + "\"}";
    }

    /** Un joueur qui se connecte comme par « join », et garde aussi les composants reçus (leurs clics). */
    static ServerPlayer espion(String nom, List<Component> recus) {
        // Called with no files, demarrer returns the running server, which is used to build the
        // player.
        MinecraftServer s = demarrer();
        // The anonymous subclass records each system message before calling the parent, so the
        // message is still sent as usual.
        ServerPlayer j = new ServerPlayer(s, s.overworld(), new GameProfile(UUID.fromString(uuid(nom)), nom), "/127.0.0.1:1") {
            @Override
            public void sendSystemMessage(Component m) {
                recus.add(m);
                super.sendSystemMessage(m);
            }
        };
        // placeNewPlayer adds the player to the player list and the world, as a real login does.
        s.getPlayerList().placeNewPlayer(j);
        return j;
    }

    /**
     * Collects click events depth-first: the component's own event first, then each sibling's in
     * order.
     */
    static void clics(Component c, List<ClickEvent> sortie) {
        if (c.getStyle().getClickEvent() != null) sortie.add(c.getStyle().getClickEvent());
        for (Component e : c.getSiblings()) clics(e, sortie);
    }

    /**
     * Chaque commande cliquable des composants reçus existe dans le dispatcher : tout son chemin et
     * son exécution si le clic la lance, ses mots si le clic la suggère (les droits ne sont pas vus).
     */
    static List<String> verifierClics(List<Component> recus) {
        List<ClickEvent> tous = new ArrayList<>();
        for (Component c : recus) clics(c, tous);
        List<String> vus = new ArrayList<>();
        for (ClickEvent e : tous) {
            // Links that open a URL are not commands, so they are skipped.
            if (e.getAction() == ClickEvent.Action.OPEN_URL) continue;
            CommandNode<CommandSourceStack> n = demarrer().getCommands().getDispatcher().getRoot();
            // The leading slash is dropped, the rest is trimmed and split on spaces. A suggestion
            // such as « /clan bande fonder » therefore keeps only the words clan, bande and
            // fonder.
            for (String mot : e.getValue().substring(1).trim().split(" ")) {
                CommandNode<CommandSourceStack> l = n.getChild(mot);
                // A word follows the literal child of the same name, or else the first argument
                // child. Any word is accepted where an argument exists, and its form is never
                // checked.
                n = l instanceof LiteralCommandNode ? l : n.getChildren().stream()
                        .filter(x -> x instanceof ArgumentCommandNode).findFirst().orElse(null);
                assertNotNull(n, e.getValue());
            }
            // A RUN_COMMAND must end on a node that executes, while a suggestion only needs its
            // words to exist.
            if (e.getAction() == ClickEvent.Action.RUN_COMMAND) assertNotNull(n.getCommand(), e.getValue());
            vus.add(e.getValue());
        }
        // Clearing the list means the next call checks only components received after this one.
        recus.clear();
        return vus;
    }

    @Test
    void menusEtFondation() {
        List<Component> ri = new ArrayList<>(), rl = new ArrayList<>();
        ServerPlayer ines = espion("Ines", ri);
        espion("Loup", rl);
        ligne("/rp faction Ines definir indépendant", "/rp faction Loup definir pillards",
                "/rp reputation Loup Pillards 200", "/give Ines nukacraft:cap 1000", "/give Loup nukacraft:cap 2000", "tick 20");
        // The espion list is emptied and Ines's text is drained so that only the /rp menu is
        // counted.
        ri.clear();
        recus("Ines");
        ligne("Ines /rp");
        assertTrue(texte("Ines").startsWith("— Que veux-tu faire ? —"));
        // The main menu carries nine non-URL click events, and each one resolves in the
        // dispatcher.
        assertEquals(9, verifierClics(ri).size());
        ligne("Ines /rp gerer");
        // The exact match works because the texte call above already consumed the menu text.
        assertEquals("  Tu n'es dans aucun clan.", texte("Ines"));
        ligne("Ines /rp aide");
        assertTrue(texte("Ines").contains("— Les conseils du premier soir —"));
        ligne("Ines /rp terrain", "Ines /rp argent", "Ines /rp ville", "Ines /rp metiers", "Ines /rp aptitudes");
        assertTrue(verifierClics(ri).contains("/rp fonder"));

        // /rp fonder : un dossier approuvé sur le site se conclut en jeu ; sans dossier, l'explication seule.
        ecrire(Fondations.FICHIER, "{\"fondations\":[{\"fondateur\":\"" + uuid("Ines") + "\",\"nom\":\"Bourg-Neuf\"}]}");
        // With the approved request in Fondations.FICHIER, /rp fonder explains the process and
        // founds Bourg-Neuf, spending all 1000 of Ines's capsules.
        ligne("Ines /rp fonder");
        String t = texte("Ines");
        assertTrue(t.contains("Le dossier se dépose sur http://localhost:8080, un administrateur l'approuve"), t);
        assertTrue(t.contains("« Bourg-Neuf » est fondée. Tu en es le maire."), t);
        assertEquals(0, Capsules.compter(ines));
        ligne("Ines /rp ville", "Ines /rp gerer", "Ines /rp gerer argent");
        List<String> vus = verifierClics(ri);
        // As mayor, Ines now gets the management menus, including the money page and the command
        // that opens the journal.
        assertTrue(vus.contains("/rp gerer argent") && vus.contains("/clan journal ouvrir"), vus.toString());

        ligne("Loup /rp ville");
        // Loup, in Pillards, is offered the band founding command as a suggestion that ends in a
        // space, ready for the name.
        assertTrue(verifierClics(rl).contains("/clan bande fonder "));
        ligne("Loup /clan bande fonder Les Crocs", "Loup /rp ville", "Loup /rp bande");
        // After Les Crocs is founded, the town menu points at /rp bande.
        assertTrue(verifierClics(rl).contains("/rp bande"));
    }

    @Test
    void ficheProgressionEtSpecial() {
        ligne("join Mj", "op Mj", "join Cora");
        recus("Mj");
        recus("Cora");
        ligne("Cora /rp metiers", "Cora /rp aptitudes");
        String t = texte("Cora");
        assertTrue(t.contains("• Mineur — niveau 0, 80 % sur"), t);
        assertTrue(t.contains("— Mes aptitudes —\n  Aucun point en attente."), t);
        ligne("Cora /rp voir");
        assertEquals("Cora n'a pas encore de fiche.", texte("Cora"));
        ligne("Cora /rp voir Mj", "Cora /rp identite Mj nom X");
        // Cora is not an operator, so naming another player for voir or identite answers Unknown
        // argument.
        assertTrue(recus("Cora").stream().allMatch(m -> m.startsWith("Unknown argument")));

        // The first SPECIAL set sums to 35 and is refused because exactly 40 is needed.
        // 6+6+6+6+6+5+5 makes 40 and is accepted.
        ligne("Mj /rp identite Cora nom Cora Varn", "Mj /rp identite Cora age 34",
                "Mj /rp identite Cora origine Shady Sands", "Mj /rp identite Cora histoire Passeuse du désert.",
                "Mj /rp special Cora 5 5 5 5 5 5 5", "Mj /rp special Cora 6 6 6 6 6 5 5");
        t = texte("Mj");
        assertTrue(t.startsWith("Cora : nom = Cora Varn\nCora : age = 34"), t);
        assertTrue(t.contains("total de 35 points, il en faut exactement 40"), t);
        ligne("Mj /rp voir Cora");
        assertEquals("— Cora Varn —\nAge : 34   Origine : Shady Sands\nSPECIAL : F6 P6 E6 C6 I6 A5 C5\nPasseuse du désert.",
                texte("Mj"));
        assertEquals("Tes SPECIAL ont ete attribues. F6 P6 E6 C6 I6 A5 C5", texte("Cora"));

        // The second reset finds no character. Cora is told of the erasure, and her own view then
        // shows no sheet.
        ligne("Mj /rp reinitialiser Cora", "Mj /rp reinitialiser Cora", "Cora /rp voir");
        assertEquals("Cora : personnage « Cora Varn » effacé\nCora n'a pas de personnage.", texte("Mj"));
        assertEquals("Ton personnage a été effacé. Refais ta fiche sur http://localhost:8080\n"
                + "Cora n'a pas encore de fiche.", texte("Cora"));
    }

    @Test
    void factionReputationEtKarma() {
        ligne("join Mj2", "op Mj2", "join Dan");
        recus("Mj2");
        recus("Dan");
        // zzz is refused as unknown, 5000 is clamped to 1500, 200 reads as « Accepté » and -20 as
        // « Neutre ».
        ligne("Mj2 /rp faction Dan definir rnc", "Mj2 /rp faction Dan definir zzz",
                "Mj2 /rp faction Dan reputation RNC 5000", "Mj2 /rp reputation Dan RNC 200",
                "Mj2 /rp reputation Dan \"Légion\" -20");
        assertTrue(texte("Mj2").endsWith("faction inconnue : zzz\nDan : RNC = 1500 (borne)\nDan — RNC : 200 (Accepté)\nDan — Légion : -20 (Neutre)"));
        // Dan's view marks his joined faction with » and the next tier with « encore 200 », and
        // shows 50 reputation still to earn today. Naming Mj2 as a non-operator gives Unknown
        // argument.
        ligne("Dan /rp reputation", "Dan /rp karma", "Dan /rp reputation Mj2");
        String t = texte("Dan");
        assertTrue(t.startsWith("Tu rejoins : RNC"), t);
        assertTrue(t.contains("» RNC : Accepté (200) — encore 200\n  Légion : Neutre (-20)"), t);
        assertTrue(t.contains("50 / 50 encore gagnables aujourd'hui auprès de RNC\nKarma 0 — « Vagabond »"), t);
        assertTrue(t.contains("Unknown argument 'Mj2'"), t);
    }

    @Test
    void bourseEtPaiement() {
        ligne("join Eve", "join Fay", "join Mj3", "op Mj3", "/give Eve nukacraft:cap 100", "tick 20");
        recus("Eve");
        recus("Fay");
        recus("Mj3");
        // Eve starts with 100. Paying Fay 50 leaves her 50, paying herself is refused, and 999
        // exceeds what she has left.
        ligne("Eve /rp capsules", "Eve /rp payer Fay 50", "Eve /rp payer Eve 5", "Eve /rp payer Fay 999");
        assertEquals("— Portefeuille —\n  solde : 100 capsules\n  structures decouvertes : 0\nTu as verse 50 capsules a Fay.\n"
                + "Tu ne peux pas te payer toi-meme.\nSolde insuffisant : tu as 50 capsules, il en faut 999.", texte("Eve"));
        // Only the operator may read another player's purse. Fay first receives the notice of
        // Eve's payment.
        ligne("Mj3 /rp capsules Fay", "Fay /rp capsules Eve");
        assertTrue(texte("Mj3").contains("solde : 50 capsules"));
        assertTrue(texte("Fay").startsWith("Eve t'a verse 50 capsules.\nUnknown argument 'Eve'"));
    }

    @Test
    void votesEtPrimes() {
        ligne("join Gus");
        recus("Gus");
        ligne("Gus /rp voter", "Gus /rp primes");
        String t = texte("Gus");
        assertTrue(t.contains("  serveur-minecraft — disponible, 10 capsules"), t);
        // Only Hal's bounty is listed, because Vieux's is marked payee.
        assertTrue(t.endsWith("— Têtes mises à prix —\n  Hal — 200 capsules par RNC (encore 6 j)"), t);
        // Le site dépose le vote ; le même vote redéposé avant le délai n'est pas repayé.
        ecrire("votes.json", "{\"votes\":[{\"uuid\":\"" + uuid("Gus") + "\",\"site\":\"serveur-minecraft\"},"
                + "{\"uuid\":\"" + uuid("Gus") + "\",\"site\":\"serveur-minecraft\"}]}");
        // The twice-posted vote is paid once, for 10, and serveur-minecraft then shows a two-hour
        // wait.
        ligne("tick 200", "Gus /rp voter");
        assertEquals(10, Capsules.compter(joueur("Gus")));
        t = texte("Gus");
        assertTrue(t.contains("+10 capsules — merci d'avoir voté sur serveur-minecraft."), t);
        assertTrue(t.contains("  serveur-minecraft — encore 2 h\n  serveur-prive — disponible"), t);
    }

    @Test
    void signalementMessagesEtFaune() {
        ligne("join Ivy", "join Jo", "/rp faction Ivy definir RNC", "/rp faction Jo definir RNC",
                "/give Jo nukacraft:cap 200", "tick 20", "Jo /rp compte deposer 100", "Ivy /rp messages vider");
        recus("Ivy");
        // Clearing twice reports one erased message and then that there was nothing.
        ligne("Jo /rp compte virer Ivy 10", "Ivy /rp messages", "Ivy /rp messages vider", "Ivy /rp messages vider");
        assertTrue(texte("Ivy").endsWith("— 1 message(s) —\n  Jo t'a viré 10 capsules sur ton compte RNC.\n"
                + "  /rp messages vider\n1 message(s) effacé(s).\nIl n'y avait rien."));

        // A second report within half a minute is refused, and an empty one gets the usage line.
        // /rp faune reports a cap of 14.
        ligne("Ivy /rp signaler le coffre a disparu", "Ivy /rp signaler encore", "Ivy /rp signaler", "Ivy /rp faune");
        String t = texte("Ivy");
        assertTrue(t.startsWith("Signalement noté, avec ta position (0, 0, 0). Merci"), t);
        assertTrue(t.contains("Le précédent est bien noté — attends une demi-minute pour le suivant.\n"
                + "Dis ce qui se passe : /rp signaler <texte>.\nFaune autour de toi : 0 bête(s) posée(s) par le peupleur, plafond 14"), t);
        var s = lire("signalements.json").getAsJsonObject().getAsJsonArray("signalements");
        // The last stored report keeps the sender's name, the text and the mod version.
        var dernier = s.get(s.size() - 1).getAsJsonObject();
        assertEquals("Ivy|le coffre a disparu|1.0.0", dernier.get("pseudo").getAsString() + "|"
                + dernier.get("texte").getAsString() + "|" + dernier.get("version").getAsString());
    }
}
