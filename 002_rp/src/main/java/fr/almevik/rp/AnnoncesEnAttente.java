package fr.almevik.rp;

import java.util.ArrayList;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Range les annonces de clan déposées dans {@value #FICHIER} dans les
 * {@linkplain Clan#annonces() annonces du clan}.
 *
 * <p>Le dépôt a la forme {@code clan -> [ {texte, auteur, ecrite_le}, … ]}. Il est contrôlé toutes
 * les {@value #PERIODE} secondes depuis le tick serveur.
 *
 * <p>Le fichier est {@linkplain Fichiers#prendre pris} (lu puis effacé) : une annonce n'est rangée
 * qu'une fois.
 */
@EventBusSubscriber(modid = "almevik")
public final class AnnoncesEnAttente {

    public static final String FICHIER = "clans-annonces.json";

    /** Secondes entre deux contrôles du dépôt. */
    private static final int PERIODE = 10;

    /**
     * This counts server ticks since the last check of the drop file.
     */
    private static int ticks;

    private AnnoncesEnAttente() {
    }

    @SubscribeEvent
    public static void aChaqueTick(ServerTickEvent.Post event) {
        // At 20 ticks per second, 10 × 20 = 200 ticks is about 10 seconds.
        if (++ticks < PERIODE * 20) return;
        ticks = 0;
        consommer(event.getServer());
    }

    public static synchronized void consommer(MinecraftServer serveur) {
        // On prend (lecture + effacement) : une annonce ne se range qu'une fois.
        var depot = Fichiers.prendre(FICHIER);
        if (depot.isEmpty()) return;

        int rangees = 0;
        for (var e : depot.entrySet()) {
            var clan = Clans.de(e.getKey());
            // The file has already been taken, so entries skipped here are lost for good and only
            // logged.
            if (clan == null || !e.getValue().isJsonArray()) {
                AlmeVikRp.LOG.warn("annonces pour « {} » : faction inconnue ou format inattendu — ignorees", e.getKey());
                continue;
            }
            // Les annonces déposées s'ajoutent à celles que le clan a déjà.
            var toutes = new ArrayList<>(clan.annonces());
            for (var a : e.getValue().getAsJsonArray()) {
                if (!a.isJsonObject()) continue;
                var o = a.getAsJsonObject();
                try {
                    // Each announcement is parsed alone, so one without a "texte" field does not
                    // block the others.
                    toutes.add(new Clan.Annonce(
                            o.get("texte").getAsString(),
                            o.has("auteur") ? o.get("auteur").getAsString() : "",
                            o.has("ecrite_le") ? o.get("ecrite_le").getAsLong() : System.currentTimeMillis()));
                    rangees++;
                } catch (RuntimeException ignore) {
                    AlmeVikRp.LOG.warn("annonce illisible pour {} — ignoree", e.getKey());
                }
            }
            // The clan is saved even when none of its entries could be read.
            Clans.enregistrer(clan.avecAnnonces(toutes));
        }
        if (rangees > 0) AlmeVikRp.LOG.info("{} annonce(s) de clan rangee(s)", rangees);
    }
}
