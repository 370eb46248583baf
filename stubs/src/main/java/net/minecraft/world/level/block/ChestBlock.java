// Stand-in for Minecraft's ChestBlock: holds a 27-slot chest block entity.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlock extends Block {

    /**
     * No facing, chest type or waterlogged property, unlike vanilla.
     */
    public ChestBlock() { super(false, Set.of()); }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }
}
