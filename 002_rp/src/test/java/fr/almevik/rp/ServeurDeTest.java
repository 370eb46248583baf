package fr.almevik.rp;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Le banc des tests : démarre le serveur de remplacement comme le fait la commande de démarrage, dans un
 * dossier de jeu temporaire, lui passe des lignes de console et lit ce que les joueurs ont reçu et ce que
 * les fichiers du mod contiennent. Un seul démarrage par JVM (Surefire en ouvre une par classe de test).
 */
public final class ServeurDeTest {

    private static MinecraftServer serveur;
    private static Path jeu;

    private ServeurDeTest() {}

    /** Démarre le serveur une fois ; les fichiers donnés (nom → contenu) sont posés avant, sous almevik/. */
    public static synchronized MinecraftServer demarrer(String... fichiers) {
        if (serveur != null) return serveur;
        try {
            jeu = Files.createTempDirectory("almevik-jeu");
            for (int i = 0; i + 1 < fichiers.length; i += 2) ecrire(fichiers[i], fichiers[i + 1]);
            serveur = Main.start(jeu);
            return serveur;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Une ligne de console (join, leave, op, NOM /commande, /commande, tick N…). */
    public static void ligne(String... lignes) {
        for (String l : lignes) Main.console(demarrer(), l);
    }

    /** L'identifiant que le serveur donne au joueur de ce nom (celui d'un joueur hors ligne). */
    public static String uuid(String nom) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + nom).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static ServerPlayer joueur(String nom) { return demarrer().getPlayerList().getPlayerByName(nom); }

    /** Les messages reçus par le joueur depuis le dernier appel, puis oubliés. */
    public static List<String> recus(String nom) {
        ServerPlayer j = joueur(nom);
        List<String> l = List.copyOf(j.messages);
        j.messages.clear();
        return l;
    }

    /** Les messages reçus, en un texte (une ligne par message). */
    public static String texte(String nom) { return String.join("\n", recus(nom)); }

    public static Path almevik(String nom) { return jeu.resolve("almevik").resolve(nom); }

    public static void ecrire(String nom, String contenu) {
        try {
            Path p = almevik(nom);
            Files.createDirectories(p.getParent());
            Files.writeString(p, contenu, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Le contenu JSON d'un fichier du mod, ou null s'il n'existe pas. */
    public static JsonElement lire(String nom) {
        try {
            Path p = almevik(nom);
            return Files.exists(p) ? JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
