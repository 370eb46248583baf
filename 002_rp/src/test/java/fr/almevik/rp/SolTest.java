/*
 * Tests the /rp land commands against one shared server seeded once in @BeforeAll. The seed holds
 * two clans with territory and treasury, one RNC law carrying a 20-capsule fine, and a rented plot
 * p7 with 20 capsules of debt. There is no test order here. Each test joins its own players and
 * reads only its own inbox, while Bob, Dan and the seeded land are shared. Block clicks are
 * simulated by posting NeoForge interaction events through clic, which reports whether a handler
 * cancelled them.
 */
package fr.almevik.rp;

import static fr.almevik.rp.ServeurDeTest.*;
import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Les travaux de /rp sur le sol : arpentage, concessions, loyers, offres, verrous, groupes, bornes,
 * lois, douane et amendes. RNC (chef Bob) tient les chunks 62..63 × 62..63 (blocs 992..1023) ;
 * la Légion (chef Dan) tient les chunks 70 × 70..71 (blocs 1120..1135 × 1120..1151).
 */
class SolTest {

    @BeforeAll
    static void monde() {
        // Chiefs and the p7 tenant are given as offline-player UUIDs built by uuid(), because
        // those are the ids the server assigns when these names join. The loyer test relies on
        // p7's dette of 20 and its rent of 20.
        demarrer(
                "clans.json", """
                {"RNC":{"chef":"%s","territoire":[266287972414,270582939710,266287972415,270582939711],"tresor":5000},
                 "Légion":{"chef":"%s","territoire":[300647710790,304942678086],"tresor":5000}}""".formatted(uuid("Bob"), uuid("Dan")),
                "lois.json", """
                {"RNC":{"lois":[{"id":1,"categorie":"ORDRE","titre":"Pas d'arme au poing","texte":"On range son arme en ville.","amende":20,"verbalisent":["CHEF"]}]}}""",
                // p7 : la parcelle louée de Locataire, 20 capsules d'arriéré
                "zones.json", """
                {"p7":{"type":"PARCELLE","proprietaire":"%s","nom_proprietaire":"Locataire","faction":"RNC","x1":1016,"z1":1016,"x2":1020,"z2":1020,"sol":64,"loyer":20,"paiement_le":%d,"dette":20,"groupe":"","vendue":false,"prix_achat":0,"contour":""}}"""
                        .formatted(uuid("Locataire"), System.currentTimeMillis()));
        ligne("join Bob", "join Dan", "/rp faction Bob definir rnc", "/rp faction Dan definir Légion",
                "Bob /clan prendre 1000");
    }

    /**
     * Builds a RightClickBlock or a LeftClickBlock START event for the player and block, then
     * posts it on the NeoForge bus. It returns true when a handler cancelled the event, that is,
     * when the mod took or blocked the click. The cast is needed because the conditional's static
     * type is the events' common supertype.
     */
    static boolean clic(String nom, BlockPos ou, boolean droit) {
        var e = droit ? new PlayerInteractEvent.RightClickBlock(joueur(nom), InteractionHand.MAIN_HAND, ou)
                : new PlayerInteractEvent.LeftClickBlock(joueur(nom), ou, PlayerInteractEvent.LeftClickBlock.Action.START);
        NeoForge.EVENT_BUS.post(e);
        return ((net.neoforged.bus.api.ICancellableEvent) e).isCanceled();
    }

    /** Deux coins, un contour, le piquet (clics), l'effacement. */
    @Test
    void arpentage() {
        // The recus call that follows drains the join messages, so the next texte holds only the
        // corner replies.
        ligne("join Arpenteur", "/tp Arpenteur 100 64 200");
        recus("Arpenteur");
        // Corners at (100,200) and (109,209) are counted inclusively, so the selection is 10x10 =
        // 100 m².
        ligne("Arpenteur /rp coin", "/tp Arpenteur 109 64 209", "Arpenteur /rp coin");
        String coins = texte("Arpenteur");
        assertTrue(coins.startsWith("Premier coin marqué en 100, 200.")
                && coins.contains("\nSecond coin marqué : 10x10 blocs, soit 100 m²."), coins);
        // The contour starts from the current position, 109,209, then adds 120,200 and 120,220,
        // which gives three points.
        ligne("Arpenteur /rp contour", "/tp Arpenteur 120 64 200", "Arpenteur /rp contour", "/tp Arpenteur 120 64 220",
                "Arpenteur /rp contour");
        assertTrue(texte("Arpenteur").endsWith("Point 3 marqué — 3 points, 127 blocs. Utilisable tel quel."));
        // After effacer, the first piquet call gives the stake and the second is refused because
        // the player already has one.
        ligne("Arpenteur /rp contour effacer", "Arpenteur /rp contour piquet", "Arpenteur /rp contour piquet");
        assertTrue(texte("Arpenteur").endsWith("Tu as déjà un piquet d'arpentage."));
        // Le piquet : clic droit pose, clic gauche retire, accroupi efface ; le bloc n'est pas utilisé
        assertTrue(clic("Arpenteur", new BlockPos(300, 63, 300), true));
        clic("Arpenteur", new BlockPos(310, 63, 300), true);
        clic("Arpenteur", new BlockPos(310, 63, 310), true);
        String pose = texte("Arpenteur");
        assertTrue(pose.startsWith("Point 1 posé en 300, 300.") && pose.contains("\nPoint 3 posé — 3 points, ")
                && pose.endsWith("Utilisable tel quel."), pose);
        // The left click is cancelled too, and it removes the last point.
        assertTrue(clic("Arpenteur", new BlockPos(310, 63, 310), false));
        assertEquals("Dernier point retiré — il en reste 2.", texte("Arpenteur"));
        // While the player sneaks, a right click anywhere erases the whole trace, which leaves
        // zero points.
        joueur("Arpenteur").setShiftKeyDown(true);
        clic("Arpenteur", new BlockPos(0, 63, 0), true);
        assertEquals("Tracé effacé.", texte("Arpenteur"));
        assertEquals(0, Selection.pointsDuContour(joueur("Arpenteur").getUUID()));
    }

    /** La première gratuite, la suivante payée, la liste, l'abandon ; pas en territoire. */
    @Test
    void concession() {
        // Bob pays Colon 500 so the second concession can be paid for. The spot at -1000,-1000 is
        // far from both clans.
        ligne("join Colon", "Bob /rp payer Colon 500", "/tp Colon -1000 64 -1000", "Colon /rp concession definir 16");
        assertTrue(texte("Colon").endsWith("16x16 au sol, 256 m² — gratuit, c'est ta première concession. "
                + "Regarde autour de toi. « definir » pour changer, « prendre » pour la prendre."));
        ligne("Colon /rp concession prendre");
        assertTrue(texte("Colon").endsWith("Pour engager : /rp concession prendre oui"));
        ligne("Colon /rp concession prendre oui");
        String pris = texte("Colon");
        // A 16x16 concession centred on -1000 starts at -1000 − 8 = -1008. The id is extracted
        // with the same pattern on the next line.
        assertTrue(pris.matches("(?s).*La concession (c\\d+) \\(16x16 blocs en -1008,-1008\\) est à toi — gratuite\\.\n"
                + "  Taxe : 10 capsules par jour.*"), pris);
        String id = pris.replaceAll("(?s).*La concession (c\\d+) .*", "$1");
        // La seconde se paie au bloc : 10x10 = 100 capsules
        ligne("/tp Colon -1100 64 -1000", "Colon /rp concession definir 10", "Colon /rp concession prendre oui");
        assertTrue(texte("Colon").contains("est à toi — 100 capsules."));
        // 500 − 0 for the free first concession − 100 for the 10x10 second one leaves 400.
        assertEquals(400, Capsules.compter(joueur("Colon")));
        ligne("Colon /rp concession");
        assertTrue(texte("Colon").contains(id + " (16x16 blocs en -1008,-1008) — 10/jour de taxe"));
        // Abandoning first asks for confirmation, and the oui call frees the zone so parId returns
        // null.
        ligne("Colon /rp concession abandonner " + id);
        assertTrue(texte("Colon").endsWith("/rp concession abandonner " + id + " oui pour confirmer."));
        ligne("Colon /rp concession abandonner " + id + " oui");
        assertTrue(texte("Colon").startsWith("La concession " + id + " redevient libre."));
        assertNull(Zones.parId(id));
        // Dans le territoire d'un clan : refusé
        ligne("/tp Colon 1000 64 1000", "Colon /rp concession definir 8", "Colon /rp concession prendre oui");
        assertTrue(texte("Colon").endsWith("Refusé : ce terrain est au territoire de RNC. Demande-leur une parcelle."));
    }

    /** La dette d'une parcelle louée, réglée au clan bailleur ; sans le sou, refusé. */
    @Test
    void loyer() {
        // The join message already reports the seeded p7 debt.
        ligne("join Locataire");
        assertTrue(texte("Locataire").contains("Tu dois encore 20 capsules sur parcelle p7"));
        ligne("Locataire /rp louer");
        assertTrue(texte("Locataire").endsWith("parcelle p7 (5x5 blocs en 1016,1016) — 20/jour à RNC, dette 20"));
        ligne("Locataire /rp louer payer p7");
        // Locataire starts with 0 capsules, so paying the 20 owed is refused.
        assertEquals("Solde insuffisant : tu dois 20 capsules et tu en as 0.", texte("Locataire"));
        long tresor = Clans.de("RNC").tresor();
        // Bob gives 30, and the 20 settled goes to RNC's treasury, leaving Locataire with 10.
        ligne("Bob /rp payer Locataire 30", "Locataire /rp louer payer p7");
        assertTrue(texte("Locataire").endsWith("Tu règles 20 capsules sur p7. Tu es à jour."));
        assertEquals(tresor + 20, Clans.de("RNC").tresor());
        // The second payment finds nothing owed, and c99 is not one of Locataire's zones.
        ligne("Locataire /rp louer payer p7", "Locataire /rp louer payer c99");
        assertEquals("Tu ne dois rien sur p7.\nTu n'as pas de zone « c99 ».", texte("Locataire"));
    }

    /** Le chef trace un lot et l'offre ; on le relit, on l'accepte ; sans offre, refusé. */
    @Test
    void offre() {
        ligne("join Preneur", "Preneur /rp offre");
        assertTrue(texte("Preneur").endsWith("Aucune offre en cours. Une offre tombe au bout de cinq minutes."));
        // The corners 1000..1009 make a 10x10 lot inside RNC, offered to Preneur at 20 a day. The
        // offer notification is then drained.
        ligne("/tp Bob 1000 64 1000", "Bob /rp coin", "/tp Bob 1009 64 1009", "Bob /rp coin", "Bob /clan louer Preneur 20");
        recus("Preneur");
        ligne("Preneur /rp offre voir");
        assertTrue(texte("Preneur").startsWith("RNC te propose de louer un lot de 10x10 blocs en 1000,1000 (100 m²) "
                + "pour 20 capsules par jour, sans terme. Proposé par Bob. Il reste "));
        ligne("Preneur /rp offre accepter");
        String fait = texte("Preneur");
        assertTrue(fait.matches("parcelle p\\d+ \\(10x10 blocs en 1000,1000\\) est louée 20 capsules par jour\\. Le contour est allumé\\."), fait);
        // Zones.a looks up the zone that covers a point, here one inside the new lot.
        assertEquals(20, Zones.a(1005, 1005).loyer());
        // Accepting uses up the offer, so refusing afterwards finds none.
        ligne("Preneur /rp offre refuser");
        assertEquals("Aucune offre en cours.", texte("Preneur"));
    }

    /** Verrou posé, retiré, reposé sur une porte ; fermée par ses deux moitiés, propriétaire absent. */
    @Test
    void verrou() {
        // The .5 coordinates put Serrurier at block centres, so the 8x8 concession covers the door
        // placed at z 2002. Both door halves are set with flag 3, which notifies neighbours and
        // clients.
        ligne("join Serrurier", "join Rodeur", "/tp Serrurier 2000.5 64 2000.5", "Serrurier /rp concession definir 8",
                "Serrurier /rp concession prendre oui");
        var niveau = joueur("Serrurier").serverLevel();
        BlockPos bas = new BlockPos(2000, 64, 2002), haut = new BlockPos(2000, 65, 2002);
        var porte = Blocks.OAK_DOOR.defaultBlockState();
        niveau.setBlock(bas, porte.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), 3);
        niveau.setBlock(haut, porte.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
        // Le regard au ras du sol tombe sur la pierre : refusé
        ligne("/tp Serrurier 2000.5 64 2000.5 180 90");
        recus("Serrurier");
        ligne("Serrurier /rp verrou");
        assertEquals("Un verrou va sur un coffre, une porte, une trappe ou un portillon — pas sur ce bloc.", texte("Serrurier"));
        // Droit devant, à hauteur d'yeux : la moitié haute de la porte
        ligne("/tp Serrurier 2000.5 64 2000.5 0 0", "Serrurier /rp verrou", "Serrurier /rp verrou", "Serrurier /rp verrou");
        String t = texte("Serrurier");
        assertTrue(t.startsWith("Verrouillé : 2 capsules par jour. 1 verrou(s) sur c") && t.contains("\nVerrou retiré. 0 verrou(s)"), t);
        ligne("Serrurier /rp verrou liste");
        assertTrue(texte("Serrurier").matches("c\\d+ : 1 verrou\\(s\\) — 2 capsules par jour en tout\\..*"));
        // With the owner offline, right clicks on either half are still cancelled for another
        // player.
        ligne("leave Serrurier");
        assertTrue(clic("Rodeur", bas, true), "moitié basse");
        assertTrue(clic("Rodeur", haut, true), "moitié haute");
        assertTrue(texte("Rodeur").endsWith("Verrouillé, et pas de ceux qui se forcent."));
    }

    /** Fonder, inviter, rejoindre, partager (même propriétaire absent), exclure, dissoudre ; sans invitation, refusé. */
    @Test
    void groupe() {
        // Ami's inbox is drained so the refusal to rejoin without an invitation is the whole of
        // the next read.
        ligne("join Fondateur", "join Ami");
        recus("Ami");
        ligne("/tp Fondateur 3000 64 3000", "Fondateur /rp concession definir 8",
                "Fondateur /rp concession prendre oui", "Ami /rp groupe rejoindre");
        String id = Zones.a(3000, 3000).id();
        assertEquals("Personne ne t'a invité.", texte("Ami"));
        recus("Fondateur");
        ligne("Fondateur /rp groupe creer Les Amis", "Fondateur /rp groupe inviter Ami", "Ami /rp groupe rejoindre",
                "Fondateur /rp groupe partager " + id);
        assertTrue(texte("Fondateur").startsWith("Le groupe « Les Amis » est fondé."));
        assertTrue(texte("Ami").endsWith("Tu rejoins « Les Amis »."));
        assertEquals("Les Amis", Zones.parId(id).groupe());
        ligne("Ami /rp groupe");
        assertTrue(texte("Ami").endsWith(id + " (8x8 blocs en 2996,2996) — de Fondateur"));
        // Fondateur parti, son coffre verrouillé s'ouvre encore à Ami
        BlockPos coffre = new BlockPos(3000, 64, 3002);
        ligne("set 3000 64 3002 chest", "leave Fondateur");
        // The lock is placed directly through Verrous after the owner leaves. clic returns false,
        // meaning the click went through, because Ami belongs to the group the concession is
        // shared with.
        Verrous.poser(id, coffre);
        assertFalse(clic("Ami", coffre, true));
        // Ami takes and shares a concession of her own, so the test can check that excluding her
        // removes her concession from the group.
        ligne("join Fondateur", "/tp Ami 3100 64 3000", "Ami /rp concession definir 8", "Ami /rp concession prendre oui");
        String sienne = Zones.a(3100, 3000).id();
        ligne("Ami /rp groupe partager " + sienne);
        recus("Ami");
        ligne("Fondateur /rp groupe exclure Ami", "Ami /rp groupe");
        assertTrue(texte("Ami").startsWith("Tu ne fais plus partie de « Les Amis »."));
        assertEquals("", Zones.parId(sienne).groupe());
        // Fondateur leaving dissolves the group: his shared concession loses its group, and the
        // group can no longer be found by name.
        ligne("Fondateur /rp groupe quitter");
        assertTrue(texte("Fondateur").endsWith("« Les Amis » est dissous. Les concessions communes redeviennent celles de leur propriétaire."));
        assertEquals("", Zones.parId(id).groupe());
        assertNull(Groupes.parNom("Les Amis"));
    }

    /** Les murs de particules, rouges chez autrui. */
    @Test
    void bornes() {
        ligne("join Guetteur");
        recus("Guetteur");
        ligne("/tp Guetteur 1000 64 1000", "Guetteur /rp bornes");
        assertTrue(texte("Guetteur").startsWith("Bornes affichées 30 secondes"));
        // sentParticles is emptied right before tick 20, so the list holds only the particles
        // drawn during that tick.
        var envoyees = joueur("Guetteur").serverLevel().sentParticles;
        envoyees.clear();
        ligne("tick 20");
        var rouge = envoyees.stream().filter(p -> p.to() == joueur("Guetteur")).toList();
        assertFalse(rouge.isEmpty());
        // Le mur ouest du territoire de RNC, à x = 992
        assertTrue(rouge.stream().anyMatch(p -> p.x() == 992.5), "mur ouest");
        assertTrue(rouge.stream().allMatch(p -> ((DustParticleOptions) p.options()).color().y() < 0.2f), "rouge");
    }

    /** Le règlement de la ville où l'on se tient, un article ; en terre libre, rien. */
    @Test
    void lois() {
        ligne("join Lecteur", "/tp Lecteur 0 64 0");
        recus("Lecteur");
        ligne("Lecteur /rp lois");
        assertTrue(texte("Lecteur").startsWith("Tu es en terre libre"));
        // Article 9 does not exist in RNC's one-law code, so the last reply is a refusal.
        ligne("/tp Lecteur 1000 64 1000", "Lecteur /rp lois", "Lecteur /rp lois 1", "Lecteur /rp lois 9");
        assertEquals("""
                — Règlement de RNC (RNC) —
                  1. [ordre public] Pas d'arme au poing — 20 capsules
                /rp lois <numéro> pour le texte d'un article.
                Article 1 — Pas d'arme au poing (ordre public)
                On range son arme en ville.
                Amende : 20 capsules. Promulgué par —.
                RNC n'a pas d'article 9.""", texte("Lecteur"));
    }

    /** La Légion poste un garde ; l'étranger lit le péage, paie au guichet, voit son passe. */
    @Test
    void douane() {
        // Dan's corners 1120..1125 make a 6x6 plot in Légion's territory, leased to himself at 0
        // so it can host the customs post.
        ligne("join Voyageur", "/tp Dan 1120 64 1120", "Dan /rp coin", "/tp Dan 1125 64 1125", "Dan /rp coin",
                "Dan /clan louer Dan 0");
        String guichet = Zones.a(1122, 1122).id();
        ligne("Dan /clan douane ici " + guichet + " oui", "Dan /clan douane prix 15", "Bob /rp payer Voyageur 100");
        assertTrue(Douanes.tenue("Légion"));
        // z 1110 is outside Légion's blocks (1120..1151), away from the post, so paying from there
        // is refused.
        ligne("/tp Voyageur 1130 64 1110");
        recus("Voyageur");
        ligne("Voyageur /rp douane", "Voyageur /rp douane payer");
        assertEquals("""
                — Douane de Légion —
                Le passage te coûte 15 capsules, valable 6 heures.
                Le poste est en 1120/1120 — /rp douane payer sur place.
                Refusé : il faut se présenter au poste de douane de Légion.""", texte("Voyageur"));
        // Right after paying, the 6-hour pass reads 359 whole minutes left, because a little time
        // has already passed.
        ligne("/tp Voyageur 1122 64 1122", "Voyageur /rp douane payer", "Voyageur /rp douane");
        assertEquals("Laissez-passer pour Légion, valable 6 heures.\n"
                + "Ton laissez-passer pour Légion vaut encore 359 minutes.", texte("Voyageur"));
        // 100 from Bob − 15 toll = 85.
        assertEquals(85, Capsules.compter(joueur("Voyageur")));
    }

    /** Le chef verbalise ; l'amende se lit, se conteste, se paie ; un mauvais numéro est refusé. */
    @Test
    void amendes() {
        // Both stand in RNC, and Bob, the chief who may book offences, fines Fautif under law 1
        // (20 capsules).
        ligne("join Fautif", "/tp Fautif 1000 64 1000", "/tp Bob 1000 64 1000", "Bob /clan verbaliser Fautif 1");
        recus("Fautif");
        // The fine id is read from Amendes because the server assigns it.
        long n = Amendes.duJoueur(joueur("Fautif").getUUID()).get(0).id();
        ligne("Fautif /rp amende", "Fautif /rp amende contester " + n + " Je n'avais rien", "Fautif /rp amende");
        String t = texte("Fautif");
        assertTrue(t.startsWith("— Tes amendes —\n  n°" + n + " · RNC · ordre public — Pas d'arme au poing · 20 capsules\n"), t);
        assertTrue(t.contains("Amende n°" + n + " contestée — elle ne majore plus"), t);
        assertTrue(t.contains("20 capsules · contestée, en attente de réponse"), t);
        // Fine 999 is unknown. After Bob's 50 are paid in, settling the 20 leaves 30.
        ligne("Fautif /rp amende payer 999", "Bob /rp payer Fautif 50", "Fautif /rp amende payer " + n);
        t = texte("Fautif");
        assertTrue(t.startsWith("Refusé : cette amende n'existe pas, ou n'est pas la tienne."), t);
        assertTrue(t.endsWith("Amende n°" + n + " réglée — 20 capsules. Ce que la ville en fait dépend de son régime."), t);
        assertEquals(30, Capsules.compter(joueur("Fautif")));
    }
}
