// Stand-in for Minecraft's ArmorItem: an item worn as armour (no material or slot modelled).
package net.minecraft.world.item;

public class ArmorItem extends Item {

    public ArmorItem(Properties p) { super(p); }
}
