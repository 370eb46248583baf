// Stand-in for NeoForge's BlockEvent: something happens to a block of a level.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Unlike NeoForge's, getLevel returns a Level, not a LevelAccessor, and EntityPlaceEvent has no
 * block snapshot or placed-against state.
 */
public abstract class BlockEvent extends Event {
    private final Level niveau;
    private final BlockPos pos;
    private final BlockState etat;

    protected BlockEvent(Level niveau, BlockPos pos, BlockState etat) {
        this.niveau = niveau;
        this.pos = pos;
        this.etat = etat;
    }

    public Level getLevel() { return niveau; }

    public BlockPos getPos() { return pos; }

    public BlockState getState() { return etat; }

    /** A player is about to break the block (cancellable). */
    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final Player joueur;

        public BreakEvent(Level niveau, BlockPos pos, BlockState etat, Player joueur) {
            super(niveau, pos, etat);
            this.joueur = joueur;
        }

        public Player getPlayer() { return joueur; }
    }

    /** An entity (null: none) places a block, the state given (cancellable). */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entite;

        public EntityPlaceEvent(Level niveau, BlockPos pos, BlockState pose, Entity entite) {
            super(niveau, pos, pose);
            this.entite = entite;
        }

        public Entity getEntity() { return entite; }

        public BlockState getPlacedBlock() { return getState(); }
    }
}
