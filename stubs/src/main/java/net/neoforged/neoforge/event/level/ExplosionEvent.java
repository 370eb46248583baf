// Stand-in for NeoForge's ExplosionEvent: an explosion in a level.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.neoforged.bus.api.Event;

public abstract class ExplosionEvent extends Event {

    /** The explosion has chosen its blocks; a position removed from the list is spared. */
    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> blocs;

        public Detonate(List<BlockPos> blocs) { this.blocs = blocs; }

        public List<BlockPos> getAffectedBlocks() { return blocs; }
    }
}
