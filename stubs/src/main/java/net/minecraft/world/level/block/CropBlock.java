// Stand-in for Minecraft's CropBlock: a crop with an age from 0 to 7, ripe at 7.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends Block {

    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 7);

    public CropBlock() { super(false, Set.of(BlockTags.CROPS), AGE); }

    public int getMaxAge() { return 7; }

    public boolean isMaxAge(BlockState state) { return state.getValue(AGE) >= getMaxAge(); }

    /** Only a ripe crop drops its harvest. */
    @Override
    public java.util.List<net.minecraft.world.item.ItemStack> getDrops(BlockState state) { return isMaxAge(state) ? super.getDrops(state) : java.util.List.of(); }
}
