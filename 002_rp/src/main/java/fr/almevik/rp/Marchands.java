package fr.almevik.rp;

import com.gartevan.nukacraft.common.entity.custom.WastelandMerchantEntity;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Réapprovisionne périodiquement la bourse des marchands NukaCraft : toute
 * bourse sous le plancher des réglages y est remontée. Rien ne se fait
 * quand les quotas sont actifs, ni quand la période ou le plancher sont nuls.
 */
@EventBusSubscriber(modid = "almevik")
public final class Marchands {

    /**
     * This static counter counts server ticks, not ticks per level. It keeps its value while
     * quotas or a zero setting suspend the refill.
     */
    private static int ticks = 0;

    private Marchands() {}

    @SubscribeEvent
    public static void aChaqueTick(ServerTickEvent.Post event) {
        // Les quotas actifs suspendent le réapprovisionnement.
        if (AlmeVikRp.Config.QUOTAS_ACTIFS.get()) return;

        int minutes = AlmeVikRp.Config.MARCHANDS_PERIODE.get();
        if (minutes <= 0 || AlmeVikRp.Config.MARCHANDS_BOURSE.get() <= 0) return;

        // At 20 ticks per second, 5 minutes is 5 × 60 × 20 = 6000 ticks.
        if (++ticks < minutes * 60 * 20) return;
        ticks = 0;
        reapprovisionner(event.getServer());
    }

    /** Remonte au plancher les bourses qui sont en dessous, dans tous les mondes. */
    private static void reapprovisionner(MinecraftServer serveur) {
        int plancher = AlmeVikRp.Config.MARCHANDS_BOURSE.get();
        int touches = 0;
        for (ServerLevel niveau : serveur.getAllLevels()) {
            // La moindre erreur de lecture arrête le passage entier.
            List<WastelandMerchantEntity> marchands;
            try {
                // AABB.INFINITE covers every loaded merchant in the level.
                marchands = niveau.getEntitiesOfClass(WastelandMerchantEntity.class, AABB.INFINITE);
            } catch (Throwable t) {
                AlmeVikRp.LOG.warn("marchands illisibles : {}", t.toString());
                // This returns instead of continuing, so the remaining levels wait for the next
                // period.
                return;
            }
            for (WastelandMerchantEntity m : marchands) {
                try {
                    if (m.getCaps() < plancher) {
                        m.setCaps(plancher);
                        touches++;
                    }
                } catch (Throwable t) {
                    AlmeVikRp.LOG.warn("bourse d'un marchand illisible : {}", t.toString());
                    // One failing merchant ends the whole pass. Bourses already raised stay
                    // raised, and the summary log is skipped.
                    return;
                }
            }
        }
        if (touches > 0) {
            AlmeVikRp.LOG.info("{} marchand(s) reapprovisionne(s) a {} capsules", touches, plancher);
        }
    }
}
