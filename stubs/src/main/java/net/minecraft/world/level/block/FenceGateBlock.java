// Stand-in for Minecraft's FenceGateBlock: known to the mods by its class only.
package net.minecraft.world.level.block;

import java.util.Set;

public class FenceGateBlock extends Block {

    public FenceGateBlock() { super(false, Set.of()); }
}
