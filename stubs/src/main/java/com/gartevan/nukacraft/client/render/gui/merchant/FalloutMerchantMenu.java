// Stand-in for NukaCraft's FalloutMerchantMenu: the merchant's trade screen, with no slots here (the mods only check its class name).
package com.gartevan.nukacraft.client.render.gui.merchant;

import net.minecraft.world.inventory.AbstractContainerMenu;

public class FalloutMerchantMenu extends AbstractContainerMenu {
    public FalloutMerchantMenu(int containerId) { super(null, containerId); }
}
