/*
 * Mod entry point: the constructor hooks a common-setup listener on the mod event bus, and that
 * listener defers Terrablender::register onto the main thread.
 */
package com.gartevan.nukablend;

import com.mojang.logging.LogUtils;
import com.gartevan.nukablend.common.Terrablender;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.Logger;

@Mod(NukaBlend.MOD_ID)
public class NukaBlend
{
    public static final Logger LOGGER = LogUtils.getLogger();

    public static final String MOD_ID = "nukablend";

    public NukaBlend(IEventBus MOD_EVENT_BUS, ModContainer container)
    {
        MOD_EVENT_BUS.addListener(this::onCommonSetup);
    }

    private void onCommonSetup(final FMLCommonSetupEvent event)
    {
        // enqueueWork runs the registration on the main thread after the parallel setup phase
        // rather than on a worker thread.
        event.enqueueWork(Terrablender::register);
    }
}
