// Stand-in for Minecraft's LanternBlock: known to the mods by its class only.
package net.minecraft.world.level.block;

import java.util.Set;

public class LanternBlock extends Block {

    public LanternBlock() { super(false, Set.of()); }
}
