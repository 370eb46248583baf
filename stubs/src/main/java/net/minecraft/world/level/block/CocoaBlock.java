// Stand-in for Minecraft's CocoaBlock: a growing plant with an age from 0 to 2.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CocoaBlock extends Block {

    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 2);

    public CocoaBlock() { super(false, Set.of(), AGE); }
}
