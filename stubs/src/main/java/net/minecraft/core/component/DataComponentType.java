// Stand-in for Minecraft's DataComponentType: a kind of item-stack component, known by its id, with how it is saved in a CompoundTag (none: not saved).
package net.minecraft.core.component;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;

public final class DataComponentType<T> {

    private static final Map<String, DataComponentType<?>> PAR_ID = new HashMap<>();

    private final String id;
    private final Function<T, CompoundTag> ecrire;
    private final Function<CompoundTag, T> lire;

    DataComponentType(String id, Function<T, CompoundTag> ecrire, Function<CompoundTag, T> lire) {
        this.id = id;
        this.ecrire = ecrire;
        this.lire = lire;
        PAR_ID.put(id, this);
    }

    /** The type saved under this id, or null. */
    public static DataComponentType<?> byId(String id) { return PAR_ID.get(id); }

    public String id() { return id; }

    /** The value as a tag, or null if this kind is not saved. */
    @SuppressWarnings("unchecked")
    public CompoundTag save(Object value) { return ecrire == null ? null : ecrire.apply((T) value); }

    public T load(CompoundTag tag) { return lire.apply(tag); }

    @Override public String toString() { return id; }
}
