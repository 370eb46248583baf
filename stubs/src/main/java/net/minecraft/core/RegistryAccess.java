// Stand-in for Minecraft's RegistryAccess: the server's data-driven registries, made empty on first use.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class RegistryAccess implements HolderLookup.Provider {

    private final Map<ResourceLocation, Registry<?>> registres = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<T>> cle) {
        return (Registry<T>) registres.computeIfAbsent(cle.location(), l -> new Registry<>(cle));
    }
}
