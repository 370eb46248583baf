/*
 * Turns a marked stick into a tool for tracing an outline. It reacts to server-side right-clicks
 * and left-clicks on blocks, and only when the held stack carries the hidden marker flag; those
 * clicks are canceled. Each click edits the player's point list, kept in Selection under their
 * UUID, and then calls Bornes.montrer. Once the outline has three points or more, annoncer
 * rebuilds the polygon and checks it against the configured zone limits, so the player sees right
 * away whether it would be accepted.
 */
package fr.almevik.rp;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Le piquet d'arpentage : un bâton qui trace un contour. Clic droit : pose un point ; shift-clic droit :
 * efface le tracé ; clic gauche : retire le dernier point. Dès trois points, l'annonce dit si le contour est
 * utilisable.
 */
@EventBusSubscriber(modid = "almevik")
public final class Piquet {
    /** Le marquage caché dans le composant données : un bâton ordinaire n'est pas un piquet. */
    public static final String MARQUE = "almevik_piquet";

    private Piquet() {
    }

    /** Un nouveau piquet. */
    public static ItemStack fabriquer() {
        // The marker lives in CUSTOM_DATA, not in the name, so renaming an ordinary stick never
        // turns it into a piquet; estPiquet checks only this flag.
        ItemStack pile = new ItemStack(Items.STICK);
        CompoundTag marque = new CompoundTag();
        marque.putBoolean(MARQUE, true);
        pile.set(DataComponents.CUSTOM_DATA, CustomData.of(marque));
        pile.set(DataComponents.CUSTOM_NAME, Component.literal("Piquet d'arpentage").withStyle(ChatFormatting.AQUA));
        return pile;
    }

    public static boolean estPiquet(ItemStack pile) {
        if (pile == null || pile.isEmpty()) return false;
        CustomData donnees = pile.get(DataComponents.CUSTOM_DATA);
        // getBoolean gives false when the key is absent, so a stack with other custom data is not
        // taken for a piquet.
        return donnees != null && donnees.copyTag().getBoolean(MARQUE);
    }

    @SubscribeEvent
    public static void auClicDroit(PlayerInteractEvent.RightClickBlock event) {
        // Requiring a ServerPlayer keeps the handling on the server; client-side copies of the
        // event fall through untouched.
        if (!(event.getEntity() instanceof ServerPlayer joueur) || !estPiquet(event.getItemStack())) {
            return;
        }
        // Canceling first stops the stick's normal block use, even when the shift branch returns
        // early.
        event.setCanceled(true);
        if (joueur.isShiftKeyDown()) {
            Selection.effacerContour(joueur.getUUID());
            Bornes.montrer(joueur, 20);
            dire(joueur, "Tracé effacé.", ChatFormatting.GRAY);
            return;
        }
        poser(joueur, event.getPos());
    }

    /** Clic gauche : retire le dernier point posé. */
    @SubscribeEvent
    public static void auClicGauche(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer joueur) || !estPiquet(event.getItemStack())) {
            return;
        }
        event.setCanceled(true);
        // Only the START action removes a point, so one left-click removes exactly one point.
        if (event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
            retirer(joueur);
        }
    }

    private static void poser(ServerPlayer joueur, BlockPos ou) {
        // marquerContour returns the new point count. Below three there is no polygon to judge, so
        // only the position is shown; for example, the second click gives n = 2 and asks for at
        // least 3.
        int n = Selection.marquerContour(joueur.getUUID(), ou);
        Bornes.montrer(joueur, 120);
        if (n < 3) {
            dire(joueur, "Point " + n + " posé en " + ou.getX() + ", " + ou.getZ() + ". Il en faut au moins 3.",
                    ChatFormatting.AQUA);
            return;
        }
        annoncer(joueur, "Point " + n + " posé");
    }

    private static void retirer(ServerPlayer joueur) {
        UUID qui = joueur.getUUID();
        // Counting first lets an empty outline be reported without calling retirerDernierPoint.
        int avant = Selection.pointsDuContour(qui);
        if (avant == 0) {
            dire(joueur, "Aucun point à retirer.", ChatFormatting.GRAY);
            return;
        }
        Selection.retirerDernierPoint(qui);
        Bornes.montrer(joueur, 120);
        int reste = Selection.pointsDuContour(qui);
        if (reste < 3) {
            dire(joueur, "Dernier point retiré — il en reste " + reste + ".", ChatFormatting.GRAY);
        } else {
            annoncer(joueur, "Dernier point retiré");
        }
    }

    /** Chiffres et verdict — le joueur voit son tracé bon ou à corriger sans rien soumettre. */
    private static void annoncer(ServerPlayer joueur, String tete) {
        Polygone p = Selection.contour(joueur.getUUID());
        // An unreadable outline counts as a refusal. verifier returning null means acceptance
        // (green); any other string is the reason shown in yellow.
        String refus =
                p == null
                        ? "tracé illisible"
                        : p.verifier(
                                AlmeVikRp.Config.ZONE_MIN.get(), AlmeVikRp.Config.ZONE_MAX.get());
        dire(joueur,
                tete + " — " + (p == null ? "?" : p.lisible())
                        + (refus == null ? ". Utilisable tel quel." : ". Attention : " + refus + "."),
                refus == null ? ChatFormatting.GREEN : ChatFormatting.YELLOW);
    }

    private static void dire(ServerPlayer joueur, String texte, ChatFormatting couleur) {
        // The second argument true shows the text on the action bar rather than in chat, so
        // repeated clicks replace each other.
        joueur.displayClientMessage(Component.literal(texte).withStyle(couleur), true);
    }
}
