// Stand-in for Minecraft's Enchantment: only named by its key (see Enchantments).
package net.minecraft.world.item.enchantment;

public class Enchantment {
}
