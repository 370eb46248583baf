// Stand-in for Minecraft's InteractionHand: the hand a player acts with.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
