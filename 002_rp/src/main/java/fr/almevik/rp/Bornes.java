package fr.almevik.rp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Le jeu désigne ses propres frontières, en particules envoyées à un seul joueur : les chunks
 * tenus par les clans autour de lui, ses parcelles, le contour qu'il est en train de tracer et le
 * tracé qu'on lui propose. L'affichage dure tant que le délai demandé n'est pas écoulé.
 */
@EventBusSubscriber(modid = "almevik")
public final class Bornes {

    /** joueur → jusqu'à quand (tick) il veut les voir. */
    private static final Map<UUID, Integer> JUSQUA = new HashMap<>();

    /** Un tracé proposé : la borne ne s'affiche que pour ce joueur, jamais pour le reste du
     *  serveur. */
    private static final Map<UUID, Polygone> PROPOSE = new HashMap<>();

    /** Un dessin tous les 20 ticks (une seconde) : suffisant pour se situer, assez rare pour
     *  ne pas encombrer le réseau du joueur qui regarde. */
    private static final int PERIODE = 20;

    /** Rayon, en chunks autour du joueur, des territoires affichés. */
    private static final int PORTEE = 4;

    /** Taille d'un trait : la borne doit se voir de loin, à hauteur de joueur. */
    private static final float TAILLE = 1.6f;

    private static final DustParticleOptions VERT = teinte(0.16f, 1f, 0.32f);
    private static final DustParticleOptions OR = teinte(1f, 0.72f, 0.05f);
    private static final DustParticleOptions ROUGE = teinte(1f, 0.16f, 0.12f);
    private static final DustParticleOptions CYAN = teinte(0.2f, 0.85f, 1f);
    private static final DustParticleOptions VERT_JAUNE = teinte(0.72f, 0.95f, 0.22f); // un champ
    private static final DustParticleOptions BLANC = teinte(1f, 1f, 1f);

    /** La frontière se lit à distance : un mur de {@value} blocs de haut, plus haut qu'un joueur. */
    private static final int MUR_BLOCS = 3;

    /** Un trait tous les {@value} blocs de haut : court comme des barreaux, plausible comme une
     *  palissade — pas comme un voile suspendu en l'air. */
    private static final double PAS_VERTICAL = 0.4;

    /**
     * Budget de particules par joueur et par {@link #PERIODE}. Au-delà, les colonnes s'espacent
     * le long des traits pour que le total reste sous ce plafond, quelle que soit la longueur du
     * tracé.
     */
    private static final int BUDGET = 1600;

    private static DustParticleOptions teinte(float r, float v, float b) {
        return new DustParticleOptions(new Vector3f(r, v, b), TAILLE);
    }

    /** Ticks écoulés depuis le dernier dessin. */
    private static int ticks = 0;

    private Bornes() {}

    /** Montrer les bornes pour {@code secondes} secondes. */
    public static synchronized void montrer(ServerPlayer joueur, int secondes) {
        // The delay is converted to ticks (20 per second) and stored as an absolute deadline tick.
        // A new call replaces the earlier deadline, even when the new one is shorter.
        JUSQUA.put(joueur.getUUID(), joueur.server.getTickCount() + secondes * 20);
    }

    /** Proposer un tracé précis : montré pour {@code secondes} secondes, à ce seul joueur. */
    public static synchronized void proposer(ServerPlayer joueur, Polygone trace, int secondes) {
        PROPOSE.put(joueur.getUUID(), trace);
        // The proposal is stored first and the display is then extended. The proposal therefore
        // lasts exactly as long as the display and is dropped when it expires.
        montrer(joueur, secondes);
    }

    /** Retirer un tracé proposé, sans éteindre les autres bornes. */
    public static synchronized void neProposePlus(UUID joueur) {
        // The display deadline stays in place, so the player keeps seeing territories, parcels and
        // their own outline.
        PROPOSE.remove(joueur);
    }

    /**
     * Both maps are cleared, so nothing of this player remains for the next drawing.
     */
    public static synchronized void oublier(UUID joueur) {
        JUSQUA.remove(joueur);
        PROPOSE.remove(joueur);
    }

    @SubscribeEvent
    public static void aChaqueTick(ServerTickEvent.Post event) {
        // The counter advances on every tick and is reset before the emptiness check, so drawing
        // stays on a steady 20-tick rhythm even while nobody is watching.
        if (++ticks < PERIODE) return;
        ticks = 0;
        var serveur = event.getServer();
        if (JUSQUA.isEmpty()) return;

        int maintenant = serveur.getTickCount();
        synchronized (Bornes.class) {
            // An entry is kept while its deadline is at or after the current tick, so the deadline
            // tick itself is still drawn.
            JUSQUA.entrySet().removeIf(e -> {
                if (e.getValue() >= maintenant) return false;
                PROPOSE.remove(e.getKey()); // l'offre périme avec la borne
                return true;
            });
        }

        // Only online players are drawn. An offline player's entry stays until its deadline
        // passes.
        for (var joueur : serveur.getPlayerList().getPlayers()) {
            if (!JUSQUA.containsKey(joueur.getUUID())) continue;
            // A failure while drawing for one player is logged at debug level and does not stop
            // the others from being drawn.
            try {
                dessiner(joueur);
            } catch (RuntimeException e) {
                AlmeVikRp.LOG.debug("bornes illisibles", e);
            }
        }
    }

    private static void dessiner(ServerPlayer joueur) {
        var niveau = joueur.serverLevel();
        // Every segment is gathered before anything is sent, so the particle budget is shared
        // across all four layers.
        var barriere = new Barriere();
        territoire(joueur, barriere);
        parcelles(joueur, barriere);
        trace(joueur, barriere);
        propose(joueur, barriere);
        barriere.dresser(niveau, joueur);
    }

    /**
     * Les frontières des chunks tenus autour du joueur : en rouge chez les autres, en or chez son
     * clan, en jaune-vert autour des champs de son clan.
     */
    private static void territoire(ServerPlayer joueur, Barriere barriere) {
        var sien = Clans.duJoueur(joueur.getUUID());
        var centre = new ChunkPos(joueur.blockPosition());
        // With PORTEE at 4, the window is 9 × 9 = 81 chunks centred on the player's chunk.
        for (int dx = -PORTEE; dx <= PORTEE; dx++) {
            for (int dz = -PORTEE; dz <= PORTEE; dz++) {
                var ici = new ChunkPos(centre.x + dx, centre.z + dz);
                String tenu = Territoire.proprietaire(ici);
                if (tenu == null) continue;
                // A player without a clan sees every held chunk in red.
                boolean chezSoi = sien != null && sien.id().equals(tenu);
                boolean champ = chezSoi && Agriculture.estChamp(ici.toLong());
                var couleur = !chezSoi ? ROUGE : champ ? VERT_JAUNE : OR;
                // Side numbering must match cote(): 0 is -x, 1 is +x, 2 is -z, 3 is +z.
                for (int cote = 0; cote < 4; cote++) {
                    int vx = ici.x + (cote == 0 ? -1 : cote == 1 ? 1 : 0);
                    int vz = ici.z + (cote == 2 ? -1 : cote == 3 ? 1 : 0);
                    var voisin = new ChunkPos(vx, vz);
                    // A side is drawn when the neighbour has another owner or none. On the
                    // player's own clan it is also drawn where field and non-field chunks meet.
                    // Neighbours outside the window are looked up too, so the edge of the window
                    // shows no false borders. A border between two owners is drawn from both
                    // sides, each in its chunk's colour.
                    if (!tenu.equals(Territoire.proprietaire(voisin))
                            || chezSoi && champ != Agriculture.estChamp(voisin.toLong())) {
                        cote(barriere, couleur, ici, cote, MUR_BLOCS);
                    }
                }
            }
        }
    }

    /** Les parcelles du joueur à moins de 160 blocs de lui : un contour vert. */
    private static void parcelles(ServerPlayer joueur, Barriere barriere) {
        var ou = joueur.blockPosition();
        for (var z : Zones.de(joueur.getUUID())) {
            // A parcel is skipped only when the player stands more than 160 blocks beyond its x
            // extent. The same rule applies to z on the next line.
            if (ou.getX() < Math.min(z.x1(), z.x2()) - 160 || ou.getX() > Math.max(z.x1(), z.x2()) + 160) continue;
            if (ou.getZ() < Math.min(z.z1(), z.z2()) - 160 || ou.getZ() > Math.max(z.z1(), z.z2()) + 160) continue;
            contour(barriere, VERT, z.polygone(), MUR_BLOCS);
        }
    }

    private static void trace(ServerPlayer joueur, Barriere barriere) {
        // Le contour en cours : ses points, ses côtés, et un trait jusqu'à soi.
        var points = Selection.pointsContour(joueur.getUUID());
        if (!points.isEmpty()) {
            for (int i = 0; i < points.size(); i++) {
                var a = points.get(i);
                // A segment with identical ends has length 0 and becomes a single column that
                // marks the vertex.
                barriere.segment(CYAN, a.x(), a.z(), a.x(), a.z(), MUR_BLOCS);
                // Only consecutive points are joined: the outline is left open while it is still
                // being traced.
                if (i + 1 < points.size()) {
                    var b = points.get(i + 1);
                    barriere.segment(CYAN, a.x(), a.z(), b.x(), b.z(), MUR_BLOCS);
                }
            }
            // Un trait blanc du dernier point jusqu'à la position du joueur.
            var dernier = points.get(points.size() - 1);
            var ici = joueur.blockPosition();
            // This line is one block high. It is skipped when the player stands on the last
            // point's column.
            if (dernier.x() != ici.getX() || dernier.z() != ici.getZ()) {
                barriere.segment(BLANC, dernier.x(), dernier.z(), ici.getX(), ici.getZ(), 1);
            }
        }
        var t = Selection.trace(joueur.getUUID());
        if (t == null) return;
        contour(barriere, CYAN, t, MUR_BLOCS);

        // Les chunks couverts par le tracé : un mur bas sur chaque côté qui donne sur un chunk
        // non couvert.
        int cx1 = t.x1() >> 4, cx2 = t.x2() >> 4, cz1 = t.z1() >> 4, cz2 = t.z2() >> 4;
        // Au-delà de 400 chunks, le contour seul tient lieu de borne.
        if ((long) (cx2 - cx1 + 1) * (cz2 - cz1 + 1) > 400) return;
        for (int cx = cx1; cx <= cx2; cx++)
            for (int cz = cz1; cz <= cz2; cz++)
                if (couvert(t, cx, cz))
                    for (int cote = 0; cote < 4; cote++) {
                        int vx = cx + (cote == 0 ? -1 : cote == 1 ? 1 : 0);
                        int vz = cz + (cote == 2 ? -1 : cote == 3 ? 1 : 0);
                        if (!couvert(t, vx, vz))
                            cote(barriere, CYAN, new ChunkPos(cx, cz), cote, 1);
                    }
    }

    private static boolean couvert(Polygone trace, int cx, int cz) {
        // A chunk counts as covered when its centre block is inside the trace. For chunk 3, that
        // is block 3 × 16 + 8 = 56.
        return trace.contient((cx << 4) + 8, (cz << 4) + 8);
    }

    /** Le tracé proposé au joueur, en blanc. */
    private static void propose(ServerPlayer joueur, Barriere barriere) {
        Polygone offre;
        // Read under the same lock as the public methods that write PROPOSE.
        synchronized (Bornes.class) {
            offre = PROPOSE.get(joueur.getUUID());
        }
        if (offre != null) contour(barriere, BLANC, offre, MUR_BLOCS);
    }

    /** Sommet après sommet, polygone refermé : un tracé triangulaire a trois côtés. */
    private static void contour(Barriere barriere, DustParticleOptions couleur, Polygone forme, int hauteur) {
        var points = forme.points();
        for (int i = 0; i < points.size(); i++) {
            // The modulo wraps the last vertex back to the first, which closes the polygon. A
            // single point yields one zero-length segment, and an empty list yields nothing.
            int[] a = points.get(i), b = points.get((i + 1) % points.size());
            barriere.segment(couleur, a[0], a[1], b[0], b[1], hauteur);
        }
    }

    /** Un mur le long d'un côté d'un chunk. {@code cote} : 0 ouest, 1 est, 2 nord, 3 sud. */
    private static void cote(Barriere barriere, DustParticleOptions couleur, ChunkPos chunk, int cote, int hauteur) {
        int x0 = chunk.getMinBlockX(), z0 = chunk.getMinBlockZ();
        // The +1 puts the wall on the outer edge of the last block. For chunk 0, the walls stand
        // at x = 0 and x = 16.
        int x1 = chunk.getMaxBlockX() + 1, z1 = chunk.getMaxBlockZ() + 1;
        switch (cote) {
            case 0 -> barriere.segment(couleur, x0, z0, x0, z1, hauteur);
            case 1 -> barriere.segment(couleur, x1, z0, x1, z1, hauteur);
            case 2 -> barriere.segment(couleur, x0, z0, x1, z0, hauteur);
            default -> barriere.segment(couleur, x0, z1, x1, z1, hauteur);
        }
    }

    /**
     * Une barrière : tous les segments d'un dessin, rassemblés avant l'envoi. Le budget se
     * répartit sur la longueur TOTALE des segments, pas trait par trait.
     */
    private static final class Barriere {
        private record Pan(DustParticleOptions couleur, int xa, int za, int xb, int zb, int hauteur) {
            /**
             * The length is the larger axis difference: a segment of 10 by 5 has length 10.
             */
            int longueur() { return Math.max(Math.abs(xb - xa), Math.abs(zb - za)); }
        }

        private final java.util.List<Pan> pans = new ArrayList<>();
        private long total = 0;

        void segment(DustParticleOptions couleur, int xa, int za, int xb, int zb, int hauteur) {
            var pan = new Pan(couleur, xa, za, xb, zb, hauteur);
            pans.add(pan);
            // A segment of length L holds L + 1 columns at step 1, so a point still counts as 1.
            total += pan.longueur() + 1L;
        }

        void dresser(ServerLevel niveau, ServerPlayer joueur) {
            if (pans.isEmpty()) return;
            // 3 / 0.4 is truncated to 7 levels per column.
            int etages = (int) (MUR_BLOCS / PAS_VERTICAL);
            // Example: 500 columns × 7 levels = 3500 particles, ceil(3500 / 1600) = 3, so every
            // third column is drawn. The step is never below 1.
            int pas = Math.max(1, (int) Math.ceil(total * etages / (double) BUDGET));
            // A low segment, such as the line to the player, keeps its own height.
            for (var pan : pans)
                dresser(niveau, joueur, pan, pas, Math.min(etages, (int) (pan.hauteur() / PAS_VERTICAL)));
        }

        private void dresser(ServerLevel niveau, ServerPlayer joueur, Pan pan, int pas, int etages) {
            int dx = pan.xb() - pan.xa(), dz = pan.zb() - pan.za();
            int longueur = pan.longueur();
            // A zero-length segment is drawn as one column here, which also avoids dividing by
            // zero below.
            if (longueur == 0) { colonne(niveau, joueur, pan, pan.xa(), pan.za(), etages); return; }
            for (int i = 0; i <= longueur; i += pas)
                colonne(niveau, joueur, pan, pan.xa() + dx * i / longueur, pan.za() + dz * i / longueur, etages);
            // When the step skips the far end, that column is added so corners stay closed.
            if (longueur % pas != 0) colonne(niveau, joueur, pan, pan.xb(), pan.zb(), etages);
        }

        private void colonne(ServerLevel niveau, ServerPlayer joueur, Pan pan, int x, int z, int etages) {
            // Columns in chunks that are not loaded are skipped, and no height is read for them.
            if (!niveau.hasChunk(x >> 4, z >> 4)) return;
            // The wall rests on the top motion-blocking block, ignoring leaves, so it stands on
            // the ground under trees.
            int sol = niveau.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Particles are sent to this one player only. The true flag lets them reach the player
            // from afar.
            for (int e = 0; e < etages; e++)
                niveau.sendParticles(joueur, pan.couleur(), true, x + 0.5, sol + 0.2 + e * PAS_VERTICAL,
                        z + 0.5, 1, 0, 0, 0, 0);
        }
    }
}
