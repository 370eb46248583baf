// Stand-in for Minecraft's BlockTags: the vanilla block tags the mods name.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Only these seven tags exist here; Minecraft defines many more.
 */
public final class BlockTags {

    public static final TagKey<Block> CROPS = cree("crops"), DIRT = cree("dirt"), FENCES = cree("fences"),
            SAPLINGS = cree("saplings"), FLOWERS = cree("flowers"), LEAVES = cree("leaves"), LOGS = cree("logs");

    private static TagKey<Block> cree(String nom) { return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(nom)); }

    private BlockTags() {}
}
