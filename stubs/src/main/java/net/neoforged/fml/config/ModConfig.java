// Stand-in for NeoForge's ModConfig: only its Type, the kind of config a mod registers.
package net.neoforged.fml.config;

public final class ModConfig {

    /** SERVER: loaded with each world (the only kind the mods register). */
    public enum Type { SERVER }

    private ModConfig() {}
}
