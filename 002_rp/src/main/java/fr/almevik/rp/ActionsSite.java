/*
 * Takes the actions that the web site drops into a JSON file, runs each one through the game's own
 * classes, and writes back a verdict for each one. A server tick handler triggers a pass every 100
 * ticks. Each pass handles claims, drops expired budgets, and then consumes the action file.
 * consommer skips ids it has already seen, then passes each action to appliquer. appliquer sends
 * bank, forum and private-message actions down their own paths. Every other action needs the
 * author's clan and rank, and is then chosen by its name. A refusal reason travels from refuser to
 * the verdict through the static field dernierRefus. Clan settings go through a council budget
 * chain: soumettre, voter, depouiller, then executer.
 */
package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Les actions faites depuis le site web — solde, candidatures, impôts, lois… — exécutées ici,
 * par le jeu. Le site ne fait que déposer des demandes ; toute écriture passe par les classes
 * du jeu elles-mêmes.
 */
@EventBusSubscriber(modid = "almevik")
public final class ActionsSite {

    /** Ce que le site dépose. Lu et remis à zéro par le jeu, après avoir été exécuté. */
    public static final String FICHIER = "clans-actions.json";

    /** Le verdict de chaque action, pour que le site sache ce qui a vraiment été fait. */
    public static final String RESULTATS = "clans-actions-resultats.json";

    /** Seuls les derniers verdicts restent sur le disque. Sans quoi le fichier grossit sans fin. */
    private static final int RESULTATS_GARDES = 200;

    /** Motif laissé par le geste qui vient d'être tenté, le temps d'écrire son verdict. */
    private static String dernierRefus = null;

    /**
     * Les identifiants des dernières actions déjà exécutées, pour ne pas appliquer deux fois la
     * même demande. Ce verrou vit dans la mémoire du serveur et s'efface à son redémarrage.
     */
    private static final java.util.ArrayDeque<String> TRAITES = new java.util.ArrayDeque<>();
    /**
     * Upper bound on TRAITES. When a new id pushes the deque past 400, the oldest id is dropped. A
     * resend of an id older than the last 400 recorded ones is then executed again.
     */
    private static final int TRAITES_GARDES = 400;

    /**
     * Only static members, so no instance is ever built.
     */
    private ActionsSite() {}

    /**
     * Seconds between two passes. At 20 ticks per second this gives 100 ticks.
     */
    private static final int PERIODE = 5;
    /**
     * Tick events counted since the last pass. It is touched only by aChaqueTick.
     */
    private static int ticks;

    /**
     * The pre-increment means the first 99 events return early and the 100th runs the pass. The
     * budget sweep runs before consommer, so a vote arriving in the same pass as its budget's
     * expiry finds no budget and is refused with "aucun budget en attente".
     */
    @SubscribeEvent
    public static void aChaqueTick(ServerTickEvent.Post event) {
        // Un passage toutes les PERIODE secondes (20 ticks par seconde).
        if (++ticks < PERIODE * 20) return;
        // Reset to zero rather than decremented, so a pass is never followed by an immediate
        // catch-up pass.
        ticks = 0;
        // The three calls share one server reference and run one after another on the same tick.
        Revendications.aChaqueTour(event.getServer());
        balayerPerimes(event.getServer());
        consommer(event.getServer());
    }

    /**
     * Static synchronized, like balayerPerimes, so both lock on the class and a pass cannot
     * interleave with a sweep started elsewhere. Actions run in file order. The results of earlier
     * actions (a membership, a budget) are therefore visible to later actions in the same batch.
     */
    public static synchronized void consommer(MinecraftServer serveur) {
        JsonObject depot = Fichiers.prendre(FICHIER);
        JsonElement liste = depot.get("actions");
        // An absent, non-array or empty "actions" list returns before any verdict is built. The
        // results file is then left untouched.
        if (liste == null || !liste.isJsonArray() || liste.getAsJsonArray().isEmpty()) return;

        // Counts only the actions that succeeded. It feeds only the log line at the end.
        int faites = 0;
        JsonArray verdicts = new JsonArray();
        for (JsonElement e : liste.getAsJsonArray()) {
            // A non-object entry is skipped with no verdict at all, so the site never hears of it.
            if (!e.isJsonObject()) continue;
            JsonObject a = e.getAsJsonObject();
            // The id is read only when it is a primitive, so a numeric id becomes its string form.
            // An object or array id gives null. Such an action is never deduplicated, and its
            // verdict carries no id field.
            String id = a.has("id") && a.get("id").isJsonPrimitive() ? a.get("id").getAsString() : null;

            // Une même demande envoyée deux fois ne doit pas s'exécuter deux fois.
            if (id != null && TRAITES.contains(id)) {
                // A duplicate gets no new verdict. The site keeps the verdict written the first
                // time.
                AlmeVikRp.LOG.info("action de site {} deja appliquee — ignoree", id);
                continue;
            }
            // The id is recorded before the action is applied. An action that is refused or throws
            // still counts as handled, so resending the same id afterwards is ignored.
            if (id != null) {
                TRAITES.addLast(id);
                while (TRAITES.size() > TRAITES_GARDES) TRAITES.removeFirst();
            }

            // Cleared before each action so that a reason left by the previous action never ends
            // up in this verdict.
            dernierRefus = null;
            try {
                // appliquer returns true only on success. Every refusal path returns false,
                // usually after setting dernierRefus.
                if (appliquer(serveur, a)) {
                    faites++;
                    verdicts.add(verdict(id, true, null));
                } else {
                    // Fallback text for paths that return false without a reason, such as "solde"
                    // with an unknown rank or a "candidature" whose request is not found.
                    verdicts.add(verdict(id, false, dernierRefus != null
                            ? dernierRefus : "le jeu n'a pas pu appliquer cette demande"));
                }
            } catch (RuntimeException ex) {
                // Catches what Gson throws on a wrongly shaped field. For example, an object
                // inside "articles" makes getAsString throw, and the whole action becomes one
                // "demande illisible" verdict.
                AlmeVikRp.LOG.warn("action de site illisible — ignoree", ex);
                verdicts.add(verdict(id, false, "demande illisible"));
            }
        }

        // Verdicts are written only when the list held at least one entry. The request file is not
        // rewritten: prendre has already taken it, and a file dropped since is the next pass's.
        publierLesVerdicts(verdicts);

        // Refused or unreadable actions are not counted here. Their reasons are logged elsewhere
        // or appear only in the verdicts.
        if (faites > 0) AlmeVikRp.LOG.info("{} action(s) de clan appliquee(s) depuis le site", faites);
    }

    /**
     * Applique une action. Renvoie {@code true} si elle a été faite ; sinon {@code false}, et
     * {@link #dernierRefus} en donne le motif quand il est connu.
     */
    private static boolean appliquer(MinecraftServer serveur, JsonObject a) {
        // uuid returns null for blank or malformed text, so a missing "auteur" field is refused
        // here before any other check.
        UUID auteur = uuid(texte(a, "auteur"));
        if (auteur == null) {
            dernierRefus = "demande sans auteur reconnaissable";
            return false;
        }

        // La banque nationale d'abord : réservée aux administrateurs du conseil, hors bande.
        String demande = texte(a, "action");
        // Routed by prefix before any clan lookup. An unknown "banque_" action therefore ends in
        // the bank's own default branch, not in the clan switch.
        if (demande.startsWith("banque_")) return banque(serveur, auteur, demande, a);

        // Le forum et les messages privés, eux aussi hors bande : pas besoin de clan.
        if (demande.startsWith("forum_")) return forum(serveur, auteur, demande, a);
        // "message_prive" does not read the author beyond the uuid check above. The sender name
        // comes from "auteur_nom".
        if ("message_prive".equals(demande)) return messagePrive(serveur, a);

        // Every action below needs the author's current clan. Someone who left the clan after
        // queuing the action is refused here.
        Clan clan = Clans.duJoueur(auteur);
        if (clan == null) {
            dernierRefus = "tu n'es plus dans aucun clan";
            AlmeVikRp.LOG.warn("action de site : {} n'est dans aucun clan", auteur);
            return false;
        }
        Clan.Rang rang = clan.rang(auteur);
        // The display name written to journals and messages. It is resolved once per action.
        String nom = nomDe(serveur, auteur);
        // Same field as demande, read again. The two values are always equal.
        String action = texte(a, "action");

        return switch (action) {

            // The rank comes from "rang" through rangParNom, so "membre" or an unknown name yields
            // false with the default reason. The daily amount is clamped by borner. For example,
            // -5 gives 0, and 900 with a maximum of 500 gives 500.
            case "solde" -> {
                if (rang != Clan.Rang.CHEF) yield refuser(serveur, auteur, "seul le chef fixe la solde");
                Clan.Rang cible = rangParNom(texte(a, "rang"));
                if (cible == null) yield false;
                yield soumettre(serveur, clan, auteur, nom, rang, new Budget.Mesure("solde", cible.name(),
                        borner(nombre(a, "par_jour"), AlmeVikRp.Config.INDEMNITE_MAX.get()), ""));
            }

            // peutPuiser is the permission used throughout for treasury settings and negotiations.
            case "appartenance" -> {
                if (!clan.peutPuiser(auteur)) yield refuser(serveur, auteur,
                        "seuls le chef et les trésoriers fixent la cotisation");
                yield soumettre(serveur, clan, auteur, nom, rang, new Budget.Mesure("appartenance", "",
                        borner(nombre(a, "par_jour"), AlmeVikRp.Config.APPARTENANCE_MAX.get()), ""));
            }

            // Same shape as the membership fee: clamped to the configured quota ceiling, then sent
            // to soumettre.
            case "quota_marchand" -> {
                if (!clan.peutPuiser(auteur)) yield refuser(serveur, auteur,
                        "seuls le chef et les trésoriers fixent le quota");
                yield soumettre(serveur, clan, auteur, nom, rang, new Budget.Mesure("quota_marchand", "",
                        borner(nombre(a, "par_jour"), AlmeVikRp.Config.QUOTA_FACTION_MAX.get()), ""));
            }

            // Réécrire le code d'honneur : toutes les bandes de la bannière sont prévenues que
            // les signatures sont à reprendre.
            case "code_ecrire" -> {
                // The rank is checked before the articles are read, so an unreadable article list
                // from a non-chief still ends as a plain refusal.
                if (rang != Clan.Rang.CHEF) yield refuser(serveur, auteur, "seul le chef écrit le code");
                // The articles keep their input order. Any non-primitive element throws and turns
                // the whole action into an unreadable verdict.
                java.util.List<String> articles = new java.util.ArrayList<>();
                if (a.has("articles") && a.get("articles").isJsonArray())
                    for (JsonElement x : a.getAsJsonArray("articles")) articles.add(x.getAsString());
                // Confederation returns null on success and a reason otherwise. That reason is
                // passed on through refuser.
                String refus = Confederation.ecrireCode(clan, articles);
                if (refus != null) yield refuser(serveur, auteur, refus);
                // The announcement goes out only after the rewrite succeeds.
                prevenirBanniere(serveur, clan, Component.literal(clan.nom()
                        + " a réécrit le code d'honneur — les signatures sont à reprendre.")
                        .withStyle(ChatFormatting.GOLD));
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.MEMBRES,
                        "code d'honneur réécrit (" + articles.size() + " article(s), site)", 0);
            }

            case "code_signer" -> {
                if (rang != Clan.Rang.CHEF) yield refuser(serveur, auteur, "seul le chef engage sa bande");
                // A missing or false "signe" means withdrawal, so an action without the field
                // removes the signature.
                boolean signe = a.has("signe") && a.get("signe").getAsBoolean();
                String refus = Confederation.signer(clan, signe);
                if (refus != null) yield refuser(serveur, auteur, refus);
                prevenirBanniere(serveur, clan, Component.literal(clan.nom()
                        + (signe ? " a signé le code d'honneur." : " retire sa signature du code."))
                        .withStyle(signe ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.MEMBRES,
                        signe ? "code d'honneur signé (site)" : "signature du code retirée (site)", 0);
            }

            case "code_rupture" -> {
                if (rang != Clan.Rang.CHEF) yield refuser(serveur, auteur, "seul le chef déclare une rupture");
                // nombre gives 0 for a missing article number. Confederation decides whether 0 is
                // acceptable.
                String refus = Confederation.declarerRupture(clan, texte(a, "bande"), nombre(a, "article"),
                        texte(a, "motif"), nom);
                if (refus != null) yield refuser(serveur, auteur, refus);
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.MEMBRES,
                        "rupture déclarée contre " + texte(a, "bande") + " (article "
                        + nombre(a, "article") + ", site)", 0);
            }

            // ----- Les chantiers -----

            case "projet_creer" -> {
                if (!clan.peutAdmettre(auteur)) yield refuser(serveur, auteur,
                        "réservé au chef et aux officiers");
                // Lines are filtered one by one. A line with an unknown trade, a volume of 0 or
                // less, a negative price or a blank "quoi" is dropped silently. "volume" and
                // "prix" use getAsInt directly, so a non-numeric value throws and the whole action
                // is unreadable.
                java.util.List<Projets.Besoin> besoins = new java.util.ArrayList<>();
                if (a.has("besoins") && a.get("besoins").isJsonArray()) {
                    for (JsonElement x : a.getAsJsonArray("besoins")) {
                        if (!x.isJsonObject()) continue;
                        JsonObject b = x.getAsJsonObject();
                        Projets.Metier m = Projets.Metier.parNom(texte(b, "metier"));
                        int volume = b.has("volume") ? b.get("volume").getAsInt() : 0;
                        int prix = b.has("prix") ? b.get("prix").getAsInt() : 0;
                        if (m == null || volume <= 0 || prix < 0 || texte(b, "quoi").isBlank()) continue;
                        besoins.add(new Projets.Besoin(m, texte(b, "quoi"), volume, prix, 0));
                    }
                }
                // Reached when every line was dropped or the array was missing. For example, a
                // single line with volume 0 leaves the list empty.
                if (besoins.isEmpty()) yield refuser(serveur, auteur,
                        "un projet sans besoin n'est pas un projet");
                // Le lieu doit être une parcelle de la ville du clan.
                String parcelle = texte(a, "parcelle");
                // A blank parcel skips the lookup. The next check then refuses both the blank case
                // and an unknown id.
                Zone lieu = parcelle.isBlank() ? null : Zones.parId(parcelle);
                // The zone's faction is compared with the clan id ignoring case, so the parcel
                // must belong to the author's own town.
                if (lieu == null || !clan.id().equalsIgnoreCase(lieu.faction()))
                    yield refuser(serveur, auteur,
                            "choisis une parcelle de la ville pour y bâtir");
                // A negative id is Projets' failure signal. Otherwise the id is used to read the
                // project back for its budget.
                long id = Projets.creer(clan.id(), texte(a, "nom"), texte(a, "description"), auteur, nom,
                        parcelle, besoins);
                if (id < 0) yield refuser(serveur, auteur, "projet illisible");
                // The project may not be found. The journal then shows a budget of 0 instead of
                // failing.
                Projets.Projet p = Projets.parId(id);
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.TRESOR,
                        "projet « " + texte(a, "nom") + " » chiffré à " + (p == null ? 0 : p.budget())
                        + " capsules", 0);
            }

            case "projet_besoin" -> {
                if (!clan.peutAdmettre(auteur)) yield refuser(serveur, auteur,
                        "réservé au chef et aux officiers");
                // The site numbers lines from 1 and Projets from 0. A missing "ligne" therefore
                // becomes -1, and Projets decides what to do with it.
                String refus = Projets.modifierBesoin(clan, nombre(a, "projet"), nombre(a, "ligne") - 1,
                        nombre(a, "volume"), nombre(a, "prix"));
                if (refus != null) yield refuser(serveur, auteur, refus);
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.TRESOR,
                        "besoin corrigé sur le chantier #" + nombre(a, "projet") + " — "
                        + nombre(a, "volume") + " à " + nombre(a, "prix"), 0);
            }

            case "projet_besoin_ajouter" -> {
                if (!clan.peutAdmettre(auteur)) yield refuser(serveur, auteur,
                        "réservé au chef et aux officiers");
                // The trade is checked here. The other fields of the new line are left for
                // Projets.ajouterBesoin to judge.
                Projets.Metier m = Projets.Metier.parNom(texte(a, "metier"));
                if (m == null) yield refuser(serveur, auteur, "métier inconnu");
                String refus = Projets.ajouterBesoin(clan, nombre(a, "projet"),
                        new Projets.Besoin(m, texte(a, "quoi"), nombre(a, "volume"),
                                nombre(a, "prix"), 0));
                if (refus != null) yield refuser(serveur, auteur, refus);
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.TRESOR,
                        "besoin ajouté au chantier #" + nombre(a, "projet") + " — " + texte(a, "quoi"), 0);
            }

            case "projet_besoin_retirer" -> {
                if (!clan.peutAdmettre(auteur)) yield refuser(serveur, auteur,
                        "réservé au chef et aux officiers");
                // Same shift from 1-based to 0-based as in "projet_besoin".
                String refus = Projets.retirerBesoin(clan, nombre(a, "projet"), nombre(a, "ligne") - 1);
                if (refus != null) yield refuser(serveur, auteur, refus);
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.TRESOR,
                        "besoin retiré du chantier #" + nombre(a, "projet"), 0);
            }

            case "projet_cloturer" -> {
                if (rang != Clan.Rang.CHEF) yield refuser(serveur, auteur, "seul le chef clôt un chantier");
                // The project is read back after closing, only to name it in the message. A
                // missing project shows "?".
                String refus = Projets.cloturer(clan, nombre(a, "projet"));
                if (refus != null) yield refuser(serveur, auteur, refus);
                Projets.Projet fini = Projets.parId(nombre(a, "projet"));
                prevenirTous(serveur, clan, Component.literal("Chantier clos : « "
                        + (fini == null ? "?" : fini.nom()) + " ».").withStyle(ChatFormatting.GOLD));
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.TRESOR,
                        "chantier clos : " + (fini == null ? "?" : fini.nom()), 0);
            }

            // ----- Appels ouverts : le chef engage la caisse -----
            case "projet_ouvrir" -> {
                // Opening a site commits the treasury, so only the chief may do it, unlike
                // creating a site or editing its lines.
                if (rang != Clan.Rang.CHEF) yield refuser(serveur, auteur,
                        "seul le chef engage la caisse sur un chantier");
                String refus = Projets.ouvrir(clan, nombre(a, "projet"));
                if (refus != null) yield refuser(serveur, auteur, refus);
                // Read back after opening, for the broadcast that points members to the command.
                Projets.Projet p = Projets.parId(nombre(a, "projet"));
                prevenirTous(serveur, clan, Component.literal("Chantier ouvert : « "
                        + (p == null ? "?" : p.nom()) + " » — /rp chantier pour y répondre.")
                        .withStyle(ChatFormatting.GOLD));
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.TRESOR,
                        "chantier ouvert : " + (p == null ? "?" : p.nom()), 0);
            }

            case "projet_fermer" -> {
                if (rang != Clan.Rang.CHEF) yield refuser(serveur, auteur,
                        "seul le chef ferme un chantier");
                String refus = Projets.fermer(clan, nombre(a, "projet"));
                if (refus != null) yield refuser(serveur, auteur, refus);
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.TRESOR, "chantier fermé", 0);
            }

            // ----- Les accords -----

            case "accord_proposer" -> {
                if (!clan.peutPuiser(auteur)) yield refuser(serveur, auteur,
                        "seuls le chef et les trésoriers négocient");
                String objet = texte(a, "objet");
                String autre = texte(a, "avec");
                // Only "taxe" and "interets" have a ceiling. Any other object gives -1 and is
                // refused before reaching Accords.
                int plafond = plafondDe(objet);
                if (plafond < 0) yield refuser(serveur, auteur, "objet de négociation inconnu");
                String refus = Accords.proposer(objet, clan.id(), autre, nombre(a, "taux"), plafond);
                if (refus != null) yield refuser(serveur, auteur, refus);
                // The other party is told whether it is the bank's administrators or another
                // clan's members.
                prevenirPartie(serveur, autre, Component.literal(clan.nom() + " propose "
                        + nombre(a, "taux") + " % sur « " + objet + " ». À voir sur le site.")
                        .withStyle(ChatFormatting.GOLD));
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.TRESOR,
                        "proposition à " + autre + " : " + nombre(a, "taux") + " % sur « " + objet + " »", 0);
            }

            case "accord_accepter" -> {
                if (!clan.peutPuiser(auteur)) yield refuser(serveur, auteur,
                        "seuls le chef et les trésoriers négocient");
                String refus = Accords.accepter(texte(a, "objet"), clan.id(), texte(a, "avec"));
                if (refus != null) yield refuser(serveur, auteur, refus);
                prevenirPartie(serveur, texte(a, "avec"), Component.literal(clan.nom()
                        + " accepte votre proposition sur « " + texte(a, "objet") + " ».")
                        .withStyle(ChatFormatting.GREEN));
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.TRESOR,
                        "accord signé avec " + texte(a, "avec") + " sur « " + texte(a, "objet") + " »", 0);
            }

            case "accord_refuser" -> {
                if (!clan.peutPuiser(auteur)) yield refuser(serveur, auteur,
                        "seuls le chef et les trésoriers négocient");
                String refus = Accords.refuser(texte(a, "objet"), clan.id(), texte(a, "avec"));
                if (refus != null) yield refuser(serveur, auteur, refus);
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.TRESOR,
                        "proposition de " + texte(a, "avec") + " refusée", 0);
            }

            case "accord_denoncer" -> {
                if (rang != Clan.Rang.CHEF) yield refuser(serveur, auteur,
                        "seul le chef dénonce un accord signé");
                // denoncer reports by boolean rather than by a reason, so this branch writes its
                // own refusal text.
                if (!Accords.denoncer(texte(a, "objet"), clan.id(), texte(a, "avec")))
                    yield refuser(serveur, auteur, "aucun accord à dénoncer");
                prevenirPartie(serveur, texte(a, "avec"), Component.literal(clan.nom()
                        + " dénonce l'accord sur « " + texte(a, "objet") + " » : on revient au taux par défaut.")
                        .withStyle(ChatFormatting.RED));
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.TRESOR,
                        "accord dénoncé avec " + texte(a, "avec"), 0);
            }

            // ----- Les conquêtes -----
            case "guerre_conquete" -> {
                if (rang != Clan.Rang.CHEF) yield refuser(serveur, auteur,
                        "seul le chef engage sa faction");
                // A missing "oui" counts as a refusal of the conquest.
                boolean oui = a.has("oui") && a.get("oui").getAsBoolean();
                String refus = Guerres.accepterConquete(clan, oui);
                if (refus != null) yield refuser(serveur, auteur, refus);
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.TERRITOIRE,
                        (oui ? "conquête acceptée pour la prochaine guerre (site)"
                             : "conquête refusée pour la prochaine guerre (site)"), 0);
            }

            case "maitrise_defier" -> {
                if (rang != Clan.Rang.CHEF) yield refuser(serveur, auteur, "seul le chef défie");
                // defier receives the server, unlike most Confederation calls.
                String refus = Confederation.defier(serveur, clan);
                if (refus != null) yield refuser(serveur, auteur, refus);
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.TERRITOIRE,
                        "défi lancé pour la maîtrise (site)", 0);
            }
            case "maitrise_voter" -> {
                if (rang != Clan.Rang.CHEF) yield refuser(serveur, auteur,
                        "seul le chef porte la voix de sa bande");
                String refus = Confederation.voter(clan, auteur, texte(a, "bande"));
                if (refus != null) yield refuser(serveur, auteur, refus);
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.MEMBRES,
                        "voix portée à " + texte(a, "bande") + " (site)", 0);
            }

            // ----- Le conseil -----

            case "budget_voter" -> voter(serveur, clan, auteur, nom, rang,
                    a.has("pour") && a.get("pour").getAsBoolean());

            // With no pending budget this returns false without a reason. The budget's own author
            // may withdraw it without being chief.
            case "budget_retirer" -> {
                if (clan.budget() == null) yield false;
                if (rang != Clan.Rang.CHEF && !auteur.equals(clan.budget().auteur()))
                    yield refuser(serveur, auteur, "seuls le chef et l'auteur retirent un budget");
                // Clearing the budget is the whole withdrawal. No vote is counted and no measure
                // runs.
                Clans.enregistrer(clan.avecBudget(null));
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.TRESOR,
                        "budget retiré avant le vote (site)", 0);
            }

            case "journal" -> {
                if (rang != Clan.Rang.CHEF) yield refuser(serveur, auteur, "seul le chef ouvre la caisse");
                // A missing "ouvert" closes the treasury journal to non-officers.
                boolean ouvert = a.has("ouvert") && a.get("ouvert").getAsBoolean();
                Clans.enregistrer(clan.avecJournalOuvert(ouvert));
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.TRESOR,
                        ouvert ? "caisse ouverte à tous (site)" : "caisse refermée (site)", 0);
            }

            case "impot_lever" -> {
                if (rang != Clan.Rang.CHEF) yield refuser(serveur, auteur, "seul le chef lève un impôt");
                // The amount is raised to at least 1, so a missing or zero "montant" levies 1. The
                // measure carries the reason text for executer.
                yield soumettre(serveur, clan, auteur, nom, rang,
                        new Budget.Mesure("impot_lever", "", Math.max(1, nombre(a, "montant")), texte(a, "motif")));
            }

            case "impot_clore" -> {
                if (rang != Clan.Rang.CHEF) yield refuser(serveur, auteur, "seul le chef clôt un impôt");
                // Returns the tax that was closed, or null when none was open. null becomes false
                // with the default reason.
                Impots.Impot parti = Impots.clore(clan.id());
                if (parti == null) yield false;
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.TRESOR,
                        "impôt clos (site) — " + parti.combien(Impots.Reponse.PAYE) + " payeur(s), "
                        + parti.recolte() + " récoltées", 0);
            }

            // An officer can also decide on applications, through peutAdmettre.
            case "candidature" -> {
                if (!clan.peutAdmettre(auteur)) yield refuser(serveur, auteur,
                        "réservé au chef et aux officiers");
                UUID cible = uuid(texte(a, "joueur"));
                boolean accepte = a.has("accepte") && a.get("accepte").getAsBoolean();
                Candidatures.Demande d = cible == null ? null : Candidatures.de(cible);
                // The request must exist and name this clan, compared ignoring case. Otherwise the
                // action fails without touching any request.
                if (d == null || !d.faction().equalsIgnoreCase(clan.id())) yield false;
                // The request is removed on both acceptance and refusal. Only acceptance adds the
                // member.
                Candidatures.retirer(cible);
                if (accepte) Clans.enregistrer(clan.avecMembre(cible));
                prevenir(serveur, cible, Component.literal(accepte
                        ? "Tu es admis chez " + clan.id() + "."
                        : "Ta candidature à " + clan.id() + " a été refusée.")
                        .withStyle(accepte ? ChatFormatting.GREEN : ChatFormatting.RED));
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.MEMBRES,
                        (accepte ? "admission de " : "refus de ") + d.nom() + " (site)", 0);
            }

            case "grade" -> {
                if (rang != Clan.Rang.CHEF) yield refuser(serveur, auteur, "seul le chef nomme");
                UUID cible = uuid(texte(a, "joueur"));
                String quoi = texte(a, "grade");
                // Non-members and the chief cannot be regraded. All three cases return false
                // without a reason.
                if (cible == null || !clan.estMembre(cible) || cible.equals(clan.chef())) yield false;
                // Officer and treasurer are kept mutually exclusive: setting one clears the other,
                // and "membre" clears both. Any other text gives null.
                Clan neuf = switch (quoi) {
                    case "officier" -> clan.avecOfficier(cible, true).avecTresorier(cible, false);
                    case "tresorier" -> clan.avecTresorier(cible, true).avecOfficier(cible, false);
                    case "membre" -> clan.avecOfficier(cible, false).avecTresorier(cible, false);
                    default -> null;
                };
                if (neuf == null) yield false;
                Clans.enregistrer(neuf);
                prevenir(serveur, cible, Component.literal("Ton rang chez " + clan.id()
                        + " est désormais : " + quoi).withStyle(ChatFormatting.YELLOW));
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.MEMBRES,
                        nomDe(serveur, cible) + " passe " + quoi + " (site)", 0);
            }

            case "exclure" -> {
                if (!clan.peutAdmettre(auteur)) yield refuser(serveur, auteur,
                        "réservé au chef et aux officiers");
                UUID cible = uuid(texte(a, "joueur"));
                // cible.equals(auteur) stops self-exclusion, which would otherwise pass the rank
                // check below for an officer.
                if (cible == null || !clan.estMembre(cible) || cible.equals(auteur)) yield false;
                Clan.Rang rc = clan.rang(cible);
                // The chief is never excluded. An officer may exclude only plain members, while
                // the chief may also exclude officers and treasurers.
                if (rc == Clan.Rang.CHEF
                        || ((rc == Clan.Rang.OFFICIER || rc == Clan.Rang.TRESORIER) && rang != Clan.Rang.CHEF))
                    yield refuser(serveur, auteur, "un officier n'exclut ni officier ni trésorier");
                Clans.enregistrer(clan.sans(cible));
                // Reputation is lost in the clan's faction by the configured amount. The same
                // amount is written into the journal entry below.
                punir(serveur, cible, clan.faction(), AlmeVikRp.Config.PERTE_EXCLUSION.get());
                prevenir(serveur, cible, Component.literal("Tu as été exclu de " + clan.id() + ".")
                        .withStyle(ChatFormatting.RED));
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.SANCTIONS,
                        "exclusion de " + nomDe(serveur, cible) + " (site)", AlmeVikRp.Config.PERTE_EXCLUSION.get());
            }

            case "bannir" -> {
                if (rang != Clan.Rang.CHEF) yield refuser(serveur, auteur, "seul le chef bannit");
                UUID cible = uuid(texte(a, "joueur"));
                if (cible == null || cible.equals(auteur)) yield false;
                // A missing or non-positive "jours" makes the ban permanent.
                int jours = nombre(a, "jours");
                boolean etait = clan.estMembre(cible);
                // The long literal keeps the product in long arithmetic. For example, 3 days gives
                // now + 259,200,000 ms, and 25 days gives 2,160,000,000, which int arithmetic
                // could not hold. An end of 0 marks the permanent ban.
                long fin = jours <= 0 ? 0 : System.currentTimeMillis() + jours * 86_400_000L;
                Clans.enregistrer(clan.avecBanni(cible, fin));
                // The penalty applies only to someone who was a member. A non-member can be banned
                // ahead of time without losing reputation.
                if (etait) punir(serveur, cible, clan.faction(), AlmeVikRp.Config.PERTE_EXCLUSION.get());
                // Any pending application from the banned player is dropped, whatever clan it
                // targets.
                Candidatures.retirer(cible);
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.SANCTIONS,
                        "bannissement de " + nomDe(serveur, cible)
                                + (jours <= 0 ? " (définitif, site)" : " (" + jours + " j, site)"), 0);
            }

            case "pardonner" -> {
                if (rang != Clan.Rang.CHEF) yield refuser(serveur, auteur, "seul le chef pardonne");
                UUID cible = uuid(texte(a, "joueur"));
                // Pardoning someone who is not banned fails without a reason.
                if (cible == null || !clan.estBanni(cible)) yield false;
                Clans.enregistrer(clan.sansBanni(cible));
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.SANCTIONS,
                        "pardon de " + nomDe(serveur, cible) + " (site)", 0);
            }

            // ----- Les quartiers -----

            case "quartier_taxe" -> {
                if (!clan.peutAdmettre(auteur)) yield refuser(serveur, auteur,
                        "réservé au chef et aux officiers");
                // The quarter is looked up by name within this clan only. The stored name from q
                // is what the measure carries.
                Quartiers.Quartier q = Quartiers.parNom(clan.id(), texte(a, "nom"));
                if (q == null) yield false;
                // The tax in hundredths is clamped at 0 from below, with no upper cap here.
                // executer rebuilds the quarter with it once the budget is adopted.
                yield soumettre(serveur, clan, auteur, nom, rang, new Budget.Mesure("quartier_taxe",
                        q.nom(), Math.max(0, nombre(a, "taxe_centiemes")), ""));
            }

            // ----- La justice -----

            case "loi_ecrire" -> {
                if (rang != Clan.Rang.CHEF) yield refuser(serveur, auteur,
                        "seul le chef rédige le règlement");
                // An unknown matter is refused with a reason, not with the default text.
                Lois.Categorie cat = Lois.Categorie.parNom(texte(a, "categorie"));
                if (cat == null) yield refuser(serveur, auteur, "cette matière n'existe pas dans le règlement");
                String titre = texte(a, "titre").trim();
                if (titre.isBlank()) yield refuser(serveur, auteur,
                        "un article sans titre ne se cite pas, donc ne s'applique pas");
                // The LinkedHashSet removes repeated ranks and keeps their order. Unknown names,
                // including "membre", are dropped. A non-primitive element throws and makes the
                // action unreadable.
                java.util.LinkedHashSet<Clan.Rang> verbalisent = new java.util.LinkedHashSet<>();
                if (a.has("verbalisent") && a.get("verbalisent").isJsonArray())
                    for (JsonElement x : a.getAsJsonArray("verbalisent")) {
                        Clan.Rang r = rangParNom(x.getAsString());
                        if (r != null) verbalisent.add(r);
                    }
                // The title is cut to 60 characters and the text to 800. Set.copyOf stores an
                // unmodifiable copy of the ranks.
                Lois.Loi loi = new Lois.Loi(0, cat, borner(titre, 60), borner(texte(a, "texte"), 800),
                        // Jamais au-dessus du plafond d'amende réglé par la ville.
                        Math.min(nombre(a, "amende"), Lois.cadran(clan, "amende_max")), java.util.Set.copyOf(verbalisent),
                        Lois.Effet.parCle(texte(a, "effet")), nombre(a, "valeur"), 0, nom);
                String refus = Lois.promulguer(serveur, clan, auteur, nom, loi);
                // Short-circuit: with no refusal the case yields true. Otherwise refuser runs,
                // records the reason and yields false.
                yield refus == null || refuser(serveur, auteur, refus);
            }

            case "loi_abroger" -> {
                if (rang != Clan.Rang.CHEF) yield refuser(serveur, auteur,
                        "seul le chef propose une abrogation");
                String refus = Lois.abroger(serveur, clan, auteur, nom, nombre(a, "article"));
                yield refus == null || refuser(serveur, auteur, refus);
            }

            // No rank check here. Lois.voter decides who may vote.
            case "loi_voter" -> {
                String refus = Lois.voter(serveur, clan, auteur, nom,
                        a.has("pour") && a.get("pour").getAsBoolean());
                yield refus == null || refuser(serveur, auteur, refus);
            }

            // Le partage des amendes, du chef seul.
            case "loi_partage" -> {
                if (rang != Clan.Rang.CHEF) yield refuser(serveur, auteur,
                        "seul le chef fixe le partage des amendes");
                // The two shares go to Lois as given. Lois decides whether they are valid.
                String refus = Lois.partager(clan, nombre(a, "part_officier"), nombre(a, "part_chef"));
                if (refus != null) yield refuser(serveur, auteur, refus);
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.TRESOR,
                        "partage des amendes : " + nombre(a, "part_officier") + " % à l'agent, "
                        + nombre(a, "part_chef") + " % au chef (site)", 0);
            }

            // ----- La douane -----

            case "douane_tarif" -> {
                if (rang != Clan.Rang.CHEF) yield refuser(serveur, auteur,
                        "seul le chef tarife la douane");
                // Each tariff entry is read on its own. For example, {"A":10,"B":"x"} keeps only
                // A=10 instead of failing the whole action.
                java.util.LinkedHashMap<String, Integer> parBanniere = new java.util.LinkedHashMap<>();
                if (a.has("par_banniere") && a.get("par_banniere").isJsonObject())
                    for (Map.Entry<String, JsonElement> e
                            : a.getAsJsonObject("par_banniere").entrySet()) {
                        try { parBanniere.put(e.getKey(), e.getValue().getAsInt()); }
                        catch (RuntimeException ignore) { /* valeur illisible — écartée */ }
                    }
                // A blank value becomes null in the tariff.
                String palier = texte(a, "reputation_libre");
                // For karma_minimum: an absent or unreadable value gives -1 from cadran, so nombre
                // is read instead and gives 0. A real value such as 12 or -5 is kept as is, since
                // nombre returns the same value.
                String refus = Douanes.fixer(clan, new Douanes.Tarif(nombre(a, "prix"),
                        java.util.Map.copyOf(parBanniere),
                        // -1 = champ absent ou illisible.
                        cadran(a, "karma_minimum") < 0 ? nombre(a, "karma_minimum")
                                : cadran(a, "karma_minimum"),
                        palier.isBlank() ? null : palier));
                if (refus != null) yield refuser(serveur, auteur, refus);
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.TERRITOIRE,
                        "tarif de la douane fixé (site)", 0);
            }

            case "douane_regler" -> {
                // Paying the guard is a treasury act, so treasurers may do it too. Dismissing it
                // below is for the chief only.
                if (!clan.peutPuiser(auteur)) yield refuser(serveur, auteur,
                        "seuls le chef et les trésoriers règlent le garde");
                String refus = Douanes.regler(clan);
                yield refus == null || refuser(serveur, auteur, refus);
            }

            case "douane_fermer" -> {
                if (rang != Clan.Rang.CHEF) yield refuser(serveur, auteur,
                        "seul le chef renvoie le garde");
                String refus = Douanes.fermer(clan);
                yield refus == null || refuser(serveur, auteur, refus);
            }

            // Les cadrans de sévérité de la ville : le chef seul, sans conseil.
            case "loi_cadrans" -> {
                if (rang != Clan.Rang.CHEF) yield refuser(serveur, auteur,
                        "seul le chef règle la sévérité de la ville");
                // Each dial is -1 when its field is absent or unreadable. How -1 is treated is
                // left to Lois.reglerCadrans.
                String refus = Lois.reglerCadrans(clan, new Lois.Cadrans(
                        cadran(a, "articles_max"), cadran(a, "amende_max"),
                        cadran(a, "amendes_par_joueur"), cadran(a, "majoration_jour"),
                        cadran(a, "majoration_max"), cadran(a, "reputation_jour")));
                if (refus != null) yield refuser(serveur, auteur, refus);
                yield noter(serveur, clan, nom, rang, JournalClan.Categorie.TERRITOIRE,
                        "sévérité de la ville réglée (site)", 0);
            }

            case "amende_maintenir" -> {
                // Neither fine action checks rank here. Amendes judges the author against the fine
                // number.
                String refus = Amendes.maintenir(serveur, auteur, nom, nombre(a, "numero"));
                yield refus == null || refuser(serveur, auteur, refus);
            }

            case "amende_annuler" -> {
                String refus = Amendes.annuler(serveur, auteur, nom, nombre(a, "numero"));
                yield refus == null || refuser(serveur, auteur, refus);
            }

            default -> {
                // Names the unknown action in the verdict so the site can show it.
                dernierRefus = "le jeu ne connaît pas l'action « " + action
                        + " » : le mod est peut-être plus ancien que le site";
                AlmeVikRp.LOG.warn("action de site inconnue : {}", action);
                yield false;
            }
        };
    }

    // =====================================================================
    //  Budgets soumis au conseil
    // =====================================================================

    /** Coupe une chaîne à {@code max} caractères ; {@code null} donne une chaîne vide. */
    private static String borner(String texte, int max) {
        // Used for law titles and texts. A shorter string is returned unchanged.
        if (texte == null) return "";
        return texte.length() <= max ? texte : texte.substring(0, max);
    }

    /**
     * Pose le budget au vote, ou l'applique tout de suite si le clan ne passe pas par un
     * conseil.
     */
    private static boolean soumettre(MinecraftServer serveur, Clan clan, UUID auteur, String nom,
                                     Clan.Rang rang, Budget.Mesure mesure) {
        // Without a council the measure runs at once, with the author's real rank written in the
        // journal.
        if (!Budget.parConseil(clan)) {
            return executer(serveur, clan, auteur, nom, rang, mesure);
        }
        // The new budget is saved on the clan before the adoption check, so depouiller finds it on
        // the clan it receives.
        Budget b = Budget.neuf(auteur, java.util.List.of(mesure));
        Clan avec = clan.avecBudget(b);
        Clans.enregistrer(avec);
        // S'il est adopté d'emblée, on l'applique sur le champ.
        if (b.adopte(avec)) return depouiller(serveur, avec, nom);

        // Each elector is notified, but prevenir reaches only players who are online.
        for (UUID u : Budget.electeurs(avec)) {
            prevenir(serveur, u, Component.literal(nom + " propose au conseil : " + mesure.lisible()
                    + " — à voter sur le site.").withStyle(ChatFormatting.GOLD));
        }
        // The proposal itself counts as success even though nothing has been applied yet.
        return noter(serveur, avec, nom, rang, JournalClan.Categorie.TRESOR,
                "budget proposé au conseil : " + mesure.lisible(), 0);
    }

    /**
     * Porte la voix d'un électeur sur le budget en attente ; le budget est appliqué s'il est
     * adopté, retiré s'il est rejeté.
     */
    private static boolean voter(MinecraftServer serveur, Clan clan, UUID auteur, String nom,
                                 Clan.Rang rang, boolean pour) {
        Budget b = clan.budget();
        // Also reached after balayerPerimes dropped the budget earlier in the same pass.
        if (b == null) return refuser(serveur, auteur, "aucun budget en attente");
        // Only those Budget.electeurs lists may vote. The refusal text names the chief and
        // officers.
        if (!Budget.electeurs(clan).contains(auteur)) {
            return refuser(serveur, auteur, "seuls le chef et les officiers votent");
        }
        // The vote is saved before counting, so a vote that neither adopts nor rejects still
        // persists.
        Clan avec = clan.avecBudget(b.avecVoix(auteur, pour));
        Clans.enregistrer(avec);

        Budget apres = avec.budget();
        // Adoption is checked before rejection. depouiller clears the budget and applies it.
        if (apres.adopte(avec)) return depouiller(serveur, avec, nom);
        if (apres.rejete(avec)) {
            // A rejected budget is removed without running any measure.
            Clans.enregistrer(avec.avecBudget(null));
            prevenirTous(serveur, avec, Component.literal("Le conseil a rejeté le budget.")
                    .withStyle(ChatFormatting.RED));
            return noter(serveur, avec, nom, rang, JournalClan.Categorie.TRESOR,
                    "budget rejeté par le conseil (" + apres.contre(avec) + " contre)", 0);
        }
        // The journal entry records the running tally against the majority needed.
        return noter(serveur, avec, nom, rang, JournalClan.Categorie.TRESOR,
                "vote " + (pour ? "pour" : "contre") + " le budget (" + apres.pour(avec) + " pour / "
                + apres.contre(avec) + " contre, " + Budget.majorite(avec) + " requises)", 0);
    }

    /** Applique chaque mesure d'un budget adopté. */
    private static boolean depouiller(MinecraftServer serveur, Clan clan, String nom) {
        // The budget is read from the clan passed in, before the clear below.
        Budget b = clan.budget();
        // Le budget s'efface AVANT de s'exécuter, pour ne jamais appliquer deux fois la même mesure.
        Clan courant = clan.avecBudget(null);
        Clans.enregistrer(courant);

        // Becomes true if any measure succeeds, even when others fail.
        boolean fait = false;
        for (Budget.Mesure m : b.mesures()) {
            // Each measure reads the clan again from storage, so the second measure sees what the
            // first one saved. If the clan is gone, the cleared copy is used.
            Clan frais = Clans.de(clan.id());
            // Measures run under the budget author's id with chief rank. The journal name is the
            // name passed in, which in voter is the voter whose ballot completed the majority.
            fait |= executer(serveur, frais == null ? courant : frais, b.auteur(), nom, Clan.Rang.CHEF, m);
        }
        // The adoption notice is sent whether or not the measures succeeded.
        prevenirTous(serveur, courant, Component.literal("Le conseil a adopté le budget.")
                .withStyle(ChatFormatting.GREEN));
        return fait;
    }

    /** Applique une mesure adoptée. */
    private static boolean executer(MinecraftServer serveur, Clan clan, UUID auteur, String nom,
                                    Clan.Rang rang, Budget.Mesure m) {
        switch (m.type()) {
            case "solde" -> {
                // valueOf throws on a name outside the enum. Measures from soumettre always carry
                // cible.name(), so their names match.
                Clan.Rang cible = Clan.Rang.valueOf(m.cible());
                Clans.enregistrer(clan.avecIndemnite(cible, (int) m.valeur()));
                return noter(serveur, clan, nom, rang, JournalClan.Categorie.TRESOR,
                        "solde de " + cible.libelle + " fixée à " + m.valeur() + "/jour (site)", 0);
            }
            case "appartenance" -> {
                Clans.enregistrer(clan.avecImpotAppartenance((int) m.valeur()));
                return noter(serveur, clan, nom, rang, JournalClan.Categorie.TRESOR,
                        "cotisation fixée à " + m.valeur() + "/jour (site)", 0);
            }
            case "quota_marchand" -> {
                Clans.enregistrer(clan.avecQuotaMarchand((int) m.valeur()));
                return noter(serveur, clan, nom, rang, JournalClan.Categorie.TRESOR,
                        "quota des marchands fixé à " + m.valeur() + " capsules/joueur/jour (site)", 0);
            }
            case "quartier_taxe" -> {
                // The quarter is looked up again at execution time. If it is gone, the measure
                // fails.
                Quartiers.Quartier q = Quartiers.parNom(clan.id(), m.cible());
                if (q == null) return false;
                // The quarter is rebuilt with every field kept except the tax.
                Quartiers.enregistrer(new Quartiers.Quartier(q.faction(), q.nom(), q.x1(), q.z1(),
                        q.x2(), q.z2(), (int) m.valeur(), q.contour()));
                return noter(serveur, clan, nom, rang, JournalClan.Categorie.TERRITOIRE,
                        "tarif du quartier « " + q.nom() + " » : "
                        + Quartiers.lisible((int) m.valeur()) + "/bloc (site)", 0);
            }
            case "impot_lever" -> {
                int montant = (int) m.valeur();
                String refus = Impots.lever(clan.id(), montant, m.texte(), nom);
                // A refusal when the tax is levied goes through refuser, so it is the budget
                // author who gets the message if online.
                if (refus != null) return refuser(serveur, auteur, refus);
                prevenirTous(serveur, clan, Component.literal(nom + " lève un impôt de " + montant
                        + " capsules — « " + m.texte() + " » · /clan impot")
                        .withStyle(ChatFormatting.GOLD));
                return noter(serveur, clan, nom, rang, JournalClan.Categorie.TRESOR,
                        "impôt exceptionnel levé : " + m.texte() + " (site, " + montant + "/membre)", 0);
            }
            default -> {
                // Any other type is logged and counts as a failed measure.
                AlmeVikRp.LOG.warn("mesure de budget inconnue : {}", m.type());
                return false;
            }
        }
    }

    /** Les budgets restés sans majorité au-delà du délai configuré tombent. */
    static synchronized void balayerPerimes(MinecraftServer serveur) {
        // Read once per sweep, so every clan is judged with the same delay.
        int jours = AlmeVikRp.Config.BUDGET_JOURS.get();
        long maintenant = System.currentTimeMillis();
        for (Clan c : Clans.tous()) {
            Budget b = c.budget();
            // Only budgets that Budget.perime reports for this time and delay are dropped. Clans
            // without a budget are skipped.
            if (b == null || !b.perime(maintenant, jours)) continue;
            Clans.enregistrer(c.avecBudget(null));
            prevenirTous(serveur, c, Component.literal("Faute de voix, le budget proposé est tombé.")
                    .withStyle(ChatFormatting.GRAY));
            // The journal entry is written directly, not through noter, with "—" as author and
            // "conseil" as rank, since no player triggered it.
            JournalClan.noter(c.id(), "—", "conseil", JournalClan.Categorie.TRESOR,
                    "budget caduc : pas de majorité en " + jours + " jour(s)", 0);
        }
    }

    /** Ramène un nombre à 0 au moins, et au plafond s'il y en a un (plafond positif). */
    private static int borner(int valeur, int plafond) {
        // For example, borner(-3, 100) = 0, borner(150, 100) = 100 and borner(150, 0) = 150.
        int v = Math.max(0, valeur);
        return plafond > 0 ? Math.min(v, plafond) : v;
    }

    /** Inscrit l'action au journal du clan ; renvoie toujours {@code true}. */
    private static boolean noter(MinecraftServer serveur, Clan clan, String auteur,
                                 Clan.Rang rang, JournalClan.Categorie cat, String action, long montant) {
        // Returning true lets each case end with yield noter(...) as its success.
        JournalClan.noter(clan.id(), auteur, rang.libelle, cat, action, montant);
        return true;
    }

    /** Le compte rendu d'une action — qu'elle ait été faite ou refusée. */
    private static JsonObject verdict(String id, boolean ok, String motif) {
        // The verdict has these fields: id when known, ok, the reason when there is one, and
        // "quand" in epoch milliseconds.
        JsonObject v = new JsonObject();
        if (id != null) v.addProperty("id", id);
        v.addProperty("ok", ok);
        if (motif != null) v.addProperty("motif", motif);
        v.addProperty("quand", System.currentTimeMillis());
        return v;
    }

    private static void publierLesVerdicts(JsonArray nouveaux) {
        // An empty batch writes nothing, so the file keeps its earlier verdicts.
        if (nouveaux.isEmpty()) return;
        JsonArray tous = new JsonArray();
        // A missing or non-array "resultats" starts the history empty.
        JsonElement avant = Fichiers.lire(RESULTATS).get("resultats");
        if (avant != null && avant.isJsonArray()) tous.addAll(avant.getAsJsonArray());
        tous.addAll(nouveaux);

        // On ne garde que les plus récents.
        JsonArray gardes = new JsonArray();
        // With 190 earlier verdicts and 15 new ones, 205 in total, depuis is 5 and indices 5 to
        // 204 are kept. With 200 or fewer in total, depuis is 0 and all are kept.
        int depuis = Math.max(0, tous.size() - RESULTATS_GARDES);
        for (int i = depuis; i < tous.size(); i++) gardes.add(tous.get(i));

        JsonObject o = new JsonObject();
        o.add("resultats", gardes);
        // The whole file is replaced with the trimmed list.
        Fichiers.ecrire(RESULTATS, o);
    }

    // =====================================================================
    //  Le forum
    // =====================================================================

    /**
     * Le dernier jour où l'on a prévenu tel joueur pour tel sujet : une notification par jour au
     * plus. Mémoire vive, comme les autres verrous : elle s'efface au redémarrage.
     */
    private static final Map<String, Long> FORUM_VUS = new HashMap<>();

    /** Prévient un joueur qu'on a répondu à son sujet sur le forum. */
    private static boolean forum(MinecraftServer serveur, UUID auteur, String demande, JsonObject a) {
        // "forum_reponse" is the only forum action this handles.
        if (!"forum_reponse".equals(demande)) {
            dernierRefus = "action de forum inconnue";
            return false;
        }
        // On ne se signale jamais à soi-même ses propres messages.
        UUID vers = uuid(texte(a, "vers"));
        // No readable recipient, or a reply to oneself, still counts as success: nothing is sent
        // and the verdict says ok.
        if (vers == null || vers.equals(auteur)) return true;

        String sujet = texte(a, "sujet");
        // The key pairs recipient and subject, so one player is told at most once a day per
        // subject.
        String cle = vers + "|" + sujet;
        long jour = Economie.aujourdHui();
        // A key not yet stored reads as -1. The day is stored before the notice is sent.
        if (FORUM_VUS.getOrDefault(cle, -1L) == jour) return true;
        FORUM_VUS.put(cle, jour);

        // Runs of spaces are collapsed and the title trimmed. A 70-character title becomes 57
        // characters plus "…".
        String titre = texte(a, "titre").replaceAll(" +", " ").trim();
        if (titre.length() > 60) titre = titre.substring(0, 57) + "…";
        // The sender's name falls back to "Quelqu'un" if it is blank.
        String qui = nomDe(serveur, auteur);
        Notifications.a(serveur, vers, Notifications.Genre.CLAN,
                (qui == null || qui.isBlank() ? "Quelqu'un" : qui)
                + " a répondu sur le forum"
                + (titre.isEmpty() ? "." : " : « " + titre + " »."));
        return true;
    }

    /** Comme pour le forum : le dernier jour où l'on a prévenu tel joueur pour tel correspondant. */
    private static final Map<String, Long> MP_VUS = new HashMap<>();

    /**
     * The author was already checked in appliquer. The displayed name here comes from
     * "auteur_nom", not from the author's id.
     */
    private static boolean messagePrive(MinecraftServer serveur, JsonObject a) {
        UUID vers = uuid(texte(a, "vers"));
        if (vers == null) return true; // sans destinataire lisible, pas de notification
        // Whitespace is collapsed. A name longer than 32 characters becomes 31 characters plus
        // "…".
        String qui = texte(a, "auteur_nom").replaceAll("\\s+", " ").trim();
        if (qui.length() > 32) qui = qui.substring(0, 31) + "…";

        // A null server counts as offline and goes through the daily limit.
        boolean connecte = serveur != null && serveur.getPlayerList().getPlayer(vers) != null;
        // Hors ligne, une seule notification par jour et par correspondant ; connecté, toujours.
        if (!connecte) {
            // The key is in lower case, so "Bob" and "BOB" share one daily slot for the same
            // recipient.
            String cle = vers + "|" + qui.toLowerCase(java.util.Locale.ROOT);
            long jour = Economie.aujourdHui();
            if (MP_VUS.getOrDefault(cle, -1L) == jour) return true;
            MP_VUS.put(cle, jour);
        }
        // An empty name shows as "Quelqu'un".
        String nom = qui.isEmpty() ? "Quelqu'un" : qui;
        Notifications.a(serveur, vers, Notifications.Genre.CLAN, connecte
                ? nom + " t'écrit un message privé — à lire sur le site."
                : nom + " t'a écrit un message privé — il t'attend sur le site.");
        return true;
    }

    /**
     * Always false, so a case can yield refuser(...) directly. It also writes the reason that
     * consommer puts in the verdict.
     */
    private static boolean refuser(MinecraftServer serveur, UUID auteur, String pourquoi) {
        dernierRefus = pourquoi;
        AlmeVikRp.LOG.info("action de site refusée pour {} : {}", auteur, pourquoi);
        prevenir(serveur, auteur, Component.literal("Ta demande depuis le site a été refusée : "
                + pourquoi + ".").withStyle(ChatFormatting.RED));
        return false;
    }

    private static void punir(MinecraftServer serveur, UUID joueur, String faction, int montant) {
        // A zero or negative amount does nothing, so setting PERTE_EXCLUSION to 0 turns off the
        // loss.
        if (montant <= 0) return;
        ServerPlayer connecte = serveur.getPlayerList().getPlayer(joueur);
        // An online player loses reputation at once. An offline player's loss is handed to Clans
        // to apply later.
        if (connecte != null) Reputation.ajuster(connecte, faction, -montant);
        else Clans.differerPenalite(joueur, faction, montant);
    }

    private static void prevenir(MinecraftServer serveur, UUID joueur, Component m) {
        // Players who are offline get nothing. Nothing is queued for them here.
        ServerPlayer j = serveur.getPlayerList().getPlayer(joueur);
        if (j != null) j.sendSystemMessage(m);
    }

    /** Prévient toutes les bandes de la même bannière. */
    private static void prevenirBanniere(MinecraftServer serveur, Clan clan, Component m) {
        // Every clan of the same faction is told, the acting clan included.
        for (Clan autre : Clans.tousDe(clan.faction())) prevenirTous(serveur, autre, m);
    }

    // =====================================================================
    //  La banque nationale
    // =====================================================================

    /** Les décisions de la banque nationale, réservées aux administrateurs du conseil. */
    private static boolean banque(MinecraftServer serveur, UUID auteur, String action, JsonObject a) {
        // The administrator check comes before any field is read.
        if (!Conseil.estAdministrateur(auteur)) {
            dernierRefus = "tu ne sieges pas au conseil de la banque";
            return false;
        }
        String nom = nomDe(serveur, auteur);
        return switch (action) {
            case "banque_taux" -> {
                // Conseil gets the raw "quoi" and "valeur". Only a successful change is logged.
                String refus = Conseil.fixer(auteur, texte(a, "quoi"), nombre(a, "valeur"));
                if (refus != null) { dernierRefus = refus; yield false; }
                AlmeVikRp.LOG.info("banque : {} porte {} a {} %",
                        nom, texte(a, "quoi"), nombre(a, "valeur"));
                yield true;
            }
            case "banque_accorder" -> {
                String refus = Conseil.accorder(auteur, texte(a, "ville"));
                if (refus != null) { dernierRefus = refus; yield false; }
                yield true;
            }
            case "banque_refuser" -> {
                String refus = Conseil.refuser(auteur, texte(a, "ville"));
                if (refus != null) { dernierRefus = refus; yield false; }
                yield true;
            }
            default -> {
                // This text is distinct from the clan switch's default and gives no hint about the
                // mod's age.
                dernierRefus = "le jeu ne connait pas l'action « " + action + " »";
                yield false;
            }
        };
    }

    /** Le plafond DU JEU pour les deux parts qui se négocient — -1 si l'objet n'est pas cotable. */
    private static int plafondDe(String objet) {
        // Both ceilings come from the game's config, not from the site.
        if ("taxe".equals(objet)) return AlmeVikRp.Config.TAXE_CAPITALE_MAX.get();
        if ("interets".equals(objet)) return AlmeVikRp.Config.PART_INTERETS_MAX.get();
        return -1;
    }

    /** La contrepartie qu'un accord regarde : une autre faction, ou la banque de la nation. */
    private static void prevenirPartie(MinecraftServer serveur, String partie, Component m) {
        // "Banque" matches ignoring case and reaches every administrator who is online.
        if ("Banque".equalsIgnoreCase(partie)) {
            for (UUID u : Conseil.administrateurs().keySet()) prevenir(serveur, u, m);
            return;
        }
        // An unknown party name notifies no one.
        Clan autre = Clans.de(partie);
        if (autre != null) prevenirTous(serveur, autre, m);
    }

    /** Prévient les membres connectés du clan. */
    private static void prevenirTous(MinecraftServer serveur, Clan clan, Component m) {
        // All members are tried, and prevenir keeps only those online.
        for (UUID u : clan.tousLesMembres()) prevenir(serveur, u, m);
    }

    // =====================================================================

    private static String nomDe(MinecraftServer serveur, UUID joueur) {
        // Order of names: an online player's in-game identity if set, else their profile name.
        ServerPlayer j = serveur.getPlayerList().getPlayer(joueur);
        if (j != null) {
            Identite id = j.getData(AlmeVikRp.IDENTITE);
            return id.existe() ? id.nom() : j.getGameProfile().getName();
        }
        // Offline players are looked up in the profile cache when the server has one.
        if (serveur.getProfileCache() != null) {
            // Unknown players and a server without a cache both give the first 8 characters of the
            // UUID text.
            return serveur.getProfileCache().get(joueur).map(GameProfile::getName)
                    .orElse(joueur.toString().substring(0, 8));
        }
        return joueur.toString().substring(0, 8);
    }

    private static Clan.Rang rangParNom(String nom) {
        // Matching ignores case through Locale.ROOT, and the treasurer rank is accepted with or
        // without the accent. "membre" and anything else give null.
        return switch (nom == null ? "" : nom.toLowerCase(Locale.ROOT)) {
            case "chef" -> Clan.Rang.CHEF;
            case "officier" -> Clan.Rang.OFFICIER;
            case "tresorier", "trésorier" -> Clan.Rang.TRESORIER;
            default -> null;
        };
    }

    private static String texte(JsonObject o, String cle) {
        JsonElement e = o.get(cle);
        // Never returns null: a missing or non-primitive field gives "", and a number gives its
        // string form.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /** -1 si le champ est absent ou illisible. */
    private static int cadran(JsonObject o, String cle) {
        JsonElement e = o.get(cle);
        // A missing value, an object, or a non-numeric string all give -1. This lets callers tell
        // an absent value apart from a real 0.
        try { return e != null && e.isJsonPrimitive() ? e.getAsInt() : -1; }
        catch (RuntimeException ignore) { return -1; }
    }

    private static int nombre(JsonObject o, String cle) {
        JsonElement e = o.get(cle);
        // Same reading as cadran, but the fallback is 0, so an absent value and a real 0 look
        // alike.
        try { return e != null && e.isJsonPrimitive() ? e.getAsInt() : 0; }
        catch (RuntimeException ignore) { return 0; }
    }

    private static UUID uuid(String texte) {
        // fromString throws on blank or malformed text, including the "" that texte gives for a
        // missing field. Here that becomes null.
        try { return UUID.fromString(texte); } catch (RuntimeException e) { return null; }
    }
}
