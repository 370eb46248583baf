package fr.almevik.rp;

import com.google.gson.JsonObject;

/**
 * La <b>fortune de la banque</b> : une caisse commune, chargée depuis
 * {@code caisse.json} au premier accès et sauvegardée à chaque mouvement.
 */
public final class Caisse {

    public static final String FICHIER = "caisse.json";

    private static long solde = 0;
    private static boolean charge = false;

    private Caisse() {
    }

    public static synchronized long solde() {
        assurerCharge();
        return solde;
    }

    /** Alimente la caisse ; les montants nuls ou négatifs sont ignorés. */
    public static synchronized void verser(long montant, String motif) {
        assurerCharge();
        if (montant <= 0) {
            return;
        }
        solde += montant;
        sauver();
        AlmeVikRp.LOG.debug("caisse de la banque +{} ({})", montant, motif);
    }

    /**
     * Retire de la caisse au plus ce qu'elle contient. Renvoie ce qui a été
     * effectivement pris.
     */
    public static synchronized long retirer(long montant, String motif) {
        assurerCharge();
        // Clamps to 0..solde. With solde 50, asking 80 takes 50 and leaves 0. A negative request
        // takes 0.
        long pris = Math.max(0, Math.min(montant, solde));
        solde -= pris;
        // Saves even when nothing was taken.
        sauver();
        AlmeVikRp.LOG.debug("caisse de la banque -{} ({})", pris, motif);
        return pris;
    }

    /**
     * Not synchronized, so it is only called from synchronized methods, which already hold the
     * class lock.
     */
    private static void assurerCharge() {
        if (!charge) {
            charger();
        }
    }

    public static synchronized void charger() {
        JsonObject o = Fichiers.lire(FICHIER);
        // charger() is public and overwrites the in-memory balance with the file's. A missing key
        // reads as 0.
        solde = o.has("solde") ? o.get("solde").getAsLong() : 0;
        charge = true;
    }

    private static synchronized void sauver() {
        JsonObject o = new JsonObject();
        o.addProperty("solde", solde);
        Fichiers.ecrire(FICHIER, o);
    }
}
