package fr.almevik.rp;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * La solde des membres de clan, et ses arriérés.
 *
 * Chaque rang a un montant par jour ({@code clan.indemnite(rang)}), payé sur le
 * TRÉSOR du clan. Une caisse vide ne verse rien : ce qui manque devient un arriéré,
 * dû au membre et réglé quand la caisse le permet.
 *
 * Un joueur sans clan se voit régler les arriérés que ses anciens clans lui doivent
 * encore.
 */
public final class Indemnites {

    /**
     * 86,400,000 ms.
     */
    private static final long JOUR = 24L * 60 * 60 * 1000;

    /**
     * Static-only class.
     */
    private Indemnites() {
    }

    /**
     * Verse ce qui est dû depuis le dernier versement. Ne verse RIEN tant qu'aucun
     * jour n'est écoulé et qu'il n'y a pas d'arriéré à régler.
     */
    public static void verser(ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) {
            reglerHorsClan(joueur);
            return;
        }

        Clan.Rang rang = clan.rang(joueur.getUUID());
        int parJour = clan.indemnite(rang);

        Economie eco = joueur.getData(AlmeVikRp.ECONOMIE);
        long maintenant = System.currentTimeMillis();

        // Rien à verser de neuf, rien à rattraper : on remet seulement le compteur
        // à maintenant.
        if (parJour <= 0 && clan.arriere(joueur.getUUID()) <= 0) {
            if (eco.indemniteLe() != maintenant) {
                joueur.setData(AlmeVikRp.ECONOMIE, eco.avecIndemnite(maintenant));
                EtatsJoueurs.marquerASauver();
            }
            return;
        }

        // PREMIER PASSAGE : on part de maintenant, sans rattrapage depuis l'époque.
        long depuis = eco.indemniteLe() == 0 ? maintenant : eco.indemniteLe();
        // Integer division drops partial days. After 60 h, jours = 2, and the counter below moves
        // to now, so the extra 12 h are not carried over.
        long jours = (maintenant - depuis) / JOUR;

        // Le rattrapage est plafonné à ARRIERE_MAX_JOURS jours.
        int plafond = AlmeVikRp.Config.ARRIERE_MAX_JOURS.get();
        // A limit of zero or less means unlimited catch-up.
        if (plafond > 0) {
            jours = Math.min(jours, plafond);
        }

        long arriere = clan.arriere(joueur.getUUID());

        // Under a day with no arrears, a counter already set is left alone so time keeps accumulating.
        if (jours <= 0 && arriere <= 0) {
            if (eco.indemniteLe() == 0) {
                joueur.setData(AlmeVikRp.ECONOMIE, eco.avecIndemnite(maintenant));
                EtatsJoueurs.marquerASauver();
            }
            return;
        }

        // For arrears 30, 2 days at 20 and a treasury of 50: du = 70, verse = 50, reste = 20.
        long du = arriere + jours * parJour;
        long verse = Math.min(du, clan.tresor());
        long reste = du - verse;

        // Ce que la caisse ne couvre pas devient le nouvel arriéré.
        Clan apres = clan.avecArriere(joueur.getUUID(), reste);
        if (verse > 0) {
            apres = apres.avecTresor(apres.tresor() - verse);
        }
        Clans.enregistrer(apres);

        // Le compteur repart de maintenant dès qu'un jour a été compté, même si
        // rien n'a été versé : le manque est gardé en arriéré.
        joueur.setData(AlmeVikRp.ECONOMIE, eco.avecIndemnite(jours > 0 ? maintenant : depuis));
        EtatsJoueurs.marquerASauver();

        if (verse > 0) {
            // Clamped to int for `Capsules.verser`.
            Capsules.verser(joueur, (int) Math.min(verse, Integer.MAX_VALUE), Capsules.Raison.TRANSFERT);
            // The negative amount records money leaving the treasury.
            JournalClan.noter(clan.id(), nomRp(joueur), JournalClan.Categorie.TRESOR,
                "solde de " + rang.libelle + " (" + jours + " jour(s)"
                    + (arriere > 0 ? " + arriéré" : "") + ")", -verse);
            joueur.sendSystemMessage(Component.literal("+" + verse + " capsules — ")
                    .withStyle(ChatFormatting.YELLOW)
                    .append(Component.literal("solde de " + rang.libelle + " chez " + clan.nom())
                            .withStyle(ChatFormatting.GRAY)));
        }
        if (reste > 0) {
            joueur.sendSystemMessage(Component.literal(
                    clan.nom() + " te doit " + reste + " capsules — la caisse ne suit pas.")
                    .withStyle(ChatFormatting.RED));
            // Au chef, on rappelle comment renflouer la caisse.
            if (rang == Clan.Rang.CHEF) {
                joueur.sendSystemMessage(Component.literal(
                        "Le clan peut vendre du territoire pour se renflouer :"
                        + " /clan vendre <joueur> <prix>, ou /clan impot lever <montant> <motif>."
                        ).withStyle(ChatFormatting.GRAY));
            }
        }
    }

    /**
     * Sans clan : chaque clan qui doit encore un arriéré au joueur le règle, dans la
     * mesure de son trésor.
     */
    private static void reglerHorsClan(ServerPlayer joueur) {
        // Every clan is scanned, so any clan still owing this UUID pays, not only recent ones.
        for (Clan clan : Clans.tous()) {
            long du = clan.arriere(joueur.getUUID());
            if (du <= 0) {
                continue;
            }
            long verse = Math.min(du, clan.tresor());
            // An empty treasury skips the clan, and the debt is kept.
            if (verse <= 0) {
                continue;
            }
            // Treasury and arrears are reduced in the same saved record, so paid money is never
            // owed twice.
            Clans.enregistrer(clan
                    .avecTresor(clan.tresor() - verse)
                    .avecArriere(joueur.getUUID(), du - verse));
            Capsules.verser(joueur, (int) Math.min(verse, Integer.MAX_VALUE), Capsules.Raison.TRANSFERT);
            JournalClan.noter(clan.id(), nomRp(joueur), "ancien membre", JournalClan.Categorie.TRESOR,
                "dette réglée", -verse);
            joueur.sendSystemMessage(Component.literal("+" + verse + " capsules — ")
                    .withStyle(ChatFormatting.YELLOW)
                    .append(Component.literal(clan.nom() + " te devait cette somme.")
                            .withStyle(ChatFormatting.GRAY)));
        }
    }

    private static String nomRp(ServerPlayer joueur) {
        Identite id = joueur.getData(AlmeVikRp.IDENTITE);
        // Falls back to the account name when the player has no RP sheet.
        return id.existe() ? id.nom() : joueur.getGameProfile().getName();
    }
}
