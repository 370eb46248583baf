package fr.almevik.rp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/**
 * La sélection qu'un joueur trace avant de poser une parcelle : soit deux
 * coins pour un rectangle, soit un contour point par point.
 *
 * Mémoire volatile : un redémarrage efface les sélections en cours.
 */
public final class Selection {

    /** Un coin, en bloc (la hauteur n'est pas notre affaire : les droits sont sur la colonne). */
    public record Coin(int x, int z) {}

    /** Par joueur : [premier coin, deuxième coin ou null s'il n'y en a qu'un]. */
    private static final Map<UUID, Coin[]> EN_COURS = new ConcurrentHashMap<>();
    /** Par joueur : le contour au fil des points posés, dans l'ordre. */
    private static final Map<UUID, List<Coin>> CONTOURS = new ConcurrentHashMap<>();

    private Selection() {}

    /**
     * Marque le point visé. Le premier appel pose le premier coin, le second
     * complète le rectangle ; après un rectangle complet, on repart d'un
     * nouveau premier coin.
     *
     * @return 1 quand c'est le premier coin, 2 quand c'est le second
     */
    public static int marquer(UUID joueur, BlockPos ou) {
        Coin[] coins = EN_COURS.get(joueur);
        Coin nouveau = new Coin(ou.getX(), ou.getZ());
        // A second corner is taken only when a first exists and has no partner yet. After a
        // complete rectangle, coins[1] is set, so the next click falls through and starts a new
        // pair.
        if (coins != null && coins[1] == null) {
            coins[1] = nouveau;
            return 2;
        }
        // Replacing the array discards any previous rectangle, complete or not.
        EN_COURS.put(joueur, new Coin[] {nouveau, null});
        return 1;
    }

    /** Les deux coins, s'ils sont bien placés — sinon null. */
    public static Coin[] complete(UUID joueur) {
        Coin[] coins = EN_COURS.get(joueur);
        // This returns the live array, not a copy, so later clicks through marquer change what a
        // caller is holding.
        return coins != null && coins[1] != null ? coins : null;
    }

    public static void effacer(UUID joueur) {
        EN_COURS.remove(joueur);
    }

    /**
     * Ajoute un point au contour.
     * @return le nombre de points posés jusqu'ici
     */
    public static int marquerContour(UUID joueur, BlockPos ou) {
        List<Coin> points = CONTOURS.computeIfAbsent(joueur, x -> new ArrayList<>());
        points.add(new Coin(ou.getX(), ou.getZ()));
        return points.size();
    }

    /** Le contour complet (≥ 3 points), ou null. */
    public static Polygone contour(UUID joueur) {
        List<Coin> points = CONTOURS.get(joueur);
        // Fewer than three points encloses no area, so a contour under construction counts as
        // absent.
        if (points == null || points.size() < 3) return null;
        List<int[]> bruts = new ArrayList<>();
        for (Coin c : points) bruts.add(new int[] {c.x(), c.z()});
        return new Polygone(bruts);
    }

    /** Les points posés (copie). */
    public static List<Coin> pointsContour(UUID joueur) {
        List<Coin> points = CONTOURS.get(joueur);
        return points == null ? List.of() : List.copyOf(points);
    }

    public static int pointsDuContour(UUID joueur) {
        List<Coin> points = CONTOURS.get(joueur);
        return points == null ? 0 : points.size();
    }

    /** Recule d'un point — pour ne pas tout jeter à cause d'un mauvais clic. */
    public static int retirerDernierPoint(UUID joueur) {
        List<Coin> points = CONTOURS.get(joueur);
        if (points == null || points.isEmpty()) return 0;
        points.remove(points.size() - 1);
        // When the last point is removed, the entry goes too. The player is then in the same state
        // as one who never started a contour.
        if (points.isEmpty()) { CONTOURS.remove(joueur); return 0; }
        return points.size();
    }

    public static void effacerContour(UUID joueur) {
        CONTOURS.remove(joueur);
    }

    /** La forme que le joueur a dessinée : son contour, ou le rectangle de ses coins. */
    public static Polygone trace(UUID joueur) {
        // The contour takes precedence. A player with three or more contour points and a complete
        // rectangle gets the contour.
        Polygone contour = contour(joueur);
        if (contour != null) return contour;
        Coin[] coins = complete(joueur);
        // The corners are passed in click order, unsorted.
        return coins == null ? null
                : Polygone.rectangle(coins[0].x(), coins[0].z(), coins[1].x(), coins[1].z());
    }

    /** Tout effacer (les deux modes). */
    public static void toutEffacer(UUID joueur) {
        effacer(joueur);
        effacerContour(joueur);
    }
}
