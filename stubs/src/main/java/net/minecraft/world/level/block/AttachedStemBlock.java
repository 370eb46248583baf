// Stand-in for Minecraft's AttachedStemBlock: known to the mods by its class only.
package net.minecraft.world.level.block;

import java.util.Set;

public class AttachedStemBlock extends Block {

    public AttachedStemBlock() { super(false, Set.of()); }
}
