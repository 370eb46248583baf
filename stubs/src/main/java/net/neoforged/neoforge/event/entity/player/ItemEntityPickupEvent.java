// Stand-in for NeoForge's ItemEntityPickupEvent: a player touches an item on the ground.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.util.TriState;

public abstract class ItemEntityPickupEvent extends Event {
    private final Player joueur;
    private final ItemEntity objet;

    protected ItemEntityPickupEvent(Player joueur, ItemEntity objet) {
        this.joueur = joueur;
        this.objet = objet;
    }

    public Player getPlayer() { return joueur; }

    public ItemEntity getItemEntity() { return objet; }

    /** Before the pickup: FALSE forbids it, TRUE forces it, DEFAULT lets the game decide. */
    public static class Pre extends ItemEntityPickupEvent {
        private TriState ramasser = TriState.DEFAULT;

        public Pre(Player joueur, ItemEntity objet) { super(joueur, objet); }

        public TriState getCanPickup() { return ramasser; }

        public void setCanPickup(TriState etat) { ramasser = etat; }
    }
}
