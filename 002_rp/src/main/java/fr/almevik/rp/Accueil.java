package fr.almevik.rp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Le guide du premier soir et le kit de départ.
 *
 * <p><b>Le guide</b> envoie des conseils dans le chat, un par minute ; {@code /rp aide} les
 * rejoue.</p>
 *
 * <p><b>Le kit</b> est donné une seule fois : les objets listés dans la configuration, et des
 * capsules versées par {@link Capsules}.</p>
 */
@EventBusSubscriber(modid = "almevik")
public final class Accueil {

    private Accueil() {
    }

    public static final String FICHIER = "accueil.json";

    /** Le guide : des conseils qui tiennent en une ligne de chat, dans l'esprit du Mojave. */
    public static final List<String> CONSEILS = List.of(
            "Un conseil toutes les minutes pendant cinq minutes, puis on te laisse. /rp aide les rejoue quand tu veux.",
            "Ta réputation se gagne sur le terrain : abattre des raiders et des goules te fait bien voir de la RNC et de la Légion. /rp reputation pour savoir où tu en es.",
            "Les marchands achètent ce que tu chasses — viande, cuir, ferraille, pièces de robot. Chaque bannière a le sien, avec un quota par jour. /rp capsules pour ta bourse.",
            "Voler coûte : la ville te recherche, et un coffre ou un champ défendu ne se prend pas. Sur terre libre, tout est permis — et c'est pareil pour toi.",
            "Vote pour le serveur depuis ton espace membre : des points de boutique et des capsules à chaque vote (/rp voter). Un souci ? /rp signaler <ce qui se passe>.");

    /** Un conseil toutes les minutes. */
    static final long ESPACEMENT_MS = 60_000L;

    /** Par joueur : {@code [étape suivante, prochain envoi en ms, kit donné (1) ou non (0)]}. */
    private static final Map<UUID, long[]> ETAPES = new LinkedHashMap<>();
    private static boolean charge = false;
    private static int ticks = 0;

    /* ----------------------------------------------------------------
       Le premier entrer en jeu
       ---------------------------------------------------------------- */

    @SubscribeEvent
    public static void aChaqueTick(ServerTickEvent.Post event) {
        // The reset to 3 means later runs come every 197 ticks, about ten seconds at 20 ticks per
        // second. A tip can arrive that much after its due time.
        if (++ticks < 200) return; // quelques secondes suffisent pour une minute qui déroule
        ticks = 3;
        MinecraftServer serveur = event.getServer();
        long maintenant = System.currentTimeMillis();
        // On relève sous verrou les joueurs à servir ; servir() relit leur étape et sauve.
        List<ServerPlayer> aServir = new ArrayList<>();
        // Due players are collected under the lock and messaged outside it. servir takes the lock
        // again and checks the step again before sending.
        synchronized (Accueil.class) {
            assurerCharge();
            for (ServerPlayer j : serveur.getPlayerList().getPlayers()) {
                long[] e = ETAPES.get(j.getUUID());
                // Only players that went through commencer have an entry. Anyone else gets no
                // tips.
                if (e != null && e[0] < CONSEILS.size() && maintenant >= e[1]) {
                    aServir.add(j);
                }
            }
        }
        for (ServerPlayer j : aServir) servir(j, maintenant);
    }

    /** Envoie le prochain conseil du joueur et programme le suivant ; l'étape est relue sous verrou. */
    private static synchronized void servir(ServerPlayer joueur, long maintenant) {
        long[] e = ETAPES.get(joueur.getUUID());
        if (e == null || e[0] >= CONSEILS.size()) return;
        joueur.sendSystemMessage(Component.literal("» " + CONSEILS.get((int) e[0]))
                .withStyle(ChatFormatting.GRAY));
        e[0]++;
        // The next tip is timed from this pass, not from the previous due time.
        e[1] = maintenant + ESPACEMENT_MS;
        sauver();
    }

    /**
     * Donne le kit s'il ne l'a jamais été, puis lance le guide s'il est activé et pas terminé ;
     * sinon le guide est marqué comme fini.
     */
    public static synchronized void commencer(ServerPlayer joueur) {
        assurerCharge();
        // A new player starts at step 0, with the first tip due at once and no kit given.
        long[] e = ETAPES.computeIfAbsent(joueur.getUUID(), k -> new long[]{0, 0, 0});
        // The kit flag is saved, so the kit is given once even across restarts.
        if (e[2] == 0) {
            donnerLeKit(joueur);
            e[2] = 1; // une seule fois
        }
        // A guide that stopped partway resumes at its saved step. With the guide disabled, the
        // player is marked as finished.
        if (AlmeVikRp.Config.ACCUEIL_GUIDE.get() && e[0] < CONSEILS.size()) {
            e[1] = 0; // premier conseil au prochain passage
        } else {
            e[0] = CONSEILS.size();
        }
        sauver();
    }

    /** {@code /rp aide} : le guide se rejoue en bloc, sans la ligne d'introduction. */
    public static void rejouer(ServerPlayer joueur) {
        joueur.sendSystemMessage(Component.literal("— Les conseils du premier soir —")
                .withStyle(ChatFormatting.GOLD));
        // Index 0 is the introduction tip, which is skipped here.
        for (int i = 1; i < CONSEILS.size(); i++) {
            joueur.sendSystemMessage(Component.literal("• " + CONSEILS.get(i))
                    .withStyle(ChatFormatting.GRAY));
        }
        joueur.sendSystemMessage(Component.literal("Le reste est sur le site : guide, système de jeu, règles.")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /* ----------------------------------------------------------------
       Le kit
       ---------------------------------------------------------------- */

    private static void donnerLeKit(ServerPlayer joueur) {
        int donnes = 0;
        for (String ligne : AlmeVikRp.Config.ACCUEIL_KIT.get()) {
            ItemStack pile = pile(ligne);
            if (pile.isEmpty()) {
                AlmeVikRp.LOG.warn("kit d'accueil : ligne illisible ou objet inconnu « {} »", ligne);
                continue;
            }
            // add() leaves whatever did not fit in the stack, and that remainder is dropped at the
            // player's feet.
            if (!joueur.getInventory().add(pile)) joueur.drop(pile, false); // plein : au sol, pas perdu
            // This counts kit lines, not items.
            donnes++;
        }
        int capsules = AlmeVikRp.Config.ACCUEIL_KIT_CAPSULES.get();
        // Capsules go to the account through Capsules, not into the inventory.
        if (capsules > 0) Capsules.verser(joueur, capsules, Capsules.Raison.ACCUEIL);
        if (donnes > 0 || capsules > 0) {
            joueur.sendSystemMessage(Component.literal("Un kit de départ t'attend dans l'inventaire"
                    + (capsules > 0 ? ", et " + capsules + " capsules en poche" : "")
                    + ". Ça ne va pas loin : le Mojave, lui, va loin.")
                    .withStyle(ChatFormatting.GREEN));
        }
    }

    // ----------------------------------------------------------------------------------------
    //  Le découpage d'une ligne de kit — « identifiant:quantité ».
    // ----------------------------------------------------------------------------------------

    /**
     * Découpe une ligne de kit en {@code [identifiant, quantité]}, ou {@code null} si elle est
     * illisible : l'identifiant doit garder son <code>:</code>, et la quantité n'est acceptée que
     * positive, plafonnée à 64.
     */
    public static String[] decouper(String ligne) {
        String l = ligne == null ? "" : ligne.trim();
        // The last colon splits the line, so the namespace colon stays in the id. Example:
        // "minecraft:bread:3" gives ["minecraft:bread", "3"].
        int i = l.lastIndexOf(':');
        if (i <= 0) return null;
        String id = l.substring(0, i);
        String n = l.substring(i + 1).trim();
        // Example: "bread:3" is rejected because the id has no colon. ":3" was already rejected
        // above.
        if (!id.contains(":") || n.isEmpty()) return null;
        try {
            int combien = Integer.parseInt(n);
            // Example: "minecraft:bread:100" gives "64", while "minecraft:bread:0" and "-2" give
            // null.
            return combien > 0 ? new String[] {id, String.valueOf(Math.min(combien, 64))} : null;
        } catch (NumberFormatException e) {
            return null; // quantité illisible
        }
    }

    /** La ligne de kit en pile, ou une pile vide si la ligne ou l'objet est inconnu. */
    private static ItemStack pile(String ligne) {
        String[] d = decouper(ligne);
        if (d == null) return ItemStack.EMPTY;
        ResourceLocation rl = ResourceLocation.tryParse(d[0]);
        if (rl == null) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.getOptional(rl).orElse(null);
        // d[1] came from decouper, so it always parses as an int from 1 to 64.
        return item == null ? ItemStack.EMPTY : new ItemStack(item, Integer.parseInt(d[1]));
    }

    /* ----------------------------------------------------------------
       Disque
       ---------------------------------------------------------------- */

    private static void assurerCharge() {
        if (!charge) charger();
    }

    /** Relit le fichier et remplace l'état en mémoire. */
    public static synchronized void charger() {
        ETAPES.clear();
        charge = true;
        JsonObject racine = Fichiers.lire(FICHIER);
        for (Map.Entry<String, JsonElement> e : racine.entrySet()) {
            try {
                JsonObject o = e.getValue().getAsJsonObject();
                ETAPES.put(UUID.fromString(e.getKey()), new long[]{
                        o.has("etape") ? o.get("etape").getAsLong() : 0,
                        o.has("prochain") ? o.get("prochain").getAsLong() : 0,
                        o.has("kit") && o.get("kit").getAsBoolean() ? 1 : 0
                });
            } catch (RuntimeException ignoree) {
                // Une entrée illisible est ignorée sans condamner les autres.
            }
        }
    }

    private static synchronized void sauver() {
        JsonObject racine = new JsonObject();
        for (Map.Entry<UUID, long[]> e : ETAPES.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("etape", e.getValue()[0]);
            o.addProperty("prochain", e.getValue()[1]);
            // The kit is stored as a boolean and read back as 1 or 0.
            o.addProperty("kit", e.getValue()[2] == 1);
            racine.add(e.getKey().toString(), o);
        }
        Fichiers.ecrire(FICHIER, racine);
    }
}
