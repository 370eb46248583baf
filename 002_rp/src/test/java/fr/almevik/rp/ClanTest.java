/*
 * Drives the /clan command end to end on the shared test server. Each test joins its own players,
 * sends command lines through ligne, and checks what each player received and what the mod writes
 * to disk. The class setup seeds clans.json with a chief-less Légion:Mars holding two members,
 * which only the last test reads. The helper entrer puts a player in a faction, can set a
 * reputation, and drains the join messages so that later checks see only command replies. Each
 * test uses its own clan and player names.
 */
package fr.almevik.rp;

import static fr.almevik.rp.ServeurDeTest.*;
import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /clan — membres, rangs, trésor, coffre, journal, cotisations, impôt, élection. Chaque méthode a son clan. */
class ClanTest {

    /** Une ville de Légion sans chef, avec deux habitants. */
    @BeforeAll
    static void demarrage() {
        // Seeds clans.json before the server starts, with one key, Légion:Mars, whose members
        // array holds the uuid values for Uma and Ulf and which has no chef field.
        // electionDUneVilleSansChef depends on that missing chief.
        demarrer("clans.json", "{\"Légion:Mars\":{\"membres\":[\"" + uuid("Uma") + "\",\"" + uuid("Ulf") + "\"]}}");
    }

    /** Fait entrer un joueur dans une faction, avec une réputation donnée. */
    private static void entrer(String nom, String faction, int reputation) {
        ligne("join " + nom, "/rp faction " + nom + " definir " + faction);
        // Reputation is set only when it is positive. Bob's 300 lets him apply to RNC and later
        // shows as « de 300 à 100 » when he leaves, while Cid at 0 is refused.
        if (reputation > 0) ligne("/rp reputation " + nom + " " + faction + " " + reputation);
        // Consumes the messages produced by joining and by the faction change, so the first texte
        // check after entrer starts clean.
        recus(nom);
    }

    /** Chef, état, recrutement, départ, trésor, coffre (RNC ; Légion nommée entre guillemets). */
    @Test
    void rncChefStatutCandidatureDepartTresorCoffre() throws Exception {
        demarrer();
        // OpR is made an operator so that it can name and clear chiefs with /clan chef.
        ligne("join OpR", "op OpR");
        entrer("Ana", "RNC", 0);
        entrer("Bob", "RNC", 300);
        entrer("Cid", "RNC", 0);
        ligne("Ana /clan");
        assertTrue(texte("Ana").contains("Tu n'appartiens à aucun clan.\n/clan candidater pour rejoindre RNC."));
        // Pillards gets no single clan to lead, unlike RNC, which succeeds on the next line.
        ligne("OpR /clan chef Pillards Ana");
        assertTrue(texte("OpR").contains("Aucun clan pour Pillards."));
        // Once Ana is chief, her /clan view shows her rank, and her announcements list is empty.
        ligne("OpR /clan chef RNC Ana", "Ana /clan", "Ana /clan annonces");
        assertTrue(texte("OpR").contains("Ana est chef de RNC."));
        String a = texte("Ana");
        assertTrue(a.contains("— RNC —") && a.contains("Ton rang : chef") && a.contains("Aucune annonce"), a);

        // Cid, at reputation 0, is refused the application. Bob applies with no clan name and is
        // admitted by name.
        ligne("Cid /clan candidater", "Bob /clan candidater", "Ana /clan accepter Bob");
        assertTrue(texte("Cid").contains("Il faut être « Accepté » auprès de RNC pour candidater"));
        assertTrue(texte("Bob").contains("Tu es admis chez RNC."));
        ligne("Ana /clan membres");
        assertTrue(texte("Ana").contains("Bob (membre)"));

        // Trésor, puis le coffre sur le chunk revendiqué avec
        ligne("/give Ana nukacraft:cap 1000", "tick 20", "Ana /clan don 900", "Bob /clan prendre 100",
                "Ana /clan prendre 100", "Ana /clan revendiquer", "Ana /clan coffre");
        // Bob is a plain member and cannot withdraw, so only Ana's 100 leaves the 900 she gave.
        // The claim comes before /clan coffre because the chest only opens on clan territory.
        assertTrue(texte("Bob").contains("Seuls le chef et les trésoriers"));
        a = texte("Ana");
        assertTrue(a.contains("Tu verses 900 capsules au trésor de RNC.") && a.contains("Tu retires 100 capsules du trésor."), a);
        // The clan chest opens as a six-row ChestMenu, which is 54 slots, matching the list size
        // used below to decode the saved file.
        ChestMenu menu = (ChestMenu) joueur("Ana").containerMenu;
        assertEquals(6, menu.getRowCount());
        // Putting 7 sticks in slot 4 and closing Ana's menu must make them visible to Bob and
        // write them to coffres.nbt under the key RNC.
        menu.getContainer().setItem(4, new ItemStack(Items.STICK, 7));
        ligne("close Ana", "Bob /clan coffre");
        assertEquals(7, ((ChestMenu) joueur("Bob").containerMenu).getContainer().getItem(4).getCount());
        // The 54 empty stacks are filled from the compressed NBT compound for RNC, using the
        // server's registry access to decode items.
        var piles = NonNullList.withSize(54, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(NbtIo.readCompressed(almevik("coffres.nbt"), NbtAccounter.unlimitedHeap())
                .getCompound("RNC"), piles, demarrer().registryAccess());
        assertEquals(7, piles.get(4).getCount());
        // Moving Bob to 500 64 500 takes him off the claimed chunk, so his chest request is
        // refused.
        ligne("close Bob", "/tp Bob 500 64 500", "Bob /clan coffre");
        assertTrue(texte("Bob").contains("Refusé : le coffre ne s'ouvre que sur le territoire de RNC."));

        // Bob sends a bare quitter and then the confirmed form. Leaving costs him RNC reputation,
        // while Ana, as chief, is refused.
        ligne("Bob /clan quitter", "Bob /clan quitter oui", "Ana /clan quitter oui");
        String b = texte("Bob");
        assertTrue(b.contains("de 300 à 100") && b.contains("Tu quittes RNC"), b);
        assertTrue(texte("Ana").contains("Un chef ne démissionne pas"));
        // « aucun » clears RNC's chief. Légion is quoted because Brigadier's unquoted strings
        // reject the accented letter.
        ligne("OpR /clan chef RNC aucun", "OpR /clan chef \"Légion\" Cid");
        String o = texte("OpR");
        assertTrue(o.contains("RNC est sans chef : le clan passe en lecture seule.") && o.contains("Cid est chef de Légion."), o);
    }

    /** Discipline, rangs, journal, cotisations et soldes (bande « Pillards:Corbeaux »). */
    @Test
    void disciplineRangsJournalSoldes() {
        demarrer();
        entrer("Leo", "Pillards", 600);
        entrer("Lea", "Pillards", 200);
        entrer("Lou", "Pillards", 200);
        // Leo, at reputation 600, founds Corbeaux with the 2100 he was given. Lea and Lou, at 200,
        // apply by band name and are accepted. The three recus calls then drain everything so far.
        ligne("/give Leo nukacraft:cap 2100", "/give Lea nukacraft:cap 600", "tick 20", "Leo /clan bande fonder Corbeaux",
                "Lea /clan candidater Corbeaux", "Lou /clan candidater Corbeaux", "Leo /clan accepter Lea",
                "Leo /clan accepter Lou");
        recus("Lea");
        recus("Lou");
        recus("Leo");

        // Lea, a plain member, cannot exclude anyone. Leo excludes Lou and bans him for 2 days, so
        // Lou's new application is refused until the pardon.
        ligne("Lea /clan exclure Lou", "Leo /clan exclure Lou", "Leo /clan bannir Lou 2", "Lou /clan candidater Corbeaux");
        assertTrue(texte("Lea").contains("Réservé au chef et aux officiers."));
        assertTrue(texte("Lou").contains("Tu es banni de Pillards:Corbeaux"));
        ligne("Leo /clan pardonner Lou");
        String l = texte("Leo");
        assertTrue(l.contains("Lou est banni de Pillards:Corbeaux pour 2 jour(s).") && l.contains("Lou peut de nouveau candidater"), l);

        // The first promotion fails because Lea at 200 is not « Aimé ». Once she is raised to 600
        // it succeeds. Officer and treasurer cannot be held together, so the first tresorier is
        // refused and the second passes after the demotion.
        ligne("Leo /clan promouvoir Lea", "/rp reputation Lea Pillards 600", "Leo /clan promouvoir Lea",
                "Leo /clan tresorier Lea", "Leo /clan retrograder Lea", "Leo /clan tresorier Lea");
        l = texte("Leo");
        assertTrue(l.contains("Il faut être « Aimé »") && l.contains("Lea est nommé officier.")
                && l.contains("Les deux charges sont séparées") && l.contains("Lea est nommé trésorier."), l);

        // Lea gives 500 as treasurer and is then removed. As a plain member she can read the cash
        // journal only after Leo opens it, and it then lists her donation.
        ligne("Lea /clan don 500", "Leo /clan destituer Lea", "Lea /clan journal caisse", "Leo /clan journal ouvrir",
                "Lea /clan journal caisse");
        l = texte("Lea");
        assertTrue(l.contains("est réservé au chef et aux trésoriers") && l.contains("Lea — don au trésor : 500"), l);

        // Lea, no longer treasurer, is refused. 5 is accepted and 50 exceeds the maximum of 12.
        // Wages need a known rank name, and capitaine is unknown.
        ligne("Lea /clan appartenance 3", "Leo /clan appartenance 5", "Leo /clan appartenance 50",
                "Leo /clan solde officier 10", "Leo /clan solde capitaine 5");
        assertTrue(texte("Lea").contains("Seuls le chef et les trésoriers fixent la cotisation."));
        l = texte("Leo");
        assertTrue(l.contains("Cotisation : 5 capsules par jour") && l.contains("Le maximum est de 12")
                && l.contains("Solde de officier : 10 par jour") && l.contains("Rang inconnu : capitaine"), l);
        // La cotisation court dès la connexion suivante
        ligne("leave Lea", "join Lea");
        assertTrue(joueur("Lea").getData(AlmeVikRp.ECONOMIE).cotisationLe() > 0);
    }

    /** L'impôt dans une bande (« Pillards:Loups ») : il est rangé sous l'id du clan. */
    @Test
    void impotDansUneBande() {
        demarrer();
        entrer("Pia", "Pillards", 600);
        entrer("Pat", "Pillards", 200);
        // Pat gets only 50 capsules, which is enough to pay the 10 tax once.
        ligne("/give Pia nukacraft:cap 2100", "/give Pat nukacraft:cap 50", "tick 20", "Pia /clan bande fonder Loups",
                "Pat /clan candidater Loups", "Pia /clan accepter Pat");
        recus("Pat");
        // Pat cannot levy, so Pia levies 10 for murs. Pat's first payment goes through and his
        // second is refused. Closing reports 10, and the band treasury shows 10 under the id
        // Pillards:Loups.
        ligne("Pat /clan impot lever 10 murs", "Pia /clan impot lever 10 murs", "Pat /clan impot payer",
                "Pat /clan impot payer", "Pia /clan impot clore", "Pia /clan tresor");
        String t = texte("Pat");
        assertTrue(t.contains("Seul le chef lève un impôt.") && t.contains("Tu verses 10 capsules au trésor.")
                && t.contains("Tu as déjà répondu."), t);
        t = texte("Pia");
        assertTrue(t.contains("Impôt de 10 capsules levé") && t.contains("Impôt clos : 10") && t.contains("Capsules : 10"), t);
    }

    /** L'élection dans une communauté (« Indépendant:Nova », élective) : scrutin forcé, candidature, vote, clôture. */
    @Test
    void electionDansUneCommunaute() {
        demarrer();
        ligne("join Nox", "op Nox");
        entrer("Nia", "Indépendant", 0);
        entrer("Ned", "Indépendant", 0);
        ligne("/rp faction Nox definir Indépendant", "/give Nia nukacraft:cap 1500");
        // The written request makes Nia chief of Indépendant:Nova during the tick 100 that
        // follows. She is given 1500 capsules beforehand.
        ecrire("fondations.json", "{\"fondations\":[{\"fondateur\":\"" + joueur("Nia").getUUID() + "\",\"nom\":\"Nova\"}]}");
        // Nox, accepted as a plain member, opens the election. Ned then stands, Nia's vote for Ned
        // counts, and her vote for herself is refused because she is not a candidate.
        ligne("tick 100", "Ned /clan candidater Nova", "Nox /clan candidater Nova", "Nia /clan accepter Ned",
                "Nia /clan accepter Nox", "Nox /clan election ouvrir", "Ned /clan election candidater",
                "Nia /clan voter Ned", "Nia /clan voter Nia", "Nia /clan election");
        String n = texte("Nia");
        assertTrue(n.contains("Ta voix va à Ned.") && n.contains("Refusé : cette personne n'est pas candidate.")
                && n.contains("— Élection chez Indépendant:Nova —") && n.contains("» Ned — 1 voix"), n);
        // Closing the ballot with Ned's single vote makes him chief, as Nia's /clan view shows.
        ligne("Nox /clan election clore", "Nia /clan");
        assertTrue(texte("Nia").contains("Chef : Ned"));
    }

    /** L'élection dans une ville sans chef (« Légion:Mars ») : Légion ne vote pas, mais la vue montre le scrutin qui court. */
    @Test
    void electionDUneVilleSansChef() {
        // No demarrer call is made here. The test uses Uma from the class setup, and the tick 1200
        // lets a ballot open in the chief-less Mars.
        ligne("join Uma", "tick 1200", "Uma /clan election");
        String u = texte("Uma");
        assertTrue(u.contains("Élection ouverte chez Mars") && u.contains("— Élection chez Légion:Mars —"), u);
    }
}
