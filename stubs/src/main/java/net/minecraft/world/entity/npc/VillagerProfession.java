// Stand-in for Minecraft's VillagerProfession: a villager's trade, by name.
package net.minecraft.world.entity.npc;

public record VillagerProfession(String name) {

    public static final VillagerProfession NONE = new VillagerProfession("none"), NITWIT = new VillagerProfession("nitwit");
}
