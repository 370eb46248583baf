// Stand-in for NeoForge's loading of biome modifiers (the host's part): the JSON files found on the classpath under
// data/*/neoforge/biome_modifier/ are read plainly with gson (the stand-in's codecs are held, not run), each one
// becomes the record of the modifier class whose codec its "type" names, and the modifiers are applied to every
// biome of the server's biome registry through ModifiableBiomeInfo.applyBiomeModifications.
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ModificateursDeBiome {

    private static final Logger LOG = LoggerFactory.getLogger("Serveur");
    /** The classes of the loaded mods that are biome modifiers (their codec tells them apart). */
    static final List<Class<?>> CLASSES = new ArrayList<>();

    private ModificateursDeBiome() {}

    /** Reads the modifiers of the data packs and applies them to the server's biomes. */
    static void appliquer(MinecraftServer serveur) throws IOException {
        Registry<Biome> biomes = serveur.registryAccess().registryOrThrow(Registries.BIOME);
        List<BiomeModifier> modificateurs = new ArrayList<>();
        for (JsonObject o : fichiers()) {
            BiomeModifier m = construire(o, biomes);
            if (m != null) modificateurs.add(m);
        }
        for (ResourceLocation id : List.copyOf(biomes.keySet()))
            biomes.get(id).modifiableBiomeInfo().applyBiomeModifications(
                    new Holder.Reference<>(ResourceKey.create(Registries.BIOME, id), biomes.get(id)), modificateurs);
        LOG.info("{} modificateur(s) de biome appliqué(s) à {} biome(s)", modificateurs.size(), biomes.keySet().size());
    }

    /** The record whose codec is registered under the file's "type", its components read from the fields of the same name. */
    private static BiomeModifier construire(JsonObject o, Registry<Biome> biomes) {
        String type = o.get("type").getAsString();
        Object codec = NeoForgeRegistries.BIOME_MODIFIER_SERIALIZERS.get(ResourceLocation.parse(type));
        try {
            for (Class<?> c : CLASSES)
                for (Field f : c.getDeclaredFields())
                    if (Modifier.isStatic(f.getModifiers()) && c.isRecord() && codec != null && f.trySetAccessible() && f.get(null) == codec) {
                        RecordComponent[] rc = c.getRecordComponents();
                        Object[] args = new Object[rc.length];
                        for (int i = 0; i < rc.length; i++) args[i] = valeur(rc[i].getType(), o.get(rc[i].getName()), biomes);
                        return (BiomeModifier) c.getDeclaredConstructor(Stream.of(rc).map(RecordComponent::getType).toArray(Class[]::new)).newInstance(args);
                    }
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.warn("modificateur de biome {} illisible : {}", type, e.toString());
            return null;
        }
        LOG.warn("modificateur de biome de type inconnu : {}", type);
        return null;
    }

    /** A biome list (ids) or a list of spawn entries ({type, weight, minCount, maxCount}), as the codecs would read them. */
    private static Object valeur(Class<?> type, JsonElement e, Registry<Biome> biomes) {
        JsonArray a = e.getAsJsonArray();
        if (type == HolderSet.class) {
            List<Holder<Biome>> l = new ArrayList<>();
            for (JsonElement id : a) {
                ResourceLocation rl = ResourceLocation.parse(id.getAsString());
                if (!biomes.containsKey(rl)) throw new IllegalArgumentException("biome inconnu " + rl);
                l.add(new Holder.Reference<>(ResourceKey.create(Registries.BIOME, rl), biomes.get(rl)));
            }
            return HolderSet.direct(l);
        }
        List<MobSpawnSettings.SpawnerData> l = new ArrayList<>();
        for (JsonElement x : a) {
            JsonObject s = x.getAsJsonObject();
            EntityType<?> t = EntityType.byString(s.get("type").getAsString())
                    .orElseThrow(() -> new IllegalArgumentException("entité inconnue " + s.get("type")));
            l.add(new MobSpawnSettings.SpawnerData(t, s.get("weight").getAsInt(), s.get("minCount").getAsInt(), s.get("maxCount").getAsInt()));
        }
        return l;
    }

    /** The biome modifier files of the classpath (in jars or folders). */
    private static List<JsonObject> fichiers() throws IOException {
        List<JsonObject> l = new ArrayList<>();
        Enumeration<URL> racines = Main.class.getClassLoader().getResources("data");
        while (racines.hasMoreElements()) {
            URL u = racines.nextElement();
            List<String> textes = new ArrayList<>();
            if (u.getProtocol().equals("jar")) {
                var jar = ((JarURLConnection) u.openConnection()).getJarFile();
                for (var en : java.util.Collections.list(jar.entries()))
                    if (en.getName().matches("data/[^/]+/neoforge/biome_modifier/.+\\.json"))
                        try (var in = jar.getInputStream(en)) { textes.add(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
            } else {
                Path data = Path.of(u.getPath().replace("%20", " "));
                try (Stream<Path> s = Files.walk(data)) {
                    for (Path p : s.filter(p -> data.relativize(p).toString().replace('\\', '/').matches("[^/]+/neoforge/biome_modifier/.+\\.json")).toList())
                        textes.add(Files.readString(p, StandardCharsets.UTF_8));
                }
            }
            for (String t : textes) l.add(JsonParser.parseString(t).getAsJsonObject());
        }
        return l;
    }
}
