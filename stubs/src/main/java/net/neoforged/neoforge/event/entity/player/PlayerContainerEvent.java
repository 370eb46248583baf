// Stand-in for NeoForge's PlayerContainerEvent: a player opens or closes a container menu.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class PlayerContainerEvent extends PlayerEvent {
    private final AbstractContainerMenu menu;

    protected PlayerContainerEvent(Player joueur, AbstractContainerMenu menu) {
        super(joueur);
        this.menu = menu;
    }

    public AbstractContainerMenu getContainer() { return menu; }

    public static class Open extends PlayerContainerEvent {
        public Open(Player joueur, AbstractContainerMenu menu) { super(joueur, menu); }
    }

    public static class Close extends PlayerContainerEvent {
        public Close(Player joueur, AbstractContainerMenu menu) { super(joueur, menu); }
    }
}
