// Stand-in for NukaCraft's WastelandMerchantEntity: a merchant with its cash in caps, a despawn countdown, and trade on interaction.
package com.gartevan.nukacraft.common.entity.custom;

import com.gartevan.nukacraft.client.render.gui.merchant.FalloutMerchantMenu;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class WastelandMerchantEntity extends AbstractVillager {
    private int caps, despawnDelay = 48000;

    public WastelandMerchantEntity(EntityType<? extends WastelandMerchantEntity> type, Level level) { super(type, level); }

    public int getCaps() { return caps; }

    public void setCaps(int caps) { this.caps = caps; }

    // One step of the countdown per call; at zero the merchant leaves.
    public void handleDespawnLogic() { if (--despawnDelay <= 0) discard(); }

    // The player starts trading and the merchant's menu opens (on a server player, through openMenu: PlayerContainerEvent.Open).
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        setTradingPlayer(player);
        if (player instanceof net.minecraft.server.level.ServerPlayer sp)
            sp.openMenu(new net.minecraft.world.SimpleMenuProvider((id, inv, p) -> new FalloutMerchantMenu(id), getDisplayName()));
        else player.containerMenu = new FalloutMerchantMenu(0);
        return InteractionResult.SUCCESS;
    }
}
