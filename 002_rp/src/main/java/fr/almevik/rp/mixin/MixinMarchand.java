package fr.almevik.rp.mixin;

import com.gartevan.nukacraft.common.entity.custom.WastelandMerchantEntity;

import fr.almevik.rp.AlmeVikRp;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Empeche la disparition du marchand itinerant quand les marchands permanents
 * sont actives.
 */
@Mixin(value = WastelandMerchantEntity.class, remap = false)
public abstract class MixinMarchand {

    /**
     * Cancelling at HEAD skips the whole despawn routine. If the config is unreadable, NukaCraft's
     * own logic runs.
     */
    @Inject(method = "handleDespawnLogic", at = @At("HEAD"), cancellable = true, remap = false)
    private void almevik$empecherDisparition(CallbackInfo ci) {
        try {
            if (AlmeVikRp.Config.MARCHANDS_PERMANENTS.get()) ci.cancel();
        } catch (IllegalStateException e) {
            // config non chargee : on ne coupe rien.
        }
    }
}
