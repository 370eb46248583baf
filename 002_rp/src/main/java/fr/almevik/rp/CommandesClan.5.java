package fr.almevik.rp;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "almevik")
public final class CommandesClan {
    // ------------------------------------------------------------ territoire

    /** Fixe le tarif d'un quartier. N'agit que sur les parcelles futures. */
    private static int taxeQuartier(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer moi = c.getSource().getPlayerOrException();
        // A null return means the player may not act here. Returning 0 reports a failed command.
        Clan clan = exigerPouvoirAdmettre(c, moi);
        if (clan == null) return 0;
        String nom = StringArgumentType.getString(c, "nom");
        Quartiers.Quartier q = Quartiers.parNom(clan.id(), nom);
        if (q == null) return echec(c, "Aucun quartier « " + nom + " » chez " + clan.id() + ".");
        int taux = centiemes(c);
        // Every field of q is copied unchanged except the rate, so the bounds and outline stay as
        // they were.
        Quartiers.enregistrer(new Quartiers.Quartier(q.faction(), q.nom(),
                q.x1(), q.z1(), q.x2(), q.z2(), taux, q.contour()));
        JournalClan.noter(clan.id(), nomRp(moi), clan.rang(moi.getUUID()).libelle,
                JournalClan.Categorie.TERRITOIRE,
                "tarif du quartier « " + q.nom() + " » : " + Quartiers.lisible(taux) + "/bloc", 0L);
        return ok(c, "« " + q.nom() + " » : " + Quartiers.lisible(taux) + " par bloc, soit "
                + Quartiers.tarif(Quartiers.parNom(clan.id(), nom), 100) + "/jour pour un 10×10. "
                + "Les parcelles déjà cédées gardent leur montant — c'est un contrat.");
    }

    private static int supprimerQuartier(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = exigerPouvoirAdmettre(c, moi);
        if (clan == null) return 0;
        String nom = StringArgumentType.getString(c, "nom");
        if (!Quartiers.supprimer(clan.id(), nom))
            return echec(c, "Aucun quartier « " + nom + " » chez " + clan.id() + ".");
        JournalClan.noter(clan.id(), nomRp(moi), clan.rang(moi.getUUID()).libelle,
                JournalClan.Categorie.TERRITOIRE, "quartier « " + nom + " » supprimé", 0L);
        return ok(c, "Quartier « " + nom + " » supprimé. Les parcelles restent, "
                + "avec le montant qu'elles portaient.");
    }

    /**
     * Rachat forcé d'une parcelle vendue du clan. Le prix — un pourcentage configuré
     * de ce que le joueur a versé — sort du trésor s'il est connecté ; sinon la somme
     * lui est inscrite comme due.
     */
    private static int racheter(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = exigerPouvoirAdmettre(c, moi);
        if (clan == null) return 0;
        String id = StringArgumentType.getString(c, "id");
        Zone zone = Zones.parId(id);
        if (zone == null || zone.type() != Zone.Type.PARCELLE
                || !zone.faction().equalsIgnoreCase(clan.id()))
            return echec(c, clan.id() + " n'a pas de parcelle « " + id + " ».");
        // Une parcelle louée ne se rachète pas : /clan reprendre suffit, sans payer.
        if (!zone.vendue())
            return echec(c, id + " est louée, pas vendue : /clan reprendre suffit, et ne coûte rien.");
        // Int arithmetic that truncates toward zero. For example, 250 paid at 60 % gives 15000 /
        // 100 = 150, and 333 at 50 % gives 16650 / 100 = 166.
        int du = zone.prixAchat() * AlmeVikRp.Config.RACHAT_POURCENT.get() / 100;
        // The treasury must cover the price even when the former owner is offline and nothing
        // leaves it yet.
        if (clan.tresor() < du)
            return echec(c, "Le rachat coûte " + du + " capsules (" + AlmeVikRp.Config.RACHAT_POURCENT.get()
                    + " % du prix payé), le trésor n'en a que " + clan.tresor() + ".");
        // The parcel is deleted before the clan record is saved and before any payment goes out.
        Zones.supprimer(id);
        // getPlayer returns null when that UUID is not connected, and that null picks the payment
        // path below.
        ServerPlayer ancien = c.getSource().getServer().getPlayerList().getPlayer(zone.proprietaire());
        // If the owner is online, the treasury is debited now. If not, du is added to whatever
        // that owner is already owed, and the treasury is left unchanged.
        Clan apres = ancien != null
                ? clan.avecTresor(clan.tresor() - du)
                : clan.avecArriere(zone.proprietaire(), clan.arriere(zone.proprietaire()) + du);
        Clans.enregistrer(apres);
        JournalClan.noter(clan.id(), nomRp(moi), clan.rang(moi.getUUID()).libelle,
                JournalClan.Categorie.TERRITOIRE,
                "rachat forcé de " + id + " à " + zone.nomProprietaire()
                        + (ancien == null ? " (dû)" : ""),
                ancien != null ? -du : 0L);
        if (ancien != null) {
            // The owner is paid only after the debited clan has been saved.
            Capsules.verser(ancien, du, Capsules.Raison.TERRITOIRE);
            ancien.sendSystemMessage(Component.literal(clan.id() + " rachète ta " + zone.lisible()
                            + " — " + du + " capsules.").withStyle(ChatFormatting.YELLOW));
        }
        return ok(c, id + " rachetée pour " + du + " capsules"
                + (ancien == null ? " — dues à " + zone.nomProprietaire() + ", il n'est pas connecté." : "."));
    }

    // ---------------------------------------------------------------- impôt

    /** Affiche l'impôt en cours et la réponse de chaque membre. */
    private static int impot(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        Impots.Impot i = Impots.enCours(clan.id());
        if (i == null)
            return ok(c, "Aucun impôt en cours chez " + clan.id()
                    + (clan.rang(joueur.getUUID()) == Clan.Rang.CHEF
                            ? " — /clan impot lever <montant> <motif>" : "."));
        // Tout le monde voit la liste.
        CommandSourceStack src = c.getSource();
        // Passing false keeps these lines from being echoed to operators. The supplier lambdas can
        // only capture effectively final values, which is why each value below is a local.
        src.sendSuccess(() -> Component.literal(
                "— Impôt exceptionnel de " + clan.id() + " —").withStyle(ChatFormatting.GOLD), false);
        src.sendSuccess(() -> ligne("Montant", i.montant() + " capsules par membre"), false);
        src.sendSuccess(() -> ligne("Motif", i.motif()), false);
        src.sendSuccess(() -> ligne("Levé par",
                i.auteur() + ", " + quand(i.leveLe())), false);
        src.sendSuccess(() -> ligne("Récolté", i.recolte() + " capsules "
                + "(" + i.combien(Impots.Reponse.PAYE) + " payé, "
                + i.combien(Impots.Reponse.REFUSE) + " refusé, "
                + (clan.tousLesMembres().size() - i.reponses().size()) + " sans réponse)"), false);
        for (java.util.UUID u : clan.tousLesMembres()) {
            Impots.Reponse r = i.reponses().get(u);
            String nom = nomDe(src.getServer(), u);
            String etat = r == null ? "sans réponse" : r == Impots.Reponse.PAYE ? "a payé" : "a refusé";
            ChatFormatting couleur = r == null ? ChatFormatting.DARK_GRAY
                    : r == Impots.Reponse.PAYE ? ChatFormatting.GREEN : ChatFormatting.RED;
            src.sendSuccess(() -> Component.literal("  " + nom + " — " + etat).withStyle(couleur), false);
        }
        // The pay/refuse hint appears only for a player who has not answered yet.
        if (!i.reponses().containsKey(joueur.getUUID()))
            src.sendSuccess(() -> Component.literal("  /clan impot payer  ou  /clan impot refuser")
                    .withStyle(ChatFormatting.YELLOW), false);
        return 1;
    }

    private static int leverImpot(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        // Only the chief may levy a tax.
        if (clan.rang(moi.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef lève un impôt.");
        int montant = IntegerArgumentType.getInteger(c, "montant");
        // The reason is trimmed once, so the tax and the journal store the same text.
        String motif = StringArgumentType.getString(c, "motif").trim();
        // A null return means the tax was levied. Otherwise the string holds the reason for the
        // refusal.
        String refus = Impots.lever(clan.id(), montant, motif, nomRp(moi));
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        JournalClan.noter(clan.id(), nomRp(moi), JournalClan.Categorie.TRESOR,
                "impôt exceptionnel levé : " + motif + " (" + montant + "/membre)", 0L);
        for (java.util.UUID u : clan.tousLesMembres()) {
            ServerPlayer m = c.getSource().getServer().getPlayerList().getPlayer(u);
            if (m != null) {
                m.sendSystemMessage(Component.literal(nomRp(moi) + " lève un impôt de "
                        + montant + " capsules — « " + motif + " »").withStyle(ChatFormatting.GOLD));
                m.sendSystemMessage(Component.literal("  Tu peux payer ou refuser : /clan impot")
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        return ok(c, "Impôt de " + montant + " capsules levé. Chacun est libre de payer ou de "
                + "refuser — tout le clan voit qui fait quoi.");
    }

    private static int repondreImpot(CommandContext<CommandSourceStack> c,
            Impots.Reponse quoi) throws CommandSyntaxException {
        ServerPlayer joueur = c.getSource().getPlayerOrException();
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        Impots.Impot i = Impots.enCours(clan.id());
        if (i == null) return echec(c, "Aucun impôt en cours.");
        if (i.reponses().containsKey(joueur.getUUID()))
            return echec(c, "Tu as déjà répondu. On ne revient pas dessus.");
        // On retire AVANT d'inscrire la réponse : un joueur sans les fonds n'a pas
        // « payé », et le trésor ne doit jamais encaisser une parole.
        if (quoi == Impots.Reponse.PAYE
                && !Capsules.retirer(joueur, i.montant(), Capsules.Raison.TAXE))
            return echec(c, "Il faut " + i.montant() + " capsules, tu en as "
                    + Capsules.compter(joueur) + ".");
        String refus = Impots.repondre(joueur.getUUID(), clan.id(), quoi);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        if (quoi == Impots.Reponse.PAYE) {
            // The treasury is credited only after the answer has been recorded.
            Clans.encaisser(clan, i.montant(), "impôt");
            JournalClan.noter(clan.id(), nomRp(joueur), JournalClan.Categorie.TRESOR,
                    "impôt payé", i.montant());
        } else {
            JournalClan.noter(clan.id(), nomRp(joueur), JournalClan.Categorie.TRESOR,
                    "impôt refusé", 0L);
        }
        // Les autres membres connectés sont prévenus de la réponse.
        for (java.util.UUID u : clan.tousLesMembres()) {
            ServerPlayer m = c.getSource().getServer().getPlayerList().getPlayer(u);
            // The player who answered is skipped here, because they get the confirmation returned
            // below.
            if (m != null && !u.equals(joueur.getUUID()))
                m.sendSystemMessage(Component.literal(nomRp(joueur) + (quoi == Impots.Reponse.PAYE
                        ? " a payé l'impôt." : " a refusé l'impôt."))
                        .withStyle(quoi == Impots.Reponse.PAYE ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        }
        return ok(c, quoi == Impots.Reponse.PAYE
                ? "Tu verses " + i.montant() + " capsules au trésor."
                : "Tu refuses de payer. C'est ton droit, et le clan le sait.");
    }

    private static int cloreImpot(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        // Only the chief may close a tax.
        if (clan.rang(moi.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef clôt un impôt.");
        // Returns the tax that was just closed, or null if none was open.
        Impots.Impot parti = Impots.clore(clan.id());
        if (parti == null) return echec(c, "Aucun impôt en cours.");
        JournalClan.noter(clan.id(), nomRp(moi), JournalClan.Categorie.TRESOR,
                "impôt clos — " + parti.combien(Impots.Reponse.PAYE) + " payeur(s), "
                        + parti.combien(Impots.Reponse.REFUSE) + " refus, "
                        + parti.recolte() + " récoltées", 0L);
        return ok(c, "Impôt clos : " + parti.recolte() + " capsules récoltées.");
    }

    // ---------------------------------------------------------------- trésor

    /** Tout le clan peut lire le solde et ce qu'il coûte. */
    private static int voirSolde(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        CommandSourceStack src = c.getSource();
        src.sendSuccess(() -> Component.literal("— Solde de " + clan.id() + " —")
                .withStyle(ChatFormatting.GOLD), false);
        long total = 0L;
        // Only these three ranks draw pay. Members of any other rank add nothing to the cost.
        for (Clan.Rang r : new Clan.Rang[] {Clan.Rang.CHEF, Clan.Rang.OFFICIER, Clan.Rang.TRESORIER}) {
            int m = clan.indemnite(r);
            int combien = (int) clan.tousLesMembres().stream()
                    .filter(membre -> clan.rang(membre) == r).count();
            // The product is widened to long before adding, so the total cannot overflow int. For
            // example, 50 per day × 3 officers adds 150.
            total += (long) m * combien;
            src.sendSuccess(() -> ligne(r.libelle,
                    m == 0 ? "aucune" : m + " par jour × " + combien + " = " + m * combien), false);
        }
        // total is reassigned in the loop, so the lambdas need this effectively final copy.
        long parJour = total;
        src.sendSuccess(() -> ligne("Coût total", parJour + " par jour"), false);
        // Whole days by integer division. For example, 1000 in the treasury at 150 per day lasts 6
        // days. A cost of zero or less shows "indefinitely" and avoids dividing by zero.
        src.sendSuccess(() -> ligne("Le trésor tient",
                parJour <= 0L ? "indéfiniment" : (clan.tresor() / parJour) + " jour(s)"), false);
        // L'impayé s'affiche, nommé membre par membre.
        long du = clan.arriereTotal();
        // The debt block is shown only when something is owed. Members whose debt is zero are not
        // listed.
        if (du > 0L) {
            src.sendSuccess(() -> Component.literal("  Solde impayée : ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(du + " capsules").withStyle(ChatFormatting.RED)), false);
            for (java.util.UUID u : clan.tousLesMembres()) {
                long arriere = clan.arriere(u);
                if (arriere > 0L) {
                    String nom = nomDe(src.getServer(), u);
                    src.sendSuccess(() -> Component.literal("    " + nom + " : " + arriere)
                            .withStyle(ChatFormatting.RED), false);
                }
            }
            src.sendSuccess(() -> Component.literal("  Pour renflouer : /clan vendre <joueur> <prix>, "
                    + "ou /clan impot lever <montant> <motif>").withStyle(ChatFormatting.DARK_GRAY), false);
        }
        // Only the chief sees the command for setting pay.
        if (clan.rang(joueur.getUUID()) == Clan.Rang.CHEF)
            src.sendSuccess(() -> Component.literal("  /clan solde <chef|officier|tresorier> <par_jour>")
                    .withStyle(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    /** Le chef fixe la solde journalière d'un rang, dans la limite du plafond configuré. */
    private static int fixerSolde(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.rang(moi.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef fixe la solde.");
        String demande = StringArgumentType.getString(c, "rang");
        // Lowercasing with Locale.ROOT keeps the match independent of the server locale. Both
        // spellings of trésorier are accepted.
        Clan.Rang rang = switch (demande.toLowerCase(Locale.ROOT)) {
            case "chef" -> Clan.Rang.CHEF;
            case "officier" -> Clan.Rang.OFFICIER;
            case "tresorier", "trésorier" -> Clan.Rang.TRESORIER;
            default -> null;
        };
        if (rang == null)
            return echec(c, "Rang inconnu : " + demande + ". Attendu : chef, officier ou tresorier.");
        int parJour = IntegerArgumentType.getInteger(c, "par_jour");
        int plafond = AlmeVikRp.Config.INDEMNITE_MAX.get();
        // A cap of zero or less means there is no cap.
        if (plafond > 0 && parJour > plafond)
            return echec(c, "Le maximum est de " + plafond + " par jour et par rang.");
        // The saved clan is derived from the record read at the start of this command.
        Clans.enregistrer(clan.avecIndemnite(rang, parJour));
        JournalClan.noter(clan.id(), nomRp(moi), JournalClan.Categorie.TRESOR,
                "solde de " + rang.libelle + " fixée à " + parJour + "/jour", 0L);
        for (java.util.UUID u : clan.tousLesMembres()) {
            ServerPlayer m = c.getSource().getServer().getPlayerList().getPlayer(u);
            if (m != null && !u.equals(moi.getUUID()))
                m.sendSystemMessage(Component.literal(nomRp(moi) + " fixe la solde de "
                        + rang.libelle + " à " + parJour + " par jour.").withStyle(ChatFormatting.YELLOW));
        }
        return ok(c, "Solde de " + rang.libelle + " : " + parJour
                + " par jour, prise sur le trésor à chaque connexion.");
    }

    // ----------------------------------------------------------- élections

    private static int election(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        CommandSourceStack src = c.getSource();
        if (!Elections.elective(clan.id()))
            return ok(c, clan.id() + " n'élit pas son chef : il est nommé par le staff.");
        Elections.Scrutin s = Elections.enCours(clan.id());
        if (s == null) return ok(c, "Aucun scrutin ouvert pour l'instant chez " + clan.id() + ".");
        src.sendSuccess(() -> Component.literal("— Élection chez " + clan.id() + " —")
                .withStyle(ChatFormatting.GOLD), false);
        // The remaining time is measured against the clock at the moment of display.
        src.sendSuccess(() -> ligne("Clôture", jours(s.fermeLe() - System.currentTimeMillis())), false);
        // Seul le nombre de votants s'affiche, pas qui a voté pour qui.
        src.sendSuccess(() -> ligne("Voix exprimées", String.valueOf(s.votes().size())), false);
        // With no candidates there is nothing to list, so the player is only told how to stand.
        if (s.candidats().isEmpty()) {
            src.sendSuccess(() -> Component.literal("  Aucun candidat. /clan election candidater pour te présenter.")
                    .withStyle(ChatFormatting.GRAY), false);
            return 1;
        }
        // Chaque candidat avec son nombre de voix ; seul le vote du joueur est marqué.
        java.util.UUID monVote = s.votes().get(joueur.getUUID());
        for (java.util.UUID u : s.candidats().keySet()) {
            String nom = nomDe(src.getServer(), u);
            boolean mien = u.equals(monVote);
            src.sendSuccess(() -> Component.literal("  " + (mien ? "» " : "  ") + nom)
                    .withStyle(mien ? ChatFormatting.GREEN : ChatFormatting.WHITE)
                    .append(Component.literal(" — " + s.voix(u) + " voix").withStyle(ChatFormatting.GRAY)), false);
        }
        src.sendSuccess(() -> Component.literal(monVote == null
                        ? "  Tu n'as pas encore voté — /clan voter <nom>"
                        : "  Tu peux changer d'avis jusqu'à la clôture.")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

}
