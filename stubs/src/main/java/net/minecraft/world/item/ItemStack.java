// Stand-in for Minecraft's ItemStack: an item, a count, a damage and the components set on it; saved to and parsed from a CompoundTag.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count, damage;
    /** Components set on this stack, over the item's defaults. */
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public boolean is(Item i) { return getItem() == i; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int n) { if (this != EMPTY) count = n; }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { grow(-n); }

    /** Takes up to {@code n} items off this stack into a new one. */
    public ItemStack split(int n) {
        int k = Math.min(n, getCount());
        ItemStack c = copy();
        if (k > 0) c.setCount(k);
        shrink(k);
        return k > 0 ? c : EMPTY;
    }

    public int getMaxStackSize() { return getItem().maxStackSize; }

    public int getMaxDamage() { return getItem().maxDamage; }

    public boolean isDamageableItem() { return getMaxDamage() > 0; }

    public int getDamageValue() { return damage; }

    public void setDamageValue(int d) { damage = Math.max(0, Math.min(d, getMaxDamage())); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) (components.containsKey(type) ? components.get(type) : getItem().components.get(type));
    }

    /** Sets the component (null removes it); returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public ItemEnchantments getEnchantments() {
        ItemEnchantments e = get(DataComponents.ENCHANTMENTS);
        return e == null ? ItemEnchantments.EMPTY : e;
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        Map<Holder<Enchantment>, Integer> m = new LinkedHashMap<>();
        ItemEnchantments e = getEnchantments();
        for (Holder<Enchantment> h : e.keySet()) m.put(h, e.getLevel(h));
        // The given level always replaces the old one here, where Minecraft keeps the higher of
        // the two and ignores levels of zero or below.
        m.put(enchantment, level);
        set(DataComponents.ENCHANTMENTS, new ItemEnchantments(m));
    }

    /** The custom name, else the item's id path in words ("iron_ingot" gives "Iron Ingot"). */
    public Component getHoverName() {
        Component nom = get(DataComponents.CUSTOM_NAME);
        if (nom != null) return nom;
        // Minecraft shows the item's translated name here instead of title-cased words.
        StringBuilder b = new StringBuilder();
        for (String mot : BuiltInRegistries.ITEM.getKey(getItem()).getPath().split("_"))
            if (!mot.isEmpty()) b.append(b.length() > 0 ? " " : "").append(Character.toUpperCase(mot.charAt(0))).append(mot.substring(1));
        return Component.literal(b.toString());
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.damage = damage;
        c.components.putAll(components);
        return c;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.is(b.getItem()) && (a.isEmpty() && b.isEmpty() || a.damage == b.damage && a.components.equals(b.components));
    }

    /** {id, count, components{...}}; an empty stack cannot be saved. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag t = new CompoundTag(), c = new CompoundTag();
        t.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        t.putInt("count", count);
        if (damage > 0) c.putInt("minecraft:damage", damage);
        components.forEach((type, v) -> {
            CompoundTag s = type.save(v);
            if (s != null) c.put(type.id(), s);
        });
        if (!c.isEmpty()) t.put("components", c);
        return t;
    }

    /** The stack saved in {@code tag}, or empty if its item is unknown or the tag unreadable. */
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag t)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(t.getString("id"));
        Optional<Item> item = id == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(id);
        if (item.isEmpty() || item.get() == Items.AIR) return Optional.empty();
        ItemStack s = new ItemStack(item.get(), t.contains("count") ? t.getInt("count") : 1);
        CompoundTag c = t.getCompound("components");
        s.damage = c.getInt("minecraft:damage");
        for (String k : c.getAllKeys()) {
            DataComponentType<?> type = DataComponentType.byId(k);
            if (type != null && c.get(k) instanceof CompoundTag v) s.components.put(type, type.load(v));
        }
        return Optional.of(s);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
