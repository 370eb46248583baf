// Stand-in for NeoForge's CropGrowEvent: a crop is about to grow one stage.
package net.neoforged.neoforge.event.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.BlockEvent;

public abstract class CropGrowEvent extends BlockEvent {

    protected CropGrowEvent(Level niveau, BlockPos pos, BlockState etat) { super(niveau, pos, etat); }

    /** Before growing: DO_NOT_GROW stops it, GROW forces it, DEFAULT lets the crop's chance decide. */
    public static class Pre extends CropGrowEvent {
        public enum Result { GROW, DEFAULT, DO_NOT_GROW }

        private Result resultat = Result.DEFAULT;

        public Pre(Level niveau, BlockPos pos, BlockState etat) { super(niveau, pos, etat); }

        public Result getResult() { return resultat; }

        public void setResult(Result resultat) { this.resultat = resultat; }
    }
}
