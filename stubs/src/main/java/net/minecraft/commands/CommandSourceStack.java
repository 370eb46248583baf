// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the console), with its permission level.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {

    private final MinecraftServer server;
    private final ServerPlayer joueur;
    private final int permission;

    public CommandSourceStack(MinecraftServer server, ServerPlayer joueur, int permission) {
        this.server = server;
        this.joueur = joueur;
        this.permission = permission;
    }

    public MinecraftServer getServer() { return server; }

    public ServerPlayer getPlayer() { return joueur; }

    public Entity getEntity() { return joueur; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (joueur == null) throw new CommandSyntaxException("A player is required to run this command here");
        return joueur;
    }

    public ServerLevel getLevel() { return joueur != null ? joueur.serverLevel() : server.overworld(); }

    public boolean isPlayer() { return joueur != null; }

    public boolean hasPermission(int niveau) { return permission >= niveau; }

    public String getTextName() { return joueur != null ? joueur.getGameProfile().getName() : "Server"; }

    /**
     * auxOps is ignored, so nothing is broadcast to operators, as Minecraft does when it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean auxOps) { envoyer(message.get()); }

    public void sendFailure(Component message) { envoyer(message); }

    public void sendSystemMessage(Component message) { envoyer(message); }

    private void envoyer(Component message) {
        if (joueur != null) joueur.sendSystemMessage(message);
        else System.out.println("[Server] " + message.getString());
    }
}
