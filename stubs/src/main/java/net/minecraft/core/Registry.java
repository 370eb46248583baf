// Stand-in for Minecraft's Registry: values kept by id, in the order they were registered.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> valeurs = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        registry.valeurs.put(id, value);
        return value;
    }

    public T get(ResourceLocation id) { return valeurs.get(id); }

    public T get(ResourceKey<T> key) { return valeurs.get(key.location()); }

    public ResourceLocation getKey(T value) {
        for (Map.Entry<ResourceLocation, T> e : valeurs.entrySet())
            if (e.getValue() == value) return e.getKey();
        return null;
    }

    public boolean containsKey(ResourceLocation id) { return valeurs.containsKey(id); }

    public java.util.Set<ResourceLocation> keySet() { return valeurs.keySet(); }
}
