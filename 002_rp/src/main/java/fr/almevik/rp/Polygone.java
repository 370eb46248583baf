package fr.almevik.rp;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

/**
 * Une zone quelconque, en colonnes : une liste de points [x, z] dans
 * l’ordre du tracé.
 *
 * On compte en *colonnes* et non en chunks. Le chunk n’intervient que
 * pour lister le terrain couvert.
 *
 * Appartenance par lancer de rayon ; surface et chevauchement par
 * balayage de la boîte entourante.
 */
public record Polygone(List<int[]> points) {

    /** Côté maximal de la boîte entourante, en blocs. */
    public static final int COTE_MAX = 512;
    public static final int POINTS_MIN = 3;
    public static final int POINTS_MAX = 32;

    public Polygone {
        // The list is copied and cannot be modified, but the int[] points are shared with the
        // caller. A null point throws.
        points = List.copyOf(points);
    }

    /** Un rectangle aligné sur les axes, donné par deux coins. */
    public static Polygone rectangle(int x1, int z1, int x2, int z2) {
        // Corners are sorted and listed so the first edge runs along x, which estRectangle
        // expects.
        int ax = Math.min(x1, x2), az = Math.min(z1, z2);
        int bx = Math.max(x1, x2), bz = Math.max(z1, z2);
        return new Polygone(List.of(
                new int[]{ax, az}, new int[]{bx, az},
                new int[]{bx, bz}, new int[]{ax, bz}));
    }

    /** Boîte entourante : [x1, z1, x2, z2]. */
    public int x1() {
        // An empty list leaves MAX_VALUE here and MIN_VALUE in x2 and z2.
        int m = Integer.MAX_VALUE;
        for (int[] p : points) m = Math.min(m, p[0]);
        return m;
    }

    public int z1() {
        int m = Integer.MAX_VALUE;
        for (int[] p : points) m = Math.min(m, p[1]);
        return m;
    }

    public int x2() {
        int m = Integer.MIN_VALUE;
        for (int[] p : points) m = Math.max(m, p[0]);
        return m;
    }

    public int z2() {
        int m = Integer.MIN_VALUE;
        for (int[] p : points) m = Math.max(m, p[1]);
        return m;
    }

    /** Vrai si le tracé est un rectangle parallèle aux axes. */
    public boolean estRectangle() {
        // Needs this vertex order, with the first edge running along x. The same rectangle
        // starting on an edge along z returns false.
        return points.size() == 4
                && points.get(0)[1] == points.get(1)[1]
                && points.get(1)[0] == points.get(2)[0]
                && points.get(2)[1] == points.get(3)[1]
                && points.get(3)[0] == points.get(0)[0];
    }

    /** La colonne (x, z) est-elle dans la zone ? Un bord compte dedans. */
    public boolean contient(int x, int z) {
        // Le rayon part du centre de la colonne, et les sommets aussi.
        double px = x + 0.5, pz = z + 0.5;
        int n = points.size();
        // Le bord d'abord : un point sur un segment est dedans.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            // Edges are tested first because ray casting is unreliable for points exactly on an
            // edge.
            if (surSegment(px, pz, points.get(j), points.get(i))) return true;
        }
        // Lancer de rayon : chaque arête croisée inverse l'état.
        boolean dedans = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = points.get(i)[0] + 0.5, zi = points.get(i)[1] + 0.5;
            double xj = points.get(j)[0] + 0.5, zj = points.get(j)[1] + 0.5;
            // The half-open test counts a shared vertex for only one of its edges. When it passes,
            // zi != zj, so the division is safe.
            if (zi > pz != zj > pz
                    && px < (xj - xi) * (pz - zi) / (zj - zi) + xi) {
                dedans = !dedans;
            }
        }
        return dedans;
    }

    /** Le point tombe-t-il sur le segment [a, b] (à 1e-9 près) ? */
    private static boolean surSegment(double px, double pz, int[] a, int[] b) {
        double ax = a[0] + 0.5, az = a[1] + 0.5;
        double bx = b[0] + 0.5, bz = b[1] + 0.5;
        // A zero cross product means the point is collinear with the segment. For a=(0,0), b=(4,0)
        // and column (2,0), it is zero and within bounds, so the result is true.
        double croix = (px - ax) * (bz - az) - (pz - az) * (bx - ax);
        if (Math.abs(croix) > 1e-9) return false;
        return px >= Math.min(ax, bx) - 1e-9 && px <= Math.max(ax, bx) + 1e-9
                && pz >= Math.min(az, bz) - 1e-9 && pz <= Math.max(az, bz) + 1e-9;
    }

    /** Le nombre de colonnes couvertes. */
    public int surface() {
        // Tests every column of the box against every edge. Up to 512×512 columns once verifier's
        // bounds hold.
        int n = 0;
        for (int x = x1(); x <= x2(); x++) {
            for (int z = z1(); z <= z2(); z++) {
                if (contient(x, z)) n++;
            }
        }
        return n;
    }

    /** Les deux zones ont-elles au moins une colonne en commun ? */
    public boolean chevauche(Polygone autre) {
        // Disjoint bounding boxes decide without any scan.
        if (x2() < autre.x1() || autre.x2() < x1()
                || z2() < autre.z1() || autre.z2() < z1()) {
            return false;
        }
        int ax = Math.max(x1(), autre.x1()), bx = Math.min(x2(), autre.x2());
        int az = Math.max(z1(), autre.z1()), bz = Math.min(z2(), autre.z2());
        for (int x = ax; x <= bx; x++) {
            for (int z = az; z <= bz; z++) {
                if (contient(x, z) && autre.contient(x, z)) return true;
            }
        }
        return false;
    }

    /** Les chunks couverts par la boîte entourante. */
    public List<Long> chunks() {
        var sortie = new ArrayList<Long>();
        // Arithmetic shift floors, so x = -1 falls in chunk -1, not 0.
        for (int cx = x1() >> 4; cx <= x2() >> 4; cx++) {
            for (int cz = z1() >> 4; cz <= z2() >> 4; cz++) {
                sortie.add(new ChunkPos(cx, cz).toLong());
            }
        }
        return sortie;
    }

    /**
     * Le verdict d’un tracé avant sa pose: {@code null} si la zone
     * tient, sinon la raison, qu’on lit au joueur. Les bornes de taille
     * portent sur les côtés de la boîte entourante ; 0 les désactive.
     */
    public String verifier(int coteMin, int coteMax) {
        // Point count is checked first. On an empty list, x2() - x1() would overflow.
        if (points.size() < POINTS_MIN) {
            return "il faut au moins " + POINTS_MIN
                    + " points pour fermer un contour — deux ne délimitent rien";
        }
        if (points.size() > POINTS_MAX) {
            return POINTS_MAX + " points au plus : au-delà le tracé devient illisible sur la carte";
        }
        // Bounds are inclusive: x1 = 0 and x2 = 15 give a width of 16.
        int largeur = x2() - x1() + 1, hauteur = z2() - z1() + 1;
        if (largeur > COTE_MAX || hauteur > COTE_MAX) {
            return "le tracé fait " + largeur + " sur " + hauteur
                    + " — le maximum est " + COTE_MAX;
        }
        if (coteMin > 0 && (largeur < coteMin || hauteur < coteMin)) {
            return "trop petit : " + coteMin + " blocs de côté au minimum";
        }
        if (coteMax > 0 && (largeur > coteMax || hauteur > coteMax)) {
            return "trop grand : " + coteMax + " blocs de côté au maximum";
        }
        if (surface() <= 0) {
            return "ce tracé n'enferme aucun bloc — les points se croisent";
        }
        return null;
    }

    /** La mesure lisible : nombre de points et de blocs. */
    public String lisible() {
        return points.size() + " points, " + surface() + " blocs";
    }
}
