// Stand-in for Minecraft's SweetBerryBushBlock: a growing plant with an age from 0 to 3.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SweetBerryBushBlock extends Block {

    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 3);

    public SweetBerryBushBlock() { super(false, Set.of(), AGE); }
}
