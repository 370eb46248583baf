// Stand-in for Minecraft's Blocks: a few vanilla blocks, registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;

public final class Blocks {

    public static final Block AIR = reg("air", new Block(false, Set.of()));
    public static final Block STONE = reg("stone", new Block(true, Set.of()));
    public static final Block DIRT = reg("dirt", new Block(true, Set.of(BlockTags.DIRT)));
    public static final Block GRASS_BLOCK = reg("grass_block", new Block(true, Set.of(BlockTags.DIRT)));
    public static final Block FARMLAND = reg("farmland", new FarmBlock());
    public static final Block WHEAT = reg("wheat", new CropBlock());
    /**
     * Always one raw iron, whatever the tool; vanilla's loot table gives the ore block under Silk
     * Touch and more raw iron with Fortune.
     */
    public static final Block IRON_ORE = reg("iron_ore", new Block(true, Set.of()) {
        @Override
        public java.util.List<net.minecraft.world.item.ItemStack> getDrops(net.minecraft.world.level.block.state.BlockState s) {
            return java.util.List.of(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.RAW_IRON));
        }
    });
    public static final Block OAK_LOG = reg("oak_log", new Block(true, Set.of(BlockTags.LOGS)));
    public static final Block TORCH = reg("torch", new TorchBlock());
    public static final Block OAK_DOOR = reg("oak_door", new DoorBlock());
    public static final Block OAK_TRAPDOOR = reg("oak_trapdoor", new TrapDoorBlock());
    public static final Block OAK_FENCE_GATE = reg("oak_fence_gate", new FenceGateBlock());
    public static final Block CHEST = reg("chest", new ChestBlock());

    private static Block reg(String id, Block b) { return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), b); }

    private Blocks() {}
}
