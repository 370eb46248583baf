// Stand-in for Minecraft's Item: a kind of item, with its stack size, durability and default components; its id is its key in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.food.FoodProperties;

public class Item {

    final int maxStackSize, maxDamage;
    /** Components every stack of this item has unless it sets its own. */
    final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public Item(Properties p) {
        maxStackSize = p.maxStackSize;
        maxDamage = p.maxDamage;
        if (p.food != null) components.put(DataComponents.FOOD, p.food);
    }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    public static class Properties {
        int maxStackSize = 64, maxDamage;
        FoodProperties food;

        public Properties stacksTo(int n) { maxStackSize = n; return this; }

        /** A damageable item: it stacks to 1. */
        public Properties durability(int d) { maxDamage = d; maxStackSize = 1; return this; }

        public Properties food(FoodProperties f) { food = f; return this; }
    }
}
