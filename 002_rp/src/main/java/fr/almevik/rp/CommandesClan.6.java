package fr.almevik.rp;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "almevik")
public final class CommandesClan {

    /** /clan candidature : se déclarer candidat à la tête du clan. */
    private static int candidature(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        String barrage = verifierRang(joueur, clan.faction(), AlmeVikRp.Config.RANG_MIN_CHEF.get(), "se présenter");
        if (barrage != null) return echec(c, "Refusé : " + barrage);

        String refus = Elections.candidater(joueur.getUUID(), clan);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");

        JournalClan.noter(clan.id(), nomRp(joueur), JournalClan.Categorie.ELECTION, "candidature à la direction", 0L);
        // Les autres membres connectés sont prévenus de la candidature.
        for (UUID u : clan.tousLesMembres()) {
            ServerPlayer m = c.getSource().getServer().getPlayerList().getPlayer(u);
            if (m != null && !u.equals(joueur.getUUID())) {
                m.sendSystemMessage(Component.literal(nomRp(joueur) + " se présente à la tête de "
                        + clan.id() + " — /clan election").withStyle(ChatFormatting.YELLOW));
            }
        }
        return ok(c, "Tu es candidat à la tête de " + clan.id() + ".");
    }

    /** /clan voter <nom> : poser sa voix, modifiable jusqu'à la clôture. */
    private static int voter(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer joueur = c.getSource().getPlayerOrException();
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");

        String nom = StringArgumentType.getString(c, "nom");
        UUID pour = resoudre(c.getSource().getServer(), nom);
        if (pour == null) return echec(c, "Joueur inconnu : " + nom);

        String refus = Elections.voter(joueur.getUUID(), pour, clan);
        if (refus != null) return echec(c, "Refusé : " + refus + ".");
        return ok(c, "Ta voix va à " + nom + ". Tu peux en changer jusqu'à la clôture.");
    }

    /** Ouvre ou clôt de force le scrutin du clan. */
    private static int forcer(CommandContext<CommandSourceStack> c, boolean ouvrir) throws CommandSyntaxException {
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = Clans.duJoueur(moi.getUUID());
        // Le scrutin visé est celui du clan de l'appelant.
        if (clan == null) {
            return echec(c, "Place-toi dans le clan concerné, ou nomme d'abord un chef avec /clan chef <faction> <joueur>.");
        }
        Elections.forcer(c.getSource().getServer(), clan.id(), ouvrir);
        return ok(c, ouvrir ? "Scrutin ouvert chez " + clan.id() + "." : "Scrutin clos chez " + clan.id() + ".");
    }

    /** Nommer ou destituer un trésorier, qui peut puiser dans le trésor. Chef seul. */
    private static int tresorier(CommandContext<CommandSourceStack> c, boolean nomme)
            throws CommandSyntaxException {
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.rang(moi.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef nomme et destitue les trésoriers.");

        String nom = StringArgumentType.getString(c, "nom");
        UUID cible = resoudre(c.getSource().getServer(), nom);
        if (cible == null || !clan.estMembre(cible))
            return echec(c, nom + " n'est pas dans ce clan.");
        if (cible.equals(moi.getUUID()))
            return echec(c, "Tu es chef : tu puises déjà dans le trésor.");

        boolean deja = clan.rang(cible) == Clan.Rang.TRESORIER;
        if (deja == nomme)
            return echec(c, nom + (nomme ? " est déjà trésorier." : " n'est pas trésorier."));
        // Officier et trésorier sont des charges séparées : l'officier doit d'abord être rétrogradé.
        if (nomme && clan.rang(cible) == Clan.Rang.OFFICIER)
            return echec(c, nom + " est officier. Les deux charges sont séparées : rétrograde-le d'abord "
                    + "(/clan retrograder " + nom + ").");

        Clans.enregistrer(clan.avecTresorier(cible, nomme));
        JournalClan.noter(clan.id(), nomRp(moi), JournalClan.Categorie.MEMBRES,
                (nomme ? "nomination" : "destitution") + " du trésorier " + nom, 0L);
        prevenir(c.getSource().getServer(), cible,
                Component.literal(nomme ? "Tu es nommé trésorier de " + clan.id() + "."
                        : "Tu n'es plus trésorier de " + clan.id() + ".")
                        .withStyle(nomme ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        return ok(c, nom + (nomme ? " est nommé trésorier." : " n'est plus trésorier."));
    }

    /** /clan annonces : relire jusqu'à 5 annonces du chef. */
    private static int annonces(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.annonces().isEmpty())
            return ok(c, "Aucune annonce. Le chef en écrit depuis l'espace de faction, sur "
                    + AlmeVikRp.Config.URL_SITE.get() + ".");
        var src = c.getSource();
        src.sendSuccess(() -> Component.literal("— Annonces de " + clan.id() + " —").withStyle(ChatFormatting.GOLD), false);
        int n = 0;
        for (Clan.Annonce a : clan.annonces()) {
            if (n++ >= 5) break;
            src.sendSuccess(() -> Component.literal("  " + quand(a.ecriteLe()) + " ")
                    .withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal(a.auteur() + " : ").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(a.texte()).withStyle(ChatFormatting.WHITE)), false);
        }
        return 1;
    }

    // =====================================================================
    //  Bannissements — chef seul ; le statut d'officier ne suffit pas
    // =====================================================================

    /** /clan bannir <nom> <jours> : exclure et interdire la recandidature (0 = définitif). */
    private static int bannir(CommandContext<CommandSourceStack> c, int jours) throws CommandSyntaxException {
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        // L'officier exclut, le chef seul bannit.
        if (clan.rang(moi.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef bannit. Un officier peut exclure (/clan exclure), "
                    + "ce qui n'interdit pas de recandidater.");

        String nom = StringArgumentType.getString(c, "nom");
        UUID cible = resoudre(c.getSource().getServer(), nom);
        if (cible == null) return echec(c, "Joueur inconnu : " + nom);
        if (cible.equals(moi.getUUID())) return echec(c, "Tu ne peux pas te bannir toi-même.");

        boolean etaitMembre = clan.estMembre(cible);
        long fin = jours == 0 ? 0L : System.currentTimeMillis() + jours * 86400000L;
        Clans.enregistrer(clan.avecBanni(cible, fin));
        // Un membre banni perd de la réputation auprès de la faction.
        if (etaitMembre) {
            punir(c.getSource().getServer(), cible, clan.faction(), AlmeVikRp.Config.PERTE_EXCLUSION.get());
        }
        // Une candidature pendante d'un banni n'a plus de sens.
        Candidatures.retirer(cible);

        JournalClan.noter(clan.id(), nomRp(moi), JournalClan.Categorie.SANCTIONS,
                "bannissement de " + nom + (jours == 0 ? " (définitif)" : " (" + jours + " jour(s))"), 0L);
        prevenir(c.getSource().getServer(), cible, Component.literal("Tu es banni de " + clan.id()
                + (jours == 0 ? " définitivement." : " pour " + jours + " jour(s).")).withStyle(ChatFormatting.DARK_RED));

        return ok(c, nom + " est banni de " + clan.id()
                + (jours == 0 ? " définitivement." : " pour " + jours + " jour(s)."));
    }

    /** /clan pardonner <nom> : lever un ban (avant son terme, ou définitif). */
    private static int pardonner(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = Clans.duJoueur(moi.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        if (clan.rang(moi.getUUID()) != Clan.Rang.CHEF)
            return echec(c, "Seul le chef lève un bannissement.");

        String nom = StringArgumentType.getString(c, "nom");
        UUID cible = resoudre(c.getSource().getServer(), nom);
        if (cible == null || !clan.estBanni(cible))
            return echec(c, nom + " n'est pas banni de " + clan.id() + ".");

        Clans.enregistrer(clan.sansBanni(cible));
        JournalClan.noter(clan.id(), nomRp(moi), JournalClan.Categorie.SANCTIONS,
                "pardon de " + nom, 0L);
        prevenir(c.getSource().getServer(), cible,
                Component.literal(clan.id() + " lève ton bannissement. Tu peux recandidater.")
                        .withStyle(ChatFormatting.GREEN));
        return ok(c, nom + " peut de nouveau candidater à " + clan.id() + ".");
    }

    /** /clan bannis : liste des bannissements en cours du clan. */
    private static int bannis(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        var src = c.getSource();
        List<UUID> actifs = clan.bannis().keySet().stream().filter(clan::estBanni).toList();
        if (actifs.isEmpty()) return ok(c, "Personne n'est banni de " + clan.id() + ".");
        src.sendSuccess(() -> Component.literal("— Bannis de " + clan.id() + " —").withStyle(ChatFormatting.GOLD), false);
        for (UUID u : actifs) {
            String nom = nomDe(src.getServer(), u);
            Long fin = clan.bannis().get(u);
            String duree = fin == 0L ? "définitif" : "jusqu'à " + jours(fin - System.currentTimeMillis());
            src.sendSuccess(() -> Component.literal("  " + nom + " ").withStyle(ChatFormatting.WHITE)
                    .append(Component.literal("(" + duree + ")").withStyle(ChatFormatting.GRAY)), false);
        }
        return 1;
    }

    private static String jours(long millis) {
        long j = millis / 86400000L;
        if (j >= 1) return "dans " + j + " jour(s)";
        long h = Math.max(1L, millis / 3600000L);
        return "dans " + h + " h";
    }

    /** Retire de la réputation au joueur connecté, ou diffère la pénalité s'il est absent. */
    private static void punir(MinecraftServer serveur, UUID joueur, String faction, int montant) {
        if (montant <= 0) return;
        ServerPlayer connecte = serveur.getPlayerList().getPlayer(joueur);
        if (connecte != null) {
            Reputation.ajuster(connecte, faction, -montant);
            connecte.sendSystemMessage(Component.literal("−" + montant + " de réputation auprès de "
                    + faction + ".").withStyle(ChatFormatting.RED));
        } else {
            Clans.differerPenalite(joueur, faction, montant);
        }
    }

    // ---------------------------------------------------------------------
    //  Parcelles louées
    // ---------------------------------------------------------------------

    /** /clan parcelles : état des parcelles louées par le clan — revenu, et qui fait défaut. */
    private static int parcelles(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");

        List<Zone> louees = Zones.deLaFaction(clan.id());
        if (louees.isEmpty())
            return ok(c, clan.id() + " ne loue aucune parcelle. /rp coin deux fois, puis /clan louer <joueur> <loyer>.");

        var src = c.getSource();
        src.sendSuccess(() -> Component.literal("— Parcelles de " + clan.id() + " —").withStyle(ChatFormatting.GOLD), false);
        long revenu = 0;
        for (Zone z : louees) {
            revenu += z.loyer();
            src.sendSuccess(() -> Component.literal("  " + z.id() + " ").withStyle(ChatFormatting.WHITE)
                    .append(Component.literal(z.nomProprietaire() + " — " + z.loyer() + "/jour"
                            + (z.dette() > 0 ? ", dette " + z.dette() : "")).withStyle(z.dette() > 0 ? ChatFormatting.RED : ChatFormatting.GRAY)), false);
        }
        long total = revenu;
        src.sendSuccess(() -> ligne("Revenu", total + " capsules par jour"), false);
        return 1;
    }

    // ---------------------------------------------------------------------
    //  Louage et vente : le joueur reçoit une offre qu'il accepte ou refuse.
    // ---------------------------------------------------------------------

    /** /clan louer : proposer au loyer la parcelle qui vient d'être sélectionnée. */
    private static int louer(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return ceder(c, false);
    }

    /** /clan vendre : proposer la vente d'une parcelle — prix, puis taxe d'occupation. */
    private static int vendre(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return ceder(c, true);
    }

    /**
     * Préparer une offre ; seule une cession gratuite est conclue sur-le-champ. Le joueur voit le contour,
     * lit les conditions, et répond avec /rp offre accepter — ou ne répond pas, et l'offre tombe dans {@link Offres}.
     */
    private static int ceder(CommandContext<CommandSourceStack> c, boolean vendue)
            throws CommandSyntaxException {
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = exigerPouvoirAdmettre(c, moi);
        if (clan == null) return 0;

        ServerPlayer locataire = EntityArgument.getPlayer(c, "joueur");
        int loyer = c.getNodes().stream().anyMatch(n -> n.getNode().getName().equals(vendue ? "taxe" : "loyer"))
                ? IntegerArgumentType.getInteger(c, vendue ? "taxe" : "loyer") : -1;
        int prix = vendue ? IntegerArgumentType.getInteger(c, "prix") : 0;

        String[] refus = new String[1];
        Zone brouillon = CommandesSol.depuisSelection(moi, Zone.Type.PARCELLE, clan.id(), loyer, refus);
        if (brouillon == null) return echec(c, "Refusé : " + refus[0] + ".");

        // La parcelle doit rester entièrement dans le territoire du clan.
        for (long cle : brouillon.chunks()) {
            String tenu = Territoire.proprietaire(cle);
            if (tenu == null || !tenu.equalsIgnoreCase(clan.id()))
                return echec(c, "Refusé : la parcelle sort du territoire de " + clan.id() + ".");
        }
        // Le terrain réservé à l'église ne se loue pas.
        if (Zones.reserve(brouillon))
            return echec(c, "Refusé : ce terrain est celui de l'église.");

        // Sans montant donné, le loyer suit le tarif du quartier et la surface.
        Quartiers.Quartier quartier = null;
        if (loyer < 0) {
            quartier = Quartiers.couvrant(brouillon);
            if (quartier == null)
                return echec(c, "Cette parcelle n'est dans aucun quartier : précise le montant, "
                        + "ou crée un quartier (/clan quartier creer <nom> <taxe_par_bloc>).");
            loyer = Quartiers.tarif(quartier, brouillon.surface());
        }

        // Le modèle fige le montant et le périmètre au moment de l'offre.
        Zone modele = new Zone(brouillon.id(), Zone.Type.PARCELLE, locataire.getUUID(), CommandesSol.nomRp(locataire),
                clan.id(), brouillon.x1(), brouillon.z1(), brouillon.x2(), brouillon.z2(),
                locataire.getBlockY(), loyer, System.currentTimeMillis(), 0L, "", vendue, prix,
                brouillon.contour());
        Selection.effacer(moi.getUUID());

        Offres.Offre offre = new Offres.Offre(locataire.getUUID(), nomRp(moi), clan.id(), modele, prix, loyer, vendue,
                System.currentTimeMillis());

        // Gratuit = conclu sur-le-champ : une offre à 0/0 n'a rien à marchander.
        if (prix <= 0 && loyer <= 0) {
            Offres.Resultat fait = Offres.conclure(offre, locataire);
            if (!fait.abouti()) return echec(c, "Refusé : " + fait.refus() + ".");
            locataire.sendSystemMessage(Component.literal(clan.id() + " te donne la " + fait.zone().lisible()
                    + " — rien à payer.").withStyle(ChatFormatting.GREEN));
            return ok(c, fait.zone().lisible() + " donnée à " + fait.zone().nomProprietaire() + ".");
        }

        Offres.poser(offre);
        // Le contour s'affiche pour le joueur qui reçoit l'offre…
        Bornes.proposer(locataire, modele.polygone(), 60);
        // …et pour celui qui la propose.
        Bornes.proposer(moi, modele.polygone(), 60);
        locataire.sendSystemMessage(Component.literal(offre.termes()
                + " Le contour s'allume autour de toi pendant une minute. /rp offre pour relire · "
                + "/rp offre accepter · /rp offre refuser. Sans réponse, elle tombe dans 5 minutes.")
                .withStyle(ChatFormatting.GOLD));
        Notifications.a(moi.server, locataire.getUUID(), Notifications.Genre.ARGENT,
                offre.termes() + " Réponds avec /rp offre accepter, sous 5 minutes.");
        return ok(c, "Proposé à " + modele.nomProprietaire() + " : "
                + (vendue ? prix + " capsules puis " + loyer + "/jour" : loyer + " capsules par jour")
                + ". Rien n'est débité tant qu'il n'a pas accepté.");
    }

    /** /clan reprendre <id> : reprendre une parcelle du clan.
     *  Une parcelle VENDUE ne se reprend qu'en cas de défaut de paiement de la taxe d'occupation. */
    private static int reprendre(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer moi = c.getSource().getPlayerOrException();
        Clan clan = exigerPouvoirAdmettre(c, moi);
        if (clan == null) return 0;

        String id = StringArgumentType.getString(c, "id");
        Zone zone = Zones.parId(id);
        if (zone == null || zone.type() != Zone.Type.PARCELLE || !zone.faction().equalsIgnoreCase(clan.id())) {
            return echec(c, clan.id() + " ne loue pas de parcelle « " + id + " ».");
        }
        if (zone.vendue() && !zone.enDefaut(AlmeVikRp.Config.DETTE_MAX.get())) {
            return echec(c, id + " a été VENDUE à " + zone.nomProprietaire()
                    + " : elle ne se reprend qu'en cas de défaut de paiement de la taxe d'occupation. "
                    + "Dette actuelle : " + zone.dette() + " sur " + AlmeVikRp.Config.DETTE_MAX.get() + ".");
        }

        Zones.supprimer(id);
        JournalClan.noter(clan.id(), nomRp(moi), JournalClan.Categorie.TERRITOIRE,
                "reprise de " + id + " (" + zone.nomProprietaire() + ")", 0L);
        ServerPlayer ancien = c.getSource().getServer().getPlayerList().getPlayer(zone.proprietaire());
        if (ancien != null) ancien.sendSystemMessage(Component.literal(clan.id()
                + " a repris la " + zone.lisible() + ". Tes constructions restent debout.").withStyle(ChatFormatting.RED));
        return ok(c, "Parcelle " + id + " reprise. Les constructions restent debout, le terrain redevient territoire de " + clan.id() + ".");
    }

    // =====================================================================
    //  Coffre du clan
    // =====================================================================

    /** Ouvre le coffre du clan. */
    private static int coffre(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
        String refus = CoffreClan.ouvrir(joueur, clan);
        return refus == null ? 1 : echec(c, "Refusé : " + refus + ".");
    }

}
