// Stand-in for NukaCraft's C2STradeTransactionPacket: its two server-side steps, a purchase and taking a sold item.
package com.gartevan.nukacraft.common.network.packets;

import com.gartevan.nukacraft.common.economics.PriceRegistry;
import com.gartevan.nukacraft.common.entity.custom.WastelandMerchantEntity;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class C2STradeTransactionPacket {

    // The merchant hands over the wanted stack and takes its price into its cash.
    public static List<ItemStack> attemptTransaction(WastelandMerchantEntity merchant, ItemStack wanted) {
        if (wanted.isEmpty()) return List.of();
        merchant.setCaps(merchant.getCaps() + PriceRegistry.getBuyPrice(wanted) * wanted.getCount());
        return List.of(wanted.copy());
    }

    // Takes up to the stack's count of the same item from the player's inventory; EMPTY if none.
    public static ItemStack extractFromPlayer(ServerPlayer player, ItemStack sold) {
        ItemStack pris = ItemStack.EMPTY;
        for (ItemStack s : player.getInventory().items) {
            int manque = sold.getCount() - pris.getCount();
            if (manque <= 0) break;
            if (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, sold)) continue;
            ItemStack part = s.split(manque);
            if (pris.isEmpty()) pris = part; else pris.grow(part.getCount());
        }
        return pris;
    }
}
