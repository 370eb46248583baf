/*
 * Runs before NukaCraft removes a sold stack from a player's inventory. It asks
 * `PriceRegistry.getSellPrice` for a price, so every price injection on that method applies. When
 * that price is zero or negative, it shows a refusal on the action bar and returns an empty stack,
 * skipping the original extraction.
 */
package fr.almevik.rp.mixin;

import com.gartevan.nukacraft.common.economics.PriceRegistry;
import com.gartevan.nukacraft.common.network.packets.C2STradeTransactionPacket;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Garde serveur de la vente : un objet dont {@link PriceRegistry#getSellPrice} ne donne
 * aucun prix positif n'est pas retire au joueur.
 */
@Mixin(value = C2STradeTransactionPacket.class, remap = false)
public abstract class MixinTransactionVente {

    @Inject(method = "extractFromPlayer(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/item/ItemStack;)Lnet/minecraft/world/item/ItemStack;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void almevik$refuserSansPrix(
            ServerPlayer joueur, ItemStack pile, CallbackInfoReturnable<ItemStack> cir) {
        // Null players, null stacks or empty stacks go straight to the original extraction.
        if (joueur == null || pile == null || pile.isEmpty()) return;
        int prix;
        try {
            // Any runtime failure while pricing lets the sale proceed as if no check existed.
            prix = PriceRegistry.getSellPrice(pile, joueur);
        } catch (RuntimeException e) {
            return; // prix illisible : la vente suit son cours.
        }
        // Only a strictly positive price lets the extraction go ahead.
        if (prix > 0) return;

        joueur.displayClientMessage(Component.literal(
                "Ce comptoir n'achète pas ça — rien ne t'a été pris."
        ).withStyle(ChatFormatting.RED), true);
        // Setting a return value on this cancellable HEAD callback skips the original body, so the
        // stack stays with the player.
        cir.setReturnValue(ItemStack.EMPTY);
    }
}
