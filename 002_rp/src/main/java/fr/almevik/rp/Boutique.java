package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Le pont boutique &rarr; monde.
 *
 * <p>Ce module lit les livraisons déposées dans {@link #DEPOT}, remet les objets aux joueurs en
 * ligne et écrit un verdict pour chaque livraison traitée dans {@link #RESULTATS}. Une livraison
 * dont le joueur est hors ligne reste en attente.
 *
 * <p>Une livraison dont l'identifiant ne correspond à rien dans le jeu sort en échec avec un
 * motif — jamais ignorée en silence.
 */
@EventBusSubscriber(modid = "almevik")
public final class Boutique {

    public static final String DEPOT = "boutique-livraisons.json";
    public static final String RESULTATS = "boutique-livraisons-resultats.json";

    /** Combien de verdicts gardés dans le fichier de résultats. */
    private static final int RESULTATS_GARDES = 200;

    private Boutique() {}

    /** Les livraisons sont lues toutes les dix secondes (200 ticks) ; le compteur part décalé. */
    private static int ticks = 13;

    @SubscribeEvent
    public static void aChaqueTick(ServerTickEvent.Post event) {
        if (++ticks < 200) return;
        ticks = 0;
        consommer(event.getServer());
    }

    /** Un identifiant d'objet vient d'un site : {@code namespace:chemin}, rien d'autre. */
    public static boolean identifiantValide(String id) {
        // Only lowercase is accepted, with exactly one colon. Slashes are allowed in the path but
        // not in the namespace. Null and empty strings are rejected.
        return id != null && id.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+");
    }

    static synchronized void consommer(MinecraftServer serveur) {
        var depot = Fichiers.prendre(DEPOT);
        var liste = depot.get("livraisons");
        // A missing, non-array or empty list ends the pass without writing any result.
        if (liste == null || !liste.isJsonArray() || liste.getAsJsonArray().isEmpty()) return;
        var restantes = new JsonArray();
        var verdicts = new java.util.ArrayList<JsonObject>();
        for (var e : liste.getAsJsonArray()) {
            // A non-object entry gets no verdict and is not kept among the pending ones.
            if (!e.isJsonObject()) continue;
            var l = e.getAsJsonObject();
            try {
                var v = livrer(serveur, l);
                if (v == null) {
                    restantes.add(l); // joueur hors-ligne : la demande attend sa connexion
                } else {
                    verdicts.add(v.json(l));
                }
            } catch (RuntimeException ex) {
                AlmeVikRp.LOG.warn("livraison de boutique illisible — refusee", ex);
                verdicts.add(new Verdict(false, "demande illisible").json(l));
            }
        }
        // Pending deliveries are written back only when at least one remains.
        if (!restantes.isEmpty()) Fichiers.reposer(DEPOT, "livraisons", restantes);
        if (verdicts.isEmpty()) return;
        publier(verdicts);
        AlmeVikRp.LOG.info("boutique : {} livraison(s) traitee(s), {} en attente",
                verdicts.size(), restantes.size());
    }

    /** Le verdict d'une livraison, tel qu'il est écrit dans le fichier de résultats. */
    private record Verdict(boolean ok, String motif) {
        JsonObject json(JsonObject l) {
            var o = new JsonObject();
            // A missing or non-text id or uuid is written as an empty string.
            o.addProperty("id", l.has("id") && l.get("id").isJsonPrimitive() ? l.get("id").getAsString() : "");
            o.addProperty("uuid", l.has("uuid") && l.get("uuid").isJsonPrimitive() ? l.get("uuid").getAsString() : "");
            o.addProperty("ok", ok);
            o.addProperty("motif", motif == null ? "" : motif);
            // Time is in milliseconds since the epoch.
            o.addProperty("quand", System.currentTimeMillis());
            return o;
        }
    }

    /** Une livraison → un objet au joueur, ou un verdict d'impossibilité. {@code null} joueur
     *  hors-ligne (on repousse). */
    private static Verdict livrer(MinecraftServer serveur, JsonObject l) {
        // A missing "item" gives "", which fails the check below.
        String id = l.has("item") ? l.get("item").getAsString() : "";
        if (!identifiantValide(id))
            return new Verdict(false, "identifiant d'objet invalide : " + id);
        var item = net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getOptional(net.minecraft.resources.ResourceLocation.parse(id));
        if (item.isEmpty())
            return new Verdict(false, "le jeu ne connaît pas l'objet " + id + " — version de NukaCraft ?");
        java.util.UUID qui;
        try {
            // A missing "uuid" makes get return null; the resulting exception is caught and turned
            // into a refusal.
            qui = java.util.UUID.fromString(l.get("uuid").getAsString());
        } catch (RuntimeException e) {
            return new Verdict(false, "joueur illisible");
        }
        var joueur = serveur.getPlayerList().getPlayer(qui);
        // The item is checked before the player, so an unknown item is refused even while its
        // buyer is offline.
        if (joueur == null) return null;
        // The quantity is clamped to 1..64: 0 or -5 gives 1, 100 gives 64. A missing quantity
        // gives 1.
        int quantite = l.has("quantite") ? Math.max(1, Math.min(64, l.get("quantite").getAsInt())) : 1;
        var pile = new net.minecraft.world.item.ItemStack(item.get(), quantite);
        // Whatever does not fit in the inventory is dropped at the player's feet.
        if (!joueur.getInventory().add(pile)) joueur.drop(pile, false);
        String nom = l.has("nom") ? l.get("nom").getAsString() : id;
        joueur.sendSystemMessage(net.minecraft.network.chat.Component
                .literal("Boutique : " + nom + (quantite > 1 ? " ×" + quantite : "") + " — merci d'avoir voté.")
                .withStyle(net.minecraft.ChatFormatting.GOLD));
        return new Verdict(true, "");
    }

    private static void publier(java.util.List<JsonObject> neufs) {
        var racine = Fichiers.lire(RESULTATS);
        var anciens = racine.has("resultats") && racine.get("resultats").isJsonArray()
                ? racine.getAsJsonArray("resultats") : new JsonArray();
        var tous = new JsonArray();
        anciens.forEach(tous::add);
        neufs.forEach(tous::add);
        while (tous.size() > RESULTATS_GARDES) tous.remove(0); // les plus vieux d'abord
        var sortie = new JsonObject();
        sortie.add("resultats", tous);
        Fichiers.ecrire(RESULTATS, sortie);
    }
}
