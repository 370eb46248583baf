package fr.almevik.rp;

/**
 * Les calculs de la serrurerie, sans Minecraft dedans — et donc vérifiables à la main.
 */
public final class Crochetage {

    // Les index de stats dans le tableau SPECIAL.
    static final int PERCEPTION = 1;
    static final int AGILITE = 5;
    static final int CHANCE = 6;

    private Crochetage() {
    }

    /**
     * La chance d'ouvrir : 5 + 4 × (PER+AGI) + 1 × CHA, bornée entre 0 et {@code plafond}.
     * Renvoie 0 si le tableau de stats manque ou est trop court.
     */
    public static int chanceOuvrir(int[] special, int plafond) {
        // Seven entries at least, because CHANCE is index 6, the highest one read.
        if (special == null || special.length < 7) return 0;
        // For example, PER 3, AGI 4, CHA 2 gives 5 + 28 + 2 = 35.
        int brut = 5 + 4 * (special[PERCEPTION] + special[AGILITE]) + special[CHANCE];
        return borner(brut, plafond);
    }

    /** Idem pour garder un crochet : 40 + 3 × (PER+AGI) + 2 × CHA, bornée entre 0 et {@code plafond}. */
    public static int chanceGarder(int[] special, int plafond) {
        if (special == null || special.length < 7) return 0;
        int brut = 40 + 3 * (special[PERCEPTION] + special[AGILITE]) + 2 * special[CHANCE];
        return borner(brut, plafond);
    }

    private static int borner(int valeur, int plafond) {
        // A negative ceiling counts as 0, so the result always lies in [0, max(0, plafond)].
        return Math.max(0, Math.min(valeur, Math.max(0, plafond)));
    }

    /**
     * La durée de la protection, en millisecondes, d'un coffre rechargé de {@code objets} objets :
     * {@code minutesParObjet} par objet, plafonnée à {@code maxHeures}.
     */
    public static long dureeProtection(int objets, long minutesParObjet, long maxHeures) {
        // The int count is multiplied as a long. For example, 12 items at 5 min give 60 min, under
        // a 2 h cap of 120 min, so 3,600,000 ms.
        long minutes = Math.max(0, objets) * Math.max(0L, minutesParObjet);
        long plafond = Math.max(0L, maxHeures) * 60L;
        return Math.min(minutes, plafond) * 60_000L;
    }
}
