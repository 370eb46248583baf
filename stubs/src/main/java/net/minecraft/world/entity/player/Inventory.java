// Stand-in for Minecraft's Inventory: a player's 36 main slots (0-8 the hotbar), 4 armour slots and the offhand.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    /** The selected hotbar slot. */
    public int selected;
    public final Player player;

    public Inventory(Player player) { this.player = player; }

    public ItemStack getSelected() { return items.get(selected); }

    /**
     * Puts the stack into the main slots: first onto matching stacks, then into empty slots. The
     * given stack keeps what did not fit; true if it all fitted.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int passe = 0; passe < 2; passe++) {
            for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
                ItemStack d = items.get(i);
                if (passe == 0 ? d.isEmpty() || !ItemStack.isSameItemSameComponents(d, stack) : !d.isEmpty()) continue;
                int n = Math.min(stack.getCount(), Math.min(stack.getMaxStackSize(), getMaxStackSize()) - d.getCount());
                if (n <= 0) continue;
                if (passe == 0) d.grow(n);
                else {
                    ItemStack c = stack.copy();
                    c.setCount(n);
                    items.set(i, c);
                }
                stack.shrink(n);
            }
        }
        return stack.isEmpty();
    }

    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    private List<ItemStack> liste(int slot) {
        return slot < items.size() ? items : slot < items.size() + armor.size() ? armor : offhand;
    }

    private int rang(int slot) {
        return slot < items.size() ? slot : slot < items.size() + armor.size() ? slot - items.size() : slot - items.size() - armor.size();
    }

    @Override public ItemStack getItem(int slot) {
        return slot < 0 || slot >= getContainerSize() ? ItemStack.EMPTY : liste(slot).get(rang(slot));
    }

    @Override public void setItem(int slot, ItemStack stack) { liste(slot).set(rang(slot), stack); }
}
