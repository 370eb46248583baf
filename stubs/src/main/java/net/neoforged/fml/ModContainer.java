// Stand-in for NeoForge's ModContainer: a loaded mod's id, version, event bus and configs.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {

    private final String modId;
    private final ModInfo info;
    private final IEventBus bus;
    /** The SERVER configs registered, loaded by the server at start. */
    public final List<ModConfigSpec> configs = new ArrayList<>();

    public ModContainer(String modId, String version, IEventBus bus) {
        this.modId = modId;
        this.info = new ModInfo(version);
        this.bus = bus;
    }

    public String getModId() { return modId; }

    public ModInfo getModInfo() { return info; }

    public IEventBus getEventBus() { return bus; }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) { configs.add(spec); }

    /** The mod's metadata from its neoforge.mods.toml. */
    public record ModInfo(String version) {
        public Object getVersion() { return version; }
    }
}
