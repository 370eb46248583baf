/*
 * Runs at the head of NukaCraft's handler for the S.P.E.C.I.A.L. point allocation packet. When the
 * SPECIAL_FIGE option is on, it cancels that handler. It then schedules work that resynchronises
 * the sending player's values from the server and tells them the stats are fixed. When the option
 * is off or the config is unreadable, the handler runs unchanged.
 */
package fr.almevik.rp.mixin;

import com.gartevan.nukacraft.common.network.packets.C2SAllocateSpecialPointPacket;

import fr.almevik.rp.AlmeVikRp;
import fr.almevik.rp.PontNukaCraft;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fige le S.P.E.C.I.A.L. : quand l'option est active, l'attribution d'un point
 * est annulee et le joueur est resynchronise avec la valeur du serveur.
 */
@Mixin(value = C2SAllocateSpecialPointPacket.class, remap = false)
public abstract class MixinAllocationSpecial {

    @Inject(
            method = "handle(Lcom/gartevan/nukacraft/common/network/packets/C2SAllocateSpecialPointPacket;"
                    + "Lnet/neoforged/neoforge/network/handling/IPayloadContext;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void almevik$figerLeSpecial(C2SAllocateSpecialPointPacket paquet,
                                                  IPayloadContext contexte, CallbackInfo ci) {
        // Reading the option throws IllegalStateException before the config is loaded; in that
        // case the original handler proceeds.
        try {
            if (!AlmeVikRp.Config.SPECIAL_FIGE.get()) return;
        } catch (IllegalStateException e) {
            return;
        }

        // Cancelling at HEAD means the original allocation code never runs for this packet.
        ci.cancel();
        // Work is deferred through the payload context so the player is accessed on the queued
        // thread rather than the network one.
        contexte.enqueueWork(() -> {
            Player brut = contexte.player();
            // Anything other than a ServerPlayer gets neither the resync nor the message.
            if (!(brut instanceof ServerPlayer joueur)) return;
            // Le client a peut-etre deja bouge le compteur : on le ramene.
            PontNukaCraft.resynchroniserSpecial(joueur);
            joueur.sendSystemMessage(Component.literal(
                    "Ton S.P.E.C.I.A.L. s'est décidé à la création : il ne bouge plus. "
                            + "Ce point va dans une aptitude."
            ).withStyle(ChatFormatting.GOLD));
        });
    }
}
