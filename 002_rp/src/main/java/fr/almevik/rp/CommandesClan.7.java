package fr.almevik.rp;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.common.EventBusSubscriber;

/** Les clans : admission, officiers, territoire. */
@EventBusSubscriber(modid = "almevik")
public final class CommandesClan {
    /** {@code /clan tresor} : solde + aperçu du coffre. */
    private static int tresor(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        CommandSourceStack src = c.getSource();
        src.sendSuccess(() -> Component.literal("— Trésor de " + clan.id() + " —")
                .withStyle(ChatFormatting.GOLD), false);
        src.sendSuccess(() -> ligne("Capsules", String.valueOf(clan.tresor())), false);
        src.sendSuccess(() -> ligne("Coffre", CoffreClan.occupes(src.getServer(), clan.id())
                + " / " + CoffreClan.taille() + " emplacements"), false);
        src.sendSuccess(() -> Component.literal(
                "  /clan don <montant> pour alimenter, /clan journal pour l'historique")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    /** {@code /clan don <montant>} : vire des capsules dans le trésor. */
    private static int don(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        int montant = IntegerArgumentType.getInteger(c, "montant");
        // The player's capsules are taken first. When that fails, nothing is added to the treasury
        // and nothing is logged.
        if (!Capsules.retirer(joueur, montant, Capsules.Raison.TRANSFERT))
            return echec(c, "Solde insuffisant : tu as " + Capsules.compter(joueur) + " capsules.");
        Clans.encaisser(clan, montant, "don");
        JournalClan.noter(clan.id(), nomRp(joueur),
                JournalClan.Categorie.TRESOR, "don au trésor", montant);
        return ok(c, "Tu verses " + montant + " capsules au trésor de " + clan.id() + ".");
    }

    /** {@code /clan prendre <montant>} : chef et trésoriers seulement. */
    private static int prendre(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        if (!clan.peutPuiser(joueur.getUUID()))
            return echec(c, "Seuls le chef et les trésoriers puisent dans le trésor."
                    + " Un officier recrute, il ne paie pas.");
        int montant = IntegerArgumentType.getInteger(c, "montant");
        // The amount is checked before the arrears, so a treasury that is too small is reported
        // first. Unpaid wages then block any withdrawal, whatever the amount.
        if (clan.tresor() < montant)
            return echec(c, "Le trésor n'a que " + clan.tresor() + " capsules.");
        // Une solde due prime sur le retrait.
        long du = clan.arriereTotal();
        if (du > 0)
            return echec(c, clan.id() + " doit encore " + du + " capsules de solde à ses membres."
                    + " Le trésor les paie avant tout retrait — /clan solde pour voir à qui.");
        // The treasury is debited before the player is paid. The checks above all return before
        // anything changes.
        Clans.enregistrer(clan.avecTresor(clan.tresor() - montant));
        Capsules.verser(joueur, montant, Capsules.Raison.TRANSFERT);
        JournalClan.noter(clan.id(), nomRp(joueur),
                JournalClan.Categorie.TRESOR, "retrait du trésor", -montant);
        // Only other members who may draw are told, and only those who are online. The one who
        // withdrew gets the reply below instead.
        for (UUID u : clan.tousLesMembres())
            if (clan.peutPuiser(u) && !u.equals(joueur.getUUID())) {
                ServerPlayer autre = c.getSource().getServer().getPlayerList().getPlayer(u);
                if (autre != null)
                    autre.sendSystemMessage(Component.literal(
                            nomRp(joueur) + " a retiré " + montant + " capsules du trésor.")
                            .withStyle(ChatFormatting.YELLOW));
            }
        return ok(c, "Tu retires " + montant + " capsules du trésor.");
    }

    /** {@code /clan journal} : les dernières lignes. */
    private static int journal(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        // At most the 10 latest entries are shown.
        List<JournalClan.Ligne> lignes = JournalClan.dernieres(clan.id(), 10);
        if (lignes.isEmpty())
            return ok(c, "Le journal de " + clan.id() + " est vide.");
        CommandSourceStack src = c.getSource();
        src.sendSuccess(() -> Component.literal("— Journal de " + clan.id() + " —")
                .withStyle(ChatFormatting.GOLD), false);
        for (JournalClan.Ligne l : lignes) {
            src.sendSuccess(() -> Component.literal("  " + quand(l.quand()) + " ")
                    .withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal(l.auteur()).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" — " + l.action() + " : ")
                            .withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(String.valueOf(l.montant()))
                            .withStyle(ChatFormatting.YELLOW)), false);
        }
        return 1;
    }

    private static String quand(long horodatage) {
        // Integer division rounds down, so 59 seconds still reads "à l'instant". A timestamp in
        // the future gives negative minutes and also lands there.
        long minutes = (System.currentTimeMillis() - horodatage) / 60_000;
        if (minutes < 1) return "à l'instant";
        if (minutes < 60) return "il y a " + minutes + " min";
        long heures = minutes / 60;
        // Hours are shown up to 47. From 48 on it switches to whole days, so 100 h shows as 4 j.
        return heures < 48 ? "il y a " + heures + " h" : "il y a " + heures / 24 + " j";
    }

    private static String nomRp(ServerPlayer joueur) {
        Identite id = joueur.getData(AlmeVikRp.IDENTITE);
        // Without an RP identity, the account name is used.
        return id.existe() ? id.nom() : joueur.getGameProfile().getName();
    }

    /**
     * Le palier de réputation exigé auprès de cette faction. Les factions sans rang ({@code
     * FACTIONS_SANS_RANG}) passent toujours.
     *
     * @return un message d'erreur à montrer au joueur, ou {@code null} s'il peut y aller
     */
    private static String verifierRang(ServerPlayer joueur, String faction, String exigeTexte, String pourQuoi) {
        Reputation.Palier exige = Reputation.Palier.parLibelle(exigeTexte);
        if (exige == null) return null; // libellé inconnu : aucune exigence
        // A faction listed without ranks passes whatever tier was asked for. The name match
        // ignores case.
        for (String f : AlmeVikRp.Config.FACTIONS_SANS_RANG.get())
            if (f.equalsIgnoreCase(faction)) return null;
        int valeur = joueur.getData(AlmeVikRp.IDENTITE).reputation(faction);
        Reputation.Palier actuel = Reputation.palier(valeur);
        if (actuel.auMoins(exige)) return null;
        // Only these three tiers have a configured threshold. Any other required tier shows 0 in
        // the message.
        int seuil = switch (exige) {
            case IDOLATRE -> AlmeVikRp.Config.SEUIL_IDOLATRE.get();
            case AIME -> AlmeVikRp.Config.SEUIL_AIME.get();
            case ACCEPTE -> AlmeVikRp.Config.SEUIL_ACCEPTE.get();
            default -> 0;
        };
        return "Il faut être « " + exige.libelle + " » auprès de " + faction + " pour " + pourQuoi
                + ". Tu es « " + actuel.libelle + " » (" + valeur + " / " + seuil
                + ", il manque " + (seuil - valeur) + ").";
    }

    /** Le clan du joueur, s'il peut admettre dans son état courant — message d'erreur sinon. */
    private static Clan exigerPouvoirAdmettre(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) { echec(c, "Tu n'appartiens à aucun clan."); return null; }
        // A clan without a chief refuses admissions to everyone, officers included. That is why it
        // is checked before rank.
        if (clan.chef() == null) {
            echec(c, clan.id() + " est sans chef : le clan est en lecture seule jusqu'à"
                    + " ce que le staff en nomme un.");
            return null;
        }
        if (!clan.peutAdmettre(joueur.getUUID())) {
            echec(c, "Réservé au chef et aux officiers.");
            return null;
        }
        return clan;
    }

    private static String nomDe(MinecraftServer serveur, UUID joueur) {
        ServerPlayer connecte = serveur.getPlayerList().getPlayer(joueur);
        if (connecte != null) return connecte.getGameProfile().getName();
        Optional<GameProfile> profil = serveur.getProfileCache() == null
                ? Optional.empty() : serveur.getProfileCache().get(joueur);
        // An unknown player who is offline is shown by the first 8 characters of the UUID.
        return profil.map(GameProfile::getName).orElse(joueur.toString().substring(0, 8));
    }

    private static UUID resoudre(MinecraftServer serveur, String nom) {
        ServerPlayer connecte = serveur.getPlayerList().getPlayerByName(nom);
        if (connecte != null) return connecte.getUUID();
        // With no profile cache, only an online player can be resolved by name. Otherwise the
        // result is null.
        if (serveur.getProfileCache() == null) return null; // pas de cache de profils
        return serveur.getProfileCache().get(nom).map(GameProfile::getId).orElse(null);
    }

    private static void prevenir(MinecraftServer serveur, UUID joueur, Component message) {
        ServerPlayer connecte = serveur.getPlayerList().getPlayer(joueur);
        if (connecte != null) connecte.sendSystemMessage(message);
    }

    private static Component ligne(String cle, String valeur) {
        return Component.literal("  " + cle + " : ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(valeur).withStyle(ChatFormatting.WHITE));
    }

    private static ChatFormatting couleur(Clan.Rang rang) {
        return switch (rang) {
            case CHEF -> ChatFormatting.GOLD;
            case OFFICIER -> ChatFormatting.YELLOW;
            default -> ChatFormatting.GRAY;
        };
    }

    /** Ce que vaut un chunk du périmètre pour le clan appelant. */
    private enum Sort { DEJA, CONVERTIR, PRENDRE, IMPOSSIBLE }

    /**
     * Unclaimed chunks can be taken. Another clan's chunk can never be used. The clan's own chunk
     * is either already a field or can be converted.
     */
    private static Sort sortDuChunk(Clan clan, long cle) {
        String tenu = Territoire.proprietaire(cle);
        if (tenu == null) return Sort.PRENDRE;
        if (!tenu.equals(clan.id())) return Sort.IMPOSSIBLE;
        return clan.id().equals(Agriculture.proprietaireDuChamp(cle))
                ? Sort.DEJA : Sort.CONVERTIR;
    }

    /**
     * Les chunks dont le centre tombe dans la surface tracée par le joueur. {@code null} si rien
     * n'est tracé.
     */
    private static List<Long> chunksDuTrace(ServerPlayer joueur) {
        // With nothing traced, the result is null rather than an empty list. The callers tell the
        // two cases apart.
        Polygone trace = Selection.trace(joueur.getUUID());
        if (trace == null) return null;
        List<Long> cles = new ArrayList<>();
        // An arithmetic shift floors toward negative infinity, so block -1 falls in chunk -1 and
        // block 31 in chunk 1. Plain division by 16 would put -1 in chunk 0.
        int cx1 = trace.x1() >> 4;
        int cx2 = trace.x2() >> 4;
        int cz1 = trace.z1() >> 4;
        int cz2 = trace.z2() >> 4;
        for (int cx = cx1; cx <= cx2; cx++)
            for (int cz = cz1; cz <= cz2; cz++)
                // Un contour ne couvre que l'intérieur de sa forme, pas la bounding-box entière.
                if (trace.contient((cx << 4) + 8, (cz << 4) + 8))
                    cles.add(new ChunkPos(cx, cz).toLong());
        return cles;
    }

    /** {@code /clan champ definir 5} : pose une sélection carrée de cette taille au centre du joueur. */
    private static int champDefinir(CommandContext<CommandSourceStack> c, ServerPlayer joueur, int cote) {
        ChunkPos centre = new ChunkPos(joueur.blockPosition());
        int demi = cote / 2; // 3 → -1..1, 5 → -2..2
        int cx1 = centre.x - demi;
        int cz1 = centre.z - demi;
        // The far edge is counted from the near edge, so the square always has exactly cote
        // chunks. An even size leans toward negative coordinates: 4 gives -2..1 around the
        // player's chunk.
        int cx2 = cx1 + cote - 1;
        int cz2 = cz1 + cote - 1;
        // Old points are cleared first so the two corners form a fresh rectangle and do not join
        // an earlier outline.
        Selection.toutEffacer(joueur.getUUID());
        Selection.marquer(joueur.getUUID(), new BlockPos(cx1 << 4, joueur.getBlockY(), cz1 << 4));
        // The second mark is the last block of the far chunk, so both chunks are fully inside. For
        // cx2 = 3 that block is x = 63.
        Selection.marquer(joueur.getUUID(), new BlockPos((cx2 << 4) + 15, joueur.getBlockY(), (cz2 << 4) + 15));
        return champVoir(c, joueur);
    }

    /** {@code /clan champ definir contour} : ajoute le point courant au contour du joueur. */
    private static int champContour(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        if (Clans.duJoueur(joueur.getUUID()) == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        int n = Selection.marquerContour(joueur.getUUID(), joueur.blockPosition());
        Bornes.montrer(joueur, 120);
        // With fewer than 3 points there is no closed shape yet, so the reply asks for more.
        if (n < 3)
            return ok(c, "Point " + n + " posé en " + joueur.getBlockX() + ", " + joueur.getBlockZ()
                    + ". Il en faut au moins 3 pour fermer une forme — marche jusqu'au coin suivant et"
                    + " retape la commande.");
        return ok(c, "Point " + n + " posé — la forme se referme sur le premier point."
                + " /clan champ voir pour le prix et le nombre de chunks, /clan champ definir contour effacer pour recommencer.");
    }

    /** {@code /clan champ voir} : aperçu du prix et de l'entretien pour la surface tracée. */
    private static int champVoir(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        List<Long> cles = chunksDuTrace(joueur);
        if (cles == null)
            return echec(c, "Rien à montrer. /clan champ definir (le chunk sous tes pieds),"
                    + " /clan champ definir 3 (un carré), ou /clan champ definir contour.");
        Bornes.montrer(joueur, 60);
        int deja = 0, convertir = 0, prendre = 0, impossible = 0;
        for (long cle : cles) {
            switch (sortDuChunk(clan, cle)) {
                case DEJA -> deja++;
                case CONVERTIR -> convertir++;
                case PRENDRE -> prendre++;
                case IMPOSSIBLE -> impossible++;
            }
        }
        // Only unclaimed chunks are paid for. Converting the clan's own chunks is free. Three free
        // chunks at 50 each cost 150.
        int prix = prendre * AlmeVikRp.Config.AGRI_COUT_CHUNK.get();
        // Projection des charges APRÈS prise (territoire pas encore agrandi).
        int champsApres = Agriculture.nombreDeChamps(clan) + convertir + prendre;
        long entretienApres = Agriculture.entretien(
                clan.territoire().size() + prendre, champsApres,
                Clans.membresActifs(clan),
                AlmeVikRp.Config.ENTRETIEN_COUVERTURE.get(),
                Confederation.estCapitale(clan) ? AlmeVikRp.Config.CAPITALE_CHUNKS.get() : 0,
                AlmeVikRp.Config.ENTRETIEN_PAR_CHUNK.get(),
                AlmeVikRp.Config.AGRI_ENTRETIEN_PAR_CHUNK.get());
        // A tracing with nothing to take or convert gets a short summary instead of a price.
        if (convertir + prendre == 0)
            return ok(c, "Ce tracé ne fait aucun champ nouveau"
                    + (deja > 0 ? " (" + deja + " déjà en champ)" : "")
                    + (impossible > 0 ? " — " + impossible + " chunk(s) à quelqu'un d'autre" : "") + ".");
        return ok(c, "Regarde autour de toi : "
                + (prendre > 0 ? prendre + " chunk(s) libre(s) à prendre pour " + prix + " capsules (s'ils touchent ton territoire)" : "")
                + (prendre > 0 && convertir > 0 ? ", " : "")
                + (convertir > 0 ? convertir + " chunk(s) à vous à mettre en champ, gratuit" : "")
                + (deja > 0 ? ", " + deja + " déjà en champ" : "")
                + (impossible > 0 ? ", " + impossible + " à quelqu'un d'autre" : "")
                + ". Entretien du clan après : " + entretienApres
                + " capsules par jour. « definir » pour changer, « prendre » pour engager.");
    }

    /** Aperçu avant engagement sur la surface posée : prise de champs, ou retrait si {@code retirer}. */
    private static int champAvant(CommandContext<CommandSourceStack> c, ServerPlayer joueur, boolean retirer) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        if (!retirer) {
            int r = champVoir(c, joueur); // même aperçu
            // The hint to confirm is added only when the preview returned a positive result.
            if (r > 0) c.getSource().sendSuccess(
                    () -> Component.literal("Pour engager : /clan champ prendre oui")
                            .withStyle(ChatFormatting.GOLD), false);
            return r;
        }
        List<Long> cles = chunksDuTrace(joueur);
        if (cles == null) return echec(c, "Marque d'abord la surface : /clan champ definir, definir 3, ou definir contour.");
        Bornes.montrer(joueur, 60);
        int champs = 0;
        for (long cle : cles)
            if (clan.id().equals(Agriculture.proprietaireDuChamp(cle)))
                champs++;
        if (champs == 0) return echec(c, "Aucun champ du clan dans ce tracé.");
        // Each field gets the current territory cost minus the field price, never below 0. A cost
        // of 80 and a field price of 50 give 30 per field.
        int difference = Math.max(0, Territoire.cout(clan, Clans.membresActifs(clan))
                - AlmeVikRp.Config.AGRI_COUT_CHUNK.get());
        long entretienApres = Agriculture.entretien(
                clan.territoire().size(), Agriculture.nombreDeChamps(clan) - champs,
                Clans.membresActifs(clan),
                AlmeVikRp.Config.ENTRETIEN_COUVERTURE.get(),
                Confederation.estCapitale(clan) ? AlmeVikRp.Config.CAPITALE_CHUNKS.get() : 0,
                AlmeVikRp.Config.ENTRETIEN_PAR_CHUNK.get(),
                AlmeVikRp.Config.AGRI_ENTRETIEN_PAR_CHUNK.get());
        ok(c, champs + " champ(s) à rendre constructible(s) — environ " + difference
                + " capsules chacun (" + (long) difference * champs + " en tout,"
                + " trésor : " + clan.tresor() + ")."
                + " Entretien du clan après : " + entretienApres + " capsules par jour.");
        c.getSource().sendSuccess(
                () -> Component.literal("Pour engager : /clan champ retirer oui")
                        .withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

}
