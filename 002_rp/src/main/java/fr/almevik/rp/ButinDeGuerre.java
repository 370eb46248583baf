package fr.almevik.rp;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * À la mort d'un joueur, une part de ses capsules lui est retirée (un pourcentage de son solde,
 * éventuellement plafonné). S'il a été tué par un autre joueur, c'est le tueur qui la reçoit.
 */
@EventBusSubscriber(modid = "almevik")
public final class ButinDeGuerre {

    private ButinDeGuerre() {}

    @SubscribeEvent
    public static void aLaMort(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victime)) return;

        int pourcent = AlmeVikRp.Config.PERTE_MORT_POURCENT.get();
        // A percentage of zero or less turns the loss off.
        if (pourcent <= 0) return;

        // Les capsules absorbées reviennent au solde avant qu'on le compte.
        AbsorptionCapsules.rapatrier(victime);
        // Integer division rounds down: 150 capsules at 5% gives 7.
        long perdu = victime.getData(AlmeVikRp.ECONOMIE).solde() * pourcent / 100L;
        int plafond = AlmeVikRp.Config.PERTE_MORT_MAX.get();
        // A cap of zero or less means no cap.
        if (plafond > 0) perdu = Math.min(perdu, plafond);
        if (perdu <= 0) return;

        int montant = (int) perdu;
        // Retirer AVANT de verser au tueur : si le retrait échoue, personne ne touche rien —
        // pas d'argent créé.
        if (!Capsules.retirer(victime, montant, Capsules.Raison.BUTIN_DE_GUERRE)) return;

        var tueur = event.getSource().getEntity();
        // A player who kills themselves is handled like a death without a killer.
        if (tueur instanceof ServerPlayer butin && butin != victime) {
            int recu = Capsules.verser(butin, montant, Capsules.Raison.BUTIN_DE_GUERRE);
            // Ce que le tueur n'a pas pu recevoir retourne à la victime.
            if (recu < montant) Capsules.verser(victime, montant - recu, Capsules.Raison.BUTIN_DE_GUERRE);
            String nomVictime = nom(victime);
            butin.sendSystemMessage(Component.literal("+" + recu + " capsules — ")
                    .withStyle(ChatFormatting.YELLOW)
                    .append(Component.literal("prises sur " + nomVictime)
                            .withStyle(ChatFormatting.GRAY)));
            victime.sendSystemMessage(Component.literal(
                            nom(butin) + " t'a pris " + recu + " capsules.")
                    .withStyle(ChatFormatting.RED));
        } else {
            // Mort sans joueur pour tueur : les capsules sont perdues, et c'est signalé.
            victime.sendSystemMessage(Component.literal(
                            "Tu as perdu " + montant + " capsules dans ta mort.")
                    .withStyle(ChatFormatting.RED));
        }
    }

    private static String nom(ServerPlayer joueur) {
        var id = joueur.getData(AlmeVikRp.IDENTITE);
        // Without a roleplay identity, the account name is shown.
        return id.existe() ? id.nom() : joueur.getGameProfile().getName();
    }
}
