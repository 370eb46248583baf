/*
 * Runs the login sequence and clears per-session state on logout. It also adds the faction to the
 * tab-list name. At login, an access check runs first and can disconnect the player before any of
 * the collections, payouts, reminders or reputation penalties are applied. Next, the carried
 * faction is aligned with the player's current clan, and the greeting is chosen from whether a
 * pending character sheet was just applied. At logout, each module drops its state for the player
 * before the defences are recalculated without him.
 */
package fr.almevik.rp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Bienvenue a la connexion, et ce qui ne vit que le temps d'une session. */
@EventBusSubscriber(modid = "almevik")
public final class EvenementsJoueur {

    private EvenementsJoueur() {}

    @SubscribeEvent
    public static void aLaConnexion(final PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer joueur)) return;

        // Read before the access check because both the refusal text and the character-creation
        // link use it.
        String url = AlmeVikRp.Config.URL_SITE.get();
        // Une adresse inconnue refuse la connexion avant tout le reste.
        if (ControleAcces.verifier(joueur) == ControleAcces.Verdict.ADRESSE_INCONNUE) {
            String ip = ControleAcces.adresse(joueur);
            joueur.connection.disconnect(net.minecraft.network.chat.Component.literal(
                    "Connexion depuis une adresse inconnue\n\n"
                  + "Adresse : " + ip + "\n\n"
                  + "Elle a ete signalee aux administrateurs.\n"
                  + "Fais-la approuver sur " + url + "\n"
                  + "puis reconnecte-toi."));
            // Returning here skips every later step, so a refused player is neither charged nor
            // paid.
            return;
        }

        Clans.marquerPresence(joueur.getUUID());
        ProtectionBlocs.recalculerDefenses(joueur.getServer());
        Loyers.percevoir(joueur);
        Indemnites.verser(joueur);
        Conseil.verserALaConnexion(joueur);
        // This reminder runs before the faction sync below. The bank-council eligibility check
        // therefore sees the faction as it was carried at login.
        rappelerLesScrutins(joueur);
        Votes.aLaConnexion(joueur);
        Votes.rappeler(joueur);
        rappelerLesVotes(joueur);
        rappelerLesAptitudes(joueur);

        Notifications.aLaConnexion(joueur);

        Cotisations.percevoir(joueur);

        Banque.preleverALaConnexion(joueur);

        appliquerPenalites(joueur);

        // A true result means a pending character sheet was applied during this login. That result
        // later selects the first-time welcome.
        boolean appliquee = FichesEnAttente.appliquer(joueur);

        // La faction portee suit celle du clan actuel.
        Clan mien = Clans.duJoueur(joueur.getUUID());
        if (mien != null) {
            Identite portee = joueur.getData(AlmeVikRp.IDENTITE);
            // The comparison ignores case, so a faction that differs only in letter case is left
            // untouched.
            if (!mien.faction().equalsIgnoreCase(portee.faction())) {
                joueur.setData(AlmeVikRp.IDENTITE, portee.avecFaction(mien.faction()));
            }
        } else {
            // Plus de clan : la faction portee est effacee.
            Identite portee = joueur.getData(AlmeVikRp.IDENTITE);
            if (!portee.faction().isBlank()) {
                joueur.setData(AlmeVikRp.IDENTITE, portee.avecFaction(""));
            }
        }

        // Read again here because the steps above may have replaced the stored identity.
        Identite id = joueur.getData(AlmeVikRp.IDENTITE);
        if (appliquee) {
            joueur.sendSystemMessage(Component.literal("Bienvenue dans le Mojave, " + id.nom() + ".")
                    .withStyle(ChatFormatting.GREEN));
            // The reminder about SPECIAL stats only follows the first-time welcome.
            if (id.specialAttribue()) {
                joueur.sendSystemMessage(Component.literal("Tes SPECIAL sont attribues — verifie ton Pip-Boy.")
                        .withStyle(ChatFormatting.GRAY));
            }
            Accueil.commencer(joueur);
        } else if (id.existe()) {
            joueur.sendSystemMessage(Component.literal("Bon retour, " + id.nom() + ".")
                    .withStyle(ChatFormatting.GREEN));
        } else if (AlmeVikRp.Config.MESSAGE_ACCUEIL.get()) {
            joueur.sendSystemMessage(Component.literal("Tu n'as pas encore de personnage.")
                    .withStyle(ChatFormatting.GOLD));
            // The whole line is clickable and opens the site address in the client.
            joueur.sendSystemMessage(Component.literal("Cree-le ici : " + url)
                    .withStyle(s -> s.withColor(ChatFormatting.AQUA).withUnderlined(true)
                            .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url))));
        }
    }

    /** Applique les penalites de reputation dues pendant l'absence du joueur. */
    private static void appliquerPenalites(final ServerPlayer joueur) {
        // Each key is the party the reputation is held with, and each value is the points lost.
        // For example, 15 becomes an adjustment of -15 and a red message showing −15.
        Map<String, Integer> dues = Clans.prendrePenalites(joueur.getUUID());
        for (Map.Entry<String, Integer> e : dues.entrySet()) {
            int applique = e.getValue();
            Reputation.ajuster(joueur, e.getKey(), -applique);
            joueur.sendSystemMessage(Component.literal(
                    "En ton absence : \u2212" + applique + " de r\u00e9putation aupr\u00e8s de " + e.getKey() + ".")
                    .withStyle(ChatFormatting.RED));
        }
    }

    /** Rappelle les points d'aptitude encore a depenser. */
    private static void rappelerLesAptitudes(final ServerPlayer joueur) {
        int points = PontNukaCraft.lirePointsDisponibles(joueur);
        // Zero or negative points give no reminder. Exactly 1 point drops the plural s.
        if (points <= 0) return;
        joueur.sendSystemMessage(Component.literal("Tu as " + points + " point"
                + (points > 1 ? "s" : "") + " d'aptitude à dépenser — Pip-Boy, onglet STAT. /rp aptitudes")
                .withStyle(ChatFormatting.YELLOW));
    }

    /** Rappelle les listes de vote sur lesquelles le joueur peut voter. */
    private static void rappelerLesVotes(final ServerPlayer joueur) {
        var listes = new ArrayList<String>();
        // The configured names are copied into a list so they can be passed to Votes.disponibles.
        for (String s : AlmeVikRp.Config.VOTE_LISTES.get()) listes.add(s);
        // Nothing is sent if no list is configured or if none is currently open to this player.
        if (listes.isEmpty()) return;
        List<String> prets = Votes.disponibles(joueur.getUUID(), listes);
        if (prets.isEmpty()) return;
        joueur.sendSystemMessage(Component.literal("Tu peux voter sur "
                + String.join(", ", prets) + " — " + AlmeVikRp.Config.VOTE_RECOMPENSE.get()
                + " capsules par vote. /rp voter").withStyle(ChatFormatting.YELLOW));
    }

    /** Rappelle l'election du clan et celle du conseil de la banque si le joueur n'a pas vote. */
    private static void rappelerLesScrutins(final ServerPlayer joueur) {
        UUID id = joueur.getUUID();

        Clan clan = Clans.duJoueur(id);
        if (clan != null) {
            Elections.Scrutin s = Elections.enCours(clan.id());
            // A player counts as having voted when his UUID is a key in the ballot's vote map.
            if (s != null && !s.votes().containsKey(id)) {
                joueur.sendSystemMessage(Component.literal("Une élection est ouverte à " + clan.nom()
                        + " et tu n'as pas voté — /clan election pour voir qui se présente, /clan voter <nom>.")
                        .withStyle(ChatFormatting.YELLOW));
            }
        }

        Conseil.Scrutin banque = Conseil.scrutin();
        if (banque != null && !banque.votes().containsKey(id)
                && Conseil.electeur(joueur.getData(AlmeVikRp.IDENTITE).faction())) {
            joueur.sendSystemMessage(Component.literal("Le conseil de la banque se renouvelle et tu n'as pas voté — /rp conseil.")
                    .withStyle(ChatFormatting.YELLOW));
        }
    }

    /** Oublie l'etat de session du joueur et recalcule les defenses. */
    @SubscribeEvent
    public static void aLaDeconnexion(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer joueur) {
            // Presence is marked on logout as well as on login.
            Clans.marquerPresence(joueur.getUUID());
            Frontieres.oublier(joueur.getUUID());
            ProtectionBlocs.oublier(joueur.getUUID());
            Banque.oublier(joueur);
            Vol.oublier(joueur.getUUID());
            Agriculture.oublier(joueur.getUUID());
            Quotas.oublier(joueur.getUUID());
            Faune.oublier(joueur.getUUID());
            Bornes.oublier(joueur.getUUID());
            Selection.toutEffacer(joueur.getUUID());
            // Runs last, once this player's session state has been dropped; the host still lists
            // him while it posts this event, so he is left out of the count.
            ProtectionBlocs.recalculerDefenses(joueur.getServer(), joueur.getUUID());
        }
    }

    /** Dans la liste de joueurs, le nom est precede de la faction : [Faction] Pseudo. */
    @SubscribeEvent
    public static void nomDansLaListe(final PlayerEvent.TabListNameFormat event) {
        // When the option is off, or the faction is blank, the event is left alone and the default
        // name shows.
        if (!AlmeVikRp.Config.FACTION_DANS_LISTE.get()) return;
        Identite id = event.getEntity().getData(AlmeVikRp.IDENTITE);
        if (id.faction().isBlank()) return;
        // The faction prefix is gold. The name is a copy of the display name restyled in white, so
        // the original component is not restyled.
        event.setDisplayName(Component.literal("[" + id.faction() + "] ")
                .withStyle(ChatFormatting.GOLD)
                .append(event.getEntity().getDisplayName().copy().withStyle(ChatFormatting.WHITE)));
    }
}
