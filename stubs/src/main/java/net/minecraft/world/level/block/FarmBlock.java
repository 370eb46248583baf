// Stand-in for Minecraft's FarmBlock: known to the mods by its class only.
package net.minecraft.world.level.block;

import java.util.Set;

public class FarmBlock extends Block {

    public FarmBlock() { super(false, Set.of()); }
}
