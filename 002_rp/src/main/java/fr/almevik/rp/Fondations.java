package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * LES FONDATIONS DE VILLES APPROUVÉES SUR LE SITE.
 *
 * <p>Une fondation approuvée n'est conclue que lorsque son fondateur est en
 * ligne et peut payer le prix de fondation. Tant que ce n'est pas le cas,
 * l'entrée reste en attente et sera réessayée plus tard.
 */
@EventBusSubscriber(modid = "almevik")
public final class Fondations {
    public static final String FICHIER = "fondations.json";

    private static final int PERIODE = 5;
    private static int ticks = 0;

    private Fondations() {
    }

    @SubscribeEvent
    public static void aChaqueTick(ServerTickEvent.Post event) {
        // Processes pending foundations once every 100 server ticks, about every five seconds at
        // 20 ticks per second.
        if (++ticks < 100) {
            return;
        }
        ticks = 0;
        consommer(event.getServer());
    }

    /** Les fondations qui attendent encore leur fondateur sont reposées dans le dépôt. */
    public static synchronized void consommer(MinecraftServer serveur) {
        JsonObject depot = Fichiers.prendre(FICHIER);
        JsonElement liste = depot.get("fondations");
        if (liste == null || !liste.isJsonArray() || liste.getAsJsonArray().isEmpty()) {
            return;
        }
        JsonArray restantes = new JsonArray();
        int faites = 0;
        // Only entries for which creer returns false are put back. Completed, definitively
        // refused, non-object and unreadable entries are dropped.
        for (JsonElement e : liste.getAsJsonArray()) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject d = e.getAsJsonObject();
            try {
                if (!creer(serveur, d)) {
                    restantes.add(d);
                    continue;
                }
                faites++;
            } catch (RuntimeException ex) {
                // une fondation illisible ne doit pas bloquer les autres.
                AlmeVikRp.LOG.warn("fondation illisible — abandonnée", ex);
            }
        }
        // The file is rewritten only when something is left to retry.
        if (restantes.size() > 0) {
            Fichiers.reposer(FICHIER, "fondations", restantes);
        }
        if (faites > 0) {
            AlmeVikRp.LOG.info("{} ville(s) fondée(s) depuis le site", faites);
        }
    }

    /**
     * @return {@code true} si la fondation a abouti (ou ne peut plus aboutir,
     *         ce qu'il faut oublier), {@code false} si le fondateur n'est pas
     *         là ou ne peut pas encore la payer.
     */
    private static boolean creer(MinecraftServer serveur, JsonObject d) {
        UUID fondateur = uuid(texte(d, "fondateur"));
        String nom = texte(d, "nom");
        // A missing or malformed UUID, or a blank name, drops the entry for good.
        if (fondateur == null || nom.isBlank()) {
            AlmeVikRp.LOG.warn("fondation sans fondateur ni nom — abandonnée");
            return true;
        }

        ServerPlayer joueur = serveur.getPlayerList().getPlayer(fondateur);
        if (joueur == null) {
            // Retried at the next pass, every 100 ticks, as long as the entry is put back.
            return false; // il n'est pas encore là : on attendra sa connexion.
        }

        String faction = AlmeVikRp.Config.canonique(
                joueur.getData(AlmeVikRp.IDENTITE).faction());
        // canonique may give null. An unknown or non-confederate faction is a final refusal.
        if (faction == null || !Clans.confederee(faction)) {
            prevenir(joueur, "Ta demande de ville n'a pas pu aboutir : ta "
                    + "faction ne permet pas de fonder une communauté.", true);
            return true;
        }

        int prix = AlmeVikRp.Config.VILLE_COUT_FONDATION.get();
        // While the founder stays online without enough capsules, this message is repeated at each
        // pass.
        if (Capsules.compter(joueur) < prix) {
            prevenir(joueur, "Ta ville « " + nom + " » est approuvée, mais il te "
                    + "faut " + prix + " capsules pour la fonder. "
                    + "Tu en as " + Capsules.compter(joueur) + ".", true);
            return false; // s'il en a davantage plus tard, on réessaiera.
        }

        // Capsules are taken only after the city is actually founded, so a refusal costs nothing.
        String refus = Clans.fonder(faction, nom, fondateur);
        if (refus != null) {
            // Refus définitif : inutile de réessayer.
            prevenir(joueur, "Ta ville n'a pas pu être fondée : " + refus + ".", true);
            return true;
        }
        Capsules.retirer(joueur, prix, Capsules.Raison.TERRITOIRE);

        // Le régime choisi à la demande ; démocratie par défaut s'il n'y en a pas.
        Clan.Regime regime = Clan.Regime.parNom(texte(d, "regime"));
        // The city is looked up with the trimmed name. If it cannot be found, it keeps the regime
        // fonder gave it.
        Clan ville = Clans.de(Clan.identifiant(faction, nom.trim()));
        if (ville != null) {
            Clans.enregistrer(ville.avecRegime(regime == null
                    ? Clan.Regime.DEMOCRATIE : regime));
        }
        JournalClan.noter(Clan.identifiant(faction, nom.trim()), texte(d, "approuvee_par"),
                "staff", JournalClan.Categorie.MEMBRES,
                "ville fondée sur dossier — " + (regime == null
                        ? "démocratie" : regime.libelle), 0);
        // Only AUTOCRATIE makes the founder "chef"; every other regime says "maire".
        prevenir(joueur, "« " + nom.trim() + " » est fondée. Tu en es le "
                + (regime == Clan.Regime.AUTOCRATIE ? "chef" : "maire")
                + ". /clan revendiquer pour poser ton premier chunk.", false);
        return true;
    }

    private static void prevenir(ServerPlayer joueur, String texte, boolean mauvais) {
        joueur.sendSystemMessage(Component.literal(texte)
                .withStyle(mauvais ? ChatFormatting.RED : ChatFormatting.GREEN));
    }

    private static String texte(JsonObject o, String cle) {
        JsonElement e = o.get(cle);
        // Never returns null: a missing or non-primitive value gives an empty string, so callers
        // can use isBlank.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static UUID uuid(String v) {
        try {
            return v.isBlank() ? null : UUID.fromString(v);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
