package fr.almevik.rp.mixin;

import com.gartevan.nukacraft.common.entity.custom.WastelandMerchantEntity;

import fr.almevik.rp.Adherents;
import fr.almevik.rp.AlmeVikRp;
import fr.almevik.rp.Quotas;
import fr.almevik.rp.Reputation;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * La caisse du marchand devient, cote serveur, le quota restant du joueur qui commerce
 * avec lui ; les ventes le consomment et les marchands de faction refusent les joueurs
 * sans plafond.
 */
@Mixin(value = WastelandMerchantEntity.class, remap = false)
public abstract class MixinMarchandCaisse {

    /**
     * The quota replaces the cash only while a server player is trading. Otherwise the merchant's
     * own value is returned.
     */
    @Inject(method = "getCaps", at = @At("RETURN"), cancellable = true, remap = false)
    private void almevik$quotaDuJoueur(CallbackInfoReturnable<Integer> cir) {
        WastelandMerchantEntity moi = (WastelandMerchantEntity) (Object) this;
        if (!(moi.getTradingPlayer() instanceof ServerPlayer joueur)) return;

        // Le comptoir est note meme sans QUOTAS_ACTIFS.
        Quotas.noterComptoir(joueur.getUUID(), Quotas.source(moi));
        try {
            if (!AlmeVikRp.Config.QUOTAS_ACTIFS.get()) return;
        } catch (IllegalStateException e) {
            return; // config non chargee : caisse inchangee.
        }

        // La caisse vue par le marchand est le reste du quota du joueur.
        cir.setReturnValue(Quotas.restant(joueur, Quotas.source(moi), Quotas.base(moi), Quotas.supplement(moi)));
    }

    /**
     * getCaps reports the quota, so a sale arrives here as a value below it. The drop is the
     * amount sold.
     */
    @Inject(method = "setCaps", at = @At("HEAD"), cancellable = true, remap = false)
    private void almevik$consommer(int valeur, CallbackInfo ci) {
        WastelandMerchantEntity moi = (WastelandMerchantEntity) (Object) this;
        if (!(moi.getTradingPlayer() instanceof ServerPlayer joueur)) return;
        try {
            if (!AlmeVikRp.Config.QUOTAS_ACTIFS.get()) return;
        } catch (IllegalStateException e) {
            return;
        }

        String source = Quotas.source(moi);
        // Read before consommer. Computing it afterwards would measure the sale against an already
        // reduced quota.
        int restant = Quotas.restant(joueur, source, Quotas.base(moi), Quotas.supplement(moi));

        // Seule une baisse de la caisse compte comme une vente.
        if (valeur < restant) {
            // A quota left of 40 and setCaps(25) consume 15. An equal or higher value consumes
            // nothing.
            int vendu = restant - valeur;
            Quotas.consommer(joueur, source, vendu);
            Adherents.primeDeVente(joueur, vendu);
            int apres = Quotas.restant(joueur, source, Quotas.base(moi), Quotas.supplement(moi));
            if (apres == 0) {
                joueur.displayClientMessage(Component.literal(
                        "Tu as atteint ta limite du jour chez " + Quotas.lisible(source) + ".")
                        .withStyle(ChatFormatting.YELLOW), true);
            }
        }
        // While quotas are active with a trading player, the merchant's stored cash never changes.
        // Otherwise setCaps runs normally.
        ci.cancel(); // la caisse du marchand n'est jamais reecrite.
    }

    // Un marchand de faction dont le plafond est nul pour ce joueur refuse de commercer.
    @Inject(method = "mobInteract(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/InteractionResult;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void almevik$refuserLesHostiles(Player brut, InteractionHand main,
            CallbackInfoReturnable<InteractionResult> cir) {
        if (!(brut instanceof ServerPlayer joueur)) return;

        try {
            if (!AlmeVikRp.Config.QUOTAS_ACTIFS.get()) return;
        } catch (IllegalStateException e) {
            return;
        }

        WastelandMerchantEntity moi = (WastelandMerchantEntity) (Object) this;
        String source = Quotas.source(moi);
        // Itinerant merchants are never refused.
        if (!Quotas.deFaction(source)) return;

        if (Quotas.plafond(joueur, source, Quotas.base(moi), Quotas.supplement(moi)) > 0) return;

        Reputation.Palier p = Reputation.palier(
                joueur.getData(AlmeVikRp.IDENTITE).reputation(source));
        joueur.displayClientMessage(Component.literal(
                source + " ne commerce pas avec toi — « " + p.libelle + " ».")
                .withStyle(ChatFormatting.RED), false);
        joueur.displayClientMessage(Component.literal(
                "Les marchands itinérants, eux, servent tout le monde.")
                .withStyle(ChatFormatting.GRAY), false);
        // FAIL at HEAD stops the interaction before any trade screen opens.
        cir.setReturnValue(InteractionResult.FAIL);
    }
}
