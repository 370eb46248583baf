package fr.almevik.rp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * La protection des blocs : concessions, parcelles, territoires de clan,
 * explosions et passage des frontières.
 */
@EventBusSubscriber(modid = "almevik")
public final class ProtectionBlocs {

    private ProtectionBlocs() {}

    /** Clans dont au moins un membre est en ligne, en minuscules. */
    private static volatile Set<String> defendues = Set.of();

    /**
     * Recalcule l'ensemble des clans défendus à partir des joueurs connectés.
     * Un clan est défendu tant qu'au moins l'un des siens est en ligne.
     *
     * <p>En cas d'erreur, plus aucun clan n'est tenu pour défendu.
     */
    public static void recalculerDefenses(MinecraftServer serveur) {
        recalculerDefenses(serveur, null);
    }

    /** De même, sans compter {@code parti} : à sa déconnexion, l'hôte le liste encore. */
    public static void recalculerDefenses(MinecraftServer serveur, UUID parti) {
        if (serveur == null) return;
        try {
            Set<String> neuf = new HashSet<>();
            for (ServerPlayer joueur : serveur.getPlayerList().getPlayers()) {
                if (joueur.getUUID().equals(parti)) continue;
                Clan clan = Clans.duJoueur(joueur.getUUID());
                if (clan != null) {
                    neuf.add(clan.id().toLowerCase(Locale.ROOT));
                }
            }
            // The set is built aside, then published in one write to the volatile field, so
            // readers never see a half-filled set. It is stored immutable.
            defendues = Set.copyOf(neuf);
        } catch (RuntimeException e) {
            AlmeVikRp.LOG.warn("defenses de territoire illisibles", e);
            // An error leaves no clan defended. Explosions then reach every territory that is not
            // a sanctuary, and pillage is open wherever the other conditions hold.
            defendues = Set.of();
        }
    }

    /** Vrai si l'un au moins des membres de ce clan est en ligne. */
    public static boolean estDefendu(String faction) {
        // Clan ids are stored lowercased, so any casing of the faction matches.
        return faction != null && defendues.contains(faction.toLowerCase(Locale.ROOT));
    }

    /** Vrai si le joueur peut altérer ce bloc. */
    private static boolean autorise(Player brut, BlockPos ou) {
        return autorise(brut, ou, false);
    }

    /**
     * Vrai si le joueur peut altérer ce bloc. {@code ouvrable} ne vaut que pour
     * l'ouverture (conteneurs, portes) : le vol est un acte d'ouverture, il ne
     * concerne ni la casse ni la pose.
     */
    private static boolean autorise(Player brut, BlockPos ou, boolean ouvrable) {
        // Seuls les joueurs sont contrôlés.
        if (!(brut instanceof ServerPlayer joueur)) return true;
        try {
            if (!AlmeVikRp.Config.PROTECTION_ACTIVE.get()) return true;
            if (estOperateur(joueur)) return true;

            // D'abord la zone (concession ou parcelle) : elle passe avant le territoire.
            Zone zone = Zones.a(ou.getX(), ou.getZ());
            // Inside a zone, the zone alone decides. Territory ownership, sanctuaries and war are
            // never consulted there.
            if (zone != null) {
                String horsGabarit = horsGabarit(zone, ou.getY());
                if (horsGabarit != null) {
                    joueur.displayClientMessage(
                            Component.literal(horsGabarit).withStyle(net.minecraft.ChatFormatting.RED), true);
                    return false;
                }
                return autoriseDansZone(joueur, zone, ou, ouvrable);
            }

            // Territory is held per chunk, so every block of a chunk answers alike.
            String tenu = Territoire.proprietaire(new net.minecraft.world.level.ChunkPos(ou));
            if (tenu == null) return true;                        // terres libres

            Clan sien = Clans.duJoueur(joueur.getUUID());
            // A member of the holding clan always passes, even in a sanctuary.
            if (sien != null && sien.id().equalsIgnoreCase(tenu)) return true;
            Clan tenant = Clans.de(tenu);
            // In a sanctuary, only the three opening cases below can succeed; breaking and placing
            // are always refused.
            if (tenant != null && Sanctuaires.protegee(tenant.faction())) {
                // En guerre, les conteneurs de l'ennemi s'ouvrent.
                if (ouvrable && Guerres.enCours() && sien != null
                        && Guerres.enGuerre(sien.faction(), tenant.faction())) {
                    return true;
                }
                // Assiégée, la ville ouvre ses réserves à qui la prend.
                if (ouvrable && sien != null && Revendications.assiege(tenu, sien.faction())) {
                    return true;
                }
                // Le pillard peut forcer les réserves d'une ville sans défense, avec
                // le plafond du vol de ville. Seul l'accès aux réserves est en jeu —
                // pas la casse, pas la pose.
                if (ouvrable && estPillard(joueur) && !Confederation.sansRang(tenant.faction())
                        && !estDefendu(tenu)) {
                    // The lock is forced to "locked" here, so every pillage of a sanctuary goes
                    // through a lock-picking roll capped by VOL_MAX_VILLE.
                    return tenterCoffre(joueur, ou, tenu, null, true,
                            AlmeVikRp.Config.VOL_MAX_VILLE.get(), false);
                }
                refuser(joueur, tenant.estBande() ? tenant.nom() : tenu);
                return false;
            }

            // C'est la terre d'autrui. Casser reste proscrit ; ouvrir un coffre, non.
            if (!ouvrable) {
                refuser(joueur, tenant != null && tenant.estBande() ? tenant.nom() : tenu);
                return false;
            }

            // Sur une terre que personne ne défend, on peut tenter de forcer les coffres.
            if (estDefendu(tenu)) {
                refuser(joueur, tenu);
                return false;
            }
            // On ordinary territory, the lock is looked up under the band key of the holder, and
            // the roll is capped by VOL_MAX_CONCESSION.
            return tenterCoffre(joueur, ou, tenu, null, Verrous.verrouille(Verrous.cleDeBande(tenu), ou),
                    AlmeVikRp.Config.VOL_MAX_CONCESSION.get(), false);
        } catch (RuntimeException e) {
            // En cas d'erreur, l'action est refusée ; l'erreur reste dans le journal.
            AlmeVikRp.LOG.warn("protection de bloc en erreur — action refusee en {}", ou, e);
            // Any error denies the action, so a faulty lookup never opens a block.
            return false;
        }
    }

    /** Le message de refus si la hauteur sort du gabarit de la zone, sinon {@code null}. */
    private static String horsGabarit(Zone zone, int y) {
        // Parcelle de ville : le règlement de la ville fixe hauteur et profondeur.
        if (zone.type() == Zone.Type.PARCELLE && zone.faction() != null) {
            Clan ville = Clans.de(zone.faction());
            if (ville == null) return null;
            // Zero means no limit, for height here and for depth below, so neither limit can be
            // set at exactly y = 0.
            if (ville.hauteurMax() != 0 && y > ville.hauteurMax()) {
                return "Le règlement de " + ville.nom() + " s'arrête à "
                        + ville.hauteurMax() + " de hauteur.";
            }
            if (ville.profondeurMin() != 0 && y < ville.profondeurMin()) {
                return "Le règlement de " + ville.nom() + " s'arrête à "
                        + ville.profondeurMin() + " de profondeur.";
            }
            return null;
        }
        // Sans sol de référence, rien à cadrer.
        if (zone.sol() == 0) return null;
        int haut = AlmeVikRp.Config.CONCESSION_HAUTEUR.get();
        int bas = AlmeVikRp.Config.CONCESSION_PROFONDEUR.get();
        if (haut > 0 && y > zone.sol() + haut) {
            return "Ta concession monte à " + haut + " blocs, soit "
                    + (zone.sol() + haut) + ".";
        }
        if (bas > 0 && y < zone.sol() - bas) {
            return "Ta concession descend à " + bas + " blocs, soit "
                    + (zone.sol() - bas) + ".";
        }
        return null;
    }

    /** Vrai si la faction du joueur est sous la maîtrise de la Confédération. */
    static boolean estPillard(ServerPlayer joueur) {
        // A null canonical faction never counts as a pillager.
        String f = AlmeVikRp.Config.canonique(((Identite) joueur.getData(AlmeVikRp.IDENTITE)).faction());
        return f != null && Confederation.aMaitrise(f);
    }

    /**
     * L'accès à un coffre, et ses conséquences.
     *
     * <p>Si le coffre est verrouillé, on tente de le forcer. La réussite tient au
     * crochetage, et l'échec bloque le coffre pour ce joueur pendant un temps.
     * Si le propriétaire est en ligne, il en est prévenu.
     *
     * @param proprio    à prévenir, en ligne, qu'on force ses coffres — {@code null}
     *                   si personne n'est à prévenir
     * @param incrochetable  la serrure ne peut pas être forcée
     * @param plafond    le plafond de la chance de crochetage
     */
    static boolean tenterCoffre(ServerPlayer joueur, BlockPos ou, String victime, UUID proprio,
                                 boolean verrouille, int plafond, boolean incrochetable) {
        long maintenant = System.currentTimeMillis();

        // Ce coffre lui résiste : il a été forcé récemment, ou il y a déjà échoué.
        if (Verrous.protege(ou, joueur.getUUID(), maintenant)) {
            joueur.displayClientMessage(Component.literal(
                            "Ce coffre te résiste : il a été forcé récemment, ou tu y as déjà échoué.")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
            return false;
        }

        // Nombre de vols subis par la victime sur les dernières 24 h.
        if (Verrous.subisRecents(victime, maintenant, 86_400_000L) >= AlmeVikRp.Config.VOL_MAX_PAR_VICTIME.get()) {
            joueur.displayClientMessage(Component.literal(
                            "Ils ont déjà été dévalisés " + AlmeVikRp.Config.VOL_MAX_PAR_VICTIME.get()
                            + " fois aujourd'hui : plus rien à prendre ici avant demain.")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
            return false;
        }

        // An unlocked chest opens with no roll and leaves no trace here.
        if (!verrouille) return true;
        if (incrochetable) {
            joueur.displayClientMessage(Component.literal(
                            "Verrouillé, et pas de ceux qui se forcent.")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
            return false;
        }
        int chance = Crochetage.chanceOuvrir(PontNukaCraft.lireSpecial(joueur), plafond);

        // nextInt(100) yields 0 to 99, so a chance of 30 succeeds on 30 draws out of 100. A chance
        // of 100 or more always succeeds; 0 or less never does.
        if (joueur.getRandom().nextInt(100) < chance) {
            joueur.displayClientMessage(Component.literal("La serrure cède. (" + chance + " %)")
                    .withStyle(net.minecraft.ChatFormatting.YELLOW), true);
            return true;
        }

        // Example: VOL_ECHEC_HEURES 3 gives 10_800_000 ms. The long literal keeps the product out
        // of int range.
        long fin = maintenant + AlmeVikRp.Config.VOL_ECHEC_HEURES.get() * 3_600_000L;
        Verrous.noterEchec(ou, joueur.getUUID(), fin);
        joueur.displayClientMessage(Component.literal("Raté (" + chance + " %). Ce coffre te résistera pendant "
                        + AlmeVikRp.Config.VOL_ECHEC_HEURES.get() + " h.")
                .withStyle(net.minecraft.ChatFormatting.RED), true);

        // The owner is warned only on a failed attempt, and only if online.
        if (proprio != null) {
            ServerPlayer p = joueur.server.getPlayerList().getPlayer(proprio);
            if (p != null) {
                p.sendSystemMessage(Component.literal("Quelqu'un force un de tes coffres en "
                        + ou.getX() + ", " + ou.getY() + ", " + ou.getZ() + " — la serrure a tenu.")
                        .withStyle(net.minecraft.ChatFormatting.GOLD));
            }
        }
        return false;
    }

    private static boolean autoriseDansZone(ServerPlayer joueur, Zone zone, BlockPos ou, boolean ouvrable) {
        // The zone's owner is assumed non-null here.
        boolean sienne = zone.proprietaire().equals(joueur.getUUID());

        // Une concession partagée s'ouvre aux membres de son groupe, son propriétaire en ligne ou non.
        if (!sienne && zone.partagee()) {
            Groupes.Groupe g = Groupes.parNom(zone.groupe());
            if (g != null && g.estMembre(joueur.getUUID())) return true;
        }

        // Concession dont le propriétaire est hors ligne : ses coffres peuvent être forcés.
        if (ouvrable && !sienne && zone.type() == Zone.Type.CONCESSION
                && joueur.server.getPlayerList().getPlayer(zone.proprietaire()) == null) {
            // Propriétaire sans clan, ou d'une faction sans rang : serrure impossible à forcer.
            Clan duProprio = Clans.duJoueur(zone.proprietaire());
            // With no clan, or a faction without rank, the lock cannot be picked, but the
            // resistance and daily-cap checks still answer first.
            boolean incrochetable = duProprio == null || Confederation.sansRang(duProprio.faction());
            // The victim key is the owner's UUID string here, where ordinary territory uses the
            // clan id. The two never share a daily count.
            return tenterCoffre(joueur, ou, zone.proprietaire().toString(), zone.proprietaire(),
                    Verrous.verrouille(zone.id(), ou), AlmeVikRp.Config.VOL_MAX_CONCESSION.get(), incrochetable);
        }

        if (sienne) {
            // An owner in default is locked out of his own zone for opening too, not only for
            // building.
            if (zone.enDefaut(AlmeVikRp.Config.DETTE_MAX.get())) {
                joueur.displayClientMessage(Component.literal("Tu dois " + zone.dette() + " capsules sur "
                        + zone.lisible() + " — règle avec /rp louer payer")
                        .withStyle(net.minecraft.ChatFormatting.RED), true);
                return false;
            }
            return true;
        }

        // Le pillard peut forcer les coffres d'une parcelle dans une ville sans défense.
        if (ouvrable && !sienne && zone.type() == Zone.Type.PARCELLE && estPillard(joueur)
                && !estDefendu(zone.faction())) {
            Clan bailleur = Clans.de(zone.faction());
            if (bailleur != null && !Confederation.sansRang(bailleur.faction())) {
                return tenterCoffre(joueur, ou, zone.proprietaire().toString(), zone.proprietaire(),
                        true, AlmeVikRp.Config.VOL_MAX_VILLE.get(), false);
            }
        }

        // Sur une parcelle, les membres du clan qui peuvent admettre ont accès.
        if (zone.type() == Zone.Type.PARCELLE) {
            Clan sien = Clans.duJoueur(joueur.getUUID());
            // Only clan members allowed to admit pass; a plain member of the city is refused.
            if (sien != null && sien.id().equalsIgnoreCase(zone.faction())
                    && sien.peutAdmettre(joueur.getUUID())) {
                return true;
            }
        }

        joueur.displayClientMessage(Component.literal(
                        (zone.type() == Zone.Type.PARCELLE ? "Parcelle" : "Concession") + " de " + zone.nomProprietaire())
                .withStyle(net.minecraft.ChatFormatting.RED), true);
        return false;
    }

    private static void refuser(ServerPlayer joueur, String faction) {
        joueur.displayClientMessage(Component.literal("Territoire de " + faction + " — défendu")
                .withStyle(net.minecraft.ChatFormatting.RED), true);
    }

    /** Casse : l'agriculture tranche d'abord, puis la protection. */
    @SubscribeEvent
    public static void auCassage(net.neoforged.neoforge.event.level.BlockEvent.BreakEvent event) {
        // Agriculture answers true, false or null. Only null hands the decision to the protection.
        Boolean agricole = Agriculture.traiterCassage(event);
        if (agricole != null) {
            if (!agricole) event.setCanceled(true);
            return;
        }
        if (!autorise(event.getPlayer(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    /** Pose : l'agriculture tranche d'abord, puis la protection. */
    @SubscribeEvent
    public static void aLaPose(net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent event) {
        Boolean agricole = Agriculture.traiterPose(event);
        if (agricole != null) {
            if (!agricole) event.setCanceled(true);
            return;
        }
        // Blocks placed by entities other than players are not checked.
        if (!(event.getEntity() instanceof Player j)) return;
        if (!autorise(j, event.getPos())) {
            event.setCanceled(true);
        }
    }

    /** Ouverture des conteneurs, portes, trappes et portillons. */
    @SubscribeEvent
    public static void auClicDroit(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) {
        net.minecraft.world.level.block.entity.BlockEntity bloc = event.getLevel().getBlockEntity(event.getPos());
        net.minecraft.world.level.block.state.BlockState etat = event.getLevel().getBlockState(event.getPos());
        boolean porte = etat.getBlock() instanceof net.minecraft.world.level.block.DoorBlock
                || etat.getBlock() instanceof net.minecraft.world.level.block.TrapDoorBlock
                || etat.getBlock() instanceof net.minecraft.world.level.block.FenceGateBlock;
        // Les autres blocs ne sont pas contrôlés ici.
        if (!(bloc instanceof net.minecraft.world.Container) && !porte) return;
        // Une porte se verrouille par sa moitié basse (CommandesSol.verrou) : c'est là qu'on cherche son verrou.
        BlockPos ou = etat.getBlock() instanceof net.minecraft.world.level.block.DoorBlock
                && etat.getValue(net.minecraft.world.level.block.DoorBlock.HALF)
                == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER
                ? event.getPos().below() : event.getPos();
        if (!autorise(event.getEntity(), ou, true)) {
            event.setCanceled(true);
        }
    }

    // ---- Explosions ----------------------------------------------------------

    /**
     * On retire de la liste les blocs des zones, ainsi que ceux des territoires
     * protégés ou défendus.
     */
    @SubscribeEvent
    public static void aLExplosion(net.neoforged.neoforge.event.level.ExplosionEvent.Detonate event) {
        try {
            if (!AlmeVikRp.Config.PROTECTION_ACTIVE.get()) return;
            // Blocks of any zone are spared whether or not the owner is online. Territory blocks
            // are spared in a sanctuary or while the clan is defended. On error the explosion
            // keeps its list as it stands.
            event.getAffectedBlocks().removeIf(pos -> {
                if (Zones.a(pos.getX(), pos.getZ()) != null) {
                    return true;
                }
                String tenu = Territoire.proprietaire(new net.minecraft.world.level.ChunkPos(pos));
                if (tenu == null) return false;
                Clan tenant = Clans.de(tenu);
                if (tenant != null && Sanctuaires.protegee(tenant.faction())) return true;
                return estDefendu(tenu);
            });
        } catch (RuntimeException e) {
            AlmeVikRp.LOG.warn("protection contre les explosions en erreur", e);
        }
    }

    // ---- Frontières ----------------------------------------------------------

    /** La dernière position sûre de chaque joueur : là où on le ramène s'il est refoulé. */
    private static final Map<UUID, Vec3> SUR = new HashMap<>();
    /** Le dernier chunk vu pour chaque joueur : on n'annonce qu'un changement. */
    private static final Map<UUID, Long> DERNIER = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void auDeplacement(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer joueur)) return;
        // The chunk is packed into one long, the same key Territoire.proprietaire takes below.
        long chunk = joueur.chunkPosition().toLong();
        Long avant = DERNIER.get(joueur.getUUID());
        // Comparing the Long with a long unboxes it, so values are compared, not references.
        if (avant != null && avant == chunk) {
            // Même chunk : on met à jour la dernière position sûre.
            memoriserSiSur(joueur, chunk);
            return;
        }
        DERNIER.put(joueur.getUUID(), chunk);
        // On the first tick after joining, only the position is recorded, with no announcement and
        // no customs.
        if (avant == null) {
            memoriserSiSur(joueur, chunk);
            return;
        }

        try {
            String de = Territoire.proprietaire(avant.longValue());
            String vers = Territoire.proprietaire(chunk);
            // Crossing between two chunks of the same holder, or between two free chunks,
            // announces nothing.
            if (Objects.equals(de, vers)) { memoriserSiSur(joueur, chunk); return; }

            // La douane d'abord : un joueur refusé est renvoyé à sa dernière position sûre.
            if (vers != null && refouler(joueur, vers)) {
                // Il est revenu dans le chunk d'avant.
                DERNIER.put(joueur.getUUID(), avant);
                return;
            }
            memoriserSiSur(joueur, chunk);

            if (vers != null) {
                boolean chezSoi = estSien(joueur, vers);
                joueur.displayClientMessage(Component.literal("Territoire de " + vers
                        + (chezSoi ? "" : estDefendu(vers) ? " — défendu" : " — sans défense"))
                        .withStyle(chezSoi ? net.minecraft.ChatFormatting.GREEN
                                : estDefendu(vers) ? net.minecraft.ChatFormatting.RED : net.minecraft.ChatFormatting.YELLOW), true);
                Frontieres.arriveeSur(joueur, vers);
            } else {
                joueur.displayClientMessage(Component.literal("Terres libres")
                        .withStyle(net.minecraft.ChatFormatting.GRAY), true);
                Frontieres.sorti(joueur.getUUID());
            }
        } catch (RuntimeException e) {
            // l'annonce d'une frontière ne doit pas couper le mouvement du joueur
            AlmeVikRp.LOG.debug("annonce de frontiere impossible", e);
        }
    }

    /**
     * Retient la position du joueur s'il a le droit d'être ici : c'est là qu'on le
     * ramène quand une douane le refoule. Gardée en mémoire seulement.
     */
    private static void memoriserSiSur(ServerPlayer joueur, long chunk) {
        String ici = Territoire.proprietaire(chunk);
        // Where entry would be refused, the safe position is left as it was, so a player inside
        // never overwrites it with a point inside.
        if (ici != null && Douanes.refusDEntrer(joueur, Clans.de(ici)) != null) return;
        SUR.put(joueur.getUUID(), joueur.position());
    }

    /** Le ramène sur sa dernière position sûre. Vrai s'il a été renvoyé. */
    private static boolean refouler(ServerPlayer joueur, String ville) {
        Clan clan = Clans.de(ville);
        String refus = Douanes.refusDEntrer(joueur, clan);
        if (refus == null) return false;
        Vec3 retour = SUR.get(joueur.getUUID());
        if (retour == null) return false;

        // The teleport keeps the current dimension.
        joueur.teleportTo(retour.x, retour.y, retour.z);
        joueur.displayClientMessage(Component.literal(refus)
                .withStyle(net.minecraft.ChatFormatting.RED), true);
        // Le pourquoi complet, dans le chat : l'action bar s'efface, et un joueur
        // qui voit ses pas se retourner doit pouvoir relire ce qui les a arrêtés.
        joueur.sendSystemMessage(Component.literal(refus + ". /rp douane pour savoir où se présenter.")
                .withStyle(net.minecraft.ChatFormatting.GRAY));
        return true;
    }

    private static boolean estOperateur(ServerPlayer joueur) {
        MinecraftServer serveur = joueur.getServer();
        return serveur != null && serveur.getPlayerList().isOp(joueur.getGameProfile());
    }

    private static boolean estSien(ServerPlayer joueur, String faction) {
        Clan c = Clans.duJoueur(joueur.getUUID());
        return c != null && c.id().equalsIgnoreCase(faction);
    }

    /** Le joueur est parti : rien à retenir de lui. */
    public static void oublier(UUID joueur) {
        // Both maps are cleared, so a return starts as a first tick with no safe position.
        DERNIER.remove(joueur);
        SUR.remove(joueur);
    }
}
