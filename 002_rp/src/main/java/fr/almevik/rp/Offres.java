package fr.almevik.rp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Les offres de parcelle posées à un autre joueur, vendues ou louées. L'offre expire après un délai.
 */
public final class Offres {
    /** Une offre garde sa fenêtre de réponse quelques minutes. */
    public static final long DELAI = 5 * 60 * 1000L;

    /**
     * Une parcelle proposée, louée ou vendue.
     *
     * @param zone la parcelle projetée (faction = le clan vendeur, id définitif à la conclusion)
     * @param vendue parcelle cédée (prix en capsules, loyer comme taxe quotidienne) plutôt que louée
     */
    public record Offre(
            UUID acheteur,
            String nomVendeur,
            String clan,
            Zone zone,
            int prix,
            int loyer,
            boolean vendue,
            long posee) {
        public boolean perimee(long maintenant) {
            // Strictly greater: an offer exactly 300 000 ms old is still valid.
            return maintenant - posee > DELAI;
        }

        /** Les termes, tels que l'acheteur les lit. */
        public String termes() {
            String ou = zone.largeur() + "x" + zone.profondeur() + " blocs en " + zone.x1() + "," + zone.z1()
                    + " (" + zone.surface() + " m²)";
            return vendue
                    ? clan + " te propose un lot de " + ou + " pour " + prix + " capsules, puis "
                            + loyer + " capsules de taxe par jour, sans terme."
                    : clan + " te propose de louer un lot de " + ou + " pour " + loyer
                            + " capsules par jour, sans terme.";
        }
    }

    /** Les offres en attente, une par acheteur. Pas sauvegardé. */
    private static final Map<UUID, Offre> EN_ATTENTE = new HashMap<>();

    private Offres() {
    }

    public static synchronized void poser(Offre offre) {
        // One offer per buyer: a new offer replaces the pending one.
        EN_ATTENTE.put(offre.acheteur(), offre);
    }

    /** L'offre en attente, périmée effacée au passage. */
    public static synchronized Offre pour(UUID acheteur) {
        Offre offre = EN_ATTENTE.get(acheteur);
        // Expiry is checked only on read. A stale offer stays in the map until it is read,
        // replaced or removed.
        if (offre != null && offre.perimee(System.currentTimeMillis())) {
            EN_ATTENTE.remove(acheteur);
            return null;
        }
        return offre;
    }

    public static synchronized void retirer(UUID acheteur) {
        EN_ATTENTE.remove(acheteur);
    }

    /** Résultat d'une acceptation : réussie (zone posée) ou refus motivé. */
    public record Resultat(Zone zone, String refus) {
        public boolean abouti() {
            // A null refusal means success; zone is then non-null.
            return refus == null;
        }
    }

    private static Resultat refus(String pourquoi) {
        return new Resultat(null, pourquoi);
    }

    /**
     * L'acceptation, vérifications comprises : le clan doit toujours exister et posséder le terrain, la
     * parcelle ne doit rien chevaucher, l'acheteur doit pouvoir payer le prix. Réussie : prix encaissé,
     * parcelle au nom de l'acheteur.
     */
    public static Resultat conclure(Offre offre, ServerPlayer acheteur) {
        Clan clan = Clans.de(offre.clan());
        if (clan == null) {
            return refus(offre.clan() + " n'existe plus");
        }
        // Chaque chunk du terrain doit encore appartenir au clan.
        Zone modele = offre.zone();
        for (long cle : modele.chunks()) {
            String tenu = Territoire.proprietaire(cle);
            // An unclaimed chunk refuses too. Clan ids are compared without case.
            if (tenu == null || !tenu.equalsIgnoreCase(clan.id())) {
                return refus("le terrain n'est plus dans le territoire de " + clan.id());
            }
        }
        // The height comes from where the buyer stands at acceptance, not from the offer.
        Zone zone = new Zone(
                Zones.prochainId(Zone.Type.PARCELLE),
                Zone.Type.PARCELLE,
                modele.proprietaire(),
                modele.nomProprietaire(),
                clan.id(),
                modele.x1(),
                modele.z1(),
                modele.x2(),
                modele.z2(),
                acheteur.getBlockY(),
                offre.loyer(),
                System.currentTimeMillis(),
                0L,
                "",
                offre.vendue(),
                offre.prix(),
                modele.contour());
        // Seconde vérification au dernier instant : une autre parcelle a pu s'installer entre-temps.
        Zone dessus = Zones.chevauchement(zone);
        if (dessus != null) {
            return refus("le terrain chevauche désormais " + dessus.lisible());
        }
        // Le prix, s'il y en a un, se paie tout de suite.
        if (offre.prix() > 0
                && !Capsules.retirer(acheteur, offre.prix(), Capsules.Raison.TERRITOIRE)) {
            return refus(
                    "il faut " + offre.prix() + " capsules, tu en as " + Capsules.compter(acheteur));
        }
        // Reached only after payment succeeded, or when there is no price.
        Zones.enregistrer(zone);
        if (offre.prix() > 0) {
            Clans.encaisser(clan, offre.prix(), "vente de parcelle");
        }
        JournalClan.noter(
                clan.id(),
                offre.nomVendeur(),
                JournalClan.Categorie.TERRITOIRE,
                (offre.vendue() ? "vente de " : "location de ")
                        + zone.faction() + " à " + zone.nomProprietaire(),
                offre.vendue() ? offre.prix() : 0L);
        return new Resultat(zone, null);
    }
}
