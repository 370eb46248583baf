// Stand-in for Minecraft's HayBlock: known to the mods by its class only.
package net.minecraft.world.level.block;

import java.util.Set;

public class HayBlock extends Block {

    public HayBlock() { super(true, Set.of()); }
}
