// Stand-in for Minecraft's Block: a kind of block, its state properties (first value = default), its block tags, and whether it is a full solid cube.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {

    public final boolean solid;
    /** The block tags this block is in. */
    public final Set<TagKey<Block>> tags;
    private final BlockState defaut;

    public Block(boolean solid, Set<TagKey<Block>> tags, Property<?>... properties) {
        this.solid = solid;
        this.tags = tags;
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>();
        for (Property<?> p : properties) m.put(p, p.getPossibleValues().iterator().next());
        defaut = new BlockState(this, m);
    }

    public BlockState defaultBlockState() { return defaut; }

    public boolean isAir() { return this == Blocks.AIR; }

    /** What the block drops when broken (its loot table; here the item of the same id, if there is one). */
    public java.util.List<net.minecraft.world.item.ItemStack> getDrops(BlockState state) {
        net.minecraft.world.item.Item i = BuiltInRegistries.ITEM.get(BuiltInRegistries.BLOCK.getKey(this));
        return i == net.minecraft.world.item.Items.AIR ? java.util.List.of() : java.util.List.of(new net.minecraft.world.item.ItemStack(i));
    }

    /** The block entity a block of this kind holds (a chest's contents), or null. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    @Override
    public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
