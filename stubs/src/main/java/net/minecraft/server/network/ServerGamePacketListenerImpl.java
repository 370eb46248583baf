// Stand-in for Minecraft's player connection: only disconnecting is kept.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {

    private final ServerPlayer joueur;

    public ServerGamePacketListenerImpl(ServerPlayer joueur) { this.joueur = joueur; }

    /** Tells the player why, then has the server drop it. */
    public void disconnect(Component raison) {
        System.out.println("[" + joueur.getGameProfile().getName() + "] déconnecté : " + raison.getString());
        joueur.server.getPlayerList().remove(joueur);
    }
}
