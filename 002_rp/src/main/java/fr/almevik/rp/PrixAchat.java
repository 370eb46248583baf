package fr.almevik.rp;

/**
 * Le prix d'achat d'un objet, ajusté selon qu'il est une arme ou une armure. Les mods d'armes ne
 * partagent pas de hiérarchie commune : on classe donc l'objet d'après les noms de ses classes.
 */
public final class PrixAchat {

    private PrixAchat() {}

    /** Les trois catégories qu'un marchand distingue. */
    public enum Categorie { ARME, ARMURE, AUTRE }

    /**
     * @return la catégorie de l'objet : ARMURE pour une armure NukaCraft, sinon d'après sa classe.
     */
    public static Categorie categorie(net.minecraft.world.item.Item objet) {
        if (objet == null) return Categorie.AUTRE;
        // Seules les armures de l'espace de noms nukacraft comptent comme armures.
        var id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(objet);
        boolean nuka = id != null && "nukacraft".equals(id.getNamespace());
        // An ArmorItem from any other namespace gets no armour rate and goes through the
        // class-name check like any other item.
        if (objet instanceof net.minecraft.world.item.ArmorItem && nuka)
            return Categorie.ARMURE;
        return categorie(objet.getClass());
    }

    /** Remonte la chaîne des classes à la recherche d'un nom d'arme connu. */
    public static Categorie categorie(Class<?> classe) {
        // Only superclasses are walked, not interfaces. Object is never checked.
        for (Class<?> c = classe; c != null && c != Object.class; c = c.getSuperclass()) {
            String n = c.getSimpleName();
            if (n.endsWith("WeaponItem") || n.endsWith("GunItem") || n.endsWith("MeleeItem")
                    || n.equals("TechnicGun"))
                return Categorie.ARME;
        }
        return Categorie.AUTRE;
    }

    /** Applique le pourcentage de la catégorie à un prix positif, sans dépasser Integer.MAX_VALUE. */
    public static int appliquer(int prix, Categorie categorie, int armesPourcent, int armuresPourcent) {
        int pourcent = switch (categorie) {
            case ARME -> armesPourcent;
            case ARMURE -> armuresPourcent;
            case AUTRE -> 100;
        };
        // Non-positive prices and 100 % pass through unchanged. For example, 1000 at 150 % gives
        // 1500, and 1000 at 0 % gives 0. The long product is capped at Integer.MAX_VALUE.
        return pourcent == 100 || prix <= 0 ? prix
                : (int) Math.min(Integer.MAX_VALUE, (long) prix * pourcent / 100);
    }

    /** Le prix qu'un marchand va réclamer pour cet objet. */
    public static int achat(net.minecraft.world.item.ItemStack pile, int prix) {
        try {
            return appliquer(prix, categorie(pile.getItem()),
                    AlmeVikRp.Config.ACHAT_ARMES_POURCENT.get(),
                    AlmeVikRp.Config.ACHAT_ARMURES_POURCENT.get());
        } catch (IllegalStateException e) {
            // Configuration indisponible : le prix reste inchangé.
            return prix;
        }
    }
}
