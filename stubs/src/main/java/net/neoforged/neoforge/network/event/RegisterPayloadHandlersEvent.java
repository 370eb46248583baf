// Stand-in for NeoForge's RegisterPayloadHandlersEvent (mod bus): the mods declare their network channels, each
// under a version; the host keeps channel -> version.
package net.neoforged.neoforge.network.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    private final Map<ResourceLocation, String> canaux = new LinkedHashMap<>();

    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(version, canaux); }

    /** Host side: every channel registered, with its version. */
    public Map<ResourceLocation, String> canaux() { return canaux; }
}
