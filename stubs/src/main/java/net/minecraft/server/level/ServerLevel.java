// Stand-in for Minecraft's ServerLevel: a level of the server (see Level for its state), with its players,
// structures, registries and the particles it sends.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level {

    /** A particle sent to a player. */
    public record SentParticle(ServerPlayer to, ParticleOptions options, double x, double y, double z, int count) {}

    private final MinecraftServer server;
    private final StructureManager structures = new StructureManager();
    /** The last 1000 particles sent, in order. */
    public final List<SentParticle> sentParticles = new ArrayList<>();

    /** The default biome is the plains of the server's biome registry (registered there if absent). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
        Registry<Biome> reg = server.registryAccess().registryOrThrow(Registries.BIOME);
        Biome plaines = reg.get(Biomes.PLAINS);
        defaultBiome = new Holder.Reference<>(Biomes.PLAINS,
                plaines != null ? plaines : Registry.register(reg, Biomes.PLAINS.location(), Biome.plains()));
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public RegistryAccess registryAccess() { return server.registryAccess(); }

    public StructureManager structureManager() { return structures; }

    public List<ServerPlayer> players() { return getEntitiesOfClass(ServerPlayer.class, AABB.INFINITE); }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) { return players().stream().filter(filter).toList(); }

    public Entity getEntity(UUID id) {
        for (Entity e : entities) if (!e.isRemoved() && e.level() == this && e.getUUID().equals(id)) return e;
        return null;
    }

    /** The entities in the level, as a copy. */
    public Iterable<Entity> getAllEntities() { return getEntitiesOfClass(Entity.class, AABB.INFINITE); }

    /** Whether the entities of the chunk are loaded (always, here). */
    public boolean areEntitiesLoaded(long chunk) { return true; }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer to, T options, boolean force, double x, double y, double z,
                                                         int count, double dx, double dy, double dz, double speed) {
        if (sentParticles.size() >= 1000) sentParticles.remove(0);
        sentParticles.add(new SentParticle(to, options, x, y, z, count));
        return true;
    }
}
