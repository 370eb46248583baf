package fr.almevik.rp;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.EventBusSubscriber;

/** Commandes du clan. */
@EventBusSubscriber(modid = "almevik")
public final class CommandesClan {

    /** Achat des champs : chunk par chunk ; le premier refus rencontré est gardé pour le message. */
    private static int champPrendre(CommandContext<CommandSourceStack> contexte, ServerPlayer joueur) {
        // This returns null after reporting the refusal itself, so the caller only has to return
        // 0.
        Clan clan = exigerPouvoirAdmettre(contexte, joueur);
        if (clan == null) {
            return 0;
        }
        List<Long> chunks = chunksDuTrace(joueur);
        if (chunks == null) {
            return echec(contexte, "Marque d'abord la surface : /clan champ definir, definir 3, ou definir contour.");
        }
        // The size limit is checked before the loop, so an oversized trace spends nothing and
        // keeps the selection.
        if (chunks.size() > 64) {
            return echec(contexte, "Ce tracé couvre " + chunks.size() + " chunks. Au-delà de 64, redécoupe-le.");
        }
        // The price is read once, so every chunk in this run costs the same.
        int prix = AlmeVikRp.Config.AGRI_COUT_CHUNK.get();
        int pris = 0;
        int convertis = 0;
        int deja = 0;
        long paye = 0;
        String premierRefus = null;
        for (long cle : chunks) {
            // The clan is read again on every pass because the previous chunk may have saved a new
            // treasury and chunk set. Working from the first copy would overwrite those updates.
            // If the clan no longer exists, the loop stops.
            Clan courant = Clans.de(clan.id());
            if (courant == null) {
                break;
            }
            switch (sortDuChunk(courant, cle)) {
                case IMPOSSIBLE -> {
                    if (premierRefus == null) {
                        premierRefus = Territoire.lisible(cle) + " est à quelqu'un d'autre";
                    }
                }
                case DEJA -> deja++;
                // A conversion costs nothing and adds nothing to the amount paid.
                case CONVERTIR -> {
                    Agriculture.declarer(courant.id(), cle);
                    convertis++;
                }
                case PRENDRE -> {
                    try {
                        // The claim is checked before any payment. A Refus thrown here means no
                        // capsules are taken for that chunk, and only the first refusal message is
                        // kept.
                        Territoire.revendiquerCle(joueur, courant, cle, true);
                        // The treasury pays only when it covers the full price. Otherwise the
                        // whole price comes from the player's pocket, and the cost is never split
                        // between the two.
                        boolean parLeTresor = courant.tresor() >= prix;
                        if (!parLeTresor && !Capsules.retirer(joueur, prix, Capsules.Raison.TERRITOIRE)) {
                            if (premierRefus == null) {
                                premierRefus = "il faut " + prix + " capsules par chunk, de ta poche ou au trésor";
                            }
                            // If payment fails, nothing is saved, so the chunk is neither taken
                            // nor charged.
                            continue;
                        }
                        Clan apres = courant.avecChunk(cle, true);
                        if (parLeTresor) {
                            // The price is taken from the copy that already holds the new chunk,
                            // so one save records both changes.
                            apres = apres.avecTresor(apres.tresor() - prix);
                        }
                        Clans.enregistrer(apres);
                        Agriculture.declarer(courant.id(), cle);
                        pris++;
                        paye += prix;
                    } catch (Territoire.Refus refus) {
                        if (premierRefus == null) {
                            premierRefus = refus.getMessage();
                        }
                    }
                }
            }
        }
        // The selection is cleared even when every chunk was refused.
        Selection.toutEffacer(joueur.getUUID());
        if (pris + convertis == 0) {
            return echec(contexte, premierRefus == null
                    ? "Aucun champ nouveau dans ce tracé" + (deja > 0 ? " : déjà en champ." : ".")
                    : "Rien n'a pu être fait : " + premierRefus + ".");
        }
        // The amount is logged as negative, so it counts as spending, and it covers only chunks
        // that were paid for.
        JournalClan.noter(clan.id(), nomRp(joueur), JournalClan.Categorie.TERRITOIRE,
                (pris + convertis) + " chunk(s) mis en terre agricole", -paye);
        Bornes.montrer(joueur, 30);
        return ok(contexte, (pris + convertis) + " champ(s)"
                + (pris > 0 ? " — " + pris + " pris pour " + paye + " capsules" : "")
                + (convertis > 0 ? " — " + convertis + " converti(s)" : "")
                + (deja > 0 ? ", " + deja + " déjà en champ" : "")
                + (premierRefus != null ? " — le reste a été refusé : " + premierRefus : "")
                + ". Regarde les bornes vert-jaune.");
    }

    /** Annulation : les champs du tracé redeviennent constructibles, contre l'écart avec le coût d'un chunk de territoire. */
    private static int champRetirer(CommandContext<CommandSourceStack> contexte, ServerPlayer joueur) {
        Clan clan = exigerPouvoirAdmettre(contexte, joueur);
        if (clan == null) {
            return 0;
        }
        List<Long> chunks = chunksDuTrace(joueur);
        if (chunks == null) {
            return echec(contexte, "Marque d'abord la surface : /clan champ definir, definir 3, ou definir contour.");
        }
        int rendus = 0;
        long paye = 0;
        String premierRefus = null;
        for (long cle : chunks) {
            Clan courant = Clans.de(clan.id());
            // Chunks that are not this clan's fields are skipped without a message and do not
            // count as refusals.
            if (courant == null || !courant.id().equals(Agriculture.proprietaireDuChamp(cle))) {
                continue;
            }
            // The price is the territory cost minus the field cost, floored at zero. For example,
            // 50 minus 20 gives 30 capsules, and a field cost of 60 gives 0. It is recomputed for
            // each chunk from the current clan.
            int difference = Math.max(0, Territoire.cout(courant, Clans.membresActifs(courant))
                    - (int) AlmeVikRp.Config.AGRI_COUT_CHUNK.get());
            boolean parLeTresor = courant.tresor() >= difference;
            // When the difference is zero, the chunk is returned for free and neither the treasury
            // nor the pocket is touched.
            if (difference > 0 && !parLeTresor && !Capsules.retirer(joueur, difference, Capsules.Raison.TERRITOIRE)) {
                if (premierRefus == null) {
                    premierRefus = "rendre un champ constructible coûte " + difference + " capsules, de ta poche ou au trésor";
                }
                continue;
            }
            if (difference > 0 && parLeTresor) {
                // The treasury is saved for each chunk, so the next pass reads the reduced
                // balance.
                Clans.enregistrer(courant.avecTresor(courant.tresor() - difference));
            }
            Agriculture.retirer(courant.id(), cle);
            rendus++;
            paye += difference;
        }
        Selection.toutEffacer(joueur.getUUID());
        if (rendus == 0) {
            return echec(contexte, premierRefus == null ? "Aucun champ du clan dans ce tracé."
                    : "Rien n'a pu être fait : " + premierRefus + ".");
        }
        JournalClan.noter(clan.id(), nomRp(joueur), JournalClan.Categorie.TERRITOIRE,
                rendus + " champ(s) rendu(s) constructible(s)", -paye);
        Bornes.montrer(joueur, 30);
        return ok(contexte, rendus + " champ(s) de nouveau constructible(s)"
                + (paye > 0 ? " — " + paye + " capsules" : "")
                + (premierRefus != null ? " — le reste a été refusé : " + premierRefus : "") + ".");
    }

    private static int champListe(CommandContext<CommandSourceStack> contexte, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) {
            return echec(contexte, "Tu n'appartiens à aucun clan.");
        }
        Set<Long> champs = Agriculture.champs(clan.id());
        if (champs.isEmpty()) {
            return ok(contexte, clan.id() + " n'a aucune terre agricole. /clan champ definir sur place, "
                    + "puis voir et prendre (" + AlmeVikRp.Config.AGRI_COUT_CHUNK.get()
                    + " capsules par chunk libre, gratuit sur un chunk à vous).");
        }
        // Daily upkeep is the number of fields times the per-chunk cost. For example, 5 fields at
        // 3 capsules each cost 15 capsules.
        StringBuilder sb = new StringBuilder(champs.size() + " terre(s) agricole(s), entretien "
                + champs.size() * (int) AlmeVikRp.Config.AGRI_ENTRETIEN_PAR_CHUNK.get() + " capsules par jour :");
        for (long cle : champs) {
            sb.append(' ').append(Territoire.lisible(cle));
        }
        Bornes.montrer(joueur, 30);
        return ok(contexte, sb.toString());
    }

    /** Bureau de l'intendant ou de la mairie : voir, avant, recruter, regler ; toute autre action renvoie. */
    private static int bureau(CommandContext<CommandSourceStack> contexte, ServerPlayer joueur,
            Pnj.Role role, String action) {
        Clan ville = Clans.duJoueur(joueur.getUUID());
        if (ville == null) {
            return echec(contexte, "Tu n'appartiens à aucun clan.");
        }
        String quoi = role.nom.toLowerCase(Locale.ROOT);
        Intendants.Bureau bureau = Intendants.de(role, ville.id());
        switch (action) {
            case "voir" -> {
                if (bureau == null) {
                    return ok(contexte, ville.nom() + " n'a pas d'" + quoi + ". /clan "
                            + (role == Pnj.Role.INTENDANT ? "intendant" : "mairie") + " recruter pour le prix et les frais.");
                }
                // The amount owed and the closed counter are shown only while a debt is above
                // zero.
                return ok(contexte, role.nom + " de " + ville.nom() + " — "
                        + AlmeVikRp.Config.INTENDANT_FRAIS.get() + " capsules par jour"
                        + (bureau.dette() > 0 ? ", " + bureau.dette() + " dus"
                        + (bureau.ferme() ? " : guichet FERMÉ (/clan " + (role == Pnj.Role.INTENDANT ? "intendant" : "mairie") + " regler)" : "") : "")
                        + ". " + Intendants.quetesLisibles(joueur, bureau));
            }
            case "avant" -> {
                int prix = AlmeVikRp.Config.INTENDANT_PRIX.get();
                // The return value of ok is ignored here because a second line still has to be
                // sent. That second line is not broadcast, and the branch returns 1 itself.
                ok(contexte, "Recruter un " + quoi + " coûte " + prix + " capsules sur la caisse (elle en a "
                        + ville.tresor() + "), puis " + AlmeVikRp.Config.INTENDANT_FRAIS.get()
                        + " capsules par jour. Il se tiendra ici, là où tu es. "
                        + (role == Pnj.Role.INTENDANT
                        ? "Dons et quêtes du jour pour la bannière — dans la capitale, par le chef de faction."
                        : "Quêtes du jour seulement — par le chef de la ville."));
                ((CommandSourceStack) contexte.getSource()).sendSuccess(
                        () -> Component.literal("Pour engager : /clan "
                        + (role == Pnj.Role.INTENDANT ? "intendant" : "mairie") + " recruter oui")
                        .withStyle(ChatFormatting.GOLD), false);
                return 1;
            }
            case "recruter" -> {
                String refus = Intendants.recruter(role, ville, joueur);
                if (refus != null) {
                    return echec(contexte, "Refusé : " + refus + ".");
                }
                Notifications.auClan(((CommandSourceStack) contexte.getSource()).getServer(), ville,
                        Notifications.Genre.ARGENT, ville.nom() + " a recruté un " + quoi + ".", joueur.getUUID());
                return ok(contexte, role.nom + " recruté — il se tient ici. Clic droit sur lui, ou /rp intendant.");
            }
            case "regler" -> {
                String refus = Intendants.regler(role, ville);
                return refus == null ? ok(contexte, "Arriéré réglé, le guichet rouvre.")
                        : echec(contexte, "Refusé : " + refus + ".");
            }
            // Any action other than voir, avant, recruter or regler dismisses the office holder.
            // Only the chief may do this, and nothing is refunded.
            default -> {
                if (ville.rang(joueur.getUUID()) != Clan.Rang.CHEF) {
                    return echec(contexte, "Seul le chef renvoie un " + quoi + ".");
                }
                String refus = Intendants.renvoyer(((CommandSourceStack) contexte.getSource()).getServer(), role, ville);
                return refus == null ? ok(contexte, role.nom + " renvoyé. Rien n'est remboursé.")
                        : echec(contexte, "Refusé : " + refus + ".");
            }
        }
    }

    /** Têtes mises à prix. */
    private static int primes(CommandContext<CommandSourceStack> contexte, ServerPlayer joueur) {
        List<String> lignes = Primes.lisibles();
        joueur.sendSystemMessage(Component.literal("— Têtes mises à prix —").withStyle(ChatFormatting.GOLD));
        // An empty list shows a placeholder line, and the rules footer is always sent afterwards.
        if (lignes.isEmpty()) {
            joueur.sendSystemMessage(Component.literal("  aucune pour le moment.").withStyle(ChatFormatting.GRAY));
        }
        for (String ligne : lignes) {
            joueur.sendSystemMessage(Component.literal("  " + ligne).withStyle(ChatFormatting.GRAY));
        }
        joueur.sendSystemMessage(Component.literal(
                "Le chef de faction pose : /clan prime poser <joueur> <capsules> (de "
                + AlmeVikRp.Config.PRIME_MIN.get() + " à " + AlmeVikRp.Config.PRIME_MAX.get()
                + ", plus " + AlmeVikRp.Config.PRIME_COMMISSION.get() + " % de commission, "
                + AlmeVikRp.Config.PRIME_DUREE_JOURS.get() + " jours). "
                + "Cible : un hors-la-loi, un Pillard ou une bannière rivale.")
                .withStyle(ChatFormatting.DARK_GRAY));
        return 1;
    }

    /**
     * This sends the message and returns 1, the success count for the command. The true flag also
     * echoes the message to operators.
     */
    private static int ok(CommandContext<CommandSourceStack> contexte, String message) {
        ((CommandSourceStack) contexte.getSource()).sendSuccess(() -> Component.literal(message), true);
        return 1;
    }

    /**
     * This sends the message as a failure and returns 0, so the command counts as failed.
     */
    private static int echec(CommandContext<CommandSourceStack> contexte, String message) {
        ((CommandSourceStack) contexte.getSource()).sendFailure(Component.literal(message));
        return 0;
    }

    /** Candidatures en attente au clan, proposées seulement à qui peut admettre. */
    private static final SuggestionProvider<CommandSourceStack> CANDIDATS = (contexte, suggestions) -> {
        ServerPlayer moi = ((CommandSourceStack) contexte.getSource()).getPlayer();
        // The source is not a player, for example the console, so there is nothing to suggest.
        if (moi == null) {
            return Suggestions.empty();
        }
        Clan clan = Clans.duJoueur(moi.getUUID());
        // Pending applications are listed only to members allowed to admit, and everyone else gets
        // an empty list.
        if (clan == null || !clan.peutAdmettre(moi.getUUID())) {
            return Suggestions.empty();
        }
        List<String> noms = new ArrayList<>();
        for (Candidatures.Demande demande : Candidatures.pour(clan.id())) {
            noms.add(nomDe(((CommandSourceStack) contexte.getSource()).getServer(), demande.joueur()));
        }
        return SharedSuggestionProvider.suggest(noms, suggestions);
    };

    /** Les autres membres du clan. */
    private static final SuggestionProvider<CommandSourceStack> MEMBRES = (contexte, suggestions) -> {
        ServerPlayer moi = ((CommandSourceStack) contexte.getSource()).getPlayer();
        if (moi == null) {
            return Suggestions.empty();
        }
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null) {
            return Suggestions.empty();
        }
        List<String> noms = new ArrayList<>();
        for (UUID membre : clan.tousLesMembres()) {
            // The player typing the command is left out of the member list.
            if (!membre.equals(moi.getUUID())) {
                noms.add(nomDe(((CommandSourceStack) contexte.getSource()).getServer(), membre));
            }
        }
        return SharedSuggestionProvider.suggest(noms, suggestions);
    };

    private static final SuggestionProvider<CommandSourceStack> QUARTIERS = (contexte, suggestions) -> {
        ServerPlayer moi = ((CommandSourceStack) contexte.getSource()).getPlayer();
        if (moi == null) {
            return Suggestions.empty();
        }
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null) {
            return Suggestions.empty();
        }
        return SharedSuggestionProvider.suggest(
                Quartiers.deLaFaction(clan.id()).stream().map(Quartiers.Quartier::nom).toList(), suggestions);
    };

    private static final SuggestionProvider<CommandSourceStack> CANDIDATS_CHEF = (contexte, suggestions) -> {
        ServerPlayer moi = ((CommandSourceStack) contexte.getSource()).getPlayer();
        if (moi == null) {
            return Suggestions.empty();
        }
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null) {
            return Suggestions.empty();
        }
        List<String> noms = new ArrayList<>();
        for (UUID membre : Elections.candidats(clan.id())) {
            noms.add(nomDe(((CommandSourceStack) contexte.getSource()).getServer(), membre));
        }
        return SharedSuggestionProvider.suggest(noms, suggestions);
    };

    private static final SuggestionProvider<CommandSourceStack> BANNIS = (contexte, suggestions) -> {
        ServerPlayer moi = ((CommandSourceStack) contexte.getSource()).getPlayer();
        if (moi == null) {
            return Suggestions.empty();
        }
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null) {
            return Suggestions.empty();
        }
        List<String> noms = new ArrayList<>();
        for (UUID membre : clan.bannis().keySet()) {
            // The ban map can still hold entries that estBanni no longer accepts, and only current
            // bans are suggested.
            if (clan.estBanni(membre)) {
                noms.add(nomDe(((CommandSourceStack) contexte.getSource()).getServer(), membre));
            }
        }
        return SharedSuggestionProvider.suggest(noms, suggestions);
    };

    private static final SuggestionProvider<CommandSourceStack> PARCELLES = (contexte, suggestions) -> {
        ServerPlayer moi = ((CommandSourceStack) contexte.getSource()).getPlayer();
        if (moi == null) {
            return Suggestions.empty();
        }
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null) {
            return Suggestions.empty();
        }
        return SharedSuggestionProvider.suggest(
                Zones.deLaFaction(clan.id()).stream().map(Zone::id).toList(), suggestions);
    };

    private static final SuggestionProvider<CommandSourceStack> FACTIONS = (contexte, suggestions) ->
            SharedSuggestionProvider.suggest(
                    ((List<?>) AlmeVikRp.Config.FACTIONS.get()).stream().map(String.class::cast).toList(),
                    suggestions);
}
