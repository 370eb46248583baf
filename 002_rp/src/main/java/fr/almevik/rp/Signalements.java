package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

/**
 * Les problèmes rapportés sur le terrain, avec la position d'où ils sont
 * signalés.
 *
 * Un fichier à part (signalements.json). Les plus vieux partent quand la
 * liste est pleine, et chacun peut déposer un signalement toutes les trente
 * secondes.
 */
public final class Signalements {

    public static final String FICHIER = "signalements.json";
    static final int MAX = 500;
    /** Délai minimum entre deux signalements du même joueur. */
    static final long DELAI_MS = 30_000L;

    private static final Map<UUID, Long> DERNIER = new HashMap<>();

    private Signalements() {}

    /** Phrase propre : une ligne, sans codes de couleur ni caractères de contrôle, bornée. */
    public static String propre(String texte) {
        // Control characters and § become spaces, so colour codes never reach the file or chat.
        // The trim comes after the replacement, so removed characters at either end disappear.
        String t = texte == null ? "" : texte.replaceAll("[\\p{Cntrl}§]", " ").trim();
        // Truncation follows cleaning. A 450-character message keeps its first 400.
        return t.length() > 400 ? t.substring(0, 400) : t;
    }

    /**
     * Dépose un signalement avec la position du joueur.
     *
     * @return {@code null} si c'est noté, sinon le motif du refus
     */
    public static synchronized String deposer(ServerPlayer joueur, String texte) {
        String t = propre(texte);
        // A refusal here does not start the wait, because the timestamp is recorded only further
        // down.
        if (t.length() < 5) return "Dis-en un peu plus : /rp signaler <ce qui se passe>.";
        long maintenant = System.currentTimeMillis();
        Long dernier = DERNIER.get(joueur.getUUID());
        // The check is strict. With a previous report at t, a report at t+29 999 ms is refused and
        // one at t+30 000 ms is accepted.
        if (dernier != null && maintenant - dernier < DELAI_MS) {
            return "Le précédent est bien noté — attends une demi-minute pour le suivant.";
        }
        DERNIER.put(joueur.getUUID(), maintenant);
        JsonObject racine = Fichiers.lire(FICHIER);
        JsonElement liste = racine.get("signalements");
        JsonArray tous = liste != null && liste.isJsonArray() ? liste.getAsJsonArray() : new JsonArray();
        JsonObject s = new JsonObject();
        // The id combines the time in base 36 and the hex hash of the UUID. The delay rules out
        // two ids from one player in the same millisecond.
        s.addProperty("id", Long.toString(maintenant, 36) + "-"
                + Integer.toHexString(joueur.getUUID().hashCode()));
        s.addProperty("uuid", joueur.getUUID().toString());
        s.addProperty("pseudo", joueur.getGameProfile().getName());
        s.addProperty("texte", t);
        s.addProperty("x", joueur.getBlockX());
        s.addProperty("y", joueur.getBlockY());
        s.addProperty("z", joueur.getBlockZ());
        s.addProperty("dimension", joueur.level().dimension().location().toString());
        s.addProperty("version", ModList.get().getModContainerById("almevik")
                .map(m -> m.getModInfo().getVersion().toString()).orElse("?"));
        s.addProperty("quand", maintenant);
        tous.add(s);
        while (tous.size() > MAX) tous.remove(0);
        // The file is rewritten with only the "signalements" key. Any other top-level key read at
        // 171 is not kept.
        JsonObject neuf = new JsonObject();
        neuf.add("signalements", tous);
        Fichiers.ecrire(FICHIER, neuf);
        joueur.sendSystemMessage(Component.literal("Signalement noté, avec ta position ("
                + joueur.getBlockX() + ", " + joueur.getBlockY() + ", " + joueur.getBlockZ()
                + "). Merci — l'équipe le lit sur le site.").withStyle(ChatFormatting.GREEN));
        return null;
    }
}
