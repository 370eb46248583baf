// Stand-in for Minecraft's Container: numbered item slots (chests, the vault, a player's inventory).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {

    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    default void setChanged() {}

    default int getMaxStackSize() { return 99; }
}
