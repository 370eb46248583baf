// Stand-in for the dedicated server's entry point (the host's part of the start): loads the mods found on the
// classpath as NeoForge does, posts the lifecycle events, then reads console lines until the input ends.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Main {

    private static final Logger LOG = LoggerFactory.getLogger("Serveur");

    public static void main(String[] args) throws Exception {
        // Only the first argument is read, as the game directory (the working directory when
        // absent); Minecraft's entry point parses named options with jopt-simple instead.
        MinecraftServer serveur = start(Path.of(args.length > 0 ? args[0] : "."));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Console lines are handled here on the main thread, and the server stops once input ends;
        // Minecraft's dedicated server reads the console on a separate thread and keeps running
        // when its input ends.
        for (String ligne; (ligne = console.readLine()) != null; ) console(serveur, ligne);
        stop(serveur);
    }

    /** Loads the mods in the game directory and starts the server, as the host does. */
    public static MinecraftServer start(Path gameDir) throws Exception {
        FMLPaths.GAMEDIR.set(gameDir);
        List<ModContainer> mods = new ArrayList<>();
        Enumeration<URL> tomls = Main.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) mods.add(charger(tomls.nextElement()));
        // One RegisterEvent per mod bus, built without naming a registry; NeoForge posts a
        // separate RegisterEvent for each registry.
        for (ModContainer mod : mods) mod.getEventBus().post(new RegisterEvent());
        // Posted to each mod bus in turn on this thread; NeoForge dispatches FMLCommonSetupEvent
        // to the mods in parallel.
        posterSurLesMods(mods, new FMLCommonSetupEvent()).runEnqueuedWork();
        posterSurLesMods(mods, new RegisterPayloadHandlersEvent());

        MinecraftServer serveur = new MinecraftServer();
        ServerLifecycleHooks.setCurrentServer(serveur);
        for (terrablender.api.Region region : terrablender.api.Regions.get(terrablender.api.RegionType.OVERWORLD))
            LOG.info("TerraBlender : région {} (poids {}), {} placements", region.getName(), region.getWeight(),
                    terrablender.api.Regions.place(region).size());
        com.gartevan.nukacraft.common.foundation.generation.registry.ModBiomes.enregistrer(
                serveur.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.BIOME));
        ModificateursDeBiome.appliquer(serveur);
        for (ModContainer mod : mods)
            for (ModConfigSpec spec : mod.configs) spec.charger(gameDir.resolve("world/serverconfig/" + mod.getModId() + "-server.toml"));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(serveur));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(serveur.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(serveur));
        LOG.info("Serveur prêt : {} mod(s) chargé(s)", mods.size());
        return serveur;
    }

    public static void stop(MinecraftServer serveur) {
        for (ServerPlayer j : List.copyOf(serveur.getPlayerList().getPlayers())) serveur.getPlayerList().remove(j);
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(serveur));
    }

    /**
     * One console line: {@code join NAME}, {@code leave NAME}, {@code op NAME}, {@code NAME /command},
     * {@code /command} (the console, permission 4), {@code tick N}, {@code close NAME} (closes NAME's open menu),
     * {@code kill VICTIM [KILLER]}, and the actions in the world (see {@link Actions}: break, place, use…).
     */
    public static void console(MinecraftServer serveur, String ligne) {
        String[] mots = ligne.trim().split("\\s+", 2);
        String reste = mots.length > 1 ? mots[1].trim() : "";
        var liste = serveur.getPlayerList();
        switch (mots[0]) {
            case "" -> { }
            case "join" -> {
                if (liste.getPlayerByName(reste) != null) return;
                UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + reste).getBytes(StandardCharsets.UTF_8));
                ServerPlayer revenant = liste.revenant(id);
                liste.placeNewPlayer(revenant != null ? revenant : new ServerPlayer(serveur, serveur.overworld(),
                        new GameProfile(id, reste), "/127.0.0.1:" + (50000 + liste.getPlayers().size())));
            }
            case "leave" -> { if (liste.getPlayerByName(reste) != null) liste.remove(liste.getPlayerByName(reste)); }
            case "op" -> {
                ServerPlayer j = liste.getPlayerByName(reste);
                if (j != null) liste.op(j.getGameProfile());
            }
            case "kill" -> {
                // kill VICTIM KILLER: KILLER kills VICTIM; the death as the host has it, then the respawn
                String[] noms = reste.split("\\s+");
                ServerPlayer victime = liste.getPlayerByName(noms[0]);
                if (victime == null) return;
                victime.die(new net.minecraft.world.damagesource.DamageSource(
                        noms.length > 1 ? liste.getPlayerByName(noms[1]) : null));
                if (victime.getHealth() <= 0) liste.respawn(victime, false);
            }
            case "set", "explode", "spawn", "structure", "break", "place", "use", "hit", "attack", "pickup", "put", "take", "craft", "hold" ->
                    Actions.faire(serveur, mots[0], reste);
            case "close" -> { if (liste.getPlayerByName(reste) != null) liste.getPlayerByName(reste).closeContainer(); }
            case "tick" -> {
                for (int i = Integer.parseInt(reste); i > 0; i--) serveur.tickServer();
            }
            default -> {
                if (mots[0].startsWith("/")) {
                    serveur.getCommands().performPrefixedCommand(serveur.createCommandSourceStack(), ligne.trim());
                    return;
                }
                ServerPlayer j = liste.getPlayerByName(mots[0]);
                if (j == null || !reste.startsWith("/")) {
                    System.out.println("? " + ligne);
                    return;
                }
                int niveau = liste.getPermissionLevel(j.getGameProfile());
                serveur.getCommands().performPrefixedCommand(new CommandSourceStack(serveur, j, niveau), reste);
            }
        }
    }

    private static <E extends Event> E posterSurLesMods(List<ModContainer> mods, E event) {
        for (ModContainer mod : mods) mod.getEventBus().post(event);
        return event;
    }

    /** Reads a mod's toml, constructs its @Mod class and registers its @EventBusSubscriber classes. */
    private static ModContainer charger(URL toml) throws Exception {
        String texte;
        try (var in = toml.openStream()) { texte = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        String modId = valeur(texte, "modId"), version = valeur(texte, "version");
        IEventBus busMod = BusBuilder.builder().build();
        ModContainer conteneur = new ModContainer(modId, version, busMod);
        ModList.get().add(conteneur);
        ClassLoader cl = Main.class.getClassLoader();
        List<Class<?>> abonnes = new ArrayList<>();
        Class<?> classeMod = null;
        for (String nom : classes(toml)) {
            Class<?> c = Class.forName(nom, false, cl);
            Mod m = c.getAnnotation(Mod.class);
            if (m != null && m.value().equals(modId)) classeMod = c;
            EventBusSubscriber a = c.getAnnotation(EventBusSubscriber.class);
            if (a != null && (a.modid().isEmpty() || a.modid().equals(modId))) abonnes.add(c);
            if (net.neoforged.neoforge.common.world.BiomeModifier.class.isAssignableFrom(c)) ModificateursDeBiome.CLASSES.add(c);
        }
        if (classeMod != null) construire(classeMod, busMod, conteneur);
        for (Class<?> c : abonnes)
            (c.getAnnotation(EventBusSubscriber.class).bus() == EventBusSubscriber.Bus.MOD ? busMod : NeoForge.EVENT_BUS).register(c);
        LOG.info("Mod {} {} : {} construit, {} abonné(s)", modId, version,
                classeMod == null ? "aucune classe @Mod" : classeMod.getSimpleName(), abonnes.size());
        return conteneur;
    }

    private static void construire(Class<?> classe, IEventBus bus, ModContainer conteneur) throws Exception {
        Constructor<?> k = classe.getConstructors()[0];
        Object[] args = Stream.of(k.getParameterTypes())
                .map(t -> t == IEventBus.class ? bus : t == ModContainer.class ? conteneur : null).toArray();
        k.newInstance(args);
    }

    private static String valeur(String toml, String cle) {
        Matcher m = Pattern.compile("(?m)^\\s*" + cle + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        return m.find() ? m.group(1) : "";
    }

    /** The names of the classes beside the toml, in its jar or its folder. */
    private static List<String> classes(URL toml) throws IOException {
        List<String> noms = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile();
            jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class") && !n.contains("-"))
                    .forEach(n -> noms.add(n.substring(0, n.length() - 6).replace('/', '.')));
        } else {
            Path racine = Path.of(toml.getPath().replace("%20", " ")).getParent().getParent();
            try (Stream<Path> s = Files.walk(racine)) {
                s.map(p -> racine.relativize(p).toString()).filter(n -> n.endsWith(".class") && !n.contains("-"))
                        .forEach(n -> noms.add(n.substring(0, n.length() - 6).replace(java.io.File.separatorChar, '.')));
            }
        }
        return noms;
    }
}
