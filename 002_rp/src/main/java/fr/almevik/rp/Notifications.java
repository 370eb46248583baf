package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Les nouvelles qui arrivent quand tu n'es pas là : une petite boîte par joueur, résumée à la connexion et
 * sauvegardée dans un fichier. Les entrées trop vieilles ou en trop se perdent.
 */
public final class Notifications {
    public static final String FICHIER = "notifications.json";

    /** Le genre d'une nouvelle, avec sa couleur. */
    public enum Genre {
        ARGENT("argent", ChatFormatting.GOLD),
        CLAN("clan", ChatFormatting.AQUA),
        SCRUTIN("scrutin", ChatFormatting.YELLOW),
        GUERRE("guerre", ChatFormatting.RED),
        JUSTICE("justice", ChatFormatting.LIGHT_PURPLE);

        public final String cle;
        public final ChatFormatting couleur;

        Genre(String cle, ChatFormatting couleur) {
            this.cle = cle;
            this.couleur = couleur;
        }

        static Genre parCle(String c) {
            for (Genre g : values()) {
                if (g.cle.equals(c)) return g;
            }
            // Unknown keys fall back to CLAN, so an entry with a bad genre still loads.
            return CLAN;
        }
    }

    /** Une entrée de la boîte. */
    public record Message(long quand, Genre genre, String texte) {
    }

    /** uuid → entrées, dans l'ordre d'arrivée. */
    private static final Map<UUID, List<Message>> BOITES = new LinkedHashMap<>();
    /**
     * Loading is lazy. The first call that needs the boxes reads the file once, and charger() can
     * reload it later.
     */
    private static boolean charge = false;

    private Notifications() {
    }

    // --- Déposer ---

    /** Glisse une nouvelle dans la boîte d'un joueur ; s'il est en ligne, il la reçoit aussi tout de suite. */
    public static synchronized void a(MinecraftServer serveur, UUID qui, Genre genre, String texte) {
        if (qui == null || texte == null || texte.isBlank()) return;
        assurerCharge();
        // Copy into a mutable list: the default List.of() cannot take add().
        List<Message> boite = new ArrayList<>(BOITES.getOrDefault(qui, List.of()));
        boite.add(new Message(System.currentTimeMillis(), genre, texte));
        // Pruning runs on every deposit, so a box never stores more than NOTIFS_MAX entries.
        elaguer(boite);
        BOITES.put(qui, boite);
        // The whole file is rewritten on each deposit, for every player.
        sauver();
        if (serveur != null) {
            ServerPlayer en_ligne = serveur.getPlayerList().getPlayer(qui);
            // An online player gets it now and it is still stored, so it shows again at the next
            // login until the box is emptied.
            if (en_ligne != null) en_ligne.sendSystemMessage(Component.literal(texte).withStyle(genre.couleur));
        }
    }

    /** Prévient chacun des membres du clan, sans message immédiat à ceux qui sont en ligne. */
    public static void auClan(Clan clan, Genre genre, String texte) {
        // A null server means nobody gets an immediate chat message.
        auClan(null, clan, genre, texte, null);
    }

    /** Prévient chacun des membres du clan, sauf {@code saufLui}. */
    public static synchronized void auClan(
            MinecraftServer serveur, Clan clan, Genre genre, String texte, UUID saufLui) {
        if (clan == null) return;
        for (UUID u : clan.tousLesMembres()) {
            // With a null saufLui, equals() is always false, so every member is notified.
            if (!u.equals(saufLui)) a(serveur, u, genre, texte);
        }
    }

    /** Prévient chacun des clans de la bannière. */
    public static synchronized void aLaBanniere(
            MinecraftServer serveur, String faction, Genre genre, String texte) {
        for (Clan c : Clans.tousDe(faction)) {
            auClan(serveur, c, genre, texte, null);
        }
    }

    // --- Lire ---

    public static synchronized List<Message> pour(UUID qui) {
        assurerCharge();
        // Returns a copy, so callers cannot change the stored box.
        return new ArrayList<>(BOITES.getOrDefault(qui, List.of()));
    }

    public static synchronized int combien(UUID qui) {
        assurerCharge();
        return BOITES.getOrDefault(qui, List.of()).size();
    }

    /** Vide la boîte d'un joueur — après l'avoir lue. */
    public static synchronized void vider(UUID qui) {
        assurerCharge();
        // Writes only if the player had a box.
        if (BOITES.remove(qui) != null) sauver();
    }

    /**
     * À la connexion : un résumé, pas une salve. Dis le nombre, montre les dernières entrées — le reste se
     * lit avec /rp messages.
     */
    public static synchronized void aLaConnexion(ServerPlayer joueur) {
        assurerCharge();
        List<Message> boite = BOITES.get(joueur.getUUID());
        if (boite == null || boite.isEmpty()) return;
        joueur.sendSystemMessage(Component.literal("— " + boite.size() + " chose(s) se sont passées en ton absence —")
                .withStyle(ChatFormatting.GOLD));
        // Shows the last three entries. With 7 entries, depuis = 4: entries 4–6 are shown and "4
        // autre(s)" is announced.
        int depuis = Math.max(0, boite.size() - 3);
        for (int i = depuis; i < boite.size(); i++) {
            Message m = boite.get(i);
            joueur.sendSystemMessage(Component.literal("  " + m.texte()).withStyle(m.genre().couleur));
        }
        if (depuis > 0) {
            joueur.sendSystemMessage(Component.literal("  … et " + depuis + " autre(s) — /rp messages")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            joueur.sendSystemMessage(Component.literal("  /rp messages pour les relire, /rp messages vider")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    // --- Persistance ---

    private static void elaguer(List<Message> boite) {
        // The L makes the product a long. 30 days is 2 592 000 000 ms, which would overflow an
        // int.
        long limite = System.currentTimeMillis() - AlmeVikRp.Config.NOTIFS_JOURS.get() * 86_400_000L;
        boite.removeIf(m -> m.quand() < limite);
        // The list is in arrival order, so the oldest entries are dropped first. A maximum of 0
        // empties the box.
        int max = AlmeVikRp.Config.NOTIFS_MAX.get();
        while (boite.size() > max) boite.remove(0);
    }

    private static void assurerCharge() {
        if (!charge) charger();
    }

    public static synchronized void charger() {
        BOITES.clear();
        // Set before reading, so a failed or partial read is not retried on every call.
        charge = true;
        JsonObject racine = Fichiers.lire(FICHIER);
        for (Map.Entry<String, JsonElement> e : racine.entrySet()) {
            // One bad entry, such as a malformed UUID key or a missing field, drops only that
            // player's box. The others still load.
            try {
                List<Message> boite = new ArrayList<>();
                for (JsonElement x : e.getValue().getAsJsonArray()) {
                    JsonObject o = x.getAsJsonObject();
                    boite.add(
                            new Message(
                                    o.get("quand").getAsLong(),
                                    Genre.parCle(o.get("genre").getAsString()),
                                    o.get("texte").getAsString()));
                }
                // On écarte tout de suite les entrées trop vieilles.
                elaguer(boite);
                // Boxes that pruning emptied are not kept.
                if (!boite.isEmpty()) BOITES.put(UUID.fromString(e.getKey()), boite);
            } catch (RuntimeException ignore) {
            }
        }
    }

    /**
     * Entries pruned at load reach disk only at the next save.
     */
    private static synchronized void sauver() {
        JsonObject racine = new JsonObject();
        BOITES.forEach(
                (u, boite) -> {
                    JsonArray a = new JsonArray();
                    for (Message m : boite) {
                        JsonObject o = new JsonObject();
                        o.addProperty("quand", m.quand());
                        o.addProperty("genre", m.genre().cle);
                        o.addProperty("texte", m.texte());
                        a.add(o);
                    }
                    racine.add(u.toString(), a);
                });
        Fichiers.ecrire(FICHIER, racine);
    }
}
