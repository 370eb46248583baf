// Stand-in for NeoForge's BlockDropsEvent: what a broken block drops; the listeners may change the list
// (cancellable: nothing drops). The breaker may be null.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;

public class BlockDropsEvent extends BlockEvent implements ICancellableEvent {
    private final List<ItemEntity> butin;
    private final Entity casseur;
    private final ItemStack outil;

    public BlockDropsEvent(Level niveau, BlockPos pos, BlockState etat, List<ItemEntity> butin, Entity casseur, ItemStack outil) {
        super(niveau, pos, etat);
        this.butin = butin;
        this.casseur = casseur;
        this.outil = outil;
    }

    public List<ItemEntity> getDrops() { return butin; }

    public Entity getBreaker() { return casseur; }

    public ItemStack getTool() { return outil; }
}
