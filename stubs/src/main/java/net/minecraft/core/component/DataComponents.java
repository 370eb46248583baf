// Stand-in for Minecraft's DataComponents: the item-stack components the mods use.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Saves and loads each component through CompoundTag functions, where Minecraft encodes components
 * with codecs; a loaded enchantment holder carries only its key, with a null value.
 */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA =
            new DataComponentType<>("minecraft:custom_data", CustomData::copyTag, CustomData::of);
    /** Saved as its plain text (the style is not kept). */
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name",
            c -> { CompoundTag t = new CompoundTag(); t.putString("text", c.getString()); return t; },
            t -> Component.literal(t.getString("text")));
    /** Saved as {enchantment id: level}. */
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = new DataComponentType<>("minecraft:enchantments",
            e -> {
                CompoundTag t = new CompoundTag();
                for (Holder<Enchantment> h : e.keySet())
                    t.putInt(((Holder.Reference<Enchantment>) h).key().location().toString(), e.getLevel(h));
                return t;
            },
            t -> {
                Map<Holder<Enchantment>, Integer> m = new LinkedHashMap<>();
                for (String k : t.getAllKeys())
                    m.put(new Holder.Reference<>(ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.parse(k)), null), t.getInt(k));
                return new ItemEnchantments(m);
            });
    /** Set by the item (Item.Properties.food), not saved with the stack. */
    public static final DataComponentType<FoodProperties> FOOD = new DataComponentType<>("minecraft:food", null, null);

    private DataComponents() {}
}
