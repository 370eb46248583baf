package fr.almevik.rp.mixin;

import com.gartevan.nukacraft.common.entity.custom.WastelandMerchantEntity;
import com.gartevan.nukacraft.common.network.packets.C2STradeTransactionPacket;

import fr.almevik.rp.Achats;
import fr.almevik.rp.AlmeVikRp;

import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marque comme achetes les objets rendus par une transaction avec un marchand.
 */
@Mixin(value = C2STradeTransactionPacket.class, remap = false)
public abstract class MixinTransaction {

    // RETURN : on marque ce que la transaction a effectivement rendu.
    @Inject(method = "attemptTransaction(Lcom/gartevan/nukacraft/common/entity/custom/WastelandMerchantEntity;Lnet/minecraft/world/item/ItemStack;)Ljava/util/List;",
            at = @At("RETURN"), remap = false)
    private static void almevik$marquerLesAchats(
            WastelandMerchantEntity marchand, ItemStack demande,
            CallbackInfoReturnable<List<ItemStack>> cir) {
        try {
            // Marks feed the fixed resale price in MixinPriceRegistry. With marking off, nothing
            // is tagged.
            if (!AlmeVikRp.Config.MARQUER_ACHATS.get()) return;
        } catch (IllegalStateException e) {
            return; // config non chargee : rien a marquer.
        }
        List<ItemStack> donnes = cir.getReturnValue();
        // A null result marks nothing. Only stacks actually handed back are marked, never the
        // request.
        if (donnes == null) return;
        for (ItemStack pile : donnes) Achats.marquer(pile);
    }
}
