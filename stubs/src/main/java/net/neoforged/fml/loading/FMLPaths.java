// Stand-in for NeoForge's FMLPaths: the game directory, set by the stand-in server.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private Path chemin = Path.of(".").toAbsolutePath().normalize();

    public Path get() { return chemin; }

    /** Set by the stand-in server at start. */
    public void set(Path chemin) { this.chemin = chemin.toAbsolutePath().normalize(); }
}
