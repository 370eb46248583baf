/*
 * Applies the character sheet stored for a player in the sheets file. The entry keyed by the
 * player's UUID becomes a new identity built from its text fields and timestamp, unless the player
 * already holds an identity that is at least as recent. The SPECIAL values are checked against
 * per-stat bounds and a total budget before being passed on, and whether they were written is
 * recorded on the identity.
 */
package fr.almevik.rp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;

public final class FichesEnAttente {
    private FichesEnAttente() {}

    /**
     * Returns true only when the identity was replaced; a missing or non-object entry, or a sheet
     * that is not newer than the current identity, leaves the player unchanged.
     */
    public static boolean appliquer(ServerPlayer joueur) {
        JsonObject fiches = Fichiers.lire(Fichiers.FICHES);
        JsonElement brut = fiches.get(joueur.getUUID().toString());
        if (brut == null || !brut.isJsonObject()) return false;
        JsonObject f = brut.getAsJsonObject();

        Identite portee = joueur.getData(AlmeVikRp.IDENTITE);
        long dateFiche = horodatage(f);
        // A sheet without a usable cree_le reads as 0, so it never replaces an identity that
        // already exists.
        if (portee.existe() && dateFiche <= portee.creeLe()) return false;

        // A sheet without a date takes the current time as its creation time.
        Identite id = Identite.VIDE
                .avecNom(texte(f, "nom"))
                .avecAge(entier(f, "age", 0))
                .avecOrigine(texte(f, "origine"))
                .avecHistoire(texte(f, "histoire"))
                .avecCreeLe(dateFiche != 0 ? dateFiche : System.currentTimeMillis());

        // A refused SPECIAL block does not stop the identity from being applied; it only sets the
        // flag to false.
        boolean specialOk = appliquerSpecial(joueur, f);
        joueur.setData(AlmeVikRp.IDENTITE, id.avecSpecialAttribue(specialOk));

        AlmeVikRp.LOG.info("Fiche appliquee a {} : {}{}", joueur.getGameProfile().getName(),
                id.nom(), specialOk ? " (SPECIAL ecrits)" : " (SPECIAL absents ou refuses)");
        return true;
    }

    /**
     * Every key must be present as a number within [MIN_SPECIAL, MAX_SPECIAL], and the values must
     * add up exactly to BUDGET_SPECIAL. A missing key reads as -1 and fails the bounds check when
     * the minimum is 0 or more; with a budget of 28, a set adding up to 27 or 29 is refused.
     */
    private static boolean appliquerSpecial(ServerPlayer joueur, JsonObject fiche) {
        JsonElement brut = fiche.get("special");
        if (brut == null || !brut.isJsonObject()) return false;
        JsonObject sp = brut.getAsJsonObject();

        int[] valeurs = new int[PontNukaCraft.ORDRE.length];
        int min = AlmeVikRp.Config.MIN_SPECIAL.get();
        int max = AlmeVikRp.Config.MAX_SPECIAL.get();
        for (int i = 0; i < valeurs.length; i++) {
            String cle = PontNukaCraft.CLES[i];
            int v = entier(sp, cle, -1);
            if (v < min || v > max) {
                AlmeVikRp.LOG.warn("Fiche de {} : {} = {} hors bornes [{}, {}] — SPECIAL ignores",
                        joueur.getGameProfile().getName(), cle, v, min, max);
                return false;
            }
            valeurs[i] = v;
        }
        int total = java.util.Arrays.stream(valeurs).sum();
        int budget = AlmeVikRp.Config.BUDGET_SPECIAL.get();
        if (total != budget) {
            AlmeVikRp.LOG.warn("Fiche de {} : total SPECIAL de {} au lieu de {} — refuses",
                    joueur.getGameProfile().getName(), total, budget);
            return false;
        }

        return PontNukaCraft.appliquerSpecial(joueur, valeurs);
    }

    /**
     * A missing date, a non-primitive one, or one that does not parse as a number gives 0.
     */
    private static long horodatage(JsonObject fiche) {
        JsonElement e = fiche.get("cree_le");
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsLong() : 0L;
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    private static String texte(JsonObject o, String cle) {
        JsonElement e = o.get(cle);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /**
     * Applies the same rule to integers, returning the given default when the value is missing or
     * unusable.
     */
    private static int entier(JsonObject o, String cle, int defaut) {
        JsonElement e = o.get(cle);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsInt() : defaut;
        } catch (NumberFormatException ex) {
            return defaut;
        }
    }
}
