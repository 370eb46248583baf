// Stand-in for Minecraft's Registry: values kept by id, in the order they were registered; a defaulted one (items, blocks...) answers its default for an unknown id or value.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {

    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaut;
    private final Map<ResourceLocation, T> valeurs = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> cles = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    /** {@code defaut}: the id answered for what is unknown (as Minecraft's DefaultedRegistry), or null. */
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaut) {
        this.key = key;
        this.defaut = defaut;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        V avant = registry.valeurs.put(id, value);
        if (avant != null) registry.cles.remove(avant);
        registry.cles.put(value, id);
        return value;
    }

    public T get(ResourceLocation id) {
        T v = id == null ? null : valeurs.get(id);
        return v != null || defaut == null ? v : valeurs.get(defaut);
    }

    public T get(ResourceKey<T> key) { return get(key.location()); }

    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(valeurs.get(id)); }

    public ResourceLocation getKey(T value) { return cles.getOrDefault(value, defaut); }

    public boolean containsKey(ResourceLocation id) { return valeurs.containsKey(id); }

    public Set<ResourceLocation> keySet() { return valeurs.keySet(); }
}
