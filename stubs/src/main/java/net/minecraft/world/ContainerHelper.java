// Stand-in for Minecraft's ContainerHelper: saves slots to a CompoundTag ("Items": [{Slot, stack...}]) and reads them back.
package net.minecraft.world;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class ContainerHelper {

    private ContainerHelper() {}

    public static CompoundTag saveAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider registries) {
        ListTag liste = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) continue;
            CompoundTag o = (CompoundTag) items.get(i).save(registries);
            // Writes Slot as an int; Minecraft writes a byte, so there indices above 255 wrap when
            // read back.
            o.putInt("Slot", i);
            liste.add(o);
        }
        tag.put("Items", liste);
        return tag;
    }

    public static void loadAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider registries) {
        ListTag liste = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < liste.size(); i++) {
            CompoundTag o = liste.getCompound(i);
            int slot = o.getInt("Slot");
            if (slot >= 0 && slot < items.size()) items.set(slot, ItemStack.parse(registries, o).orElse(ItemStack.EMPTY));
        }
    }
}
