// Stand-in for NukaCraft's PriceRegistry: items listed by rarity and a buy price per item id; a sale pays half.
package com.gartevan.nukacraft.common.economics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class PriceRegistry {
    public static final List<Item> COMMON_ITEMS = new ArrayList<>(), UNCOMMON_ITEMS = new ArrayList<>(),
            RARE_ITEMS = new ArrayList<>(), LEGENDARY_ITEMS = new ArrayList<>();
    /** Buy price of one item, by item id ("nukacraft:scrap"); an unlisted item is worth 0. */
    public static final Map<String, Integer> PRICES = new HashMap<>();

    public static int getBuyPrice(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        return PRICES.getOrDefault(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())), 0);
    }

    public static int getBuyPrice(ItemStack stack, Player player) { return getBuyPrice(stack); }

    public static int getSellPrice(ItemStack stack) { return getBuyPrice(stack) / 2; }

    public static int getSellPrice(ItemStack stack, Player player) { return getSellPrice(stack); }
}
