package fr.almevik.rp;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

/**
 * Le quota journalier de vente aux marchands.
 *
 * <p>Deux sortes de marchand : un marchand de FACTION, dont le quota dépend de la
 * réputation du joueur auprès de cette faction ; un marchand ITINÉRANT, au quota
 * par défaut distinct. Aucun compteur propre : on relit l'{@link Economie} du
 * joueur et on compare son total du jour au quota.
 */
public final class Quotas {

    private Quotas() {}

    /**
     * La source de vente d'un marchand : la faction du clan qui tient la terre où il
     * se trouve, sinon un identifiant propre à lui (marchand itinérant).
     */
    public static String source(Entity marchand) {
        Clan tenant = proprietaire(marchand);
        // The itinerant source carries the merchant's UUID, so each wandering merchant has its own
        // daily count.
        return tenant != null ? tenant.faction() : "iti:" + marchand.getUUID();
    }

    /** Le clan qui tient le chunk où se trouve le marchand, ou null. */
    public static Clan proprietaire(Entity marchand) {
        String tenu = Territoire.proprietaire(new ChunkPos(marchand.blockPosition()));
        return tenu == null ? null : Clans.de(tenu);
    }

    /** Est-ce une source de faction ? (sinon marchand itinérant) */
    public static boolean deFaction(String source) {
        return !source.startsWith("iti:");
    }

    /** Le quota total du joueur pour cette source, sur la base faction de la config. */
    public static int plafond(ServerPlayer joueur, String source) {
        return plafond(joueur, source, AlmeVikRp.Config.QUOTA_FACTION.get());
    }

    /** Même calcul, depuis une base déjà lue. */
    public static int plafond(ServerPlayer joueur, String source, int base) {
        return plafond(joueur, source, base, 0);
    }

    /** Ce plafond-là, avec un supplément ajouté au quota de faction. */
    public static int plafond(ServerPlayer joueur, String source, int base, int supplement) {
        if (!deFaction(source)) {
            // itinérant : un quota par défaut, hors palier, réduit par le facteur de négoce
            int itinerant = AlmeVikRp.Config.QUOTA_ITINERANT.get();
            int f = Metiers.facteur(joueur, Metiers.Metier.NEGOCIANT);
            // The trade factor only reduces: 80 on a quota of 500 gives 400. A factor of 100 or
            // more leaves the quota unchanged.
            return f >= 100 ? itinerant : itinerant * f / 100;
        }
        Identite id = joueur.getData(AlmeVikRp.IDENTITE);
        int f = facteur(Reputation.palier(id.reputation(source)));
        // hors de sa propre faction : facteur plafonné à 100 % et pas de supplément
        String sienne = AlmeVikRp.Config.canonique(id.faction());
        // A player with no faction (null) is treated as foreign to every source.
        if (!(sienne != null && sienne.equalsIgnoreCase(source))) {
            f = Math.min(f, 100);
            supplement = 0;
        }
        int total = montant(base, f, supplement);
        // le facteur de négoce ne fait que réduire (au-dessus de 100, rien ne change)
        int facteurMetier = Metiers.facteur(joueur, Metiers.Metier.NEGOCIANT);
        // Example: base 1000, tier AIME (160), own faction, supplement 200 gives 1800. A trade
        // factor of 50 then gives 900.
        return facteurMetier >= 100 ? total : total * facteurMetier / 100;
    }

    /**
     * `base × facteur% + supplément` ; un facteur nul ou négatif coupe tout,
     * supplément compris.
     */
    public static int montant(int base, int facteur, int supplement) {
        // Factor 0, as for tiers below MEFIANCE, also cancels the supplement. A negative
        // supplement is clamped to 0.
        if (facteur <= 0) return 0;
        return base * facteur / 100 + Math.max(0, supplement);
    }

    /**
     * La base de quota : celle du clan qui tient la terre, bornée par le maximum de
     * la config, sinon le quota faction par défaut.
     */
    public static int base(Entity marchand) {
        Clan tenant = proprietaire(marchand);
        int defaut = AlmeVikRp.Config.QUOTA_FACTION.get();
        // A clan quota of 0 or less means none is set, and the config default applies.
        if (tenant != null && tenant.quotaMarchand() > 0) {
            return Math.min(tenant.quotaMarchand(), AlmeVikRp.Config.QUOTA_FACTION_MAX.get());
        }
        return defaut;
    }

    /** Le supplément de recel quand le clan qui tient la terre est une bande, sinon 0. */
    public static int supplement(Entity marchand) {
        Clan tenant = proprietaire(marchand);
        return tenant != null && tenant.estBande()
                ? AlmeVikRp.Config.QUOTA_RECEL_SUPPLEMENT.get() : 0;
    }

    /** Le facteur (%) de la base faction selon le palier. */
    private static int facteur(Reputation.Palier palier) {
        return switch (palier) {
            case IDOLATRE -> 200;
            case AIME -> 160;
            case ACCEPTE -> 130;
            case NEUTRE -> 100;
            case MEFIANCE -> 50;
            // Also covers any tier not listed above.
            default -> 0; // paliers inférieurs : aucun quota
        };
    }

    /** Combien le joueur peut encore vendre aujourd'hui (jamais < 0). */
    public static int restant(ServerPlayer joueur, String source) {
        return restant(joueur, source, AlmeVikRp.Config.QUOTA_FACTION.get());
    }

    /** {@link #restant(ServerPlayer, String)} depuis une base lue à part. */
    public static int restant(ServerPlayer joueur, String source, int base) {
        return restant(joueur, source, base, 0);
    }

    /** Et avec un supplément. */
    public static int restant(ServerPlayer joueur, String source, int base, int supplement) {
        int max = plafond(joueur, source, base, supplement);
        if (max <= 0) return 0;
        // Sales beyond the cap, e.g. after the cap dropped, yield 0, never a negative amount.
        return Math.max(0, max - joueur.getData(AlmeVikRp.ECONOMIE).venduAujourdHui(source));
    }

    /** Comptabilise une vente pour cette source et donne l'XP de négoce. */
    public static void consommer(ServerPlayer joueur, String source, int montant) {
        // Zero or negative amounts are neither counted nor rewarded.
        if (montant <= 0) return;
        Economie eco = joueur.getData(AlmeVikRp.ECONOMIE);
        // Economie is replaced by a new value. The player state is then marked so it gets
        // persisted.
        joueur.setData(AlmeVikRp.ECONOMIE, eco.avecVente(source, montant));
        EtatsJoueurs.marquerASauver();
        // XP comes after the sale is recorded, so a failure here cannot undo the count.
        try {
            Metiers.gagner(joueur, Metiers.Metier.NEGOCIANT, AlmeVikRp.Config.METIER_XP_VENTE.get());
        } catch (IllegalStateException ignore) {
            // XP de négoce indisponible : la vente reste comptée
        }
    }

    // ==================================================================
    // Le comptoir courant
    // ==================================================================

    // Le comptoir où chaque joueur vend en ce moment. En mémoire seulement.
    private static final Map<UUID, String> AU_COMPTOIR =
            new ConcurrentHashMap<>();

    /** Note le comptoir où passe le joueur. */
    public static void noterComptoir(UUID joueur, String source) {
        // ConcurrentHashMap rejects null keys and values, hence the guard.
        if (joueur != null && source != null) AU_COMPTOIR.put(joueur, source);
    }

    /** Le comptoir noté pour ce joueur, ou null. */
    public static String comptoir(UUID joueur) {
        return joueur == null ? null : AU_COMPTOIR.get(joueur);
    }

    /** Oublie le comptoir noté pour ce joueur. */
    public static void oublier(UUID joueur) {
        AU_COMPTOIR.remove(joueur);
    }

    /** Nom non technique pour les messages RP. */
    public static String lisible(String source) {
        return deFaction(source) ? source : "ce marchand itinérant";
    }
}
