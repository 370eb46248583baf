// Stand-in for NeoForge's ModList: the loaded mods.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class ModList {

    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() { return INSTANCE; }

    /**
     * NeoForge's ModList has no such method; its loader fills the list.
     */
    public void add(ModContainer mod) { mods.put(mod.getModId(), mod); }

    public Optional<ModContainer> getModContainerById(String id) { return Optional.ofNullable(mods.get(id)); }

    public boolean isLoaded(String id) { return mods.containsKey(id); }

    public Iterable<ModContainer> getMods() { return mods.values(); }
}
