package fr.almevik.rp;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.common.EventBusSubscriber;

/** Commandes du clan. */
@EventBusSubscriber(modid = "almevik")
public final class CommandesClan {

    private static int destituerChef(CommandContext<CommandSourceStack> c) {
        String demande = StringArgumentType.getString(c, "faction");
        // canonique returns null for a name it does not recognise, so the message echoes what was
        // typed.
        String faction = AlmeVikRp.Config.canonique(demande);
        if (faction == null) return echec(c, "Faction inconnue : " + demande);
        Clan clan = Clans.de(faction);
        // A faction with no clan or no current chief cannot be deposed again.
        if (clan == null || clan.chef() == null) {
            return echec(c, faction + " n'a pas de chef.");
        }
        Clans.enregistrer(clan.avecChef(null));
        return ok(c, faction + " est sans chef : le clan passe en lecture seule.");
    }

    /** État du territoire du clan : chunks tenus, prix du prochain, et à qui est le chunk où l'on se tient. */
    private static int territoire(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        CommandSourceStack src = c.getSource();
        int actifs = Clans.membresActifs(clan);
        // The quota is the number of chunks at base price: 3 active members with CHUNKS_PAR_MEMBRE
        // at 4 give 12.
        int quota = actifs * AlmeVikRp.Config.CHUNKS_PAR_MEMBRE.get();
        long ici = Territoire.chunkDe(joueur);
        String tenu = Territoire.proprietaire(ici);
        src.sendSuccess(() -> Component.literal("— Territoire de " + clan.id() + " —")
                .withStyle(ChatFormatting.GOLD), false);
        src.sendSuccess(() -> ligne("Chunks tenus", clan.territoire().size()
                + " (au prix de base jusqu'à " + quota + ", pour " + actifs + " membre(s) actif(s))"), false);
        src.sendSuccess(() -> ligne("Prochain chunk", Territoire.cout(clan, actifs) + " capsules"), false);
        src.sendSuccess(() -> ligne("Ici", tenu == null ? "terrain libre"
                : tenu.equalsIgnoreCase(clan.id()) ? "à vous" : "à " + tenu), false);
        return 1;
    }

    /** Choisir la taille du lot : le carré de chunks autour de soi. */
    private static int definirChunks(CommandContext<CommandSourceStack> c, ServerPlayer joueur, int cote) {
        ChunkPos centre = new ChunkPos(joueur.blockPosition());
        // For an odd side the square is centred: side 3 at chunk x 10 gives chunks 9 to 11. For an
        // even side it reaches one chunk further toward negative: side 4 at 10 gives 8 to 11.
        int demi = cote / 2;
        int cx1 = centre.x - demi;
        int cz1 = centre.z - demi;
        int cx2 = cx1 + cote - 1;
        int cz2 = cz1 + cote - 1;
        Selection.toutEffacer(joueur.getUUID());
        // Clearing first keeps older corner marks from mixing into this square. The two corners
        // are the lowest block of the first chunk (cx << 4) and the highest of the last ((cx << 4)
        // + 15). Shifting works on negative chunks too, since -1 << 4 is -16.
        Selection.marquer(joueur.getUUID(), new BlockPos(cx1 << 4, joueur.getBlockY(), cz1 << 4));
        Selection.marquer(joueur.getUUID(), new BlockPos((cx2 << 4) + 15, joueur.getBlockY(), (cz2 << 4) + 15));
        return voirChunks(c, joueur);
    }

    /**
     * «Je veux cette forme» : on marche autour du lot avec /clan revendiquer definir contour,
     * une pose par coin. Les bornes montrent le tracé à mesure.
     */
    private static int definirContour(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        int n = Selection.marquerContour(joueur.getUUID(), joueur.blockPosition());
        Bornes.montrer(joueur, 120);
        // Fewer than three points do not yet close a shape. Each call adds one point at the
        // player's block position.
        if (n < 3) {
            return ok(c, "Point " + n + " posé en "
                    + joueur.getBlockX() + ", " + joueur.getBlockZ()
                    + ". Il en faut au moins 3 pour fermer une forme — marche jusqu'au coin suivant et retape la commande.");
        }
        return ok(c, "Point " + n + " posé — la forme se referme sur le premier point. "
                + "/clan revendiquer voir pour le prix et le nombre de chunks, "
                + "/clan revendiquer definir contour effacer pour recommencer.");
    }

    /** Ce qui a été tracé, et ce qu'il coûterait de le prendre — avant de signer. */
    private static int voirChunks(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        Polygone trace = Selection.trace(joueur.getUUID());
        if (trace == null) {
            return echec(c, "Rien à montrer. Donne une taille — "
                    + "/clan revendiquer definir 3 — ou marque le terrain avec /rp coin ou /rp contour.");
        }
        Bornes.montrer(joueur, 60);
        // Chunks réellement couverts : un tracé tient rarement pile dans la grille.
        int combien = 0;
        long total = 0;
        // The >> shift floors negative block coordinates to their chunk, so block -1 falls in
        // chunk -1, not 0. This scans the bounding box of the outline, and only chunks whose
        // centre lies inside the outline count.
        int cx1 = trace.x1() >> 4, cx2 = trace.x2() >> 4;
        int cz1 = trace.z1() >> 4, cz2 = trace.z2() >> 4;
        // Without a clan there is nothing to price, so total stays 0 and combien counts every
        // covered chunk. actifs = 1 only fills the argument.
        int actifs = clan == null ? 1 : Clans.membresActifs(clan);
        Clan simule = clan;
        for (int cx = cx1; cx <= cx2; cx++) {
            for (int cz = cz1; cz <= cz2; cz++) {
                // Le centre du chunk décide s'il est dans le tracé.
                if (!trace.contient((cx << 4) + 8, (cz << 4) + 8)) continue;
                long cle = new ChunkPos(cx, cz).toLong();
                if (simule != null && simule.territoire().contains(cle)) continue; // déjà à nous
                combien++;
                if (simule != null) {
                    total += Territoire.coutDe(simule, actifs, cle);
                    // The simulated clan exists only in this preview and is never saved. Each
                    // chunk already counted raises the price of the next, as it would in a real
                    // claim.
                    simule = simule.avecChunk(cle, true); // le prix du suivant tient compte de celui-ci
                }
            }
        }
        if (combien == 0) {
            return ok(c, "Ce tracé ne prend aucun chunk nouveau.");
        }
        // Entretien quotidien du clan une fois ces chunks pris.
        long entretienApres = clan == null ? 0 : Agriculture.entretien(
                clan.territoire().size() + combien, Agriculture.nombreDeChamps(clan), actifs,
                AlmeVikRp.Config.ENTRETIEN_COUVERTURE.get(),
                Confederation.estCapitale(clan) ? AlmeVikRp.Config.CAPITALE_CHUNKS.get() : 0,
                AlmeVikRp.Config.ENTRETIEN_PAR_CHUNK.get(), AlmeVikRp.Config.AGRI_ENTRETIEN_PAR_CHUNK.get());
        return ok(c, combien + " chunk(s) à prendre, environ " + total + " capsules"
                + (clan != null ? " (trésor : " + clan.tresor() + ")" : "")
                + ". Entretien du clan après : " + entretienApres
                + " capsules par jour. Regarde autour de toi. « definir » pour changer, « prendre oui » pour engager.");
    }

    /** Valider le tracé affiché en le réaffichant — on ne prend pas ce qu'on n'a pas vu. */
    private static int avantDePrendre(CommandContext<CommandSourceStack> c, ServerPlayer joueur, String commande) {
        // Claiming is shown only through the same preview, and the claim command is printed only
        // when the preview returns a positive result.
        int r = voirChunks(c, joueur);
        if (r > 0) {
            c.getSource().sendSuccess(() -> Component.literal("Pour engager : " + commande)
                    .withStyle(ChatFormatting.GOLD), false);
        }
        return r;
    }

    /**
     * Revendiquer la surface marquée, chunk par chunk : au trésor si la caisse suit,
     * sinon sans. Un chunk refusé n'arrête pas les suivants.
     */
    private static int revendiquerContour(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = exigerPouvoirAdmettre(c, joueur);
        if (clan == null) return 0;
        Polygone trace = Selection.trace(joueur.getUUID());
        if (trace == null) {
            return echec(c, "Marque d'abord la surface : /rp contour autant de fois qu'il faut, "
                    + "ou /rp coin deux fois pour un rectangle.");
        }
        int cx1 = trace.x1() >> 4, cx2 = trace.x2() >> 4;
        int cz1 = trace.z1() >> 4, cz2 = trace.z2() >> 4;
        // This counts the bounding box, not the chunks inside the outline. An 8 by 8 box (64)
        // passes, but a 9 by 8 box (72) is refused even if the shape covers fewer chunks.
        int combien = (cx2 - cx1 + 1) * (cz2 - cz1 + 1);
        if (combien > 64) {
            return echec(c, "Ce tracé couvre " + combien + " chunks. Au-delà de 64, redécoupe-le : "
                    + "une erreur de tracé se répare mal.");
        }
        int pris = 0, deja = 0;
        String premierRefus = null;
        for (int cx = cx1; cx <= cx2; cx++) {
            for (int cz = cz1; cz <= cz2; cz++) {
                // Le centre du chunk décide s'il est dans le tracé.
                int mx = (cx << 4) + 8, mz = (cz << 4) + 8;
                if (!trace.contient(mx, mz)) continue;
                long cle = new ChunkPos(cx, cz).toLong();
                // clan is the state read before the loop. Each chunk is visited once, so chunks
                // taken in earlier steps never show up here.
                if (clan.territoire().contains(cle)) { deja++; continue; }
                // The clan is re-read for every chunk, so the price and treasury take account of
                // the chunks already taken in this loop. If the clan has disappeared, the loop
                // stops.
                Clan courant = Clans.de(clan.id());
                if (courant == null) break;
                int actifs = Clans.membresActifs(courant);
                int prix = Territoire.coutDe(courant, actifs, cle);
                // The payment source is fixed before the claim. A chunk that costs more than the
                // treasury holds is passed to revendiquerCle with parLeTresor false.
                boolean parLeTresor = courant.tresor() >= prix;
                try {
                    Territoire.revendiquerCle(joueur, courant, cle, parLeTresor);
                    Clan apres = courant.avecChunk(cle, true);
                    if (parLeTresor) apres = apres.avecTresor(apres.tresor() - prix);
                    Clans.enregistrer(apres);
                    pris++;
                } catch (Territoire.Refus e) {
                    // Only the first refusal message is kept for the summary. Later refusals are
                    // counted nowhere.
                    if (premierRefus == null) premierRefus = e.getMessage();
                }
            }
        }
        // The selection is cleared whether or not anything was taken.
        Selection.toutEffacer(joueur.getUUID());
        if (pris == 0) {
            return echec(c, premierRefus == null ? "Aucun chunk à prendre dans ce tracé."
                    : "Rien n'a pu être pris : " + premierRefus);
        }
        JournalClan.noter(clan.id(), nomRp(joueur), JournalClan.Categorie.TERRITOIRE,
                pris + " chunk(s) revendiqués au tracé", 0);
        return ok(c, pris + " chunk(s) pris" + (deja > 0 ? ", " + deja + " déjà à vous" : "")
                + (premierRefus != null ? " — le reste a été refusé : " + premierRefus : "")
                + ". /rp bornes pour les voir.");
    }

    /**
     * /clan revendiquer : le chunk où l'on se tient part au clan, au trésor si la caisse
     * suit, sinon de sa poche. Un clan qui y perd son dernier chunk sans être assiégé est annexé.
     */
    private static int revendiquer(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = exigerPouvoirAdmettre(c, joueur);
        if (clan == null) return 0;
        int actifs = Clans.membresActifs(clan);
        int prix = Territoire.coutDe(clan, actifs, Territoire.chunkDe(joueur));
        // The price is computed on the chunk where the player stands, before the claim moves any
        // ownership.
        boolean parLeTresor = clan.tresor() >= prix; // décidé avant la prise
        try {
            long cle = parLeTresor
                    ? Territoire.revendiquerSansPayer(joueur, clan)
                    : Territoire.revendiquer(joueur, clan, actifs);
            // Chunk pris à un autre clan : on le lui retire, et s'il n'en a plus, on l'annexe.
            String perdant = Territoire.proprietaire(cle);
            boolean villeTombee = false;
            // Only an owner different from the claiming clan triggers the loss, annexation and
            // renown steps.
            if (perdant != null && !perdant.equals(clan.id())) {
                Clan depossede = Clans.de(perdant);
                if (depossede != null) {
                    Clan reste = depossede.avecChunk(cle, false);
                    Clans.enregistrer(reste);
                    JournalClan.noter(perdant, nomRp(joueur), JournalClan.Categorie.TERRITOIRE,
                            "chunk " + Territoire.lisible(cle) + " arraché par " + clan.nom(), 0);
                    // Losing the last chunk leads to annexation only when the loser is not under
                    // siege by the winner's faction.
                    if (reste.territoire().isEmpty()
                            && !Revendications.assiege(perdant, clan.faction())) {
                        villeTombee = true;
                        annexer(c, joueur, clan, reste);
                    }
                }
                // noterPrise runs even when the former owner could not be read as a clan.
                Confederation.noterPrise(clan.faction(), clan.id());
                // The loser is read again here because annexation may have just changed or
                // replaced it.
                Clan vole = Clans.de(perdant);
                if (vole != null) {
                    // Une reprise ne rapporte pas de renommée.
                    if (!Revendications.estUneReprise(clan, vole, cle)) {
                        Renommee.surPrise(clan.id(), vole.faction());
                    }
                    // The movement is recorded even when it is a retake and earns no renown.
                    Revendications.noterMouvement(clan, vole, cle);
                }
            }
            // In this case the winner's record is not updated here with the new chunk or the
            // treasury debit.
            if (villeTombee) return 1; // l'annexion a déjà tout annoncé
            Clan apres = clan.avecChunk(cle, true);
            if (parLeTresor) apres = apres.avecTresor(apres.tresor() - prix);
            Clans.enregistrer(apres);
            JournalClan.noter(clan.id(), nomRp(joueur), JournalClan.Categorie.TERRITOIRE,
                    "revendication " + Territoire.lisible(cle) + (parLeTresor ? "" : " (payée de sa poche)"),
                    parLeTresor ? -prix : 0);
            return ok(c, Territoire.lisible(cle) + " est à " + clan.id() + " — "
                    + prix + " capsules" + (parLeTresor ? " prises au trésor." : " de ta poche."));
        } catch (Territoire.Refus r) {
            return echec(c, "Refusé : " + r.getMessage() + ".");
        }
    }

    /** Le clan pris et vidé passe au vainqueur, avec sa caisse. */
    private static void annexer(CommandContext<CommandSourceStack> c, ServerPlayer joueur,
                                Clan vainqueur, Clan tombee) {
        // The treasury is read before Clans.annexer, which may change or rename the fallen clan.
        long butin = tombee.tresor();
        String neufId = Clans.annexer(tombee.id(), vainqueur.faction(), vainqueur.chef());
        // When annexation returns nothing, there is no payout, broadcast or log entry.
        if (neufId == null) return; // rien à annexer
        // Le butin passe au vainqueur ; la caisse de la ville prise est vidée.
        Clan prise = Clans.de(neufId);
        // The annexed clan's treasury is zeroed first. The winner is then re-read, because
        // vainqueur may be stale after the annexation.
        if (prise != null) Clans.enregistrer(prise.avecTresor(0));
        Clan frais = Clans.de(vainqueur.id());
        if (frais != null && butin > 0) {
            Clans.enregistrer(frais.avecTresor(frais.tresor() + butin));
        }
        // Annonce à tout le serveur.
        MinecraftServer serveur = c.getSource().getServer();
        serveur.getPlayerList().broadcastSystemMessage(Component.literal(
                tombee.nom() + " est tombée. " + vainqueur.nom() + " l'annexe"
                        + (butin > 0 ? " et prend " + butin + " capsules dans sa caisse."
                        : " — sa caisse était vide.")).withStyle(ChatFormatting.DARK_RED), false);
        JournalClan.noter(vainqueur.id(), nomRp(joueur), JournalClan.Categorie.TERRITOIRE,
                "annexion de " + tombee.nom(), butin);
    }

    private static int entrepot(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        Zone z = Entrepots.zone(clan.id());
        if (z == null) {
            return ok(c, "Pas d'entrepôt à " + clan.nom()
                    + ". Place-toi sur une parcelle de la ville et fais /clan entrepot ici — "
                    + "tous les coffres qui s'y trouvent compteront.");
        }
        return ok(c, "Entrepôt de " + clan.nom() + " : parcelle " + z.id()
                + " (" + z.x1() + "/" + z.z1() + " à " + z.x2() + "/" + z.z2()
                + "). Les matériaux de chantier s'y livrent.");
    }

    private static int limites(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        // 0 means no limit. With both at 0, the clan has no building rule.
        if (clan.hauteurMax() == 0 && clan.profondeurMin() == 0) {
            return ok(c, clan.nom() + " n'a pas de règlement d'urbanisme : "
                    + "on bâtit librement sur ses parcelles. "
                    + "/clan limites <hauteur> <profondeur> pour en fixer un (0 = sans limite).");
        }
        return ok(c, "Règlement de " + clan.nom() + " sur les parcelles accordées : "
                + (clan.hauteurMax() == 0 ? "hauteur libre" : "pas au-dessus de Y=" + clan.hauteurMax())
                + ", "
                + (clan.profondeurMin() == 0 ? "profondeur libre" : "pas en dessous de Y=" + clan.profondeurMin())
                + ". L'espace public n'est pas concerné.");
    }

    private static int fixerLimites(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        // Only a clan member of rank CHEF may change the limits. A player with no clan gets the
        // same message.
        if (clan == null || clan.rang(joueur.getUUID()) != Clan.Rang.CHEF) {
            return echec(c, "Seul le chef fixe le règlement d'urbanisme.");
        }
        int hauteur = IntegerArgumentType.getInteger(c, "hauteur");
        int profondeur = IntegerArgumentType.getInteger(c, "profondeur");
        // The order check applies only when both limits are set. hauteur 100 with profondeur 40
        // passes, while 40 and 40 is refused because the depth must be strictly lower.
        if (hauteur != 0 && profondeur != 0 && profondeur >= hauteur) {
            return echec(c, "La profondeur doit être sous la hauteur.");
        }
        Clans.enregistrer(clan.avecLimites(hauteur, profondeur));
        JournalClan.noter(clan.id(), nomRp(joueur), JournalClan.Categorie.TERRITOIRE,
                "règlement d'urbanisme : hauteur "
                        + (hauteur == 0 ? "libre" : "Y=" + hauteur)
                        + ", profondeur "
                        + (profondeur == 0 ? "libre" : "Y=" + profondeur), 0);
        return ok(c, "Règlement fixé. Il vaut sur les parcelles accordées, "
                + "pas dans l'espace public ; ce qui est déjà bâti reste.");
    }

    private static int designerEntrepot(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null || clan.rang(joueur.getUUID()) != Clan.Rang.CHEF) {
            return echec(c, "Seul le chef désigne l'entrepôt.");
        }
        BlockPos ou = joueur.blockPosition();
        // The warehouse must be a plot under the player's feet. Entrepots.designer then returns a
        // refusal text, or null to accept.
        Zone ici = Zones.a(ou.getX(), ou.getZ());
        if (ici == null) {
            return echec(c, "Tu n'es sur aucune parcelle. Découpes-en une d'abord — "
                    + "/rp coin deux fois, puis /clan louer.");
        }
        String refus = Entrepots.designer(clan, ici.id());
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        return ok(c, "Entrepôt installé sur la parcelle " + ici.id()
                + ". Tous les coffres qui s'y trouvent reçoivent les livraisons — "
                + "pose-en autant qu'il faut.");
    }

    private static int eglise(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        Eglises.Eglise e = Eglises.de(clan.id());
        if (e == null) {
            return ok(c, "Pas d'église à " + clan.nom() + ". Le chef peut en fonder une : "
                    + "/clan eglise fonder — " + AlmeVikRp.Config.EGLISE_PRIX_PRETRE.get()
                    + " capsules, puis " + AlmeVikRp.Config.EGLISE_FRAIS.get() + " par jour.");
        }
        return ok(c, "Église de " + clan.nom() + " — taxe " + e.taxe() + " %"
                + (e.dette() > 0 ? ", " + e.dette() + " capsules dues au prêtre" : ", à jour")
                + ". Une confession y coûte " + Eglises.prix(joueur, e) + " capsules pour toi en ce moment.");
    }

}
