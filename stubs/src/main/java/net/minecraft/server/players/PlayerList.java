// Stand-in for Minecraft's PlayerList: the connected players and the operators.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {

    private final MinecraftServer serveur;
    private final List<ServerPlayer> joueurs = new ArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();
    /** The players who left, by UUID: the host keeps their data for their next login (here in memory, for the run). */
    private final Map<UUID, ServerPlayer> partis = new HashMap<>();

    public PlayerList(MinecraftServer serveur) { this.serveur = serveur; }

    public List<ServerPlayer> getPlayers() { return joueurs; }

    public ServerPlayer getPlayer(UUID id) {
        return joueurs.stream().filter(j -> j.getUUID().equals(id)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String nom) {
        return joueurs.stream().filter(j -> j.getGameProfile().getName().equalsIgnoreCase(nom)).findFirst().orElse(null);
    }

    /** Host side: the player as it left, with all its data, back for a new login; null if it never came. */
    public ServerPlayer revenant(UUID id) {
        ServerPlayer j = partis.remove(id);
        if (j != null) j.revenir(false);
        return j;
    }

    /** Adds the player to the overworld, sends its name in the player list, and posts PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer joueur) {
        serveur.getProfileCache().add(joueur.getGameProfile());
        joueurs.add(joueur);
        joueur.serverLevel().addFreshEntity(joueur);
        joueur.refreshTabListName();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joueur));
    }

    /** Posts PlayerLoggedOutEvent, closes the open menu and takes the player out. */
    public void remove(ServerPlayer joueur) {
        if (!joueurs.contains(joueur)) return;
        joueur.closeContainer();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(joueur));
        joueurs.remove(joueur);
        joueur.discard();
        partis.put(joueur.getUUID(), joueur);
    }

    /** The dead player comes back at the world spawn with full health, keeping the attachments copied on death. */
    public ServerPlayer respawn(ServerPlayer mort, boolean finDuJeu) {
        mort.revenir(true);
        mort.setHealth(mort.getMaxHealth());
        mort.teleportTo(serveur.overworld(), 0, 0, 0, 0, 0);
        return mort;
    }

    public void op(GameProfile profil) { ops.put(profil.getId(), 4); }

    public boolean isOp(GameProfile profil) { return ops.containsKey(profil.getId()); }

    public int getPermissionLevel(GameProfile profil) { return ops.getOrDefault(profil.getId(), 0); }

    public void broadcastSystemMessage(Component message, boolean barreAction) {
        for (ServerPlayer j : List.copyOf(joueurs)) j.sendSystemMessage(message);
    }
}
