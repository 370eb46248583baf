// Stand-in for Minecraft's MenuProvider: what a player's openMenu asks for a title and a menu.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {

    Component getDisplayName();
}
