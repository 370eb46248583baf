// Stand-in for NeoForge's BonemealEvent: bone meal used on a block (cancellable); the player may be null.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class BonemealEvent extends Event implements ICancellableEvent {
    private final Player joueur;
    private final BlockPos pos;
    private final BlockState etat;

    public BonemealEvent(Player joueur, BlockPos pos, BlockState etat) {
        this.joueur = joueur;
        this.pos = pos;
        this.etat = etat;
    }

    public Player getPlayer() { return joueur; }

    public BlockPos getPos() { return pos; }

    public BlockState getState() { return etat; }
}
