// Stand-in for Minecraft's profile cache: the profiles of every player seen during the run.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {

    private final Map<UUID, GameProfile> profils = new LinkedHashMap<>();

    public void add(GameProfile profil) { profils.put(profil.getId(), profil); }

    public Optional<GameProfile> get(UUID id) { return Optional.ofNullable(profils.get(id)); }

    public Optional<GameProfile> get(String nom) {
        return profils.values().stream().filter(p -> p.getName().equalsIgnoreCase(nom)).findFirst();
    }
}
