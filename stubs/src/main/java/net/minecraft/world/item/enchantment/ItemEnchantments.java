// Stand-in for Minecraft's ItemEnchantments: the enchantments on a stack with their levels (unchangeable).
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;

public class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    private final Map<Holder<Enchantment>, Integer> niveaux;

    /**
     * Any level is kept, where Minecraft rejects levels below 0 or above 255.
     */
    public ItemEnchantments(Map<Holder<Enchantment>, Integer> niveaux) {
        this.niveaux = Collections.unmodifiableMap(new LinkedHashMap<>(niveaux));
    }

    public Set<Holder<Enchantment>> keySet() { return niveaux.keySet(); }

    public int getLevel(Holder<Enchantment> e) { return niveaux.getOrDefault(e, 0); }

    public boolean isEmpty() { return niveaux.isEmpty(); }

    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && niveaux.equals(e.niveaux); }

    @Override public int hashCode() { return niveaux.hashCode(); }
}
