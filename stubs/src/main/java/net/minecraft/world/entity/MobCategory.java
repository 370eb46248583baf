// Stand-in for Minecraft's MobCategory: the spawn list a mob type belongs to.
package net.minecraft.world.entity;

public enum MobCategory { MONSTER, CREATURE, AMBIENT, WATER_CREATURE, MISC }
