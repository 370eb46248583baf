// Stand-in for Minecraft's StemBlock: a growing plant with an age from 0 to 7.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class StemBlock extends Block {

    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 7);

    public StemBlock() { super(false, Set.of(BlockTags.CROPS), AGE); }
}
