// Stand-in for Minecraft's Stats: the custom statistics the mods read.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public final class Stats {
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>();
    public static final ResourceLocation PLAY_TIME = id("play_time"), DEATHS = id("deaths"),
            MOB_KILLS = id("mob_kills"), WALK_ONE_CM = id("walk_one_cm");

    private Stats() {}

    private static ResourceLocation id(String s) { return ResourceLocation.withDefaultNamespace(s); }
}
