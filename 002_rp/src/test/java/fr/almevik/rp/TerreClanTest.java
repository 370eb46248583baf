/*
 * Drives the /clan land commands from end to end through the test server helpers. Each test founds
 * a Pillards band under a fresh chief, teleports that chief far from the other tests, sends
 * console and chat lines in order, and then checks the text each player received. The parcelle
 * helper pulls parcel ids out of that text so that later commands can name them. Two tests also
 * post NeoForge events, a block break and a death, straight on the event bus to check that the
 * building rules and the bounties react to them. The amounts of money asserted depend on the
 * balances that earlier steps in the same test left behind.
 */
package fr.almevik.rp;

import static fr.almevik.rp.ServeurDeTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Les travaux de /clan sur la terre : territoire, champs, parcelles, quartiers, entrepôt, règlement
 * d'urbanisme, primes. Chaque test fonde sa propre bande chez les Pillards, loin des autres ; la
 * capitale de RNC (qui paie les primes) est posée dans confederation.json.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TerreClanTest {

    static void serveur() {
        // Every band setup calls this first, passing the confederation.json content that names
        // RNC's capital.
        demarrer("confederation.json", "{\"RNC\":{\"capitale\":\"RNC\"}}");
    }

    /** Le chef fonde sa bande chez les Pillards ; il lui reste 2075 capsules en poche. */
    static void bande(String chef, String nom) {
        serveur();
        // Reputation 500 with the Pillards and the first 2000 caps come before the founding
        // command. The second grant of 2000 comes after it, and together with what founding left
        // it gives the 2075 caps named above.
        ligne("join " + chef, "/rp faction " + chef + " definir Pillards", "/rp reputation " + chef + " Pillards 500",
                "/give " + chef + " nukacraft:cap 2000", "tick 20", chef + " /clan bande fonder " + nom,
                "/give " + chef + " nukacraft:cap 2000", "tick 20");
        recus(chef);
    }

    static String parcelle(String texte) {
        // Matches a word made of p and digits, followed by a space and an opening bracket, as in
        // "p3 (", and group 1 then holds p3. When nothing matches, the assertion fails and prints
        // the whole text.
        Matcher m = Pattern.compile("\\b(p\\d+) \\(").matcher(texte);
        assertTrue(m.find(), texte);
        return m.group(1);
    }

    /** Un chunk, un carré, un contour, l'abandon ; et la ville prise en défi. */
    @Test
    @Order(1)
    void territoire() {
        // Loups, première bande des Pillards, en tient la maîtrise
        bande("Loup", "Loups");
        ligne("/tp Loup 3000 64 3000", "Loup /clan revendiquer", "tick 1200");
        // A chunk coordinate is the block coordinate divided by 16 and rounded down: 3000 gives
        // 187, whose blocks run from 187×16 = 2992 to 3007 on each axis, as the expected text
        // shows.
        assertTrue(texte("Loup").contains("chunk 187, 187 (blocs 2992,2992 a 3007,3007) est à Pillards:Loups — 700 capsules de ta poche."));

        bande("Corbeau", "Corbeaux");
        // territoire is asked before the teleport, so its "Ici" line describes free ground.
        ligne("Corbeau /clan territoire", "/tp Corbeau 3300 64 3300", "Corbeau /clan revendiquer");
        String t = texte("Corbeau");
        assertTrue(t.contains("Ici : terrain libre"), t);
        assertTrue(t.contains("Pillards:Corbeaux — 700 capsules de ta poche."), t);
        // un carré de 3 : 8 chunks neufs ; un contour (trois points) sur le chunk voisin
        ligne("Corbeau /clan revendiquer definir 3");
        assertTrue(texte("Corbeau").startsWith("8 chunk(s) à prendre"));
        // The three contour points keep x between 3312 and 3327, which is chunk 207 only, and the
        // take reports a single chunk.
        ligne("/tp Corbeau 3312 64 3296", "Corbeau /rp contour", "/tp Corbeau 3327 64 3296", "Corbeau /rp contour",
                "/tp Corbeau 3312 64 3326", "Corbeau /rp contour", "Corbeau /clan revendiquer prendre oui");
        assertTrue(texte("Corbeau").endsWith("1 chunk(s) pris. /rp bornes pour les voir."));
        // 3334, 3300 is chunk 208, 206, beside the chunk just taken, so it is accepted. 3400, 3400
        // is chunk 212, 212, which touches nothing held, so only the last reply is a refusal.
        ligne("/give Corbeau nukacraft:cap 1000", "tick 20", "/tp Corbeau 3334 64 3300", "Corbeau /clan revendiquer",
                "/tp Corbeau 3400 64 3400", "Corbeau /clan revendiquer");
        t = texte("Corbeau");
        assertTrue(t.contains("chunk 208, 206"), t);
        assertTrue(t.endsWith("Refusé : ce chunk ne touche pas votre territoire — il faut s'etendre de proche en proche."), t);

        // en défi, Corbeaux prend le dernier chunk de Loups : il lui revient (il restait sans propriétaire)
        ligne("Corbeau /clan maitrise defier", "/tp Corbeau 3000 64 3000", "Corbeau /clan revendiquer", "Corbeau /clan territoire");
        t = texte("Corbeau");
        // Taken in challenge mode, the same chunk costs 400 here, against 700 for free ground.
        assertTrue(t.contains("chunk 187, 187 (blocs 2992,2992 a 3007,3007) est à Pillards:Corbeaux — 400 capsules de ta poche."), t);
        assertTrue(t.contains("Ici : à vous"), t);

        // Corbeau confirms with oui and frees chunk 187, 187. Loup is still standing on that
        // chunk, which now belongs to Corbeaux, so his own abandon is refused.
        ligne("Corbeau /clan abandonner oui", "Loup /clan abandonner");
        assertTrue(texte("Corbeau").contains("redevient libre"));
        // The leading newline makes the refusal match a whole line that ends a longer text.
        assertTrue(texte("Loup").endsWith("\nCe chunk n'est pas à Pillards:Loups."));
    }

    /** Convertir son chunk, prendre le voisin au contour, rendre un champ constructible. */
    @Test
    void champs() {
        bande("Fermier", "Fermes");
        // retirer is sent before any surface is marked, so the reply is only the reminder of how
        // to mark one.
        ligne("/tp Fermier 4000 64 4000", "Fermier /clan revendiquer", "Fermier /clan champ retirer");
        assertTrue(texte("Fermier").endsWith("Marque d'abord la surface : /clan champ definir, definir 3, ou definir contour."));
        ligne("Fermier /clan champ definir", "Fermier /clan champ prendre oui");
        String t = texte("Fermier");
        assertTrue(t.contains("1 chunk(s) à vous à mettre en champ, gratuit"), t);
        assertTrue(t.endsWith("1 champ(s) — 1 converti(s). Regarde les bornes vert-jaune."), t);
        // 4000 is chunk 250; the contour keeps x between 4016 and 4031, that is chunk 251, the
        // neighbour of the chunk claimed first.
        ligne("/tp Fermier 4016 64 4000", "Fermier /clan champ definir contour", "/tp Fermier 4031 64 4000",
                "Fermier /clan champ definir contour", "/tp Fermier 4016 64 4030", "Fermier /clan champ definir contour",
                "Fermier /clan champ prendre oui", "Fermier /clan champ");
        t = texte("Fermier");
        assertTrue(t.contains("1 champ(s) — 1 pris pour 300 capsules."), t);
        // The two farm chunks are the converted one and the one bought next to it.
        assertTrue(t.contains("2 terre(s) agricole(s), entretien 10 capsules par jour"), t);
        // Back on the first chunk, the field marked there is turned back into buildable land.
        ligne("/tp Fermier 4000 64 4000", "Fermier /clan champ definir", "Fermier /clan champ retirer oui");
        assertTrue(texte("Fermier").endsWith("1 champ(s) de nouveau constructible(s) — 400 capsules."));
    }

    /** Louer, vendre (le joueur accepte), lister, reprendre, racheter. */
    @Test
    void parcelles() {
        bande("Bailleur", "Bailleurs");
        // The two corners 5009 and 5014, like the claim made at 5008, all lie in chunk 313, so the
        // parcel is inside the band's territory.
        ligne("join Preneur", "/give Preneur nukacraft:cap 200", "tick 20", "/tp Bailleur 5008 64 5008", "Bailleur /clan revendiquer", "/tp Bailleur 5009 64 5009",
                "Bailleur /rp coin", "/tp Bailleur 5014 64 5014", "Bailleur /rp coin", "Bailleur /clan louer Preneur 5");
        assertTrue(texte("Bailleur").endsWith("Proposé à Preneur : 5 capsules par jour. Rien n'est débité tant qu'il n'a pas accepté."));
        ligne("Preneur /rp offre accepter");
        // The id of the rented parcel is read from Preneur's text after he accepts the offer.
        String louee = parcelle(texte("Preneur"));
        ligne("/tp Bailleur 5016 64 5016", "Bailleur /rp coin", "/tp Bailleur 5022 64 5022", "Bailleur /rp coin",
                "Bailleur /clan vendre Preneur 100 3", "Preneur /rp offre accepter");
        String vendue = parcelle(texte("Preneur"));
        ligne("Bailleur /clan parcelles");
        // The revenue of 8 is the sum of the two daily amounts, 5 + 3; the expected listing puts
        // the rented parcel before the sold one.
        assertTrue(texte("Bailleur").contains("  " + louee + " Preneur — 5/jour\n  " + vendue + " Preneur — 3/jour\n  Revenu : 8 capsules par jour"));
        // Taking back the rented parcel succeeds and taking back the sold one is refused. Buying
        // the sold one back costs the 100 it sold for, and the unknown id zz is refused.
        ligne("Bailleur /clan reprendre " + louee, "Bailleur /clan reprendre " + vendue, "Bailleur /clan racheter " + vendue,
                "Bailleur /clan reprendre zz");
        String t = texte("Bailleur");
        assertTrue(t.startsWith("Parcelle " + louee + " reprise."), t);
        assertTrue(t.contains(vendue + " a été VENDUE à Preneur"), t);
        assertTrue(t.contains(vendue + " rachetée pour 100 capsules."), t);
        assertTrue(t.endsWith("Pillards:Bailleurs ne loue pas de parcelle « zz »."), t);
    }

    /** Un quartier et son tarif, qui fait le loyer d'une parcelle sans montant. */
    @Test
    void quartiers() {
        bande("Urbaniste", "Urbains");
        // quartier creer is sent before any corner is marked, so the reply is the reminder to mark
        // two corners.
        ligne("join Habitant", "/tp Urbaniste 6000 64 6000", "Urbaniste /clan revendiquer", "Urbaniste /clan quartier creer centre 0.41");
        assertTrue(texte("Urbaniste").endsWith("Marque d'abord deux coins avec /rp coin."));
        ligne("Urbaniste /rp coin", "/tp Urbaniste 6015 64 6015", "Urbaniste /rp coin", "Urbaniste /clan quartier creer centre 0.41");
        // Corners 6000 and 6015 are inclusive, giving 16×16 = 256 blocks. At 0.41 a block, a 10×10
        // costs 41 a day and a 20×20 costs 400 × 0.41 = 164.
        assertTrue(texte("Urbaniste").endsWith("Quartier « centre » : 256 blocs à 0,41 par bloc. Un 10×10 y coûtera 41/jour, un 20×20 164."));
        ligne("Urbaniste /clan quartier taxe centre 1", "Urbaniste /clan quartier");
        String t = texte("Urbaniste");
        assertTrue(t.startsWith("« centre » : 1,00 par bloc, soit 100/jour pour un 10×10."), t);
        assertTrue(t.contains("» centre — 1,00/bloc/jour, 256 blocs"), t);
        // The parcel from 6002 to 6011 is 10×10 = 100 blocks inside centre. louer is given no
        // amount, so at the new tax of 1.00 the offer comes to 100 a day.
        ligne("/tp Urbaniste 6002 64 6002", "Urbaniste /rp coin", "/tp Urbaniste 6011 64 6011", "Urbaniste /rp coin",
                "Urbaniste /clan louer Habitant", "Urbaniste /clan quartier supprimer centre", "Urbaniste /clan quartier taxe centre 2");
        t = texte("Urbaniste");
        assertTrue(t.contains("Proposé à Habitant : 100 capsules par jour."), t);
        assertTrue(t.contains("Quartier « centre » supprimé."), t);
        // supprimer runs before the second taxe command, so that command no longer finds centre.
        assertTrue(t.endsWith("Aucun quartier « centre » chez Pillards:Urbains."), t);
    }

    /** L'entrepôt se pose sur une parcelle de la ville, pas ailleurs. */
    @Test
    void entrepot() {
        bande("Magasinier", "Magasins");
        // The first entrepot ici comes before any parcel exists and is refused. The second comes
        // after the 7008 to 7017 parcel is granted and succeeds. Docker, who is not the chief, is
        // refused.
        ligne("join Docker", "/tp Magasinier 7008 64 7008", "Magasinier /clan revendiquer", "Magasinier /clan entrepot ici",
                "Magasinier /rp coin", "/tp Magasinier 7017 64 7017", "Magasinier /rp coin", "Magasinier /clan louer Docker 0",
                "Magasinier /clan entrepot ici", "Magasinier /clan entrepot", "Docker /clan entrepot ici");
        String t = texte("Magasinier");
        assertTrue(t.contains("Tu n'es sur aucune parcelle."), t);
        String p = parcelle(t);
        assertTrue(t.contains("Entrepôt installé sur la parcelle " + p + "."), t);
        assertTrue(t.endsWith("Entrepôt de Magasins : parcelle " + p + " (7008/7008 à 7017/7017). Les matériaux de chantier s'y livrent."), t);
        assertTrue(texte("Docker").endsWith("\nSeul le chef désigne l'entrepôt."));
    }

    /** Le règlement se fixe, se lit, et borne la casse sur une parcelle accordée. */
    @Test
    void limites() {
        bande("Edile", "Ediles");
        // limites 40 40 is refused because the depth must be below the height. limites 100 40 is
        // accepted, and limites without arguments reads the rules back. Macon, who is not the
        // chief, cannot set them.
        ligne("join Macon", "/tp Edile 8000 64 8000", "Edile /clan revendiquer", "Edile /rp coin", "/tp Edile 8009 64 8009",
                "Edile /rp coin", "Edile /clan louer Macon 0", "Edile /clan limites 40 40", "Edile /clan limites 100 40",
                "Edile /clan limites", "Macon /clan limites 1 0");
        String t = texte("Edile");
        assertTrue(t.contains("La profondeur doit être sous la hauteur."), t);
        assertTrue(t.contains("Règlement fixé."), t);
        assertTrue(t.endsWith("Règlement de Ediles sur les parcelles accordées : pas au-dessus de Y=100, pas en dessous de Y=40. L'espace public n'est pas concerné."), t);
        assertTrue(texte("Macon").endsWith("\nSeul le chef fixe le règlement d'urbanisme."));
        var niveau = joueur("Macon").serverLevel();
        // Both breaks are at 8005, 8005, inside Macon's parcel from 8000 to 8009. The break at
        // 120, above Y=100, must be cancelled, and the break at 64, between 40 and 100, must go
        // through.
        for (int y : new int[] {120, 64}) {
            var casse = new BlockEvent.BreakEvent(niveau, new BlockPos(8005, y, 8005), Blocks.STONE.defaultBlockState(), joueur("Macon"));
            NeoForge.EVENT_BUS.post(casse);
            assertEquals(y == 120, casse.isCanceled(), "y=" + y);
        }
    }

    /**
     * Le chef de la capitale de RNC met à prix la tête d'un Pillard, la retire, la
     * repose ; qui abat la cible touche la prime.
     */
    @Test
    void primes() {
        bande("Brigand", "Brigands");
        // Prevot joins RNC, is made chief of its capital, receives 600 caps and gives 500 of them
        // to the clan treasury, which pays the bounties.
        ligne("join Prevot", "/rp faction Prevot definir RNC", "/clan chef RNC Prevot", "/give Prevot nukacraft:cap 600", "tick 20",
                "Prevot /clan don 500");
        recus("Prevot");
        ligne("Prevot /clan prime poser Brigand 50", "Prevot /clan prime poser Brigand 100", "Prevot /clan prime");
        String t = texte("Prevot");
        // The bounty of 50 is below the minimum of 100, so only the second request places a
        // bounty.
        assertTrue(t.startsWith("Refusé : une prime va de 100 à 2000 capsules."), t);
        assertTrue(t.contains("Tête mise à prix."), t);
        assertTrue(t.contains("  Brigand — 100 capsules par RNC (encore 6 j)"), t);
        assertTrue(texte("Brigand").contains("RNC a mis ta tête à prix : 100 capsules"));
        ligne("Brigand /clan prime retirer Brigand", "Prevot /clan prime retirer Brigand", "Prevot /clan prime");
        // Only the first line of Brigand's text is compared: his attempt to remove the bounty on
        // himself is refused.
        assertEquals("Refusé : seul le chef de faction retire une prime.", texte("Brigand").lines().findFirst().orElse(""));
        t = texte("Prevot");
        assertTrue(t.startsWith("Prime retirée"), t);
        assertTrue(t.contains("aucune pour le moment."), t);
        // After the 500 donation and one bounty placed and then removed, the treasury is expected
        // to hold 490, 10 less than was given.
        assertEquals(490, Clans.de("RNC").tresor());
        // reposée, la prime revient à qui abat la cible
        ligne("Prevot /clan prime poser Brigand 100");
        recus("Prevot");
        // The death is posted with Prevot as the source of the damage, so Prevot counts as the
        // killer of the target.
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(joueur("Brigand"), new DamageSource(joueur("Prevot"))));
        assertTrue(texte("Prevot").startsWith("Tête à prix abattue : 100 capsules."));
        // The treasury falls from 490 to 380, that is 110: the 100 paid to the killer plus 10
        // more.
        assertEquals(380, Clans.de("RNC").tresor());
    }
}
