// Stand-in for Minecraft's TrapDoorBlock: known to the mods by its class only.
package net.minecraft.world.level.block;

import java.util.Set;

public class TrapDoorBlock extends Block {

    public TrapDoorBlock() { super(false, Set.of()); }
}
