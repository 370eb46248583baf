/*
 * Names the data files and provides the read, write and take routines over them. lire treats an
 * unreadable file as an empty object after moving it aside under a timestamped name, and ecrire
 * writes to a .tmp sibling before moving it over the target. prendre takes a whole drop file by
 * first renaming it to .en-cours, so entries added afterwards go to a fresh file, and it merges in
 * any leftover from an interrupted take. reposer puts unprocessed entries back at the front of an
 * array.
 */
package fr.almevik.rp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

/**
 * JSON files in the almevik folder under the game directory.
 */
public final class Fichiers {
    private Fichiers() {}

    public static final String FICHES = "fiches.json";
    public static final String ACCES = "acces.json";
    public static final String ADHERENTS = "adherents.json";
    public static final String IPS_EN_ATTENTE = "ips-en-attente.json";
    public static final String ETATS = "etats.json";
    public static final String PERKS = "perks.json";

    /**
     * Pretty printing only affects the layout of the written files.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * The folder is resolved and created on each call; a failed creation is logged and the path is
     * still returned, so the following file operation fails instead.
     */
    public static Path dossier() {
        Path d = FMLPaths.GAMEDIR.get().resolve("almevik");
        try {
            Files.createDirectories(d);
        } catch (IOException e) {
            AlmeVikRp.LOG.error("Impossible de creer {}", d, e);
        }
        return d;
    }

    /**
     * Takes and empties a drop file: the result holds what the file contained, and the file is
     * gone afterwards. Example: a leftover of {a:[1]} and a new file of {a:[2], b:3} give
     * {a:[1,2], b:3}.
     */
    public static JsonObject prendre(String nom) {
        Path depot = dossier().resolve(nom);
        Path enCours = dossier().resolve(nom + ".en-cours");
        JsonObject reste = new JsonObject();

        // Un fichier en cours restant d'une prise interrompue est récupéré d'abord.
        if (Files.exists(enCours)) {
            reste = lireChemin(enCours, nom + ".en-cours");
            // The leftover is deleted before the new file is moved onto the same name, so from
            // here its contents exist only in memory.
            supprimer(enCours);
        }

        if (!Files.exists(depot)) return reste;
        try {
            // The move is atomic where the file system allows it, with a plain move as fallback;
            // if moving fails, the drop file stays in place for a later take and only the leftover
            // is returned.
            Files.move(depot, enCours, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            try {
                Files.move(depot, enCours, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException x) {
                return reste;
            }
        } catch (IOException e) {
            return reste;
        }

        // If the taken file is unreadable, lireChemin moves it aside and it adds nothing to the
        // result.
        JsonObject pris = lireChemin(enCours, nom);
        supprimer(enCours);

        return fusionner(reste, pris);
    }

    // Les tableaux présents sous la même clé dans les deux objets sont concaténés.
    private static JsonObject fusionner(JsonObject a, JsonObject b) {
        // When one side is empty, the other object itself is returned rather than a copy.
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;

        JsonObject sortie = new JsonObject();
        for (Map.Entry<String, JsonElement> e : a.entrySet()) {
            sortie.add(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            JsonElement deja = sortie.get(e.getKey());
            if (deja != null && deja.isJsonArray() && e.getValue().isJsonArray()) {
                JsonArray fusion = new JsonArray();
                fusion.addAll(deja.getAsJsonArray());
                fusion.addAll(e.getValue().getAsJsonArray());
                sortie.add(e.getKey(), fusion);
                continue;
            }
            // For any other key present in both objects, b's value wins.
            sortie.add(e.getKey(), e.getValue());
        }
        return sortie;
    }

    private static void supprimer(Path f) {
        try {
            Files.deleteIfExists(f);
        } catch (IOException e) {
            AlmeVikRp.LOG.warn("{} n'a pas pu etre efface", f.getFileName(), e);
        }
    }

    /**
     * Works like lire, but on a path known to exist; nom is used only in log messages and in the
     * name of the set-aside copy.
     */
    private static JsonObject lireChemin(Path f, String nom) {
        try {
            try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                JsonObject o = GSON.fromJson(r, JsonObject.class);
                // Gson returns null for empty input, which is treated here as an empty object.
                return o != null ? o : new JsonObject();
            }
        } catch (IOException | JsonSyntaxException e) {
            AlmeVikRp.LOG.error("{} illisible — mis de cote, traite comme vide", nom, e);
            mettreDeCote(f, nom);
            return new JsonObject();
        }
    }

    public static JsonObject lire(String nom) {
        Path f = dossier().resolve(nom);
        // A missing file reads as an empty object and is not created.
        if (!Files.exists(f)) return new JsonObject();
        try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
            JsonObject o = GSON.fromJson(r, JsonObject.class);
            return o != null ? o : new JsonObject();
        } catch (IOException | JsonSyntaxException e) {
            AlmeVikRp.LOG.error("{} illisible — mis de cote, traite comme vide", nom, e);
            mettreDeCote(f, nom);
            return new JsonObject();
        }
    }

    private static void mettreDeCote(Path f, String nom) {
        // The name gets the current time in milliseconds as a suffix.
        Path gardé = f.resolveSibling(nom + ".corrompu-" + System.currentTimeMillis());
        try {
            // The plain move fails if the target already exists; on failure the bad file stays
            // where it is, and the next ecrire on that name replaces it.
            Files.move(f, gardé);
            AlmeVikRp.LOG.error("copie conservee : {}", gardé.getFileName());
        } catch (IOException e) {
            AlmeVikRp.LOG.error("IMPOSSIBLE DE METTRE {} DE COTE : la prochaine sauvegarde l'ecrasera."
                    + " Arrete le serveur et copie le fichier avant toute chose.", nom, e);
        }
    }

    // Remet les entrées non traitées en tête du tableau stocké sous la clé.
    public static synchronized void reposer(String nom, String cle, JsonArray restantes) {
        if (restantes == null || restantes.isEmpty()) return;

        JsonObject courant = lire(nom);
        JsonArray fusion = new JsonArray();
        fusion.addAll(restantes);

        JsonElement deja = courant.get(cle);
        if (deja != null && deja.isJsonArray()) fusion.addAll(deja.getAsJsonArray());

        JsonObject sortie = new JsonObject();
        for (Map.Entry<String, JsonElement> e : courant.entrySet()) {
            // The key is dropped here and re-added below, so it ends up last in the written
            // object.
            if (!e.getKey().equals(cle)) sortie.add(e.getKey(), e.getValue());
        }
        sortie.add(cle, fusion);
        ecrire(nom, sortie);
    }

    public static void ecrire(String nom, JsonObject contenu) {
        Path cible = dossier().resolve(nom);
        // Writing to a sibling .tmp and then moving it means a failed write leaves the previous
        // file intact; errors are logged, not thrown.
        Path temp = cible.resolveSibling(nom + ".tmp");
        try {
            try (Writer w = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(contenu, w);
            }
            try {
                Files.move(temp, cible, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, cible, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            AlmeVikRp.LOG.error("Ecriture de {} impossible", nom, e);
        }
    }
}
