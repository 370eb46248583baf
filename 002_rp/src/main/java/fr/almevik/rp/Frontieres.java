package fr.almevik.rp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * L'ANNONCE D'ENTRÉE SUR UN TERRITOIRE.
 *
 * <p>Le nom de la ville s'affiche sur la barre d'action ; son règlement et
 * l'amende la plus lourde sont rappelés dans le chat.
 *
 * <p>Une même ville n'est annoncée qu'une fois tant que le joueur n'est pas
 * passé sur une autre.
 */
public final class Frontieres {

    /**
     * Last city announced to each player; the entry is removed by sorti and oublier.
     */
    private static final Map<UUID, String> DERNIER = new HashMap<>();

    private Frontieres() {
    }

    /** Appelé quand le joueur entre sur un chunk de la ville {@code ville}. */
    static void arriveeSur(ServerPlayer joueur, String ville) {
        // ville must not be null. The same city reached again without passing over another is not
        // announced again.
        if (ville.equals(DERNIER.get(joueur.getUUID()))) {
            return;
        }
        // Recorded before announcing, so a city that Clans.de does not know is still marked and
        // stays silent.
        DERNIER.put(joueur.getUUID(), ville);
        annoncer(joueur, ville);
    }

    static void sorti(UUID joueur) {
        DERNIER.remove(joueur);
    }

    private static void annoncer(ServerPlayer joueur, String clanId) {
        Clan clan = Clans.de(clanId);
        if (clan == null) {
            return;
        }
        List<Lois.Loi> lois = Lois.lois(clanId);
        // Chez soi, inutile de signaler l'absence de règlement.
        boolean sien = clanId.equals(Clans.duJoueur(joueur.getUUID()) == null
                ? null : Clans.duJoueur(joueur.getUUID()).id());

        // Le titre, bref, sur la barre d'action.
        joueur.displayClientMessage(Component.literal("— " + clan.nom()
                + " (" + clan.faction() + ") —").withStyle(ChatFormatting.GOLD), true);

        if (lois.isEmpty()) {
            joueur.sendSystemMessage(Component.literal(
                    "Tu entres sur le territoire de " + clan.nom()
                    + (sien ? "." : " — aucun règlement n'y est affiché."))
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        // L'amende la plus lourde prévue par le règlement.
        int pire = 0;
        for (Lois.Loi l : lois) {
            pire = Math.max(pire, l.amende());
        }
        joueur.sendSystemMessage(Component.literal(
                "Tu entres sur le territoire de " + clan.nom() + " : " + lois.size()
                + " article" + (lois.size() > 1 ? "s" : "") + " de règlement, jusqu'à "
                + pire + " capsules d'amende. Ici, on peut te verbaliser même si "
                + "tu n'es pas d'ici.").withStyle(ChatFormatting.YELLOW));
        joueur.sendSystemMessage(Component.literal(
                "  /rp lois — les lire").withStyle(ChatFormatting.GRAY));
    }

    static void oublier(UUID joueur) {
        DERNIER.remove(joueur);
    }
}
