/*
 * Builds the clickable chat menus of the role-play commands and sends them to one player, one chat
 * message per line. Four helpers draw the lines (a gold heading, a gray note, a clickable entry
 * that runs or pre-fills a command, and a dark-gray back link), and each menu method is a fixed
 * sequence of calls to them. The menus that depend on the player read live state when drawn, such
 * as available points, skill levels, configured plot sizes, coin balance, clan and rank, so a menu
 * is never cached and is only true at the moment it is sent. Most submenus end with a back link,
 * usually to "/rp".
 */
package fr.almevik.rp;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;

/**
 * Rendu des menus cliquables dans le chat.
 *
 * Chaque entrée se dessine comme une ligne : un libellé entre crochets,
 * et un survol qui explique ce que ça fait. Le clic envoie la commande
 * (ou la suggère, pour les entrées à saisie). Les sous-menus se terminent
 * par une entrée de retour.
 */
public final class Menus {

    /**
     * Only static methods live here, so the private constructor keeps the class from being
     * instantiated.
     */
    private Menus() {}

    // ---- composants de rendu ----------------------------------------

    public static void titre(ServerPlayer joueur, String texte) {
        // Headings are the only gold lines, framed by dashes so that each menu starts visibly in
        // the chat history.
        joueur.sendSystemMessage(Component.literal("— " + texte + " —")
                .withStyle(ChatFormatting.GOLD));
    }

    /** Entrée : la commande s'exécute au clic. */
    public static void choix(ServerPlayer joueur, String libelle,
                             String commande, String survol) {
        // The click event is added to the style of the whole line built by ligne, so clicking the
        // arrow or the bracketed label both run the command as if the player had typed it.
        joueur.sendSystemMessage(ligne(libelle, survol)
                .withStyle((UnaryOperator<Style>) s -> s.withClickEvent(new ClickEvent(
                        ClickEvent.Action.RUN_COMMAND, commande))));
    }

    /** Entrée de saisie : le préfixe est amené dans la barre d'envoi. */
    public static void saisie(ServerPlayer joueur, String libelle,
                              String debut, String survol) {
        // SUGGEST_COMMAND only puts the text into the chat input without sending it; callers pass
        // prefixes ending in a space so the player types the arguments straight after.
        joueur.sendSystemMessage(ligne(libelle, survol)
                .withStyle((UnaryOperator<Style>) s -> s.withClickEvent(new ClickEvent(
                        ClickEvent.Action.SUGGEST_COMMAND, debut))));
    }

    /** Texte d'éclairage, sans action (état, conseil, en-tête d'aide). */
    public static void note(ServerPlayer joueur, String texte) {
        // The two leading spaces line notes up with the entries, which also start with two spaces.
        joueur.sendSystemMessage(Component.literal("  " + texte)
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Unlike ligne, the back link has no brackets and a fixed hover text, and its colour, click
     * and hover are set in one style change on a single literal.
     */
    public static void retour(ServerPlayer joueur, String libelle, String commande) {
        joueur.sendSystemMessage(Component.literal("  ◂ " + libelle)
                .withStyle((UnaryOperator<Style>) s -> s.withColor(ChatFormatting.DARK_GRAY)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, commande))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Revenir")))));
    }

    /**
     * Builds the shared body of an entry: a dark-aqua arrow with the bracketed label appended in
     * aqua, so the label keeps its own colour while still taking the click and hover set on the
     * outer component.
     */
    private static MutableComponent ligne(String libelle, String survol) {
        MutableComponent c = Component.literal("  ▸ ").withStyle(ChatFormatting.DARK_AQUA)
                .append(Component.literal("[" + libelle + "]").withStyle(ChatFormatting.AQUA));
        // A null or blank hover text adds no hover event at all, rather than an empty tooltip.
        if (survol != null && !survol.isBlank()) {
            c = c.withStyle((UnaryOperator<Style>) s -> s.withHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    Component.literal(survol).withStyle(ChatFormatting.GRAY))));
        }
        // The component is returned unsent so that choix and saisie can each add their own click
        // action before sending it.
        return c;
    }

    // ---- le menu principal ------------------------------------------

    /** Tout ce qu'on sait faire, en un écran. */
    public static void principal(ServerPlayer joueur) {
        // The main menu reads no player state, so every player sees the same nine entries and the
        // closing note in this fixed order.
        titre(joueur, "Que veux-tu faire ?");
        choix(joueur, "Mon terrain", "/rp terrain",
                "Tracer, voir, acheter ou rendre un terrain.");
        choix(joueur, "Mon argent", "/rp argent",
                "Ton portefeuille, la banque, payer quelqu'un.");
        choix(joueur, "Ma ville ou ma bande", "/rp ville",
                "Où tu en es avec ton camp — ou comment en rejoindre un.");
        choix(joueur, "Voter pour le serveur", "/rp voter",
                "Des capsules et des points de boutique, chaque jour.");
        choix(joueur, "Mes métiers", "/rp metiers",
                "Ce que tu sais faire pour l'avoir fait, et ce que ça te rend.");
        choix(joueur, "Mes aptitudes", "/rp aptitudes",
                "Ce que tes points de niveau peuvent t'ouvrir, et où les dépenser.");
        choix(joueur, "Mon personnage", "/rp voir",
                "Ta fiche, ton karma, ta réputation.");
        // This is the only pre-filled entry here; the trailing space after "signaler" leaves the
        // cursor ready for the player's description.
        saisie(joueur, "Signaler un problème", "/rp signaler ",
                "Décris ce qui se passe après la commande : le staff reçoit ta position et ta version avec.");
        choix(joueur, "Les conseils du premier soir", "/rp aide",
                "Ce qu'on t'a dit en arrivant, à relire.");
        // The note tells players the lines are optional: each entry only issues a command the
        // player could also type.
        note(joueur, "Clique une ligne. Ou tape la commande : les deux marchent.");
    }

    // ---- aptitudes ---------------------------------------------------

    /** Les points à dépenser et les aptitudes déjà à portée (six au plus affichées). */
    public static void aptitudes(ServerPlayer joueur) {
        // The point count is read once before anything is drawn, and the same value picks the
        // message below.
        int points = PontNukaCraft.lirePointsDisponibles(joueur);
        titre(joueur, "Mes aptitudes");
        if (points > 0) {
            // The plural is added only above one: 1 gives "1 point", 3 gives "3 points"; zero or a
            // negative count falls through to the else branch.
            note(joueur, points + " point" + (points > 1 ? "s" : "") + " à dépenser. "
                    + "Ouvre ton Pip-Boy, onglet STAT.");
        } else {
            note(joueur, "Aucun point en attente. Le prochain niveau "
                    + "que tu n'as jamais atteint t'en donnera un.");
        }
        // An empty list takes the else branch; a non-empty one prints a header note followed by
        // one bullet per shown skill.
        List<PontNukaCraft.Aptitude> ouvertes = PontNukaCraft.aptitudesOuvertes(joueur);
        if (!ouvertes.isEmpty()) {
            note(joueur, "À ta portée maintenant :");
            int montre = 0;
            for (PontNukaCraft.Aptitude a : ouvertes) {
                // The counter is compared before it is increased, so iterations with values 0 to 5
                // print and the seventh iteration breaks, which caps the list at six lines.
                if (montre++ >= 6) break;
                note(joueur, "  • " + a.nom() + " — rang " + a.rangSuivant()
                        + " (demande " + a.exigence() + ")");
            }
            // The remainder is counted from the full list size, so with 9 open skills six are
            // shown and the closing line reads "… et 3 autres."
            if (ouvertes.size() > 6) {
                note(joueur, "  … et " + (ouvertes.size() - 6) + " autres.");
            }
        } else {
            note(joueur, "Rien d'ouvert pour l'instant : tes caractéristiques "
                    + "sont en dessous des seuils, et elles ne montent plus.");
        }
        // This reminder is printed in every case, whether or not points or open skills exist.
        note(joueur, "Ton S.P.E.C.I.A.L. ne bouge plus : il décide de ce qui "
                + "te sera ouvert, pour toujours.");
        // The back link returns to the main menu, matching the "/rp aptitudes" entry there.
        retour(joueur, "Retour", "/rp");
    }

    // ---- métiers ------------------------------------------------------

    /** Niveau et rendement de chaque métier, en une page. */
    public static void metiers(ServerPlayer joueur) {
        // The skills page holds notes only; no line is clickable except the back link at the end.
        titre(joueur, "Mes métiers");
        note(joueur, "Un métier monte en le pratiquant : ce que tu ne sais "
                + "pas encore faire te coûte une part de ce que le monde donne.");
        // One line is printed per constant of the enum, in declaration order, so a new constant
        // shows up here without changes to this method.
        for (Metiers.Metier m : Metiers.Metier.values()) {
            int niveau = Metiers.niveau(joueur, m);
            // The yield is shown as a percentage next to the scope text of the skill; three
            // separate lookups are made per skill.
            int rendement = Metiers.facteur(joueur, m);
            int reste = Metiers.resteAvantSuivant(joueur, m);
            // A positive remainder shows the next level, for example level 2 with 30 left gives
            // "(encore 30 avant le niveau 3)"; zero or less prints " — au sommet" instead.
            note(joueur, "  • " + m.libelle + " — niveau " + niveau
                    + ", " + rendement + " % sur " + m.porte
                    + (reste > 0 ? " (encore " + reste + " avant le niveau "
                    + (niveau + 1) + ")" : " — au sommet"));
        }
        retour(joueur, "Retour", "/rp");
    }

    // ---- terrain ----------------------------------------------------------

    /** Tracer, voir, acheter, rendre. */
    public static void terrain(ServerPlayer joueur) {
        // The three sizes are read from the configuration each time the menu opens, so labels and
        // commands follow the current settings.
        int gratuit = AlmeVikRp.Config.CONCESSION_GRATUITE.get();
        int min = AlmeVikRp.Config.ZONE_MIN.get();
        int max = AlmeVikRp.Config.ZONE_MAX.get();
        titre(joueur, "Mon terrain");
        choix(joueur, "Tracer au clic", "/rp contour piquet",
                "Tu reçois un piquet : clic droit pour poser un point, clic gauche pour retirer le dernier, accroupi + clic droit pour tout effacer. La bordure suit tes clics.");
        // Each size is used for both sides of the square; with a minimum of 16 the label reads "Un
        // carré de 16 autour de moi" and the command is "/rp concession definir 16 16".
        choix(joueur, "Un carré de " + min + " autour de moi",
                "/rp concession definir " + min + " " + min,
                "Le plus petit terrain possible, centré sur toi. Se refait autant de fois qu'on veut : rien n'est pris tant qu'on n'achète pas.");
        choix(joueur, "Un carré de " + gratuit + " autour de moi",
                "/rp concession definir " + gratuit + " " + gratuit,
                "La taille offerte pour ton premier terrain.");
        choix(joueur, "Un carré de " + max + " autour de moi",
                "/rp concession definir " + max + " " + max,
                "Le plus grand terrain possible. Il se paie à la surface.");
        choix(joueur, "Voir ce que j'ai tracé", "/rp concession voir",
                "Allume la bordure et dit le prix.");
        // The hover text repeats the free size from the configuration, so it stays in step with
        // the free-square entry above.
        choix(joueur, "Acheter ce terrain", "/rp concession prendre",
                "Te dit le prix et demande confirmation. Le premier terrain, jusqu'à "
                        + gratuit + " de côté, est offert.");
        choix(joueur, "Mes terrains", "/rp concession",
                "Ceux que tu possèdes déjà, et comment les rendre.");
        choix(joueur, "Effacer le tracé", "/rp contour effacer",
                "Repartir de zéro. Rien n'est perdu d'autre que le tracé.");
        retour(joueur, "Menu principal", "/rp");
    }

    // ---- argent ---------------------------------------------------------------

    public static void argent(ServerPlayer joueur) {
        // The balance is counted once when the menu is drawn and is not refreshed while the menu
        // stays in the chat.
        int solde = Capsules.compter(joueur);
        titre(joueur, "Mon argent");
        note(joueur, "Dans ta bourse : " + solde + " capsules.");
        choix(joueur, "Mon portefeuille en détail", "/rp capsules",
                "Ce que tu as, ce que tu as gagné, ce que tu dois.");
        choix(joueur, "Mes comptes en banque", "/rp compte",
                "Un compte par bannière. Ce qui y dort ne se perd pas à la mort.");
        // Deposit and withdraw are pre-filled entries because they need an amount; the prefix ends
        // in a space for it.
        saisie(joueur, "Déposer à la banque", "/rp compte deposer ",
                "Tape le montant après la commande. Il faut une bannière.");
        saisie(joueur, "Retirer de la banque", "/rp compte retirer ",
                "Tape le montant. On ne retire pas ce qui est prêté.");
        // The hover shows the order of the arguments with a full example, since the pre-filled
        // text gives no hint of them.
        saisie(joueur, "Payer quelqu'un", "/rp payer ",
                "Tape son pseudo puis le montant : /rp payer Vane 50");
        choix(joueur, "La banque commune", "/rp banque",
                "Ses taux, sa caisse, et comment emprunter.");
        retour(joueur, "Menu principal", "/rp");
    }

    // ---- ville / bande ----------------------------------------------------------------

    /** Sans clan : candidater ou fonder, selon son camp. Avec : la vie de la ville ou de la bande. */
    public static void ville(ServerPlayer joueur) {
        // The clan is looked up from the player's UUID; null means the player is in none and gets
        // the joining menu.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        String faction = joueur.getData(AlmeVikRp.IDENTITE).faction();
        // The faction test ignores case and is false when the faction is null, so a player with no
        // faction gets the town wording.
        boolean pillard = faction != null
                && faction.equalsIgnoreCase("Pillards");
        // Every label below uses this word, so a raider sees "bande" and everyone else sees
        // "ville".
        String mot = pillard ? "bande" : "ville";
        // Without a clan the method sends the joining menu and returns early, so the member menu
        // below is never mixed with it.
        if (clan == null) {
            titre(joueur, "Rejoindre une " + mot);
            // Both null and blank factions stop here with only a note and a back link, since the
            // apply hover would otherwise name a missing faction.
            if (faction == null || faction.isBlank()) {
                note(joueur, "Tu n'as pas encore de bannière : crée ta fiche sur le site.");
                retour(joueur, "Menu principal", "/rp");
                return;
            }
            choix(joueur, "Où j'en suis", "/clan",
                    "Ta candidature en attente, s'il y en a une.");
            saisie(joueur, "Candidater à une " + mot, "/clan candidater ",
                    "Tape le nom de la " + mot + " après la commande. Il faut être « Accepté » auprès de "
                            + faction + " : /rp reputation.");
            choix(joueur, "Ma réputation", "/rp reputation",
                    "Ce que chaque camp pense de toi, et à quel palier tu es.");
            // Pillards found a band directly from the chat with a name to type. Others get a link
            // that explains the outside approval step, then founds an approved file.
            if (pillard) {
                saisie(joueur, "Fonder ma propre bande", "/clan bande fonder ",
                        "Tape le nom de la bande. Chez les Pillards, chacun peut fonder la sienne.");
            } else {
                choix(joueur, "Fonder une ville", "/rp fonder",
                        "Le dossier se dépose sur le site, un administrateur l'approuve, puis tu la fondes en jeu.");
            }
            choix(joueur, "Annuler ma candidature", "/clan annuler",
                    "Si tu as changé d'avis.");
            retour(joueur, "Menu principal", "/rp");
            return;
        }
        // The rank is read from the clan for this player and decides which of the optional entries
        // below appear.
        Clan.Rang rang = clan.rang(joueur.getUUID());
        titre(joueur, "Ma " + mot + " : " + clan.nom());
        note(joueur, "Ton rang : " + rang.libelle + ".");
        choix(joueur, "Où en est ma " + mot, "/clan",
                "Membres, territoire, chef, et ce qui t'attend.");
        choix(joueur, "Les membres", "/clan membres",
                "Qui en est, et à quel rang.");
        choix(joueur, "Le territoire", "/clan territoire",
                "Les secteurs tenus. /rp bornes les montre sur le terrain.");
        choix(joueur, "Voir les limites sur le terrain", "/rp bornes",
                "Une bordure lumineuse : vert pour toi, doré pour la " + mot + ", rouge chez les autres.");
        choix(joueur, "Le trésor", "/clan tresor",
                "Ce qu'il y a en caisse, et ce qui est engagé.");
        saisie(joueur, "Donner au trésor", "/clan don ",
                "Tape le montant. C'est ce qui paie les chantiers et les soldes.");
        choix(joueur, "Le coffre commun", "/clan coffre",
                "Où il est, et qui peut l'ouvrir.");
        choix(joueur, "Le journal", "/clan journal",
                "Tout ce qui s'est décidé, et par qui.");
        choix(joueur, "Les annonces", "/clan annonces",
                "Ce que les officiers ont fait passer.");
        choix(joueur, "Les parcelles à louer", "/clan parcelles",
                "Un lot dans la " + mot + ", contre un loyer.");
        choix(joueur, "Les lois et les impôts", "/rp lois",
                "Ce qui est interdit ici, ce que ça coûte, et ce qu'on te doit.");
        // The election entry is hidden for raiders only; any other member of a clan sees it.
        if (!pillard) {
            choix(joueur, "L'élection", "/clan election",
                    "Qui se présente, et voter. /clan election candidater pour se présenter.");
        }
        // The management entry appears for chief, officer and treasurer alike, and its label shows
        // the player's rank.
        if (rang == Clan.Rang.CHEF || rang == Clan.Rang.OFFICIER
                || rang == Clan.Rang.TRESORIER) {
            choix(joueur, "Gérer la " + mot + " (" + rang.libelle + ")", "/rp gerer",
                    "Recruter, promouvoir, revendiquer, taxer, faire la loi.");
        }
        // The raider-only submenu is reached from here, and its own back link points to "/rp
        // ville".
        if (pillard) {
            choix(joueur, "La bande : guerre, maîtrise, code", "/rp bande",
                    "Ce que seuls les Pillards peuvent faire.");
        }
        choix(joueur, "Quitter la " + mot, "/clan quitter",
                "Demande confirmation. Tes terrains personnels restent à toi.");
        retour(joueur, "Menu principal", "/rp");
    }

    // ---- gérer : les gens et le territoire -----------------------------------------------------

    /** Recruter, revendiquer, nommer — ce qui se fait à plusieurs. */
    public static void gerer(ServerPlayer joueur) {
        // The same clan lookup as in ville; a player without a clan gets one note and no menu, not
        // even a back link.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) {
            note(joueur, "Tu n'es dans aucun clan.");
            return;
        }
        Clan.Rang rang = clan.rang(joueur.getUUID());
        boolean chef = rang == Clan.Rang.CHEF;
        // A chief also counts as an officer, so the chief sees every officer entry plus the
        // treasurer appointment; a treasurer sees neither block.
        boolean officier = chef || rang == Clan.Rang.OFFICIER;
        titre(joueur, "Gérer — les gens et le territoire");
        // Entries for people come first, for officers and chiefs only.
        if (officier) {
            choix(joueur, "Les candidatures", "/clan candidatures",
                    "Qui veut entrer. Accepter ou refuser se fait dans la liste.");
            saisie(joueur, "Accepter quelqu'un", "/clan accepter ",
                    "Tape son pseudo.");
            saisie(joueur, "Promouvoir", "/clan promouvoir ",
                    "Membre → officier. Tape son pseudo.");
            saisie(joueur, "Rétrograder", "/clan retrograder ",
                    "Officier → membre.");
            saisie(joueur, "Exclure", "/clan exclure ",
                    "Il sort, sans être banni.");
            saisie(joueur, "Bannir", "/clan bannir ",
                    "Tape le pseudo puis le nombre de jours : /clan bannir Vane 7");
            choix(joueur, "Les bannis", "/clan bannis",
                    "Et /clan pardonner pour lever.");
        }
        // Only the chief can name a treasurer.
        if (chef) {
            saisie(joueur, "Nommer un trésorier", "/clan tresorier ",
                    "Il peut puiser dans la caisse. Tape son pseudo.");
        }
        if (officier) {
            choix(joueur, "Revendiquer du territoire", "/clan revendiquer",
                    "Tracé comme un terrain : /clan revendiquer contour ou definir, puis prendre. Ça se paie au trésor.");
            // The word in this label comes from the clan itself, not from the player's faction as
            // in ville.
            choix(joueur, "Un champ pour la " + (clan.estBande() ? "bande" : "ville"),
                    "/clan champ voir", "Une terre agricole protégée. /clan champ definir puis prendre.");
            choix(joueur, "L'entrepôt ici", "/clan entrepot ici",
                    "Là où tu te tiens devient l'entrepôt commun.");
            saisie(joueur, "Créer un quartier", "/clan quartier creer ",
                    "Tape le nom puis la taxe par bloc : /clan quartier creer Vieux-Port 2");
            saisie(joueur, "Louer une parcelle à quelqu'un", "/clan louer ",
                    "Tape le pseudo puis le loyer : /clan louer Vane 20");
        }
        // This link to the money page is shown to every clan member who reaches this menu,
        // whatever the rank.
        choix(joueur, "L'argent et la loi", "/rp gerer argent",
                "Impôts, soldes, cotisations, lois, amendes, guerre.");
        retour(joueur, "Ma ville", "/rp ville");
    }

    // ---- gérer : l'argent et la loi ---------------------------------------------------------------

    /** La caisse pour le chef et le trésorier ; soldes, lois et guerre pour le chef seul. */
    public static void gererArgent(ServerPlayer joueur) {
        // Without a clan the method sends one note and returns, like gerer.
        Clan clan = Clans.duJoueur(joueur.getUUID());
        if (clan == null) {
            note(joueur, "Tu n'es dans aucun clan.");
            return;
        }
        Clan.Rang rang = clan.rang(joueur.getUUID());
        boolean chef = rang == Clan.Rang.CHEF;
        // Access to the treasury block is wider than officer rights in gerer: the treasurer gets
        // it, an officer does not.
        boolean caisse = chef || rang == Clan.Rang.TRESORIER;
        titre(joueur, "Gérer — l'argent et la loi");
        // A member who is neither chief nor treasurer gets only the heading and the back link.
        if (caisse) {
            saisie(joueur, "Lever un impôt", "/clan impot lever ",
                    "Tape le montant puis le motif : /clan impot lever 50 Réparer le mur");
            choix(joueur, "Clore l'impôt en cours", "/clan impot clore",
                    "Ceux qui n'ont pas payé sont notés.");
            saisie(joueur, "Fixer une cotisation", "/clan appartenance ",
                    "Capsules par jour et par membre : /clan appartenance 2");
            saisie(joueur, "Prendre dans la caisse", "/clan prendre ",
                    "Tape le montant. Tout est journalisé.");
            choix(joueur, "Ouvrir le journal de caisse aux membres",
                    "/clan journal ouvrir",
                    "La transparence se décide ; /clan journal fermer l'inverse.");
            choix(joueur, "Emprunter à la banque commune", "/rp banque",
                    "Ses taux et sa caisse, puis /rp emprunter banque <montant>.");
            saisie(joueur, "Prêter à un membre", "/rp preter ",
                    "Tape le pseudo, le montant, le taux : /rp preter Vane 100 5");
        }
        // Pay, laws, bounties, customs, war and elections are drawn for the chief alone, after the
        // treasury block the chief also sees.
        if (chef) {
            saisie(joueur, "Fixer une solde", "/clan solde ",
                    "Rang puis capsules par jour : /clan solde officier 5");
            saisie(joueur, "La dîme de l'église", "/clan dime ",
                    "Pourcentage prélevé sur les ventes : /clan dime 5");
            saisie(joueur, "Mettre une tête à prix", "/clan prime poser ",
                    "Pseudo puis montant : /clan prime poser Vane 200. Ça sort du trésor.");
            choix(joueur, "Écrire les lois", "/clan lois",
                    "Le code de la ville. /clan lois voter pour les soumettre.");
            saisie(joueur, "Verbaliser", "/clan verbaliser ",
                    "Pseudo puis article : /clan verbaliser Vane 3");
            choix(joueur, "La douane", "/clan douane",
                    "Un poste ici, un prix de passage. /clan douane ici puis prix.");
            saisie(joueur, "Déclarer la guerre", "/clan guerre revendiquer ",
                    "Tape la ville visée. Seulement pendant la fenêtre de guerre.");
            choix(joueur, "Ouvrir une élection", "/clan election ouvrir",
                    "Tu remets ton poste en jeu. /clan election clore pour compter.");
        }
        // The back link leads to the people-and-territory page, so the two management pages link
        // to each other.
        retour(joueur, "Les gens et le territoire", "/rp gerer");
    }

    // ---- la bande ------------------------------------------------------------------------------------

    public static void bande(ServerPlayer joueur) {
        // This menu checks neither clan nor rank; it draws the same five entries for whoever opens
        // it.
        titre(joueur, "Ma bande");
        choix(joueur, "La maîtrise des bandes", "/clan maitrise",
                "Qui domine les Pillards. /clan maitrise defier pour contester.");
        saisie(joueur, "Ouvrir une guerre de bandes", "/clan guerre ouvrir ",
                "Tape la durée en heures : /clan guerre ouvrir 4");
        choix(joueur, "Le code des bandes", "/clan code",
                "Ce que les bandes se sont promis. /clan code signer pour y entrer.");
        choix(joueur, "Le marchand de la bande", "/clan bande marchand",
                "Recruter un receleur. Demande confirmation.");
        choix(joueur, "Dissoudre la bande", "/clan bande dissoudre",
                "Demande confirmation. Le trésor est partagé.");
        // The back link runs "/rp ville", which shows the band menu to a raider who belongs to a
        // band.
        retour(joueur, "Ma bande", "/rp ville");
    }
}
