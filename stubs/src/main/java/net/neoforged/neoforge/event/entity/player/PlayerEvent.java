// Stand-in for NeoForge's PlayerEvent: an event about a player, with the nested events the mods listen to.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public abstract class PlayerEvent extends Event {
    private final Player joueur;

    protected PlayerEvent(Player joueur) { this.joueur = joueur; }

    public Player getEntity() { return joueur; }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player joueur) { super(joueur); }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player joueur) { super(joueur); }
    }

    /** The name shown in the tab list; null keeps the player's own. */
    public static class TabListNameFormat extends PlayerEvent {
        private Component nom;

        public TabListNameFormat(Player joueur) { super(joueur); }

        public Component getDisplayName() { return nom; }

        public void setDisplayName(Component nom) { this.nom = nom; }
    }

    /** A player took the result out of a crafting grid. */
    public static class ItemCraftedEvent extends PlayerEvent {
        private final ItemStack fabrique;

        public ItemCraftedEvent(Player joueur, ItemStack fabrique) {
            super(joueur);
            this.fabrique = fabrique;
        }

        public ItemStack getCrafting() { return fabrique; }
    }
}
