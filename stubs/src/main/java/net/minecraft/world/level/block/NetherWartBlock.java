// Stand-in for Minecraft's NetherWartBlock: a growing plant with an age from 0 to 3.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class NetherWartBlock extends Block {

    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 3);

    public NetherWartBlock() { super(false, Set.of(), AGE); }
}
