// Stand-in for NeoForge's DeferredHolder: an entry of a DeferredRegister, known by id before it exists.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceLocation id;
    T valeur;

    DeferredHolder(ResourceLocation id) { this.id = id; }

    public ResourceLocation getId() { return id; }

    /** The entry; NeoForge refuses it before registration has run. */
    @Override
    public T get() {
        if (valeur == null) throw new IllegalStateException("Registry entry not present: " + id);
        return valeur;
    }
}
