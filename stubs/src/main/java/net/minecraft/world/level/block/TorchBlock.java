// Stand-in for Minecraft's TorchBlock: known to the mods by its class only.
package net.minecraft.world.level.block;

import java.util.Set;

public class TorchBlock extends Block {

    public TorchBlock() { super(false, Set.of()); }
}
