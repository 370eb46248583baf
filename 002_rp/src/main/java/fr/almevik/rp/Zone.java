package fr.almevik.rp;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;

/**
 * Le record d'une zone : une parcelle ou une concession, ses bornes, son
 * propriétaire, son loyer et sa dette.
 */
public record Zone(
        String id,
        Type type,
        UUID proprietaire,
        String nomProprietaire,
        /** La faction rattachée à la zone. */
        String faction,
        int x1, int z1, int x2, int z2,
        /** Le bloc de sol. */
        int sol,
        /** Le loyer en capsules. */
        int loyer,
        /** Le moment du dernier paiement. */
        long paiementLe,
        /** La part du loyer restée impayée. */
        long dette,
        /** Le groupe de propriétaires — vide si la zone n'a qu'un maître. */
        String groupe,
        /** Parcelle vendue à un joueur. */
        boolean vendue,
        /** Le prix d'achat en capsules. */
        int prixAchat,
        /**
         * Le contour d'une parcelle polygone : une suite de sommets {@code "x,z"}
         * séparés par {@code ';'}. Vide pour une zone rectangle.
         */
        String contour
) {
    public enum Type {
        PARCELLE,
        CONCESSION
    }

    /** Remet les bornes dans l'ordre si elles sont données à l'envers. */
    public Zone {
        // After this, x1 <= x2 and z1 <= z2 always hold, and every bound check below relies on
        // that.
        if (x1 > x2) { int t = x1; x1 = x2; x2 = t; }
        if (z1 > z2) { int t = z1; z1 = z2; z2 = t; }
    }

    /**
     * L'empreinte de la zone — le polygone si elle en a un, sinon le rectangle de
     * ses bornes.
     */
    public Polygone polygone() {
        if (contour != null && !contour.isBlank()) {
            List<int[]> pts = new ArrayList<>();
            for (String morceau : contour.split(";")) {
                String[] xz = morceau.split(",");
                // Pieces without exactly two parts are skipped. A bad number throws away every
                // point, so the rectangle is used instead.
                if (xz.length != 2) continue;
                try { pts.add(new int[] {Integer.parseInt(xz[0].trim()), Integer.parseInt(xz[1].trim())}); }
                catch (NumberFormatException ignore) { pts.clear(); break; }
            }
            // Fewer than three valid points cannot form an area, so the bounds rectangle is used.
            if (pts.size() >= 3) return new Polygone(pts);
        }
        return Polygone.rectangle(x1, z1, x2, z2);
    }

    /** Vrai si la colonne (x, z) est dans la zone. */
    public boolean contient(int x, int z) {
        // With a contour, the answer comes from polygone(), which itself falls back to the
        // rectangle if the contour does not parse.
        if (contour != null && !contour.isBlank()) return polygone().contient(x, z);
        return x >= x1 && x <= x2 && z >= z1 && z <= z2;
    }

    /**
     * Le texte du contour d'un polygone — vide si c'est un rectangle (les bornes
     * portent déjà l'empreinte). C'est lui qu'on range dans la colonne {@code contour}.
     */
    public static String contourDe(Polygone poly) {
        // Rectangles are stored as "", so they take the plain bound checks again when read back.
        if (poly == null || poly.estRectangle()) return "";
        StringBuilder b = new StringBuilder();
        for (int[] p : poly.points()) {
            if (b.length() > 0) b.append(';');
            b.append(p[0]).append(',').append(p[1]);
        }
        return b.toString();
    }

    /** Vrai si les deux zones partagent au moins une colonne. */
    public boolean chevauche(Zone autre) {
        // The bounding boxes are checked first, so zones that are far apart never build polygons.
        if (!(x1 <= autre.x2 && x2 >= autre.x1 && z1 <= autre.z2 && z2 >= autre.z1)) return false;
        // Deux rectangles dont les bornes se croisent se chevauchent ; dès qu'un
        // contour existe, ce sont les polygones qui tranchent.
        boolean simple = (contour == null || contour.isBlank())
                && (autre.contour == null || autre.contour.isBlank());
        return simple || polygone().chevauche(autre.polygone());
    }

    public int largeur() { return x2 - x1 + 1; }
    public int profondeur() { return z2 - z1 + 1; }

    /** La surface de l'empreinte, en colonnes. */
    public int surface() {
        // Le contour, quand il existe, dit la vraie surface — le rectangle la dirait fausse.
        if (contour != null && !contour.isBlank()) return polygone().surface();
        // Bounds are inclusive; for example, x1=0, x2=9, z1=0, z2=4 gives 10 x 5 = 50 columns.
        return largeur() * profondeur();
    }

    /** Les chunks couverts par les bornes de la zone. */
    public List<Long> chunks() {
        ArrayList<Long> out = new ArrayList<>();
        // The shift rounds toward negative infinity, so x=-1 falls in chunk -1; for example, x1=-5
        // and x2=20 give chunks -1 to 1. Polygons still cover every chunk of their bounds.
        for (int cx = x1 >> 4; cx <= x2 >> 4; cx++)
            for (int cz = z1 >> 4; cz <= z2 >> 4; cz++)
                out.add(new ChunkPos(cx, cz).toLong());
        return out;
    }

    /** La zone après un paiement : nouvelle date, dette restante. */
    public Zone avecPaiement(long quand, long detteRestante) {
        return new Zone(id, type, proprietaire, nomProprietaire, faction, x1, z1, x2, z2,
                sol, loyer, quand, Math.max(0, detteRestante), groupe, vendue, prixAchat, contour);
    }

    /** Le même titre, sous un autre groupe de propriétaires, ou seul. */
    public Zone avecGroupe(String nouveau) {
        return new Zone(id, type, proprietaire, nomProprietaire, faction, x1, z1, x2, z2,
                sol, loyer, paiementLe, dette, nouveau == null ? "" : nouveau, vendue, prixAchat, contour);
    }

    /** Vrai si la zone a un groupe de propriétaires. */
    public boolean partagee() { return groupe != null && !groupe.isBlank(); }

    /** Le même titre, rattaché à une autre faction. */
    public Zone avecFaction(String nouvelle) {
        return new Zone(id, type, proprietaire, nomProprietaire, nouvelle, x1, z1, x2, z2,
                sol, loyer, paiementLe, dette, groupe, vendue, prixAchat, contour);
    }

    /** Le même titre, à un autre loyer. */
    public Zone avecLoyer(int nouveau) {
        return new Zone(id, type, proprietaire, nomProprietaire, faction, x1, z1, x2, z2,
                sol, Math.max(0, nouveau), paiementLe, dette, groupe, vendue, prixAchat, contour);
    }

    /** En défaut : la dette a atteint le seuil donné. */
    public boolean enDefaut(int seuil) {
        // A threshold of zero or below never puts a zone in default.
        return seuil > 0 && dette >= seuil;
    }

    /** Son nom dans les phrases, avec sa taille et son coin. */
    public String lisible() {
        String titre = type == Type.PARCELLE
                ? (vendue ? "parcelle vendue " : "parcelle ")
                : "concession ";
        // The size shown comes from the bounds, even when a contour sets the real footprint.
        return titre + id + " (" + largeur() + "x" + profondeur()
                + " blocs en " + x1 + "," + z1 + ")";
    }
}
