package fr.almevik.rp;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Les adhérents, listés dans {@code adherents.json} : prime sur leurs ventes, et lecture des
 * tables de facteurs « id:pourcent ».
 */
public final class Adherents {

    private Adherents() {}

    /** Le joueur figure-t-il dans la liste des adhérents ? */
    public static boolean estAdherent(UUID uuid) {
        JsonObject tous = Fichiers.lire("adherents.json");
        // A null file means nobody is a member. Keys must equal the UUID's standard hyphenated
        // string exactly.
        return tous != null && tous.has(uuid.toString());
    }

    // ------------------------------------------------------------------------
    // Bonus de vente
    // ------------------------------------------------------------------------

    /**
     * Prime : un pourcentage entier (plancher) du montant vendu. L'entier long évite le
     * dépassement ; un montant ou un pourcentage négatif ne donne rien.
     */
    public static int prime(int vendu, int pourcent) {
        if (vendu <= 0 || pourcent <= 0) {
            return 0;
        }
        // The product is computed as a long so large sales do not wrap, then capped at
        // Integer.MAX_VALUE. Example: 250 sold at 15 % gives 3750 / 100 = 37, and the half capsule
        // is dropped.
        return (int) Math.min(Integer.MAX_VALUE, (long) vendu * pourcent / 100);
    }

    /** Verse la prime de vente si {@code vendeur} est adhérent. */
    public static void primeDeVente(ServerPlayer vendeur, int vendu) {
        int pourcent;
        try {
            pourcent = AlmeVikRp.Config.ADHERENT_BONUS_VENTE.get();
        } catch (IllegalStateException inutile) {
            // Configuration indisponible : pas de prime.
            return;
        }
        if (!estAdherent(vendeur.getUUID())) {
            return;
        }
        int prime = prime(vendu, pourcent);
        if (prime <= 0) {
            return;
        }
        Capsules.verser(vendeur, prime, Capsules.Raison.ADHESION);
        vendeur.displayClientMessage(Component.literal("+" + prime + " capsules : prime d'adhérent ("
                + pourcent + " %).").withStyle(ChatFormatting.GOLD), true);
    }

    // ------------------------------------------------------------------------
    // Facteurs
    // ------------------------------------------------------------------------

    /**
     * Le pourcentage associé à {@code id} dans une table de lignes « id:pourcent » ; 100 si
     * l'identifiant est absent ou la valeur malformée.
     */
    public static int facteur(String id, List<? extends String> table) {
        for (String ligne : table) {
            // lastIndexOf lets the id itself contain colons: "minecraft:wheat:50" gives id
            // "minecraft:wheat" and value 50. A line with no colon, or with a colon in first
            // position, is skipped.
            int i = ligne.lastIndexOf(':');
            if (i <= 0 || !ligne.substring(0, i).equalsIgnoreCase(id)) {
                continue;
            }
            try {
                // The first matching line decides. A negative value becomes 0, and a malformed one
                // returns 100 without looking at later lines.
                return Math.max(0, Integer.parseInt(ligne.substring(i + 1).trim()));
            } catch (NumberFormatException malforme) {
                return 100;
            }
        }
        return 100;
    }

}
