// Stand-in for NukaCraft's FalloutMerchantMenu: the merchant's trade screen, with no slots here (the mods only check its class name).
package com.gartevan.nukacraft.client.render.gui.merchant;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class FalloutMerchantMenu extends AbstractContainerMenu {
    public FalloutMerchantMenu(int containerId) { super(null, containerId); }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }

    @Override
    public boolean stillValid(Player player) { return true; }
}
