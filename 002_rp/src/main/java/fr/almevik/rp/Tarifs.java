package fr.almevik.rp;

import com.gartevan.nukacraft.common.economics.PriceRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Le barème de la revente au négoce.
 *
 * NukaCraft tient, dans son PriceRegistry, ses objets classés par rareté.
 * On le LIT plutôt que de le recopier.
 *
 * On y ajoute les nôtres, dans la config ({@code commerce.tarifs}).
 *
 * Le résultat n'est jamais écrit nulle part : il se calcule.
 */
public final class Tarifs {

    /** Null = pas encore lu. */
    private static Set<Item> connus = null;
    /**
     * Only maison is reset by oublier. Once connus has been read successfully, it stays for the
     * life of the process.
     */
    private static Map<Item, Integer> maison = null;

    private Tarifs() {}

    /** Oublie nos prix : on relira la config à la prochaine vente. */
    public static synchronized void oublier() {
        maison = null;
    }

    /** Les objets qui ont un prix dans le jeu. */
    private static synchronized Set<Item> connus() {
        if (connus == null) {
            Set<Item> s = new HashSet<>();
            try {
                s.addAll(PriceRegistry.COMMON_ITEMS);
                s.addAll(PriceRegistry.UNCOMMON_ITEMS);
                s.addAll(PriceRegistry.RARE_ITEMS);
                s.addAll(PriceRegistry.LEGENDARY_ITEMS);
            } catch (RuntimeException e) {
                // Tarif illisible : rien n'est mis en cache, on retentera au prochain appel.
                AlmeVikRp.LOG.warn("tarif de NukaCraft illisible", e);
                // On failure, an empty set is returned without being cached. Meanwhile no item
                // counts as catalogued, and config prices apply.
                return Set.of();
            }
            // The cache is filled only after all four lists were read.
            connus = s;
        }
        return connus;
    }

    /** Nos prix, depuis la config. Une règle mal formée ou un prix nul ou négatif est ignoré. */
    private static synchronized Map<Item, Integer> maison() {
        if (maison != null) return maison;
        Map<Item, Integer> table = new HashMap<>();
        for (String regle : AlmeVikRp.Config.TARIFS.get()) {
            int i = regle.lastIndexOf('=');
            // The split is on the last '='. For example, "almevik:bouchon=5" gives the key
            // "almevik:bouchon" and the price 5. A rule with no '=', or with nothing before it,
            // is skipped.
            if (i <= 0) continue;
            try {
                ResourceLocation cle = ResourceLocation.parse(regle.substring(0, i).trim());
                Item objet = BuiltInRegistries.ITEM.get(cle);
                int prix = Integer.parseInt(regle.substring(i + 1).trim());
                if (objet != null && prix > 0) table.put(objet, prix);
            } catch (RuntimeException e) {
                AlmeVikRp.LOG.warn("commerce.tarifs : « {} » ignoree", regle);
            }
        }
        // This is an immutable snapshot. One bad rule leaves the others in place.
        maison = Map.copyOf(table);
        return maison;
    }

    /**
     * Verdict à la vente : {@code -1} n'a pas de prix, {@code -2} est au
     * catalogue du jeu, sinon le prix.
     */
    public static int revente(ItemStack pile) {
        if (pile == null || pile.isEmpty()) return -1;
        Item objet = pile.getItem();
        // The game catalogue is checked first, so a config price for an item NukaCraft already
        // lists is never used.
        if (connus().contains(objet)) return -2;
        Integer n = maison().get(objet);
        return n == null ? -1 : n;
    }
}
