package com.gartevan.nukablend.common;

import com.gartevan.nukablend.NukaBlend;

import net.minecraft.resources.ResourceLocation;

import terrablender.api.Regions;

/**
 * Registers this mod's overworld region with TerraBlender.
 */
public class Terrablender
{
    /**
     * Called from the common setup's enqueued work, once TerraBlender is ready to take regions.
     */
    public static void register()
    {
        Regions.register(new NukaRegion(ResourceLocation.fromNamespaceAndPath(NukaBlend.MOD_ID, "overworld"), 2));
    }
}
