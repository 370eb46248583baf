// Stand-in for Minecraft's ComposterBlock: known to the mods by its class only.
package net.minecraft.world.level.block;

import java.util.Set;

public class ComposterBlock extends Block {

    public ComposterBlock() { super(false, Set.of()); }
}
