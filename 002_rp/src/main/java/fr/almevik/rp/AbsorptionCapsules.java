package fr.almevik.rp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Absorber les capsules dans le compte, pas dans les poches.
 *
 * <p>Les capsules ramassées ou portées sont versées au solde et retirées de l'inventaire ; le
 * compteur de capsules de NukaCraft est calé sur ce solde.</p>
 *
 * <p>Au marchand de NukaCraft, l'absorption s'arrête : à l'ouverture du menu, le solde est posé en
 * capsules réelles dans l'inventaire, et à la fermeture la différence du compteur est reportée au
 * compte.</p>
 */
@EventBusSubscriber(modid = "almevik")
public final class AbsorptionCapsules {

    private AbsorptionCapsules() {
    }

    /** L'objet <code>cap</code> de NukaCraft ; peut être absent, et l'absorption inerte. */
    private static Item capsule;
    private static boolean cherche;

    /**
     * The lookup runs once, because the flag is set before it. A missing item therefore logs one
     * warning and is not searched again; every caller then returns early on null.
     */
    private static Item capsule() {
        if (!cherche) {
            cherche = true;
            // tryParse : un identifiant invalide donne null au lieu de lever.
            ResourceLocation cle = ResourceLocation.tryParse("nukacraft:cap");
            if (cle != null) capsule = BuiltInRegistries.ITEM.getOptional(cle).orElse(null);
            if (capsule == null) AlmeVikRp.LOG.warn(
                    "capsule introuvable ({}) : l'absorption dans le solde est inactive", "nukacraft:cap");
        }
        return capsule;
    }

    /** Le nom de classe du menu du marchand de NukaCraft, comparé par nom. */
    private static final String MENU_MARCHAND = "com.gartevan.nukacraft.client.render.gui.merchant.FalloutMerchantMenu";

    private static boolean estMenuMarchand(AbstractContainerMenu menu) {
        if (menu == null) return false;
        // The menu is matched by its exact runtime class name, so this class needs no compile-time
        // link to NukaCraft. A subclass of that menu has another name and does not match.
        return MENU_MARCHAND.equals(menu.getClass().getName());
    }

    /** Un troc est en cours si une base est notée ou si le menu du marchand est ouvert. */
    private static boolean enTroc(ServerPlayer joueur) {
        // The recorded base keeps a trade counted as open even when the current menu no longer is
        // the merchant's. This holds until reconcilier removes the base.
        return BASES.containsKey(joueur.getUUID()) || estMenuMarchand(joueur.containerMenu);
    }

    /**
     * Au ramassage, une pile de capsules est versée au compte : l'objet est vidé, l'entité
     * détruite et le ramassage normal annulé.
     */
    @SubscribeEvent
    public static void auRamassage(ItemEntityPickupEvent.Pre event) {
        Item c = capsule();
        if (c == null || !(event.getPlayer() instanceof ServerPlayer joueur)) return;
        ItemEntity entite = event.getItemEntity();
        ItemStack pile = entite.getItem();
        if (!pile.is(c)) return;
        int montant = pile.getCount();
        Capsules.verser(joueur, montant, Capsules.Raison.RAMASSAGE);
        // The stack is emptied and the entity discarded so the same capsules cannot be credited a
        // second time. Refusing the pickup keeps them out of the inventory.
        pile.setCount(0);
        entite.discard();
        event.setCanPickup(TriState.FALSE);
    }

    /** Toutes les secondes, hors troc : absorbe les capsules portées et recale le compteur sur le solde. */
    @SubscribeEvent
    public static void aChaqueTick(PlayerTickEvent.Post event) {
        Item c = capsule();
        if (c == null || !(event.getEntity() instanceof ServerPlayer joueur)) return;
        // This runs every 20 player ticks, which is once a second at 20 ticks per second. It
        // pauses during a trade, so capsules laid out for the merchant stay as items.
        if (joueur.tickCount % 20 != 0 || enTroc(joueur)) return;
        absorber(joueur, c);
        // Le compteur de NukaCraft n'est réécrit que s'il s'écarte du solde.
        long solde = joueur.getData(AlmeVikRp.ECONOMIE).solde();
        // The counter is an int and the balance a long, so they are compared after clamping. A
        // balance of 3 000 000 000 compares as 2 147 483 647, and -5 compares as 0.
        if (PontNukaCraft.lireCompteurCapsules(joueur) != borner(solde)) PontNukaCraft.ecrireCompteurCapsules(joueur, solde);
    }

    /** Rend au solde toute capsule portée. */
    public static void rapatrier(ServerPlayer joueur) {
        Item c = capsule();
        if (c != null) absorber(joueur, c);
    }

    /** Verse dans le compte tout objet <code>cap</code> porté puis le détruit. */
    private static void absorber(ServerPlayer joueur, Item c) {
        // This scans the main slots and the offhand. Armor slots are not scanned.
        int total = 0;
        for (ItemStack pile : joueur.getInventory().items)
            if (pile.is(c)) {
                total += pile.getCount();
                pile.setCount(0);
            }
        for (ItemStack pile : joueur.getInventory().offhand)
            if (pile.is(c)) {
                total += pile.getCount();
                pile.setCount(0);
            }
        if (total > 0) {
            // Les cases ont été vidées directement : on signale le changement d'inventaire.
            joueur.getInventory().setChanged();
            Capsules.verser(joueur, total, Capsules.Raison.RAMASSAGE);
        }
    }

    // ----------------------------------------------------------------------------------------
    //  Le marchand de NukaCraft : capsules en objets à l'ouverture, en compte à la fermeture
    // ----------------------------------------------------------------------------------------

    /** Le solde noté à l'ouverture du marchand, par joueur. */
    private static final Map<UUID, Long> BASES = new HashMap<>();

    @SubscribeEvent
    public static void aLOuverture(PlayerContainerEvent.Open event) {
        Item c = capsule();
        if (c == null || !(event.getEntity() instanceof ServerPlayer joueur)) return;
        if (!estMenuMarchand(event.getContainer())) return;
        // The earlier trade is settled first, so its base is not overwritten and its change is not
        // lost.
        if (BASES.containsKey(joueur.getUUID())) reconcilier(joueur, c); // une double ouverture sans fermeture entre deux
        // The base is read before poserEnObjets withdraws what it lays out, so it holds the full
        // balance.
        long solde = joueur.getData(AlmeVikRp.ECONOMIE).solde();
        BASES.put(joueur.getUUID(), solde);
        PontNukaCraft.ecrireCompteurCapsules(joueur, solde);
        poserEnObjets(joueur, c, solde);
    }

    @SubscribeEvent
    public static void aLaFermeture(PlayerContainerEvent.Close event) {
        Item c = capsule();
        if (c == null || !(event.getEntity() instanceof ServerPlayer joueur)) return;
        if (!estMenuMarchand(event.getContainer())) return;
        reconcilier(joueur, c);
    }

    /** Une déconnexion pendant un troc : le compte est réconcilié avant le départ. */
    @SubscribeEvent
    public static void aLaDeconnexion(PlayerEvent.PlayerLoggedOutEvent event) {
        Item c = capsule();
        if (c == null || !(event.getEntity() instanceof ServerPlayer joueur)) return;
        if (BASES.containsKey(joueur.getUUID())) reconcilier(joueur, c);
    }

    /** Sort le solde en capsules réelles dans l'inventaire, autant qu'il y a de place. */
    private static void poserEnObjets(ServerPlayer joueur, Item c, long solde) {
        // A zero or negative balance lays out nothing. Anything above Integer.MAX_VALUE is laid
        // out only up to that bound.
        int aPoser = (int) Math.min(solde, Integer.MAX_VALUE);
        if (aPoser <= 0) return;
        Inventory inventaire = joueur.getInventory();
        int taillePile = new ItemStack(c).getMaxStackSize();
        int pose = 0;
        while (pose < aPoser) {
            ItemStack pile = new ItemStack(c, Math.min(aPoser - pose, taillePile));
            int avant = pile.getCount();
            // add() shrinks the stack by what fitted. Example: 100 to lay out with a stack size of
            // 64 gives a first pass of 64, then a pass of 36.
            inventaire.add(pile);
            int place = avant - pile.getCount();
            if (place <= 0) break; // plus de place : le reste reste au compte
            pose += place;
        }
        if (pose > 0) {
            // Only what actually went into the inventory is withdrawn, so account plus items still
            // equal the base.
            Capsules.retirer(joueur, pose, Capsules.Raison.TROC); // ce qui est posé en objets quitte le compte
            inventaire.setChanged();
        }
    }

    /** Absorbe les capsules portées et reporte au compte l'écart du compteur depuis l'ouverture. */
    private static void reconcilier(ServerPlayer joueur, Item c) {
        // The base is removed first, so a later close or logout for the same trade only absorbs
        // items.
        Long base = BASES.remove(joueur.getUUID());
        absorber(joueur, c);
        if (base != null) {
            // The change is measured against the clamped base. Example: base 100 and a counter of
            // 70 after buying gives -30, so 30 is withdrawn.
            long delta = PontNukaCraft.lireCompteurCapsules(joueur) - borner(base);
            if (delta > 0) Capsules.verser(joueur, (int) Math.min(delta, Integer.MAX_VALUE), Capsules.Raison.TROC);
            else if (delta < 0) Capsules.retirer(joueur, (int) Math.min(-delta, Integer.MAX_VALUE), Capsules.Raison.TROC);
        }
        // Le compteur est recalé sur le solde final.
        PontNukaCraft.ecrireCompteurCapsules(joueur, joueur.getData(AlmeVikRp.ECONOMIE).solde());
    }

    private static int borner(long solde) {
        // The value is clamped to [0, Integer.MAX_VALUE]. Example: -5 gives 0, and 5 000 000 000
        // gives 2 147 483 647.
        return (int) Math.max(0, Math.min(solde, Integer.MAX_VALUE));
    }
}
