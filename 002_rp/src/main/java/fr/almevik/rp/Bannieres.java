package fr.almevik.rp;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Ristournes de bannière : coefficient de prix selon le comptoir du joueur et le panier de l'objet.
 *
 * <p>Sans état : tout se lit à partir des arguments et de la configuration. */
public final class Bannieres {
    /**
     * Stateless helper holder; the private constructor means it is never instantiated.
     */
    private Bannieres() {}

    /** Paniers de ristourne. */
    public enum Panier {
        /** Pièces, armes et armures : ristourne du comptoir de la Légion. */
        BUTIN,
        /** Nourriture : ristourne du comptoir RnC. */
        VIVRES,
        /** Chems : le comptoir de la Légion peut les refuser. */
        CHEMS,
        /** Tout ce qui ne porte aucune ristourne. */
        AUTRE
    }

    /** Pièces détachées classées en BUTIN, par chemin de registre. */
    private static final Set<String> PIECES = Set.of(
            "copperwires", "leadplate", "adncan", "aimproccesor", "alumicond",
            "loose_gears", "loose_springs", "loose_screws", "fusion_core", "magnet");

    /** Panier d'un objet d'après sa classe, son chemin de registre et s'il se mange.
     *
     * @param classe la classe Java de l'objet
     * @param chemin son identifiant de registre
     * @param nourriture si l'objet se mange */
    public static Panier panier(Class<?> classe, String chemin, boolean nourriture) {
        String nom = classe == null ? "" : classe.getSimpleName();
        // Chems are tested before food, so an edible chem stays CHEMS and can still be refused by
        // the Légion counter.
        if (nom.equals("NukaColaItem") || nom.equals("StealthBoy") || nom.equals("EffectRadItem")) return Panier.CHEMS;
        // Any edible item lands in VIVRES before the parts and weapons checks, so food always wins
        // over BUTIN here.
        if (nom.equals("RadFoodItem") || nom.equals("StimpakItem") || nom.equals("TeaItem")
                || nom.equals("SpecialSoupItem") || nom.equals("GlowbloodItem") || nom.equals("BubbleAppleItem")
                || nom.equals("RadXItem") || nom.equals("RadItem") || nourriture) return Panier.VIVRES;
        // The path is lowercased with the root locale, so "Magnet" matches; a null path becomes ""
        // and matches no part.
        if (PIECES.contains(chemin == null ? "" : chemin.toLowerCase(Locale.ROOT))) return Panier.BUTIN;
        PrixAchat.Categorie categorie = PrixAchat.categorie(classe);
        if (categorie == PrixAchat.Categorie.ARME) return Panier.BUTIN;
        return Panier.AUTRE;
    }

    /** Le panier d'une pile. */
    public static Panier panier(ItemStack pile) {
        if (pile == null || pile.isEmpty()) return Panier.AUTRE;
        Item objet = pile.getItem();
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(objet);
        boolean nourriture = pile.get(DataComponents.FOOD) != null;
        /* Les armures sont toujours du butin. */
        if (PrixAchat.categorie(objet) == PrixAchat.Categorie.ARMURE) return Panier.BUTIN;
        // An item with no registry key gets an empty path and can then only be classed by its Java
        // class or food flag.
        return panier(objet.getClass(), id == null ? "" : id.getPath(), nourriture);
    }

    /** Coefficient en pour cent d'une ristourne de bannière ; 0 si la Légion refuse les chems. */
    public static int facteur(String banniere, Panier panier, String legion, String rnc,
                              int bonusHonneur, int bonusCommerce, boolean legionRefuseChems) {
        // A missing banner or basket means no discount, not a refusal.
        if (banniere == null || panier == null) return 100;
        // The Légion is tested before RnC, so if both config names match the banner, the Légion
        // rule applies.
        if (banniere.equalsIgnoreCase(legion)) {
            if (panier == Panier.CHEMS && legionRefuseChems) return 0;
            // A bonus is added to 100, so a negative bonus raises nothing and a bonus of -100 or
            // less yields a factor that appliquer turns into -1.
            return panier == Panier.BUTIN ? 100 + bonusHonneur : 100;
        }
        if (banniere.equalsIgnoreCase(rnc)) return panier == Panier.VIVRES ? 100 + bonusCommerce : 100;
        return 100;
    }

    /** Applique un facteur à un prix ; -1 si le facteur est nul ou négatif. */
    public static int appliquer(int prix, int facteur) {
        if (facteur <= 0) return -1;
        // A zero or negative price passes through unchanged, whatever the factor.
        if (facteur == 100 || prix <= 0) return prix;
        // The product is computed in long so a large price cannot overflow, then capped at
        // Integer.MAX_VALUE; it truncates: 99 at 90 gives 89.
        return (int) Math.min(Integer.MAX_VALUE, ((long) prix * facteur) / 100L);
    }

    /** Facteur en cours pour un joueur et un objet, d'après le comptoir du joueur (cf. {@link Quotas#comptoir}). */
    public static int facteurPour(UUID joueur, ItemStack pile) {
        try {
            String source = Quotas.comptoir(joueur);
            // A counter starting with "iti:" never gets a banner discount.
            if (source == null || source.startsWith("iti:")) return 100;
            return facteur(source, panier(pile),
                    AlmeVikRp.Config.FACTION_HONNEUR.get(),
                    AlmeVikRp.Config.FACTION_COMMERCE.get(),
                    AlmeVikRp.Config.BONUS_HONNEUR.get(),
                    AlmeVikRp.Config.BONUS_COMMERCE.get(),
                    AlmeVikRp.Config.LEGION_REFUSE_CHEMS.get());
        } catch (IllegalStateException e) {
            /* configuration indisponible : pas de ristourne. */
            return 100;
        }
    }
}
