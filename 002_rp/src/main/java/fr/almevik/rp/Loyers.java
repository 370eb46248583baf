package fr.almevik.rp;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Les loyers des parcelles et les taxes des concessions.
 *
 * <p>Les jours dus s'additionnent à la dette, plafonnés en nombre ; ce que le
 * solde ne couvre pas reste en dette. Au-delà du seuil de dette, la zone est
 * en défaut et on ne peut plus y construire.
 */
public final class Loyers {

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long JOUR = 24L * 60 * 60 * 1000;

    private Loyers() {}

    /** Prélève ce qui est dû sur toutes les zones du joueur. */
    public static void percevoir(ServerPlayer joueur) {
        int plafondJours = AlmeVikRp.Config.ARRIERE_MAX_JOURS.get();
        long maintenant = System.currentTimeMillis();

        for (Zone zone : Zones.de(joueur.getUUID())) {
            // Ce qui court chaque jour dépend de la zone : une parcelle paie
            // son loyer ; une concession paie la taxe du jour plus le prix de
            // chacun de ses verrous.
            int parJour = zone.type() == Zone.Type.PARCELLE
                    ? zone.loyer()
                    : AlmeVikRp.Config.CONCESSION_TAXE_JOUR.get()
                            + Verrous.combien(zone.id()) * AlmeVikRp.Config.VERROU_PAR_JOUR.get();

            // For a free zone without debt, the clock is moved to now. A rent set later then
            // counts from today, not from an old date.
            if (parJour <= 0 && zone.dette() <= 0) {
                Zones.enregistrer(zone.avecPaiement(maintenant, 0)); // gratuit : horloge remise
                continue;
            }

            // 0 means never billed, so counting starts now and the first pass finds 0 days.
            long depuis = zone.paiementLe() == 0 ? maintenant : zone.paiementLe();
            // Partial days are dropped. For example, 2.5 days counts as 2.
            long jours = (maintenant - depuis) / JOUR;
            // A cap of 0 or less means no cap.
            if (plafondJours > 0) jours = Math.min(jours, plafondJours);

            // Old debt is folded back into the total. For example, 3 days at 10 plus 5 of debt is
            // 35. With a balance of 20, paye is 20 and reste is 15.
            long du = jours * parJour + zone.dette();
            // Nothing is saved here, so the clock stays at the old date and started days keep
            // running.
            if (du <= 0) continue;

            long solde = joueur.getData(AlmeVikRp.ECONOMIE).solde();
            long paye = Math.min(du, solde);
            long reste = du - paye;

            if (paye > 0) {
                // Capsules.retirer takes an int, so the amount is capped at Integer.MAX_VALUE.
                Capsules.retirer(joueur, (int) Math.min(paye, Integer.MAX_VALUE),
                        zone.type() == Zone.Type.PARCELLE ? Capsules.Raison.LOYER : Capsules.Raison.TAXE);
                // Only parcels pay a landlord. Concession taxes are only withdrawn.
                if (zone.type() == Zone.Type.PARCELLE) verserAuBailleur(zone, paye, joueur);
            }

            // The clock moves to now. reste replaces the old debt, because du already included it.
            Zones.enregistrer(zone.avecPaiement(maintenant, reste));
            annoncer(joueur, zone, paye, reste);
        }
    }

    /**
     * Verse le loyer au clan de la faction bailleresse. Si la faction n'a plus
     * de clan, les capsules sont perdues.
     */
    private static void verserAuBailleur(Zone zone, long montant, ServerPlayer payeur) {
        var bailleur = Clans.de(zone.faction());
        if (bailleur == null) {
            AlmeVikRp.LOG.warn("loyer de {} : la faction {} n'a plus de clan, {} capsules detruites",
                    zone.id(), zone.faction(), montant);
            return;
        }
        Clans.encaisser(bailleur, montant, "loyer");
        // Inscrit au journal du clan.
        JournalClan.noter(bailleur.id(), zone.nomProprietaire(), JournalClan.Categorie.TRESOR,
                "loyer de " + zone.id(), montant);
    }

    private static void annoncer(ServerPlayer joueur, Zone zone, long paye, long reste) {
        if (paye > 0) {
            joueur.sendSystemMessage(Component.literal("−" + paye + " capsules — ")
                    .withStyle(net.minecraft.ChatFormatting.YELLOW)
                    .append(Component.literal(zone.type() == Zone.Type.PARCELLE
                            ? "loyer de " + zone.id() + " (" + zone.faction() + ")"
                            : "taxe de " + zone.id())
                        .withStyle(net.minecraft.ChatFormatting.GRAY)));
        }
        if (reste <= 0) return;

        int seuil = AlmeVikRp.Config.DETTE_MAX.get();
        joueur.sendSystemMessage(Component.literal("Tu dois encore " + reste + " capsules sur " + zone.lisible() + ".")
                .withStyle(net.minecraft.ChatFormatting.RED));
        // Le défaut se juge sur la dette restante de cette zone.
        if (zone.avecPaiement(0, reste).enDefaut(seuil)) {
            joueur.sendSystemMessage(Component.literal(
                    "Tu ne peux plus y construire tant que la dette dépasse " + seuil
                            + " capsules. Rien n'est détruit.")
                    .withStyle(net.minecraft.ChatFormatting.RED));
        }
    }

    /**
     * Règle la dette de la zone, dans la limite du solde du joueur.
     * Renvoie le montant réglé.
     */
    public static long regler(ServerPlayer joueur, Zone zone) {
        if (zone.dette() <= 0) return 0;
        long solde = joueur.getData(AlmeVikRp.ECONOMIE).solde();
        long paye = Math.min(zone.dette(), solde);
        // A zero balance pays nothing and leaves the zone unchanged.
        if (paye <= 0) return 0;
        Capsules.retirer(joueur, (int) Math.min(paye, Integer.MAX_VALUE),
                zone.type() == Zone.Type.PARCELLE ? Capsules.Raison.LOYER : Capsules.Raison.TAXE);
        if (zone.type() == Zone.Type.PARCELLE) verserAuBailleur(zone, paye, joueur);
        // On règle la dette mais pas l'horloge : les jours entamés comptent toujours.
        Zones.enregistrer(zone.avecPaiement(zone.paiementLe(), zone.dette() - paye));
        return paye;
    }
}
