// Stand-in for Minecraft's DifficultyInstance: the local difficulty a spawn is finalised with (normal, here).
package net.minecraft.world;

public class DifficultyInstance {}
