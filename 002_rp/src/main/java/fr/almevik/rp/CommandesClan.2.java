package fr.almevik.rp;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Handlers for the /clan commands. Each returns the command result, and refusals go through echec
 * with a message for the player.
 */
@EventBusSubscriber(modid = "almevik")
public final class CommandesClan {

    // ------------------------------------------------------------------
    // Commandes en jeu
    // ------------------------------------------------------------------

    private static int info(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        CommandSourceStack src = c.getSource();
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) {
            String faction = joueur.getData(AlmeVikRp.IDENTITE).faction();
            // A player with no faction on their sheet is refused before any clan-less message is
            // sent.
            if (faction == null || faction.isBlank())
                return echec(c, "Tu n'as pas encore de faction : crée ta fiche sur le site.");
            src.sendSuccess(() -> Component.literal("Tu n'appartiens à aucun clan.").withStyle(ChatFormatting.GRAY),
                    false);
            // Une candidature en attente se montre ; sinon, on dit comment en poser une.
            Candidatures.Demande d = Candidatures.de(joueur.getUUID());
            src.sendSuccess(() -> d != null
                    ? Component.literal("Ta candidature à " + d.faction() + " est en attente.")
                            .withStyle(ChatFormatting.YELLOW)
                    : Component.literal("/clan candidater pour rejoindre " + faction + ".")
                            .withStyle(ChatFormatting.GRAY),
                    false);
            return 1;
        }
        Clan.Rang rang = clan.rang(joueur.getUUID());
        src.sendSuccess(() -> Component.literal("— " + clan.id() + " —").withStyle(ChatFormatting.GOLD), false);
        src.sendSuccess(() -> ligne("Ton rang", rang.libelle), false);
        src.sendSuccess(() -> ligne("Membres", String.valueOf(clan.tousLesMembres().size())), false);
        src.sendSuccess(() -> ligne("Territoire", clan.territoire().size() + " chunk(s)"), false);
        // A clan without a chief is shown as read-only rather than failing on a null name.
        src.sendSuccess(() -> ligne("Chef", clan.chef() == null
                ? "aucun — le clan est en lecture seule"
                : nomDe(src.getServer(), clan.chef())), false);
        // The pending count is shown only to members allowed to admit.
        if (clan.peutAdmettre(joueur.getUUID())) {
            int attente = Candidatures.pour(clan.id()).size();
            if (attente > 0)
                src.sendSuccess(() -> Component
                        .literal(attente + " candidature(s) en attente — /clan candidatures")
                        .withStyle(ChatFormatting.YELLOW), false);
        }
        return 1;
    }

    /** La liste des membres du clan du joueur, avec leur rang. */
    private static int membres(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        CommandSourceStack src = c.getSource();
        src.sendSuccess(() -> Component.literal("— Membres de " + clan.id() + " —").withStyle(ChatFormatting.GOLD),
                false);
        for (UUID u : clan.tousLesMembres()) {
            Clan.Rang r = clan.rang(u);
            String nom = nomDe(src.getServer(), u);
            src.sendSuccess(
                    () -> Component.literal("  " + nom + " ").withStyle(ChatFormatting.WHITE)
                            .append(Component.literal("(" + r.libelle + ")").withStyle(couleur(r))),
                    false);
        }
        return 1;
    }

    /**
     * Les clans qu'un joueur peut choisir à l'autocomplétion : ceux de sa propre faction
     * d'abord, puis tous les autres.
     */
    private static CompletableFuture<Suggestions> clansDeSaFaction(CommandContext<CommandSourceStack> c,
            SuggestionsBuilder b) {
        try {
            ServerPlayer joueur = c.getSource().getPlayerOrException();
            String f = AlmeVikRp.Config.canonique(joueur.getData(fr.almevik.rp.AlmeVikRp.IDENTITE).faction());
            // Un même nom n'est proposé qu'une fois.
            Set<String> deja = new HashSet<>();
            if (f != null) {
                for (Clan clan : Clans.tousDe(f))
                    if (deja.add(clan.nom().toLowerCase()))
                        b.suggest(clan.nom());
            }
            for (Clan clan : Clans.tous())
                if (deja.add(clan.nom().toLowerCase()))
                    b.suggest(clan.nom());
        } catch (Exception ignored) {
            // Hors d'une commande joueur : rien à proposer, rien à faire.
        }
        return b.buildFuture();
    }

    /**
     * Pose sa candidature auprès du clan que l'on nomme.
     */
    private static int candidater(CommandContext<CommandSourceStack> c, ServerPlayer joueur, String nomClan) {
        Identite id = joueur.getData(AlmeVikRp.IDENTITE);
        // An absent faction is passed to canonique as empty text, and a null result ends the
        // command before any clan lookup.
        String faction = AlmeVikRp.Config.canonique(id.faction() == null ? "" : id.faction());
        if (faction == null)
            return echec(c, "Tu n'as pas de faction : crée ta fiche sur le site.");
        if (Clans.duJoueur(joueur.getUUID()) != null)
            return echec(c, "Tu es déjà dans un clan. /clan quitter pour en partir.");

        String cible = null;   // l'identifiant du clan visé
        // Un clan désigné par identifiant ou par nom : s'il est d'une autre faction,
        // c'est lui qu'on vise directement.
        if (nomClan != null && !nomClan.isBlank()) {
            String cherche = nomClan.trim();
            for (Clan candidat : Clans.tous()) {
                if (candidat.id().equalsIgnoreCase(cherche) || candidat.nom().equalsIgnoreCase(cherche)) {
                    // Only the first clan matching by identifier or name counts. A match in the
                    // candidate's own faction leaves cible null, so the request goes through the
                    // faction path below instead of targeting that clan directly.
                    if (!candidat.faction().equalsIgnoreCase(faction))
                        cible = candidat.id();
                    break;
                }
            }
        }
        // The list of all clans is shown only when no name was given and the candidate's faction
        // has no clan at all. A name that matched nothing falls through to the faction path.
        if (cible == null && (nomClan == null || nomClan.isBlank()) && Clans.tousDe(faction).isEmpty()) {
            // Aucun clan de ta faction, et rien d'autre n'est précisé : on ne choisit
            // pas pour toi, on liste les portes ouvertes.
            List<Clan> portes = Clans.tous();
            if (portes.isEmpty())
                return echec(c, "Aucune ville ni bande n'existe encore : il n'y a personne à qui demander.");
            StringBuilder noms = new StringBuilder();
            for (Clan p : portes)
                noms.append(noms.isEmpty() ? "" : ", ").append(p.nom()).append(" (").append(p.faction()).append(")");
            return echec(c, "Tu es " + faction + " : précise à qui tu demandes. "
                    + "/clan candidater <nom>. Il y a " + noms + ".");
        }
        if (cible != null) {
            nomClan = null; // on vient de le trouver : pas la peine de le relire
        } else if (Clans.confederee(faction)) {
            List<Clan> possibles = Clans.tousDe(faction);
            if (possibles.isEmpty())
                return echec(c, "Aucune " + (Confederation.aMaitrise(faction) ? "bande" : "communauté")
                        + " sous la bannière " + faction + ". Fonde la tienne : /clan bande fonder <nom>.");
            if (nomClan == null || nomClan.isBlank()) {
                StringBuilder noms = new StringBuilder();
                for (Clan p : possibles)
                    noms.append(noms.isEmpty() ? "" : ", ").append(p.nom());
                return echec(c, "Précise laquelle : /clan candidater <nom>. Il y a " + noms + ".");
            }
            // A name containing ":" is taken as a full clan identifier as typed. Any other name is
            // trimmed and turned into an identifier under the candidate's own faction. The faction
            // check below then rejects a clan of another faction reached by identifier.
            Clan choisi = Clans.de(nomClan.contains(":") ? nomClan : Clan.identifiant(faction, nomClan.trim()));
            if (choisi == null || !choisi.faction().equalsIgnoreCase(faction))
                return echec(c, "« " + nomClan + " » n'existe pas sous la bannière " + faction + ".");
            cible = choisi.id();
        } else {
            // A faction that is not confederated has no sub-clans. The faction name itself is the
            // target and is looked up as a clan identifier, as nommerChef does.
            cible = faction;
        }
        // Déjà en demande ici : reposer la même candidature n'avance rien.
        Candidatures.Demande deja = Candidatures.de(joueur.getUUID());
        // Demande.faction() holds the target identifier, compared without case. A pending request
        // for a different target does not stop this one.
        if (deja != null && deja.faction().equalsIgnoreCase(cible))
            return echec(c, "Ta candidature à " + cible + " est déjà en attente.");
        // Un bannissement bloque toute nouvelle demande, définitif comme temporaire.
        Clan vise = Clans.de(cible);
        if (vise != null && vise.estBanni(joueur.getUUID())) {
            Long fin = vise.finDuBannissement(joueur.getUUID());
            // A null or zero end time means a permanent ban. Otherwise the remaining milliseconds
            // are shown through jours.
            return echec(c, "Tu es banni de " + cible + (fin == null || fin == 0
                    ? " définitivement."
                    : " — encore " + jours(fin - System.currentTimeMillis()) + "."));
        }
        // Le barrage se tient chez la faction du clan visé.
        String visee = vise != null ? vise.faction() : cible;
        // The minimum rank is checked against the faction of the clan being joined. A candidate
        // crossing factions needs standing there, not in their own faction.
        String barrage = verifierRang(joueur, visee,
                AlmeVikRp.Config.RANG_MIN_MEMBRE.get(), "candidater");
        if (barrage != null)
            return echec(c, barrage);

        // The roleplay name from the character sheet is used when one exists, otherwise the
        // account name.
        String nom = id.existe() ? id.nom() : joueur.getGameProfile().getName();
        Candidatures.deposer(new Candidatures.Demande(joueur.getUUID(), cible, nom, System.currentTimeMillis()));

        // On prévient les membres connectés qui peuvent admettre.
        Clan clan = Clans.de(cible);
        // Only connected members who can admit are told. When the target is not an existing clan,
        // the request is still filed but nobody is notified.
        if (clan != null)
            for (UUID u : clan.tousLesMembres()) {
                if (!clan.peutAdmettre(u))
                    continue;
                ServerPlayer officier = c.getSource().getServer().getPlayerList().getPlayer(u);
                if (officier != null)
                    officier.sendSystemMessage(
                            Component.literal(nom + " candidate à " + clan.nom() + " — /clan candidatures")
                                    .withStyle(ChatFormatting.YELLOW));
            }
        String porte = clan != null ? clan.nom() + " (" + clan.faction() + ")" : cible;
        return ok(c, "Candidature déposée à " + porte + ".");
    }

    private static int annuler(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        // retirer reports whether a request existed, which picks the reply.
        return Candidatures.retirer(joueur.getUUID()) ? ok(c, "Candidature retirée.")
                : echec(c, "Tu n'as aucune candidature en attente.");
    }

    /** Annonce ce que coûterait un départ, sans rien changer. */
    private static int annoncerDepart(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        // The chief is refused here, as in quitter, so a clan never loses its chief through this
        // command.
        if (clan.rang(joueur.getUUID()) == Clan.Rang.CHEF)
            return echec(c, "Un chef ne démissionne pas en jeu : demande au staff.");
        int perte = AlmeVikRp.Config.PERTE_DESERTION.get();
        Identite id = joueur.getData(AlmeVikRp.IDENTITE);
        int avant = id.reputation(clan.faction());
        // Nothing changes here. For example, a loss of 10 from a reputation of 25 shows 25 to 15,
        // with the tier names for both values.
        return ok(c, "Quitter " + clan.id() + " coûte " + perte + " de réputation chez "
                + clan.faction() + " : tu passerais de " + avant + " à " + (avant - perte)
                + ", soit de « " + Reputation.palier(avant).libelle + " » à « "
                + Reputation.palier(avant - perte).libelle + " ». Tu perds aussi tes droits "
                + "sur les parcelles du clan. /clan quitter oui pour confirmer.");
    }

    private static int quitter(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.rang(joueur.getUUID()) == Clan.Rang.CHEF)
            return echec(c, "Un chef ne démissionne pas en jeu : demande au staff.");
        // The member is removed and saved before the reputation penalty and the log entry. The
        // penalty is applied even when the configured loss is zero.
        Clans.enregistrer(clan.sans(joueur.getUUID()));
        int perte = AlmeVikRp.Config.PERTE_DESERTION.get();
        punir(c.getSource().getServer(), joueur.getUUID(), clan.faction(), perte);
        JournalClan.noter(clan.id(), nomRp(joueur), JournalClan.Categorie.MEMBRES,
                "désertion", perte);
        return ok(c, "Tu quittes " + clan.id() + "." + (perte > 0 ? " Ils ne l'oublieront pas." : ""));
    }

    /** Les demandes en attente chez le clan de celui qui peut admettre. */
    private static int candidatures(CommandContext<CommandSourceStack> c, ServerPlayer joueur)
            throws CommandSyntaxException {
        Clan clan = exigerPouvoirAdmettre(c, joueur);
        // A null clan ends the command with result 0; no further message is sent from here.
        if (clan == null)
            return 0;
        List<Candidatures.Demande> liste = Candidatures.pour(clan.id());
        CommandSourceStack src = c.getSource();
        if (liste.isEmpty())
            return ok(c, "Aucune candidature en attente.");
        src.sendSuccess(() -> Component.literal("— Candidatures à " + clan.id() + " —")
                .withStyle(ChatFormatting.GOLD), false);
        for (Candidatures.Demande d : liste) {
            String pseudo = nomDe(src.getServer(), d.joueur());
            // The roleplay name is shown, but the accept hint uses the account name because
            // accepter resolves players by that name.
            src.sendSuccess(
                    () -> Component.literal("  " + d.nom() + " ").withStyle(ChatFormatting.WHITE)
                            .append(Component.literal("(" + pseudo + ") — /clan accepter " + pseudo)
                                    .withStyle(ChatFormatting.GRAY)),
                    false);
        }
        return 1;
    }

    private static int repondre(CommandContext<CommandSourceStack> c, boolean accepte) throws CommandSyntaxException {
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = exigerPouvoirAdmettre(c, moi);
        if (clan == null)
            return 0;
        String nom = StringArgumentType.getString(c, "nom");
        UUID cible = resoudre(c.getSource().getServer(), nom);
        if (cible == null)
            return echec(c, "Joueur inconnu : " + nom);
        Candidatures.Demande d = Candidatures.de(cible);
        // Only a request addressed to this clan's identifier is answered. It is removed before
        // acceptance is applied, so it disappears whether accepted or refused.
        if (d != null && d.faction().equalsIgnoreCase(clan.id())) {
            Candidatures.retirer(cible);
            if (accepte) {
                Clans.enregistrer(clan.avecMembre(cible));
                // Un admis connecté prend la faction du clan sur sa fiche.
                ServerPlayer entrant = c.getSource().getServer().getPlayerList().getPlayer(cible);
                if (entrant != null) {
                    Identite fiche = entrant.getData(AlmeVikRp.IDENTITE);
                    // Only a connected new member has the clan's faction written to their sheet.
                    // An offline one keeps their sheet as it was.
                    if (!clan.faction().equalsIgnoreCase(fiche.faction()))
                        entrant.setData(AlmeVikRp.IDENTITE, fiche.avecFaction(clan.faction()));
                }
            }
            prevenir(c.getSource().getServer(), cible, accepte
                    ? Component.literal("Tu es admis chez " + clan.id() + ".").withStyle(ChatFormatting.GREEN)
                    : Component.literal("Ta candidature à " + clan.id() + " a été refusée.")
                            .withStyle(ChatFormatting.RED));
            return ok(c, (accepte ? "Admis : " : "Refusé : ") + d.nom() + " (" + nom + ")");
        }
        return echec(c, nom + " n'a pas de candidature en attente chez vous.");
    }

    private static int exclure(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = exigerPouvoirAdmettre(c, moi);
        if (clan == null)
            return 0;
        String nom = StringArgumentType.getString(c, "nom");
        UUID cible = resoudre(c.getSource().getServer(), nom);
        // An unknown name and a non-member get the same refusal.
        if (cible != null && clan.estMembre(cible)) {
            if (cible.equals(moi.getUUID()))
                return echec(c, "Pour partir : /clan quitter.");
            Clan.Rang rangCible = clan.rang(cible);
            if (rangCible == Clan.Rang.CHEF)
                return echec(c, "Le chef ne s'exclut pas : c'est une décision du staff.");
            // Officiers et trésoriers ne sont exclus que par le chef.
            if (rangCible != Clan.Rang.OFFICIER && rangCible != Clan.Rang.TRESORIER
                    || clan.rang(moi.getUUID()) == Clan.Rang.CHEF) {
                Clans.enregistrer(clan.sans(cible));
                int perte = AlmeVikRp.Config.PERTE_EXCLUSION.get();
                punir(c.getSource().getServer(), cible, clan.faction(), perte);
                JournalClan.noter(clan.id(), nomRp(moi), JournalClan.Categorie.SANCTIONS,
                        "exclusion de " + nom, perte);
                prevenir(c.getSource().getServer(), cible,
                        Component.literal("Tu as été exclu de " + clan.id() + ".").withStyle(ChatFormatting.RED));
                return ok(c, nom + " est exclu de " + clan.id()
                        + ". Il peut recandidater — /clan bannir pour l'en empêcher.");
            }
            return echec(c, "Seul le chef peut exclure un officier ou un trésorier.");
        }
        return echec(c, nom + " n'est pas dans ce clan.");
    }

    private static int grader(CommandContext<CommandSourceStack> c, boolean promu) throws CommandSyntaxException {
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.rang(moi.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef nomme et destitue les officiers.");
        String nom = StringArgumentType.getString(c, "nom");
        UUID cible = resoudre(c.getSource().getServer(), nom);
        if (cible != null && clan.estMembre(cible)) {
            if (cible.equals(moi.getUUID()))
                return echec(c, "Tu es déjà chef.");
            // A treasurer counts as not yet an officer here, so promoting one is allowed, while
            // demoting one is refused.
            boolean deja = clan.rang(cible) == Clan.Rang.OFFICIER;
            if (deja == promu)
                return echec(c, nom + (promu ? " est déjà officier." : " n'est pas officier."));
            if (promu) {
                // Le rang de réputation se lit sur la fiche en jeu : il faut le joueur connecté.
                ServerPlayer connecte = c.getSource().getServer().getPlayerList().getPlayer(cible);
                // Promotion needs the target online because their reputation is read from the
                // in-game sheet. Demotion works offline.
                if (connecte == null)
                    return echec(c, nom
                            + " doit être connecté : son rang de réputation se lit sur sa fiche en jeu.");
                String barrage = verifierRang(connecte, clan.faction(),
                        AlmeVikRp.Config.RANG_MIN_OFFICIER.get(), "être nommé officier");
                if (barrage != null)
                    return echec(c, barrage);
            }
            // Promotion sets the officer flag and clears the treasurer flag in the same saved
            // record, so a member never keeps both.
            Clans.enregistrer(promu ? clan.avecOfficier(cible, true).avecTresorier(cible, false)
                    : clan.avecOfficier(cible, false));
            prevenir(c.getSource().getServer(), cible,
                    Component.literal(promu ? "Tu es nommé officier de " + clan.id() + "."
                            : "Tu n'es plus officier de " + clan.id() + ".")
                            .withStyle(promu ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
            return ok(c, nom + (promu ? " est nommé officier." : " n'est plus officier."));
        }
        return echec(c, nom + " n'est pas dans ce clan.");
    }

    private static int nommerChef(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String demande = StringArgumentType.getString(c, "faction");
        String faction = AlmeVikRp.Config.canonique(demande);
        if (faction == null)
            return echec(c, "Faction inconnue : " + demande);
        ServerPlayer cible = EntityArgument.getPlayer(c, "joueur");
        Clan clan = Clans.de(faction);
        if (clan == null)
            return echec(c, "Aucun clan pour " + faction + ".");
        // Le nouveau chef quitte un clan d'une autre faction.
        Clan ailleurs = Clans.duJoueur(cible.getUUID());
        // Membership in a clan of another faction is dropped first. A clan of the same faction is
        // left as it is.
        if (ailleurs != null && !ailleurs.faction().equalsIgnoreCase(faction))
            Clans.enregistrer(ailleurs.sans(cible.getUUID()));
        // Un rang insuffisant n'empêche pas la nomination : on avertit seulement.
        String barrage = verifierRang(cible, faction, AlmeVikRp.Config.RANG_MIN_CHEF.get(),
                "prendre la tête");
        // A rank below the chief minimum does not block the appointment; it only produces a
        // warning to the one issuing the command.
        if (barrage != null)
            c.getSource().sendSuccess(
                    () -> Component.literal("Attention : " + barrage).withStyle(ChatFormatting.YELLOW), false);
        if (Elections.elective(faction))
            c.getSource().sendSuccess(() -> Component.literal(faction
                    + " élit son chef : cette nomination tient jusqu'à la prochaine clôture. "
                    + "C'est ce qu'il faut pour démarrer un serveur — /clan election pour la suite.")
                    .withStyle(ChatFormatting.GRAY), false);
        // Any pending request is dropped so the new chief is not also listed as a candidate.
        Candidatures.retirer(cible.getUUID());
        // Membership is added before the chief is set, so the chief is always a member of the
        // saved clan.
        Clans.enregistrer(clan.avecMembre(cible.getUUID()).avecChef(cible.getUUID()));
        cible.sendSystemMessage(Component.literal("Tu prends la tête de " + faction + ".")
                .withStyle(ChatFormatting.GOLD));
        return ok(c, cible.getGameProfile().getName() + " est chef de " + faction + ".");
    }
}
