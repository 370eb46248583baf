package fr.almevik.rp;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * L'impôt d'appartenance : tout membre d'un clan paie un forfait par jour
 * au Trésor de son clan.
 */
public final class Cotisations {

    private Cotisations() {}

    private static final long JOUR = 86_400_000L;

    /**
     * Perçoit la cotisation due depuis le dernier passage, plus la dette
     * éventuelle. L'arriéré est plafonné à ARRIERE_MAX_JOURS jours (si ce
     * plafond est positif). Ce que le solde ne couvre pas reste en dette :
     * rien n'est suspendu, mais la dette court.
     */
    public static void percevoir(ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return;                // sans clan, rien ne court
        int parJour = clan.impotAppartenance();

        Economie eco = joueur.getData(AlmeVikRp.ECONOMIE);
        long maintenant = System.currentTimeMillis();
        long dette = eco.detteCotisation();

        if (parJour <= 0 && dette <= 0) {
            // Rien à faire : on remet l'horloge à l'heure pour ne jamais
            // payer rétroactivement une période sans cotisation.
            if (eco.cotisationLe() != maintenant) {
                joueur.setData(AlmeVikRp.ECONOMIE, eco.avecCotisation(maintenant, 0));
                EtatsJoueurs.marquerASauver();
            }
            return;
        }

        // On the first pass counting starts now, so nothing is charged retroactively.
        long depuis = eco.cotisationLe() == 0 ? maintenant : eco.cotisationLe();
        // Whole days only. For example, 1.9 days counts as 1.
        long jours = (maintenant - depuis) / JOUR;
        int plafond = AlmeVikRp.Config.ARRIERE_MAX_JOURS.get();
        if (plafond > 0) jours = Math.min(jours, plafond);

        // For example, with a debt of 20, 10 days away, a cap of 7 and 5 per day: 20 + 7 × 5 = 55.
        long du = dette + jours * parJour;
        if (du <= 0) {
            if (eco.cotisationLe() == 0) {
                joueur.setData(AlmeVikRp.ECONOMIE, eco.avecCotisation(maintenant, dette));
                EtatsJoueurs.marquerASauver();
            }
            return;
        }

        long solde = joueur.getData(AlmeVikRp.ECONOMIE).solde();
        long paye = Math.min(du, solde);
        long reste = du - paye;

        // The clock moves to now whenever something was due, so capped days and any fraction of a
        // day are never charged later. The record is fetched again so the write carries the
        // current balance.
        joueur.setData(AlmeVikRp.ECONOMIE,
                joueur.getData(AlmeVikRp.ECONOMIE).avecCotisation(maintenant, reste));
        EtatsJoueurs.marquerASauver();

        if (paye > 0) {
            // Clamped to int range for Capsules.retirer.
            Capsules.retirer(joueur, (int) Math.min(paye, Integer.MAX_VALUE),
                    Capsules.Raison.TAXE);
            Clans.encaisser(clan, paye, "cotisation");
            JournalClan.noter(clan.id(), nomRp(joueur), clan.rang(joueur.getUUID()).libelle,
                    JournalClan.Categorie.TRESOR, "cotisation", paye);
            joueur.sendSystemMessage(Component.literal("−" + paye + " capsules — ")
                    .withStyle(ChatFormatting.YELLOW)
                    .append(Component.literal("cotisation à " + clan.nom())
                            .withStyle(ChatFormatting.GRAY)));
        }
        if (reste > 0) {
            joueur.sendSystemMessage(Component.literal("Tu dois encore " + reste
                    + " capsules de cotisation à " + clan.nom() + ". Rien n'est suspendu, mais la dette court.")
                    .withStyle(ChatFormatting.RED));
        }
    }

    private static String nomRp(ServerPlayer joueur) {
        Identite id = joueur.getData(AlmeVikRp.IDENTITE);
        return id.existe() ? id.nom() : joueur.getGameProfile().getName();
    }
}
