// Stand-in for Minecraft's HolderLookup: only its Provider, passed through to item saving and parsing.
package net.minecraft.core;

public interface HolderLookup {

    interface Provider {}
}
