// Stand-in for Minecraft's MinecraftServer: players, levels, tick count, commands; ticking posts NeoForge's tick events.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Concrete, with a no-argument constructor; Minecraft's MinecraftServer is abstract and is built
 * by its host with its settings.
 */
public class MinecraftServer {

    private final PlayerList joueurs = new PlayerList(this);
    private final GameProfileCache profils = new GameProfileCache();
    private final Map<ResourceKey<Level>, ServerLevel> niveaux = new LinkedHashMap<>();
    private final Commands commandes = new Commands();
    private final RegistryAccess registres = new RegistryAccess();
    private final RecipeManager recettes = new RecipeManager();
    private int tickCount;

    public MinecraftServer() {
        // Only the overworld is created; Minecraft also creates the Nether and the End.
        niveaux.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public PlayerList getPlayerList() { return joueurs; }

    public GameProfileCache getProfileCache() { return profils; }

    public ServerLevel overworld() { return niveaux.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> cle) { return niveaux.get(cle); }

    public Iterable<ServerLevel> getAllLevels() { return niveaux.values(); }

    public Commands getCommands() { return commandes; }

    public RegistryAccess registryAccess() { return registres; }

    public RecipeManager getRecipeManager() { return recettes; }

    public int getTickCount() { return tickCount; }

    /** The console's source: permission level 4. */
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, null, 4); }

    /** One server tick: the events around it, each level's time, each player's tick. */
    public void tickServer() {
        // Takes no BooleanSupplier, unlike Minecraft's tickServer.
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel niveau : niveaux.values()) niveau.tick();
        for (ServerPlayer j : List.copyOf(joueurs.getPlayers())) {
            j.tickCount++;
            j.getStats().increment(j, Stats.CUSTOM.get(Stats.PLAY_TIME), 1);
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(j));
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(j));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
