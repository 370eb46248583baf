// Stand-in for NeoForge's ServerLifecycleHooks: the running server.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {

    private static MinecraftServer courant;

    public static MinecraftServer getCurrentServer() { return courant; }

    /**
     * NeoForge sets the current server itself when a server starts.
     */
    public static void setCurrentServer(MinecraftServer serveur) { courant = serveur; }

    private ServerLifecycleHooks() {}
}
