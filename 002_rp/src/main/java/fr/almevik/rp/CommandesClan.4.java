package fr.almevik.rp;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Commandes du joueur — {@code /clan ...}.
 */
@EventBusSubscriber(modid = "almevik")
public final class CommandesClan {


    private static int annoncerEglise(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        var clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.rang(joueur.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef fait venir un prêtre.");
        // The chunk key is turned back into block bounds so the whole 16x16 chunk can be outlined
        // on the ground.
        long cle = Territoire.chunkDe(joueur);
        var chunk = new net.minecraft.world.level.ChunkPos(cle);
        Bornes.proposer(joueur, Polygone.rectangle(
                chunk.getMinBlockX(), chunk.getMinBlockZ(),
                chunk.getMaxBlockX(), chunk.getMaxBlockZ()), 30);
        int prix = AlmeVikRp.Config.EGLISE_PRIX_PRETRE.get();
        // Daily costs grow with active members: with a base of 10 and 2 per active member, 5
        // active members give 10 + 2 × 5 = 20 a day.
        int frais = AlmeVikRp.Config.EGLISE_FRAIS.get()
                + AlmeVikRp.Config.EGLISE_FRAIS_PAR_ACTIF.get() * Clans.membresActifs(clan);
        // Only one warning is shown, the territory one taking precedence. These are warnings only:
        // the preview still succeeds and the real refusal is left to the founding step.
        String obstacle = "";
        if (!clan.territoire().contains(cle))
            obstacle = " ATTENTION : ce chunk n'est pas dans le territoire de " + clan.nom() + ".";
        else if (Zones.quelqueChoseDans(cle))
            obstacle = " ATTENTION : ce chunk contient déjà une parcelle ou une concession — le terrain doit être libre.";
        return ok(c, "L'église prendrait ce chunk entier, allumé au sol (16x16 en "
                + chunk.getMinBlockX() + "," + chunk.getMinBlockZ() + ")." + obstacle
                + " " + prix + " capsules sur la caisse (elle en a "
                + clan.tresor() + "), puis " + frais + " par jour. Rien n'est remboursé si le prêtre repart. "
                + "/clan eglise fonder oui pour confirmer.");
    }

    private static int fonderEglise(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        var clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.rang(joueur.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef fait venir un prêtre.");
        String refus = Eglises.fonder(clan, Territoire.chunkDe(joueur));
        /* Le PNJ du prêtre : s'il manque, l'église reste fondée. */
        if (refus == null) {
            String refusPnj = Pnj.recruter(Pnj.Role.PRETRE, clan.id(), joueur);
            if (refusPnj != null)
                AlmeVikRp.LOG.warn("prêtre de {} sans PNJ : {}", clan.id(), refusPnj);
        }
        // Tested after the NPC block, which only runs when founding succeeded, so a refusal never
        // recruits a priest.
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        return ok(c, "Un prêtre des Enfants d'Atome s'installe ici, à "
                + clan.nom() + ". Ses frais courent dès demain — "
                + "/clan eglise taxe <%> pour fixer ce que la ville prend sur les confessions.");
    }

    private static int taxeEglise(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        var clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null || !clan.peutPuiser(joueur.getUUID()))
            return echec(c, "Réservé au chef et aux trésoriers.");
        int taux = IntegerArgumentType.getInteger(c, "pourcent");
        // The allowed range of the rate is left to fixerTaxe, whose refusal text is shown as is.
        String refus = Eglises.fixerTaxe(clan, taux);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        return ok(c, "Taxe de l'église fixée à " + taux + " %. Plus elle est haute, "
                + "plus la confession coûte cher — et plus les pénitents vont voir ailleurs.");
    }

    private static int reglerEglise(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        var clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null || !clan.peutPuiser(joueur.getUUID()))
            return echec(c, "Réservé au chef et aux trésoriers.");
        String refus = Eglises.regler(clan);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        return ok(c, "Arriéré réglé. Le prêtre reprend son office.");
    }

    /* =====================================================================
     * Capitale de faction
     * ===================================================================== */

    /** Où siège la faction : sa capitale, qu'on ne peut pas prendre même
     *  en guerre de conquête. */
    private static int capitale(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        var clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        String cap = Confederation.capitale(clan.faction());
        // A stored capital whose clan no longer resolves is reported as no capital at all.
        var ville = cap == null ? null : Clans.de(cap);
        if (ville == null)
            return ok(c, "Aucune capitale chez " + clan.faction() + ". Le chef de faction "
                    + "ou un opérateur en désigne une : /clan capitale designer <ville>.");
        return ok(c, ville.nom() + " est la capitale de " + clan.faction()
                + (Confederation.estCapitale(clan) ? " — c'est ici." : ".")
                + " Elle ne peut pas être prise, même en guerre de conquête.");
    }

    private static int designerCapitale(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        var clan = Clans.duJoueur(joueur.getUUID());
        // A player without a clan still has a faction through his identity, put into canonical
        // form.
        String faction = clan != null ? clan.faction()
                : AlmeVikRp.Config.canonique(joueur.getData(AlmeVikRp.IDENTITE).faction());
        if (faction == null)
            return echec(c, "Tu n'as pas de faction.");
        // Permission level 2 is the operator level. An operator may designate even when the
        // faction has a chief. Anyone else must be that chief, and while no chief exists only an
        // operator can act.
        boolean operateur = c.getSource().hasPermission(2);
        UUID chef = Confederation.chefDeFaction(faction);
        /* Un opérateur amorce ; ensuite seul le chef de faction déplace
         * la capitale. */
        if (!operateur && (chef == null || !chef.equals(joueur.getUUID())))
            return echec(c, chef == null
                    ? "Aucune capitale encore : seul un opérateur amorce."
                    : "Seul le chef de faction déplace la capitale.");
        String nom = StringArgumentType.getString(c, "ville").trim();
        // A name containing ":" is used as a complete clan identifier as typed. Any other name is
        // turned into one within the player's faction.
        String id = nom.contains(":") ? nom : Clan.identifiant(faction, nom);
        String refus = Confederation.designerCapitale(c.getSource().getServer(), faction, id);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        return ok(c, "« " + nom + " » est la capitale de " + faction + ".");
    }

    /* =====================================================================
     * Abandon de territoire
     * ===================================================================== */

    /** Le chef rend un chunk du territoire : rien n'est remboursé. */
    private static int annoncerAbandon(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        var clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.rang(joueur.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef abandonne du territoire : c'est sans retour.");
        long cle = Territoire.chunkDe(joueur);
        if (!clan.territoire().contains(cle))
            return echec(c, "Ce chunk n'est pas à " + clan.id() + ".");
        var ou = new net.minecraft.world.level.ChunkPos(cle);
        Bornes.proposer(joueur, Polygone.rectangle(
                ou.getMinBlockX(), ou.getMinBlockZ(),
                ou.getMaxBlockX(), ou.getMaxBlockZ()), 30);
        // The cost to retake uses the current number of active members, so the real price may
        // differ later.
        int actifs = Clans.membresActifs(clan);
        return ok(c, "Tu rendrais " + Territoire.lisible(cle) + ", allumé au sol — "
                + "un des " + clan.territoire().size() + " chunks de " + clan.id() + ". "
                + "Rien n'est remboursé, et le reprendre coûterait "
                + Territoire.coutDe(clan, actifs, cle)
                + " capsules. /clan abandonner oui pour confirmer.");
    }

    private static int abandonner(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        var clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.rang(joueur.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef abandonne du territoire : c'est sans retour.");
        // The confirmation acts on the chunk the chief stands in now, not necessarily the one
        // shown by the preview, so ownership is checked again.
        long cle = Territoire.chunkDe(joueur);
        if (!clan.territoire().contains(cle))
            return echec(c, "Ce chunk n'est pas à " + clan.id() + ".");
        // Registers a copy of the clan without this chunk. Nothing is credited to the treasury.
        Clans.enregistrer(clan.avecChunk(cle, false));
        JournalClan.noter(clan.id(), nomRp(joueur), JournalClan.Categorie.TERRITOIRE,
                "abandon " + Territoire.lisible(cle), 0L);
        // The remaining debt is read from the clan value fetched before the chunk was removed.
        return ok(c, Territoire.lisible(cle) + " redevient libre. Rien n'est remboursé : "
                + "le territoire se rend, il ne se revend pas."
                + (clan.arriereTotal() > 0
                ? " Il reste " + clan.arriereTotal() + " de solde à payer — "
                + "vends des parcelles ou lève un impôt." : ""));
    }

    /* =====================================================================
     * Journal : qui met quoi, qui retire combien
     * ===================================================================== */

    /** Le détail des derniers mouvements de caisse du clan. */
    private static int journalCaisse(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        var clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        if (!clan.peutLireLaCaisse(joueur.getUUID()))
            return echec(c, "Le détail de la caisse est réservé au chef et aux trésoriers. "
                    + "Le chef peut l'ouvrir à tous : /clan journal ouvrir.");
        // Only the 20 latest treasury entries are listed.
        var lignes = JournalClan.dernieres(clan.id(), 20, JournalClan.Categorie.TRESOR);
        if (lignes.isEmpty())
            return ok(c, "Aucun mouvement de caisse enregistré.");
        var src = c.getSource();
        src.sendSuccess(() -> Component.literal("— Caisse de " + clan.id() + " —")
                .withStyle(ChatFormatting.GOLD), false);
        // Each line leaves out the rank when it is blank and the amount when it is zero.
        for (var l : lignes)
            src.sendSuccess(() -> Component.literal("  " + quand(l.quand()) + " ")
                    .withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal(l.auteur() + (l.rang().isBlank() ? "" : " (" + l.rang() + ")"))
                            .withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" — " + l.action()
                                    + (l.montant() != 0 ? " : " + l.montant() : ""))
                            .withStyle(ChatFormatting.GRAY)), false);
        // Kept in a local so the lambda below captures an effectively final value.
        long du = clan.arriereTotal();
        if (du > 0)
            src.sendSuccess(() -> Component.literal("  Dette envers les membres : " + du)
                    .withStyle(ChatFormatting.RED), false);
        return 1;
    }

    /** Le chef décide qui lit le détail de la caisse. Puis il le dit. */
    private static int ouvrirJournal(CommandContext<CommandSourceStack> c, boolean ouvrir)
            throws CommandSyntaxException {
        var moi = c.getSource().getPlayerOrException();
        var clan = Clans.duJoueur(moi.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.rang(moi.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef décide qui lit la caisse.");
        Clans.enregistrer(clan.avecJournalOuvert(ouvrir));
        // The rank label is CHEF directly, since only the chief gets this far.
        JournalClan.noter(clan.id(), nomRp(moi), Clan.Rang.CHEF.libelle,
                JournalClan.Categorie.TRESOR,
                ouvrir ? "caisse ouverte à tous les membres" : "caisse refermée au chef et aux trésoriers", 0L);
        var src = c.getSource();
        // Every online member is told, the chief included. Offline members get no message, since
        // getPlayer gives null for them.
        for (UUID u : clan.tousLesMembres()) {
            ServerPlayer m = src.getServer().getPlayerList().getPlayer(u);
            if (m != null)
                m.sendSystemMessage(Component.literal(ouvrir
                        ? nomRp(moi) + " ouvre le détail de la caisse à tous : /clan journal caisse"
                        : nomRp(moi) + " referme le détail de la caisse.")
                        .withStyle(ChatFormatting.YELLOW));
        }
        return ok(c, ouvrir ? "Le détail de la caisse est visible de tous les membres."
                : "Le détail de la caisse est de nouveau réservé.");
    }

    /** Fixe la cotisation automatique — ce que chaque membre paie par
     *  jour, prélevé à la connexion. Le chef et les trésoriers seuls. */
    private static int fixerAppartenance(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        var moi = c.getSource().getPlayerOrException();
        var clan = Clans.duJoueur(moi.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        if (!clan.peutPuiser(moi.getUUID()))
            return echec(c, "Seuls le chef et les trésoriers fixent la cotisation.");
        int parJour = IntegerArgumentType.getInteger(c, "par_jour");
        int plafond = AlmeVikRp.Config.APPARTENANCE_MAX.get();
        // A cap of zero or less means no cap.
        if (plafond > 0 && parJour > plafond)
            return echec(c, "Le maximum est de " + plafond + " par jour et par membre.");
        Clans.enregistrer(clan.avecImpotAppartenance(parJour));
        JournalClan.noter(clan.id(), nomRp(moi), clan.rang(moi.getUUID()).libelle,
                JournalClan.Categorie.TRESOR,
                "cotisation fixée à " + parJour + "/jour", 0L);
        /* Prévient les autres membres connectés. */
        var src = c.getSource();
        for (UUID u : clan.tousLesMembres()) {
            ServerPlayer m = src.getServer().getPlayerList().getPlayer(u);
            // The author is left out here because he receives the confirmation below.
            if (m != null && !u.equals(moi.getUUID()))
                m.sendSystemMessage(Component.literal(nomRp(moi) + " fixe la cotisation de "
                        + clan.id() + " à " + parJour + " capsules par jour.")
                        .withStyle(ChatFormatting.YELLOW));
        }
        return ok(c, "Cotisation : " + parJour + " capsules par jour et par membre, "
                + "prélevée à chaque connexion. Elle est obligatoire.");
    }

    /* =====================================================================
     * Quartiers
     * ===================================================================== */

    private static int centiemes(CommandContext<CommandSourceStack> c) {
        double saisi = DoubleArgumentType.getDouble(c, "taxe_par_bloc");
        // Converts the per-block tax typed as a decimal into hundredths: 0.41 gives 41.0, rounded
        // to 41.
        int v = (int) Math.round(saisi * 100.0);
        // A positive entry that rounds to zero, such as 0.004 (0.4 hundredths), is raised to 1 so
        // a taxed district never becomes free. Zero or a negative entry yields 0.
        return saisi > 0 ? Math.max(1, v) : 0;
    }

    private static int quartiers(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        var clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null)
            return echec(c, "Tu n'appartiens à aucun clan.");
        var liste = Quartiers.deLaFaction(clan.id());
        var src = c.getSource();
        // The example follows the hundredths rule: 0.41 is 41 hundredths, and 100 blocks of a
        // 10×10 give 41 a day.
        if (liste.isEmpty())
            return ok(c, clan.id() + " n'a aucun quartier. /rp coin deux fois, puis "
                    + "/clan quartier creer <nom> <taxe_par_bloc> — 0.41 par exemple, soit "
                    + "41 par jour pour un 10×10.");
        src.sendSuccess(() -> Component.literal("— Quartiers de " + clan.id() + " —")
                .withStyle(ChatFormatting.GOLD), false);
        var ici = Quartiers.a(clan.id(), joueur.getBlockX(), joueur.getBlockZ());
        for (var q : liste) {
            // The district the player stands in is found by comparing keys, and marked with "»" in
            // green.
            boolean dedans = ici != null && ici.cle().equals(q.cle());
            src.sendSuccess(() -> Component.literal((dedans ? "» " : "  ") + q.nom())
                    .withStyle(dedans ? ChatFormatting.GREEN : ChatFormatting.WHITE)
                    .append(Component.literal(" — " + Quartiers.lisible(q.taxeCentiemes()) + "/bloc/jour, "
                                    + q.surface() + " blocs, un 10×10 y coûte " + Quartiers.tarif(q, 100))
                            .withStyle(ChatFormatting.GRAY)), false);
        }
        // The sample prices are for surfaces in blocks: 100 for 10×10, 400 for 20×20, 9 for 3×3.
        if (ici != null)
            src.sendSuccess(() -> Component.literal("  Ici : 10×10 → " + Quartiers.tarif(ici, 100)
                            + "/jour · 20×20 → " + Quartiers.tarif(ici, 400)
                            + " · 3×3 → " + Quartiers.tarif(ici, 9) + " (arrondi au supérieur)")
                    .withStyle(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    private static int creerQuartier(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        var moi = c.getSource().getPlayerOrException();
        var clan = exigerPouvoirAdmettre(c, moi);
        // A null clan ends the command with 0 and no message from this method.
        if (clan == null) return 0;
        String nom = StringArgumentType.getString(c, "nom");
        int taux = centiemes(c);
        var coins = Selection.complete(moi.getUUID());
        if (coins == null)
            return echec(c, "Marque d'abord deux coins avec /rp coin.");
        // Names are unique within one clan only, and this is checked before the traced shape.
        if (Quartiers.parNom(clan.id(), nom) != null)
            return echec(c, "« " + nom + " » existe déjà chez " + clan.id() + ".");
        /* La forme du quartier : le tracé marqué par le joueur. */
        var trace = Selection.trace(moi.getUUID());
        if (trace == null)
            return echec(c, "Marque d'abord le quartier : /rp coin deux fois, ou "
                    + "/rp contour autant de fois qu'il faut.");
        // The traced shape is validated before the district is built from it.
        String refus = trace.verifier(0, 0);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        var q = new Quartiers.Quartier(clan.id(), nom, trace.x1(), trace.z1(), trace.x2(), trace.z2(), taux,
                Zone.contourDe(trace));
        /* Chaque chunk couvert doit appartenir au clan. */
        for (int cx = q.x1() >> 4; cx <= q.x2() >> 4; cx++)
            for (int cz = q.z1() >> 4; cz <= q.z2() >> 4; cz++) {
                // Scans every chunk of the bounding box x1..x2, z1..z2. The >> 4 is a floor
                // division by 16, so block -1 lies in chunk -1 and block 15 in chunk 0. A single
                // unowned chunk, or one held by another clan (ids compared ignoring case), rejects
                // the whole district.
                String tenu = Territoire.proprietaire(
                        new net.minecraft.world.level.ChunkPos(cx, cz).toLong());
                if (tenu == null || !tenu.equalsIgnoreCase(clan.id()))
                    return echec(c, "Le quartier sort du territoire de " + clan.id() + ".");
            }
        // Overlap is tested only after the territory check, so a district leaving the territory
        // reports that first.
        var dessus = Quartiers.chevauchement(q);
        if (dessus != null)
            return echec(c, "Ça chevauche le quartier « " + dessus.nom() + " ».");
        Quartiers.enregistrer(q);
        // The selection is cleared only after the district is saved, so any refusal above keeps
        // the marked corners for another attempt.
        Selection.effacer(moi.getUUID());
        JournalClan.noter(clan.id(), nomRp(moi), clan.rang(moi.getUUID()).libelle,
                JournalClan.Categorie.TERRITOIRE, "quartier « " + nom + " » créé à " + Quartiers.lisible(taux) + "/bloc", 0L);
        return ok(c, "Quartier « " + nom + " » : " + q.surface() + " blocs à " + Quartiers.lisible(taux)
                + " par bloc. Un 10×10 y coûtera " + Quartiers.tarif(q, 100) + "/jour, "
                + "un 20×20 " + Quartiers.tarif(q, 400) + ".");
    }

}
