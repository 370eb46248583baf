/*
 * Puts creature mobs around each online player on a random per-player timer, and removes them
 * again later. Once a second, the tick handler compares each player's due tick in PROCHAINE with
 * the server tick and reschedules the player. When a player is due, it calls tenter. tenter checks
 * the cap counted by compter, shares the chance among nearby players, and tries up to three ground
 * points in a ring around the player. For each point, it hands off to poser, which draws a biome
 * creature weighted by the configured table. Placed mobs carry the MARQUE flag and the NEE birth
 * time, which compter and the periodic sweep oublierLesLointaines rely on; a separate handler
 * refuses natural spawns in claimed chunks or zones when sparing towns is on.
 */
package fr.almevik.rp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "almevik")
public final class Faune {
    private Faune() {}

    /**
     * Persistent-data key that flags mobs placed by poser; compter and the sweep only look at mobs
     * with this flag set.
     */
    private static final String MARQUE = "almevik_faune";
    /**
     * Persistent-data key holding the level game time at placement, which the sweep uses to
     * compute a mob's age.
     */
    private static final String NEE = "almevik_faune_nee";

    /**
     * Vertical half-height of the counting box in compter, and the distance at which a player
     * keeps an old mob from being removed.
     */
    private static final int SOUS_LES_YEUX = 32;

    /**
     * Server tick at which each player's next attempt is due, keyed by player UUID; no entry means
     * the player has not been scheduled yet.
     */
    private static final Map<UUID, Integer> PROCHAINE = new HashMap<>();

    /**
     * Counts server ticks so that the handler body runs once every 20 ticks.
     */
    private static int ticks = 0;
    /**
     * Counts handler runs; after 60 runs (60 × 20 = 1200 ticks) the sweep runs.
     */
    private static int ticksBalayage = 0;

    /**
     * Dropping the entry makes the next run treat the player as new, so a full delay passes before
     * their next attempt.
     */
    public static synchronized void oublier(UUID joueur) {
        PROCHAINE.remove(joueur);
    }

    @SubscribeEvent
    public static void aChaqueTick(ServerTickEvent.Post event) {
        // The counter is incremented before the test, so the 20th call passes; it is then reset to
        // zero.
        if (++ticks < 20) return;
        ticks = 0;

        // When the feature is off, neither attempts nor the sweep run, and the existing schedules
        // are left as they are.
        if (!AlmeVikRp.Config.FAUNE_ACTIVE.get()) return;

        MinecraftServer serveur = event.getServer();
        int maintenant = serveur.getTickCount();

        for (ServerPlayer joueur : serveur.getPlayerList().getPlayers()) {
            Integer due = PROCHAINE.get(joueur.getUUID());
            // A player seen for the first time only gets a due tick; no attempt is made for them
            // on this pass.
            if (due == null) {
                PROCHAINE.put(joueur.getUUID(), maintenant + prochainDelai(joueur));
                continue;
            }
            if (maintenant < due) continue;

            // The next due tick is set before the attempt, so an attempt that throws is not
            // retried every second.
            PROCHAINE.put(joueur.getUUID(), maintenant + prochainDelai(joueur));
            try {
                tenter(joueur);
            } catch (RuntimeException e) {
                AlmeVikRp.LOG.warn("apparition impossible près de {}", joueur.getGameProfile().getName(), e);
            }
        }

        if (++ticksBalayage >= 60) {
            ticksBalayage = 0;
            oublierLesLointaines(serveur);
        }
    }

    /**
     * The delay is a whole number of seconds drawn uniformly in [min, max], shortened at night by
     * the night percentage, then converted to ticks with a floor of 20. Example: min 60, max 120
     * and a draw of 30 give 90 s; at night with 50 % that becomes 45 s, so 900 ticks.
     */
    private static int prochainDelai(ServerPlayer joueur) {
        int min = AlmeVikRp.Config.FAUNE_DELAI_MIN.get();
        // Raising max to min keeps the range non-empty when the config sets max below min.
        int max = Math.max(min, AlmeVikRp.Config.FAUNE_DELAI_MAX.get());

        RandomSource hasard = joueur.serverLevel().getRandom();
        int secondes = min + (max > min ? hasard.nextInt(max - min + 1) : 0);

        if (faitNuit(joueur.serverLevel())) {
            secondes = secondes * AlmeVikRp.Config.FAUNE_NUIT_POURCENT.get() / 100;
        }
        // The 20-tick floor also covers a night percentage of 0, which would otherwise give 0
        // seconds.
        return Math.max(20, secondes * 20);
    }

    private static boolean faitNuit(ServerLevel niveau) {
        return niveau.isNight();
    }

    private static void tenter(ServerPlayer joueur) {
        ServerLevel niveau = joueur.serverLevel();
        RandomSource hasard = niveau.getRandom();

        // Free slots left under the cap near this player; zero or less ends the attempt, and the
        // value also limits the group size in poser.
        long place = AlmeVikRp.Config.FAUNE_PLAFOND.get() - compter(joueur);
        if (place <= 0) {
            AlmeVikRp.LOG.debug("faune : plafond atteint autour de {} ({}/{})",
                    joueur.getGameProfile().getName(), compter(joueur), AlmeVikRp.Config.FAUNE_PLAFOND.get());
            return;
        }

        // Plusieurs joueurs proches se partagent la chance d'apparition.
        int aPortee = niveau.getPlayers(p ->
                p != joueur && p.isAlive()
                        && p.distanceToSqr(joueur)
                        < (double) (AlmeVikRp.Config.FAUNE_RAYON_MAX.get() * 2) * (AlmeVikRp.Config.FAUNE_RAYON_MAX.get() * 2)
        ).size();
        // With n other players in range, the attempt goes on with a chance of 1 in n+1; for
        // example, two neighbours give 1 in 3.
        if (aPortee > 0 && hasard.nextInt(aPortee + 1) != 0) return;

        int rMin = AlmeVikRp.Config.FAUNE_RAYON_MIN.get();
        // rMax is at least rMin + 1, so the ring always has a non-zero width.
        int rMax = Math.max(rMin + 1, AlmeVikRp.Config.FAUNE_RAYON_MAX.get());

        // Each try picks a random angle and a random radius between rMin and rMax; the first point
        // where poser succeeds ends the attempt.
        for (int essai = 0; essai < 3; essai++) {
            double angle = hasard.nextDouble() * Math.PI * 2;
            double rayon = rMin + hasard.nextDouble() * (rMax - rMin);
            int x = joueur.blockPosition().getX() + (int) Math.round(Math.cos(angle) * rayon);
            int z = joueur.blockPosition().getZ() + (int) Math.round(Math.sin(angle) * rayon);
            // Points in chunks that are not loaded are skipped rather than being loaded.
            if (!niveau.hasChunkAt(new BlockPos(x, 0, z))) continue;

            // The heightmap gives the block above the highest motion-blocking block, ignoring
            // leaves, so mobs land on ground rather than on treetops.
            BlockPos sol = niveau.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
            if (interdit(niveau, sol)) continue;
            if (poser(niveau, sol, hasard, place)) return;
        }
    }

    /**
     * Refuses spawns from the game's natural spawner inside a claimed chunk or a zone when sparing
     * towns is on; other spawn types pass through unchanged.
     */
    @SubscribeEvent
    public static void auPositionnement(MobSpawnEvent.PositionCheck event) {
        // Runtime errors from the lookups are swallowed and leave the event result unchanged, so
        // the spawn goes ahead as the game decides.
        try {
            if (event.getSpawnType() != MobSpawnType.NATURAL) return;
            if (!AlmeVikRp.Config.FAUNE_EPARGNER_VILLES.get()) return;
            if (!(event.getLevel() instanceof ServerLevel niveau)) return;

            BlockPos ou = BlockPos.containing(event.getX(), event.getY(), event.getZ());
            if (Territoire.proprietaire(new ChunkPos(ou)) != null || Zones.a(ou.getX(), ou.getZ()) != null) {
                event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
            }
        } catch (RuntimeException ignore) {
        }
    }

    /**
     * A point is refused when it is at most one block above the world's minimum height, as an
     * empty column gives, or when it lies in a claimed chunk or a zone while sparing towns is on.
     */
    private static boolean interdit(ServerLevel niveau, BlockPos sol) {
        if (sol.getY() <= niveau.getMinBuildHeight() + 1) return true;

        if (AlmeVikRp.Config.FAUNE_EPARGNER_VILLES.get()
                && Territoire.proprietaire(new ChunkPos(sol)) != null) return true;

        if (AlmeVikRp.Config.FAUNE_EPARGNER_VILLES.get()
                && Zones.a(sol.getX(), sol.getZ()) != null) return true;

        return false;
    }

    /**
     * Scales a spawn entry's biome weight by the percentage factor the table gives for its entity
     * id. Example: weight 10 with factor 150 gives 15; weight 10 with factor 5 gives 0, which is
     * raised to 1 so the entry stays possible. A factor of 0 or less gives 0 and excludes the
     * entry.
     */
    static int poidsAjuste(MobSpawnSettings.SpawnerData d, List<? extends String> table) {
        String id = String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(d.type));
        int facteur = Adherents.facteur(id, table);
        // Multiplying as a long keeps weight × factor from overflowing before the division by 100.
        int calcule = (int) ((long) d.getWeight().asInt() * facteur / 100L);
        return facteur > 0 ? Math.max(1, calcule) : 0;
    }

    /**
     * Draws one creature type from the biome's creature list by adjusted weight, checks the spot,
     * and places a group of that type. Returns true if at least one mob was added; otherwise
     * tenter moves on to its next point.
     */
    private static boolean poser(ServerLevel niveau, BlockPos sol, RandomSource hasard, long place) {
        MobSpawnSettings reglages = niveau.getBiome(sol).value().getMobSettings();
        List<MobSpawnSettings.SpawnerData> possibles = new ArrayList<>();
        for (MobSpawnSettings.SpawnerData d : reglages.getMobs(MobCategory.CREATURE).unwrap()) {
            possibles.add(d);
        }
        if (possibles.isEmpty()) return false;

        List<? extends String> table = AlmeVikRp.Config.FAUNE_POIDS.get();
        // At night, the night table replaces the day table unless the night table is empty.
        if (niveau.isNight() && !AlmeVikRp.Config.FAUNE_POIDS_NUIT.get().isEmpty()) {
            table = AlmeVikRp.Config.FAUNE_POIDS_NUIT.get();
        }
        int[] poids = new int[possibles.size()];
        int total = 0;
        for (int i = 0; i < possibles.size(); i++) {
            poids[i] = poidsAjuste(possibles.get(i), table);
            total += poids[i];
        }
        if (total <= 0) return false;
        // Weighted pick. Example with weights 3, 0 and 5: the draw is in 0..7. Draws 0–2 pick the
        // first entry and draws 3–7 pick the third, while the zero-weight entry is never picked.
        int tirage = hasard.nextInt(total);
        MobSpawnSettings.SpawnerData choisie = possibles.get(0);
        for (int i = 0; i < possibles.size(); i++) {
            tirage -= poids[i];
            if (tirage < 0) { choisie = possibles.get(i); break; }
        }

        EntityType<?> type = choisie.type;

        // The spot must pass the type's own placement rules, must have a solid full block
        // underneath, and must have a free collision box at its centre; otherwise nothing is
        // placed.
        if (!SpawnPlacements.checkSpawnRules(type, niveau, MobSpawnType.NATURAL, sol, hasard)) return false;
        if (!niveau.getBlockState(sol.below()).isSolidRender(niveau, sol.below())) return false;

        AABB boite = type.getSpawnAABB(sol.getX() + 0.5, sol.getY(), sol.getZ() + 0.5);
        if (!niveau.noCollision(boite)) return false;

        // The group size is drawn uniformly in [minCount, maxCount] and then capped by the free
        // slots.
        int combien = choisie.minCount + (choisie.maxCount > choisie.minCount
                ? hasard.nextInt(choisie.maxCount - choisie.minCount + 1) : 0);
        combien = (int) Math.min(combien, Math.max(0, place));

        int poses = 0;
        // One mob is still tried when the drawn count is 0.
        for (int i = 0; i < Math.max(1, combien); i++) {
            // The first mob goes on the checked spot; each of the others goes up to 2 blocks away
            // on x and z at the same height, without the ground being checked again.
            BlockPos ou = i == 0 ? sol : sol.offset(hasard.nextInt(5) - 2, 0, hasard.nextInt(5) - 2);
            Entity e = type.create(niveau);
            // A type that does not create a Mob stops the group, and the mobs placed so far decide
            // the result.
            if (!(e instanceof Mob bete)) {
                if (e != null) e.discard();
                return poses > 0;
            }

            bete.moveTo(ou.getX() + 0.5, ou.getY(), ou.getZ() + 0.5, hasard.nextFloat() * 360F, 0F);
            bete.finalizeSpawn(niveau, niveau.getCurrentDifficultyAt(ou), MobSpawnType.NATURAL, null);

            // The flag, birth time and persistence flag are set before the mob is added, so
            // compter sees it and it does not despawn on its own; the sweep removes it later.
            bete.getPersistentData().putBoolean(MARQUE, true);
            bete.getPersistentData().putLong(NEE, niveau.getGameTime());
            bete.setPersistenceRequired();

            if (niveau.addFreshEntity(bete)) {
                poses++;
            } else {
                bete.discard();
            }
        }
        return poses > 0;
    }

    /**
     * Builds the status text for a player: the count of placed mobs nearby against the cap, the
     * ring radii, the age limit and whether the feature is on.
     */
    public static String etat(ServerPlayer joueur) {
        int compte = compter(joueur);
        int plafond = AlmeVikRp.Config.FAUNE_PLAFOND.get();
        return "Faune autour de toi : " + compte + " bête(s) posée(s) par le peupleur, plafond "
                + plafond + " — " + (compte >= plafond ? "PLEIN, rien n'apparaîtra"
                : (plafond - compte) + " place(s)")
                + ". Rayon " + AlmeVikRp.Config.FAUNE_RAYON_MIN.get() + "–"
                + AlmeVikRp.Config.FAUNE_RAYON_MAX.get() + " blocs, reprise après "
                + AlmeVikRp.Config.FAUNE_OUBLI_MINUTES.get() + " min sans joueur à "
                + SOUS_LES_YEUX + " blocs"
                + (AlmeVikRp.Config.FAUNE_ACTIVE.get() ? "." : ". PEUPLEUR DÉSACTIVÉ.");
    }

    /**
     * Counts flagged mobs in the player's bounding box grown by FAUNE_RAYON_MAX horizontally and
     * SOUS_LES_YEUX vertically, in the player's own level only.
     */
    private static int compter(ServerPlayer joueur) {
        int rayon = AlmeVikRp.Config.FAUNE_RAYON_MAX.get();
        return joueur.serverLevel().getEntitiesOfClass(Mob.class,
                joueur.getBoundingBox().inflate(rayon, SOUS_LES_YEUX, rayon),
                m -> m.getPersistentData().getBoolean(MARQUE)).size();
    }

    private static boolean estDuDesert(Mob bete) {
        if (bete.getPersistentData().getBoolean(MARQUE)) return true;
        ResourceLocation cle = BuiltInRegistries.ENTITY_TYPE.getKey(bete.getType());
        return cle != null && "nukacraft".equals(cle.getNamespace());
    }

    // Retire les bêtes posées qui n'ont plus de joueur assez proche, ou trop vieilles et hors de vue.
    private static void oublierLesLointaines(MinecraftServer serveur) {
        // A forget distance of 0 or less turns the sweep off.
        int oubli = AlmeVikRp.Config.FAUNE_OUBLI.get();
        if (oubli <= 0) return;

        // Minutes are converted to ticks at 1200 ticks per minute; for example, 10 minutes give
        // 12000 ticks.
        long delaiTicks = AlmeVikRp.Config.FAUNE_OUBLI_MINUTES.get() * 1200L;
        for (ServerLevel niveau : serveur.getAllLevels()) {
            // Mobs are collected first and discarded after the loop, so the entity list is not
            // changed while it is being walked.
            List<Mob> aOublier = new ArrayList<>();
            for (Entity e : niveau.getAllEntities()) {
                if (!(e instanceof Mob bete)) continue;
                if (!bete.getPersistentData().getBoolean(MARQUE)) continue;
                // Named mobs, and mobs riding or carrying another entity, are always kept.
                if (bete.hasCustomName() || bete.isVehicle() || bete.isPassenger()) continue;

                // With no player within the forget distance, the mob is removed at once, whatever
                // its age.
                if (niveau.getNearestPlayer(bete, oubli) == null) {
                    aOublier.add(bete);
                    continue;
                }
                long nee = bete.getPersistentData().getLong(NEE);
                long age = niveau.getGameTime() - nee;
                // Otherwise the mob is removed only when it is older than the limit and no player
                // is within SOUS_LES_YEUX blocks; a birth time of 0, as read when the key is
                // missing, never ages out.
                if (nee > 0 && age > delaiTicks && niveau.getNearestPlayer(bete, SOUS_LES_YEUX) == null) {
                    aOublier.add(bete);
                }
            }
            for (Mob bete : aOublier) {
                bete.discard();
            }
        }
    }
}
