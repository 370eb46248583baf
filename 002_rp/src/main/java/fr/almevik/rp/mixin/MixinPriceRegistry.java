package fr.almevik.rp.mixin;

import com.gartevan.nukacraft.common.economics.PriceRegistry;

import fr.almevik.rp.Achats;
import fr.almevik.rp.Bannieres;
import fr.almevik.rp.Fabrication;
import fr.almevik.rp.AlmeVikRp;
import fr.almevik.rp.PrixAchat;
import fr.almevik.rp.Quotas;
import fr.almevik.rp.Tarifs;
import fr.almevik.rp.Vol;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Corrige les prix de NukaCraft : prix d'achat des piles, et revente plafonnee
 * selon les bannieres, les tarifs, les achats marques, le vol et la fabrication.
 */
@Mixin(value = PriceRegistry.class, remap = false)
public abstract class MixinPriceRegistry {

    @Inject(method = "getBuyPrice(Lnet/minecraft/world/item/ItemStack;)I",
            at = @At("RETURN"), cancellable = true, remap = false)
    private static void almevik$prixDesArmes(ItemStack pile, CallbackInfoReturnable<Integer> cir) {
        int corrige = PrixAchat.achat(pile, cir.getReturnValueI());
        // Set only when the correction changes the price.
        if (corrige != cir.getReturnValueI()) cir.setReturnValue(corrige);
    }

    @Inject(method = "getSellPrice(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/player/Player;)I",
            at = @At("RETURN"), cancellable = true, remap = false)
    private static void almevik$plafonnerRevente(ItemStack pile, Player joueur,
            CallbackInfoReturnable<Integer> cir) {
        boolean actif;
        boolean marquage;
        int reventeAchete;
        try {
            actif = AlmeVikRp.Config.INVARIANT_PRIX.get();
            marquage = AlmeVikRp.Config.MARQUER_ACHATS.get();
            reventeAchete = AlmeVikRp.Config.REVENTE_ACHETE.get();
        } catch (IllegalStateException e) {
            return; // config non chargee : prix inchange.
        }

        // Without a player, the banner factor is neutral (100). A factor of 0 makes the item
        // unsellable at once.
        int facteurBanniere = joueur == null ? 100 : Bannieres.facteurPour(joueur.getUUID(), pile);
        if (facteurBanniere == 0) { cir.setReturnValue(0); return; }
        int notre = Tarifs.revente(pile);
        // In Tarifs.revente, -1 means refused and zero or more is our own price. Our price
        // bypasses every later cap except the banner. Any other negative falls through to
        // NukaCraft's price.
        if (notre == -1) { // refuse par nos tarifs
            cir.setReturnValue(0);
            return;
        }
        if (notre >= 0) {
            cir.setReturnValue(Bannieres.appliquer(notre, facteurBanniere));
            return;
        }
        // The banner factor is applied before the later caps, so those caps still bound the
        // result.
        if (facteurBanniere != 100) {
            cir.setReturnValue(Bannieres.appliquer(cir.getReturnValueI(), facteurBanniere));
        }

        // Un objet achete a un marchand se revend a un prix fixe.
        if (marquage && Achats.estAchete(pile)) {
            // At least 1 even if the configured value is 0 or negative. The banner-adjusted price
            // is replaced.
            cir.setReturnValue(Math.max(1, reventeAchete));
            return;
        }
        // Le vol ne se vend qu'a un receleur, et jamais frais.
        if (Vol.estVole(pile)) {
            String comptoir = joueur == null ? null : Quotas.comptoir(joueur.getUUID());
            if (!Vol.recele(comptoir) || Vol.estFrais(pile)) {
                cir.setReturnValue(0);
                return;
            }
        }

        int fabrique = Fabrication.plafond(pile);
        // A negative value from Fabrication.plafond means no crafting cap.
        if (fabrique >= 0 && cir.getReturnValueI() > fabrique) cir.setReturnValue(fabrique);

        if (joueur == null) return;
        if (!actif) return;

        int revente = cir.getReturnValueI();
        // This call goes back through almevik$prixDesArmes, so the capped buy price is the
        // corrected one.
        int achat = PriceRegistry.getBuyPrice(pile, joueur);
        // La revente reste sous le prix d'achat, moins la marge du marchand.
        int plafond = Math.max(1, achat - AlmeVikRp.Config.MARGE_MARCHAND.get());
        if (revente > plafond) {
            cir.setReturnValue(plafond);
        }
    }
}
