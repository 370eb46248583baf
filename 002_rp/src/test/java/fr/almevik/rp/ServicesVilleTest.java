/*
 * Drives a city's services end to end by sending console lines to the shared test server, then
 * reading back what players received and what the mod's JSON files hold. The tests run in a fixed
 * @Order because they share one server per JVM and build on each other's state. arrieres must come
 * first: the first daily pass at tick 1200 turns Légion's seeded, never-paid church, town hall and
 * customs fees into arrears. The setup helpers legion, chefRnc and rnc run only once, guarded by
 * static flags, and rnc builds on chefRnc, so any test can ask for the state it needs. Each
 * texte/recus call drains the inbox, so an assertion sees only what arrived since the last read.
 */
package fr.almevik.rp;

import static fr.almevik.rp.ServeurDeTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Les services d'une ville — capitale, dîme, église et confession, intendant et mairie, chantiers,
 * douane. RNC (chef Aline, opératrice) est la ville de travail : deux chunks en 1000,1000, une caisse garnie,
 * un entrepôt. Légion a, depuis « hier », une église, une mairie et une douane jamais payées : le premier passage
 * quotidien (tick 1200, fait en premier) en fait des arriérés.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServicesVilleTest {

    /**
     * These flags record which setup has already run in this JVM, because the server lives for the
     * whole run and replaying joins, claims or donations would change treasuries and inboxes.
     */
    private static boolean rncPret, legionPret;

    /**
     * The seeded files only count on the very first call, since demarrer returns the running
     * server without touching files once it exists. A dernier_entretien of 0 marks Légion's
     * church, intendant and customs as never paid.
     */
    static void serveur() {
        demarrer("eglises.json", "{\"Légion\":{\"taxe\":0,\"fondee_le\":0,\"dernier_entretien\":0}}",
                "intendants.json", "{\"MAIRE:Légion\":{\"role\":\"MAIRE\",\"ville\":\"Légion\",\"ouvert_le\":0,\"dernier_entretien\":0}}",
                "douanes.json", "{\"postes\":{\"Légion\":{\"parcelle\":\"p0\"}}}");
    }

    /** Léon, chef de Légion (sans capitale). */
    static void legion() {
        serveur();
        if (legionPret) return;
        legionPret = true;
        // The recus call that follows throws away the setup replies, so the first test's
        // startsWith assertion sees a clean inbox.
        ligne("join Leon", "/rp faction Leon definir Légion", "/clan chef \"Légion\" Leon");
        recus("Leon");
    }

    /** Aline, opératrice, chef de RNC. */
    static void chefRnc() {
        serveur();
        if (rncPret) return;
        rncPret = true;
        // Tom joins RNC so he can later be the tenant of the leased plots. The douane test also
        // uses him as a member who is not the chief.
        ligne("join Aline", "op Aline", "/rp faction Aline definir RNC", "/clan chef RNC Aline", "join Tom", "/rp faction Tom definir RNC");
        recus("Aline");
    }

    private static boolean villePrete;

    /** RNC capitale, deux chunks, 12000 capsules en caisse, l'entrepôt (un coffre) sur une parcelle louée à Tom. */
    static void rnc() {
        chefRnc();
        if (villePrete) return;
        villePrete = true;
        // Blocks 1000 and 1016 on x fall in two adjacent chunks, 62 and 63, so the two claims give
        // the two chunks. Each claim is preceded by its own 2000-capsule give.
        ligne("Aline /clan capitale designer RNC", "/tp Aline 1000 64 1000", "/give Aline nukacraft:cap 2000", "tick 20",
                "Aline /clan revendiquer", "/tp Aline 1016 64 1000", "/give Aline nukacraft:cap 2000", "tick 20", "Aline /clan revendiquer");
        // Six donations of 2000 put the 12000 capsules in the treasury.
        for (int i = 0; i < 6; i++) ligne("/give Aline nukacraft:cap 2000", "tick 20", "Aline /clan don 2000");
        // The corners (1010,1000) and (1014,1004) outline a 5x5 plot, leased to Tom at 0. The
        // warehouse is put on it, and the chest at 1012 64 1002 sits inside that plot.
        ligne("/tp Aline 1010 64 1000", "Aline /rp coin", "/tp Aline 1014 64 1004", "Aline /rp coin", "Aline /clan louer Tom 0",
                "Aline /clan entrepot ici", "set 1012 64 1002 chest");
        // Only the warehouse message is checked here; the rest of Aline's setup output is drained
        // along with it.
        String t = texte("Aline");
        assertTrue(t.contains("Entrepôt installé sur la parcelle"), t);
    }

    /** Les frais du jour que la caisse vide ne paie pas deviennent un arriéré, qu'on règle. */
    @Test
    @Order(1)
    void arrieres() {
        // The first settle runs before any daily pass, so nothing is due yet. The town hall settle
        // before the donation hits an empty treasury. After the 100-capsule donation, church, town
        // hall and customs arrears are settled in that order.
        legion();
        ligne("Leon /clan eglise regler", "tick 1200", "Leon /clan eglise", "Leon /clan mairie regler", "/give Leon nukacraft:cap 100",
                "tick 20", "Leon /clan don 100", "Leon /clan eglise regler", "Leon /clan mairie regler", "Leon /clan douane regler",
                "Leon /clan tresor");
        String t = texte("Leon");
        // startsWith holds only because legion() drained Leon's inbox and this test runs first.
        assertTrue(t.startsWith("Refusé : rien à régler.\nÉglise de Légion — taxe 0 %, 11 capsules dues au prêtre."), t);
        assertTrue(t.contains("Refusé : la caisse est vide.\nTu verses 100 capsules au trésor de Légion.\n"
                + "Arriéré réglé. Le prêtre reprend son office.\nArriéré réglé, le guichet rouvre.\n"
                + "Arriéré réglé. Le garde reprend son poste."), t);
        assertTrue(t.contains("Capsules : 64"), t); // 100 − 11 − 8 − 17
    }

    /** L'opératrice fait de RNC (son clan unique) la capitale ; son chef fixe la dîme. */
    @Test
    @Order(2)
    void capitaleEtDime() {
        chefRnc();
        legion();
        // The sequence goes: no capital yet; Leon tries to designate and is refused, since only an
        // operator seeds the capital; Aline, as operator, designates RNC; a tithe of 8 is accepted
        // and 60 is refused as above the 50 limit; Leon's tithe attempt is refused; Aline then
        // reads the tithe back.
        ligne("Aline /clan capitale", "Leon /clan capitale designer RNC", "Aline /clan capitale designer RNC", "Aline /clan capitale",
                "Aline /clan dime 8", "Aline /clan dime 60", "Leon /clan dime 8", "Aline /clan dime");
        String t = texte("Aline");
        assertTrue(t.startsWith("Aucune capitale chez RNC."), t);
        assertTrue(t.contains("« RNC » est la capitale de RNC.\nRNC est la capitale de RNC — c'est ici. Elle ne peut pas être prise"), t);
        assertTrue(t.contains("Dîme de RNC fixée à 8 %. Tes villes s'en trouveront bien.\nRefusé : la dîme doit tenir entre 0 et 50 %"), t);
        assertTrue(t.contains("Dîme générale de RNC : 8 %."), t);
        // The capital is stored in confederation.json under the faction key.
        assertEquals("RNC", lire("confederation.json").getAsJsonObject().getAsJsonObject("RNC").get("capitale").getAsString());
        // assertEquals, not contains: Leon must have received exactly his two refusals and nothing
        // else.
        assertEquals("Aucune capitale encore : seul un opérateur amorce.\nSeul le chef de Légion fixe la dîme de ses villes.", texte("Leon"));
    }

    /** Le prêtre vient sur un chunk libre ; la confession coûte, la taxe va à la caisse. */
    @Test
    @Order(3)
    void egliseEtConfession() {
        rnc();
        // Paul receives 500 capsules. His first confession happens away from the church, where
        // there is none. At 1001,1001 he is in the chunk where Aline founded the church, so he
        // gets a quote, pays 124, and is then quoted 187 for the next one. A church tax of 200 is
        // out of range, so the earlier 30 stays in force.
        ligne("join Paul", "/give Paul nukacraft:cap 500", "tick 20", "/tp Aline 1000 64 1000", "Aline /clan eglise fonder oui", "Aline /clan eglise taxe 30", "Aline /clan eglise taxe 200",
                "Paul /rp confesser", "/tp Paul 1001 64 1001", "Paul /rp confesser", "Paul /rp confesser oui", "Paul /rp confesser");
        String t = texte("Aline");
        assertTrue(t.contains("Un prêtre des Enfants d'Atome s'installe ici, à RNC."), t);
        assertTrue(t.contains("Taxe de l'église fixée à 30 %.") && t.endsWith("Refusé : la taxe doit être entre 0 et 100 %."), t);
        String p = texte("Paul");
        assertTrue(p.contains("Il n'y a pas d'église ici.\n"), p);
        assertTrue(p.contains("La confession te coûterait 124 capsules. /rp confesser oui pour la recevoir.\n"), p);
        assertTrue(p.contains("« Que la Division te lave. » — 124 capsules versées aux Enfants d'Atome."), p);
        assertTrue(p.endsWith("La confession te coûterait 187 capsules. /rp confesser oui pour la recevoir."), p);
    }

    /** L'intendant de la capitale ; clic droit, quête remise à l'entrepôt, don, renvoi. */
    @Test
    @Order(4)
    void intendant() {
        rnc();
        legion();
        // Leon's recruit is refused because Légion has no capital. Aline recruits at 1000,1000, so
        // the NPC stands there. Sam, who is not near it, is told nobody is in reach.
        ligne("Leon /clan intendant recruter oui", "/tp Aline 1000 64 1000", "Aline /clan intendant recruter oui", "join Sam",
                "/rp faction Sam definir RNC", "/give Sam nukacraft:cap 500", "Sam /rp intendant");
        assertEquals("Refusé : l'intendant d'une bannière se recrute dans sa capitale.", texte("Leon"));
        assertTrue(texte("Aline").endsWith("Intendant recruté — il se tient ici. Clic droit sur lui, ou /rp intendant."));
        assertTrue(texte("Sam").endsWith("Aucun intendant ni secrétaire à portée : il faut se tenir devant lui."));

        // Sam fait un clic droit sur le PNJ, comme le jeu le poste
        UUID pnj = UUID.fromString(lire("pnjs.json").getAsJsonObject().getAsJsonObject("INTENDANT:RNC").get("entite").getAsString());
        // This moves Sam next to the NPC recruited at 1000,1000. The EntityInteract event that
        // follows is posted on the NeoForge bus the way a real right click would be, aimed at the
        // entity whose UUID pnjs.json stores under INTENDANT:RNC.
        ligne("/tp Sam 1002 64 1002");
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(joueur("Sam"), InteractionHand.MAIN_HAND,
                joueur("Sam").serverLevel().getEntity(pnj)));
        assertTrue(texte("Sam").startsWith("Intendant — « Bienvenue à RNC. » Quêtes du jour : [1] "));
        // The day's quests are not fixed, so Sam gets 32 of each candidate item; that way quest 1
        // can be handed in whatever it asks. The regex check below accepts any count and any
        // reputation gain for the same reason.
        for (String o : new String[] {"nukacraft:scrap", "nukacraft:molded_plastic", "nukacraft:copperwires", "nukacraft:loose_screws",
                "nukacraft:raw_molerat", "nukacraft:wild_tato", "nukacraft:raw_cloth", "minecraft:leather", "minecraft:coal"})
            ligne("/give Sam " + o + " 32");
        // Once Aline dismisses the intendant, Sam's last /rp intendant finds nobody in reach.
        ligne("tick 20", "Sam /rp intendant remettre 1", "Sam /rp intendant donner 100", "Aline /clan intendant renvoyer oui", "Sam /rp intendant");
        String s = texte("Sam");
        assertTrue(Pattern.compile("\\d+ × .+ remis à l'entrepôt de RNC\\. Quête accomplie — \\+\\d+ réputation RNC").matcher(s).find(), s);
        assertTrue(s.contains("100 capsules données à RNC — +2 réputation."), s);
        assertTrue(s.endsWith("Aucun intendant ni secrétaire à portée : il faut se tenir devant lui."), s);
        assertTrue(texte("Aline").endsWith("Intendant renvoyé. Rien n'est remboursé."));
    }

    /** Un chantier posé par le site (projet_creer, projet_ouvrir) ; matériaux à l'entrepôt, main d'œuvre. */
    @Test
    @Order(5)
    void chantier() {
        rnc();
        // entrepots.json maps each clan to the plot id of its warehouse, and deliveries must be
        // made inside that plot.
        String parcelle = lire("entrepots.json").getAsJsonObject().get("RNC").getAsString();
        String a = joueur("Aline").getUUID().toString();
        // This queues two website actions: c1 creates the Puits project and c2 opens project 1.
        // The pay on offer is 20×5 + 4×10 + 3×0 = 140, which is the figure asserted below.
        ecrire("clans-actions.json", "{\"actions\":[{\"id\":\"c1\",\"auteur\":\"" + a + "\",\"action\":\"projet_creer\",\"nom\":\"Puits\","
                + "\"parcelle\":\"" + parcelle + "\",\"besoins\":[{\"metier\":\"MATERIAU\",\"quoi\":\"minecraft:cobblestone\",\"volume\":20,\"prix\":5},"
                + "{\"metier\":\"MAIN_OEUVRE\",\"quoi\":\"maçonnerie\",\"volume\":4,\"prix\":10},"
                + "{\"metier\":\"MAIN_OEUVRE\",\"quoi\":\"corvée bénévole\",\"volume\":3,\"prix\":0}]},"
                + "{\"id\":\"c2\",\"auteur\":\"" + a + "\",\"action\":\"projet_ouvrir\",\"projet\":1}]}");
        // The first chantier listing comes before the queued actions are taken in, so nothing is
        // open yet; after tick 100 the project is listed. The delivery at 1000,1000 is refused
        // because it is outside the warehouse plot; 1012,1003 is inside it. livrer 2 without a
        // count asks for one. Then 3 units at 10 pay 30, and the volunteer line pays 0.
        ligne("join Wil", "Wil /rp chantier", "tick 100", "Wil /rp chantier", "/give Wil minecraft:cobblestone 10", "/tp Wil 1000 64 1000",
                "Wil /rp chantier 1 livrer 1", "/tp Wil 1012 64 1003", "Wil /rp chantier 1 livrer 1", "Wil /rp chantier 1 livrer 2",
                "Wil /rp chantier 1 livrer 2 3", "Wil /rp chantier 1 livrer 3 2", "Wil /rp capsules");
        String w = texte("Wil");
        assertTrue(w.contains("Aucun chantier ouvert en ce moment.\n"), w);
        assertTrue(w.contains("#1 Puits — RNC · 140 capsules à gagner"), w);
        assertTrue(w.contains("Il faut être dans l'entrepôt de RNC — parcelle " + parcelle), w);
        assertTrue(w.contains("10 × minecraft:cobblestone livré(s) — 50 capsules.\nPrécise combien d'unités : /rp chantier 1 livrer 2 <combien>\n"
                + "3 × maçonnerie livré(s) — 30 capsules.\n2 × corvée bénévole livré(s) — 0 capsules."), w);
        // The balance is 50 + 30 + 0 = 80.
        assertTrue(w.contains("solde : 80 capsules"), w);
        // Hors du territoire (le chunk de l'entrepôt rendu, puis repris), la livraison est refusée et les pierres restent au sac.
        long cle = Territoire.chunkDe(joueur("Wil"));
        Clans.enregistrer(Clans.de("RNC").avecChunk(cle, false));
        ligne("/give Wil minecraft:cobblestone 5", "Wil /rp chantier 1 livrer 1");
        Clans.enregistrer(Clans.de("RNC").avecChunk(cle, true));
        ligne("Wil /rp chantier 1 livrer 1");
        w = texte("Wil");
        assertTrue(w.contains("Il faut être sur le territoire de RNC pour y travailler.\n5 × minecraft:cobblestone livré(s) — 25 capsules."), w);
    }

    /** Le garde ferme la frontière sauf au guichet, où l'étranger paie son passage ; puis il s'en va. */
    @Test
    @Order(6)
    void douane() {
        rnc();
        // Xav belongs to another faction and gets 100 capsules. Aline outlines a plot from
        // (1018,992) to (1021,995), which makes it 4x4, and leases it to Tom to serve as the
        // customs booth.
        ligne("join Xav", "/rp faction Xav definir Pillards", "/give Xav nukacraft:cap 100", "tick 20",
                "/tp Aline 1018 64 992", "Aline /rp coin", "/tp Aline 1021 64 995", "Aline /rp coin", "Aline /clan louer Tom 0");
        // The booth's plot id is read from Aline's lease message, because plot ids are assigned by
        // the server.
        Matcher m = Pattern.compile("parcelle (p\\d+) \\(4x4").matcher(texte("Aline"));
        assertTrue(m.find());
        String p = m.group(1);
        // Tom's toll is refused because he is not the chief, and the first douane ici only asks
        // for confirmation. Xav starts at z 980, outside the territory, then steps in at 1015,1000
        // without a pass. He goes to the booth at 1019,993 to pay, then steps in again. Finally
        // the guard is dismissed.
        ligne("Tom /clan douane prix 5", "Aline /clan douane ici " + p, "Aline /clan douane ici " + p + " oui", "Aline /clan douane prix 20",
                "/tp Xav 1019 64 980", "tick 2", "/tp Xav 1015 64 1000", "tick 2", "/tp Xav 1019 64 993", "tick 2", "Xav /rp douane payer",
                "/tp Xav 1015 64 1000", "tick 2", "Aline /clan douane fermer oui");
        assertTrue(texte("Tom").endsWith("Seul le chef fixe le péage."));
        String t = texte("Aline");
        assertTrue(t.contains("/clan douane ici " + p + " oui pour confirmer.\nLe garde prend son poste."), t);
        assertTrue(t.contains("Péage fixé.") && t.endsWith("Le garde s'en va. RNC est ouverte à tous."), t);
        String x = texte("Xav");
        assertTrue(x.contains("il faut un laissez-passer de RNC — 20 capsules au poste de douane. /rp douane pour savoir où se présenter."), x);
        assertTrue(x.contains("Laissez-passer pour RNC, valable 6 heures."), x);
        // Xav's last move into the territory comes after he paid, and it leaves him at x 1015.
        assertEquals(1015, (int) joueur("Xav").getX());
    }
}
