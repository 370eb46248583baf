package fr.almevik.rp;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Les sanctuaires : là où les joueurs ne peuvent pas se frapper entre eux.
 *
 * <p>Sont protégées les zones (si {@code SANCTUAIRE_ZONES} est actif) et les
 * chunks tenus par un clan d'une faction sanctuarisée.
 * {@link #refusDeFrapper} dit quand un coup y est malgré tout permis.</p>
 */
@EventBusSubscriber(modid = "almevik")
public final class Sanctuaires {
    private Sanctuaires() {}

    /**
     * Qui protège cette position, ou {@code null} si elle est ouverte.
     *
     * <ul>
     *   <li>une parcelle louée est protégée au nom de son bailleur, si sa
     *       faction est sanctuarisée ; toute autre zone l'est sous le nom
     *       « cette parcelle » ;</li>
     *   <li>un chunk revendiqué l'est au nom de son clan, si sa faction est
     *       sanctuarisée ({@link #protegee}).</li>
     * </ul>
     */
    public static String gardien(Entity ou) {
        try {
            BlockPos p = ou.blockPosition();

            // When the setting is off, zones are ignored and only held chunks count.
            Zone zone = AlmeVikRp.Config.SANCTUAIRE_ZONES.get() ? Zones.a(p.getX(), p.getZ()) : null;
            if (zone != null) {
                // Every zone protects. A rented plot whose lessor is not in a protected faction
                // still falls through to "cette parcelle".
                if (zone.type() == Zone.Type.PARCELLE) {
                    // The zone's faction field is looked up as a clan id.
                    Clan bailleur = Clans.de(zone.faction());
                    if (bailleur != null && protegee(bailleur.faction())) return bailleur.id();
                }
                // Le nom du lieu, pas de la faction.
                return "cette parcelle";
            }

            // Les chunks revendiqués suivent leur faction.
            String tenu = Territoire.proprietaire(new ChunkPos(p));
            if (tenu == null) return null;
            Clan clan = Clans.de(tenu);
            // A chunk whose owner is no longer a known clan is open.
            return clan != null && protegee(clan.faction()) ? tenu : null;
        } catch (RuntimeException e) {
            // Un sanctuaire illisible laisse passer le coup plutôt que de le bloquer.
            AlmeVikRp.LOG.warn("sanctuaire illisible — coup laissé passer", e);
            return null;
        }
    }

    /**
     * Si cette faction figure dans {@code FACTIONS_SANCTUARISEES}, sans tenir
     * compte de la casse.
     */
    public static boolean protegee(String faction) {
        if (faction == null) return false;
        try {
        return AlmeVikRp.Config.FACTIONS_SANCTUARISEES.get().stream()
                .anyMatch(f -> f.equalsIgnoreCase(faction));
        } catch (IllegalStateException e) {                   // config pas encore chargée
            return false;
        }
    }

    /**
     * Pourquoi frapper {@code cible} est interdit à {@code frappeur}, ou
     * {@code null}.
     */
    public static String refusDeFrapper(ServerPlayer frappeur, ServerPlayer cible) {
        // Le hors-la-loi ne se fait pas protéger.
        if (Karma.horsLaLoi(cible)) return null;

        // Hors sanctuaire, les coups passent.
        String gardien = gardien(cible);
        // The exceptions below are tried in order, and the first one that applies lets the hit
        // through.
        if (gardien == null) return null;

        // Celui qui est recherché par le gardien n'est pas protégé.
        if (Recherches.recherche(cible.getUUID(), gardien)) return null;

        // Un ennemi de la faction tenante n'est pas protégé chez elle.
        Clan tenant = Clans.de(gardien);
        // The three checks that follow need a clan behind gardien. Without one, only the outlaw
        // and wanted exceptions can open the place.
        if (tenant != null && !Confederation.sansRang(tenant.faction())) {
            // The reputation check is skipped for factions without rank.
            int rep = cible.getData(AlmeVikRp.IDENTITE).reputation(tenant.faction());
            if (Reputation.palier(rep) == Reputation.Palier.ENNEMI) return null;
        }

        // En guerre, les belligérants peuvent s'y frapper.
        if (tenant != null && Guerres.enCours() && Guerres.belligerante(tenant.faction())) {
            Clan a = Clans.duJoueur(frappeur.getUUID());
            Clan b = Clans.duJoueur(cible.getUUID());
            if (a != null && b != null && Guerres.enGuerre(a.faction(), b.faction())) return null;
        }

        // Pendant une revendication ouverte, assaillant et défense peuvent
        // s'y frapper, dans les deux sens.
        if (tenant != null) {
            Clan a = Clans.duJoueur(frappeur.getUUID());
            Clan b = Clans.duJoueur(cible.getUUID());
            // The hit passes only if one player belongs to the attacking banner and the other to
            // the holder's faction.
            if (a != null && b != null && Revendications.entreParties(tenant, a.faction(), b.faction())) return null;
        }

        // A band is named by its clan name. Otherwise the guardian string is shown as it is,
        // either an id or "cette parcelle".
        return tenant != null && tenant.estBande()
                ? "Territoire de " + tenant.nom() + " — on n'y règle pas ses comptes"
                : "Territoire de " + gardien + " — on n'y règle pas ses comptes";
    }

    /** Annule un coup entre joueurs quand {@link #refusDeFrapper} le refuse. */
    @SubscribeEvent
    public static void auCoup(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer cible)) return;
        // getEntity() is the one responsible for the damage, so a player's projectiles are covered
        // too.
        if (!(event.getSource().getEntity() instanceof ServerPlayer frappeur)) return;
        // Hitting oneself is never blocked.
        if (frappeur == cible) return;

        String refus = refusDeFrapper(frappeur, cible);
        if (refus == null) return;

        event.setCanceled(true);
        // The true flag puts the message in the action bar, not the chat.
        frappeur.displayClientMessage(
                Component.literal(refus).withStyle(ChatFormatting.RED), true);
    }
}
