/*
 * Keeps, for each clan id, a règlement: its articles, at most one project awaiting the council,
 * the officer and chief shares of fines, and the dials the city chose. Everything lives in a
 * static map that is filled from lois.json on first access and written back in full after each
 * change. A promulgation or abrogation goes through deposer: without a council it applies at once,
 * and with one it becomes a pending Projet. That project is decided by electors' votes reaching
 * the majority, or dropped by balayerPerimes once expired. Applying an article gives it the next
 * id and sets a territory limit on the clan; abrogating it removes it and recomputes that limit.
 * The String-returning operations give null on success or a French message saying why they
 * refused.
 */
package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Les règlements des clans : articles promulgués ou abrogés, projet soumis au
 * conseil, partage des amendes et cadrans choisis par la ville.
 *
 * <p>Les « effets » (hauteur de bâti, profondeur minimale) sont des limites
 * posées sur le territoire du clan quand l'article est promulgué, et levées
 * quand il est abrogé.
 */
public final class Lois {

    /**
     * Only static members are used, so no instance is ever built.
     */
    private Lois() {}

    /**
     * The libelle is shown to players and is also accepted when a category is read back by parNom.
     */
    public enum Categorie {
        URBANISME("urbanisme", "ce qu'on bâtit, et jusqu'où"),
        COMMERCE("commerce", "ce qui s'achète, se vend et se transporte"),
        ORDRE("ordre public", "la violence, le vol, l'ivresse"),
        ARMES("armes", "ce qu'on porte sur soi en ville"),
        ACCUEIL("accueil", "ce qu'on attend d'un étranger de passage");

        public final String libelle;
        public final String aide;

        Categorie(String libelle, String aide) {
            this.libelle = libelle;
            this.aide = aide;
        }

        /**
         * Matches either the constant name or the label, ignoring case, so "ORDRE" and "ordre
         * public" both give ORDRE. Null or an unmatched text gives null, and lireLoi then drops
         * the article.
         */
        public static Categorie parNom(String texte) {
            if (texte == null) return null;
            for (Categorie c : values()) {
                if (c.name().equalsIgnoreCase(texte)
                    || c.libelle.equalsIgnoreCase(texte)) {
                    return c;
                }
            }
            return null;
        }
    }

    /**
     * L'effet éventuel — ce que la loi fait au territoire, en plus de le dire.
     * Les effets sont révocables : les abroger libère la contrainte.
     */
    public enum Effet {
        /**
         * The cle is the key written to JSON by ecrireLoi. The aide is a prefix to which
         * Loi.lisible appends the value, e.g. HAUTEUR_MAX with 120 reads "on ne bâtit pas
         * au-dessus de Y=120".
         */
        AUCUN("aucun", "rien que le texte"),
        HAUTEUR_MAX("hauteur_max", "on ne bâtit pas au-dessus de Y="),
        PROFONDEUR_MIN("profondeur_min", "on ne creuse pas en dessous de Y=");

        public final String cle;
        public final String aide;

        Effet(String cle, String aide) {
            this.cle = cle;
            this.aide = aide;
        }

        /** Sans valeur ou avec une valeur inconnue, l'effet est AUCUN. */
        public static Effet parCle(String texte) {
            if (texte == null || texte.isBlank()) return AUCUN;
            for (Effet e : values()) {
                // Both the stored key and the constant name are accepted, so "hauteur_max" and
                // "HAUTEUR_MAX" give the same effect.
                if (e.cle.equalsIgnoreCase(texte) || e.name().equalsIgnoreCase(texte)) {
                    return e;
                }
            }
            return AUCUN;
        }
    }

    /** Un article. */
    public record Loi(long id, Categorie categorie, String titre, String texte,
                      int amende, Set<Clan.Rang> verbalisent, Effet effet, int valeur,
                      long promulgueeLe, String auteur) {

        /** « titre » (catégorie, amende capsules), suivi de l'effet s'il y en a un. */
        public String lisible() {
            // Example: title "Pas de feu", URBANISME, fine 50 gives « Pas de feu » (urbanisme, 50
            // capsules). With HAUTEUR_MAX 120 it adds " — on ne bâtit pas au-dessus de Y=120". The
            // id, date and author never appear.
            String base = "« " + titre + " » (" + categorie.libelle + ", " + amende + " capsules)";
            return effet == Effet.AUCUN ? base : base + " — " + effet.aide + valeur;
        }
    }

    /** Une proposition portée au vote — une promulgation, ou l'abrogation d'un article. */
    public record Projet(long depose, java.util.UUID auteur, Loi loi, boolean abroge,
                         Map<java.util.UUID, Boolean> voix) {

        /**
         * The record is never changed: the votes are copied, any earlier vote by the same voter is
         * replaced, and a new Projet with an unmodifiable map is returned. The caller must save
         * that new value through enregistrer, as voter does.
         */
        public Projet avecVoix(java.util.UUID votant, boolean pour) {
            var v = new LinkedHashMap<>(voix);
            v.put(votant, pour);
            return new Projet(depose, auteur, loi, abroge, Map.copyOf(v));
        }

        /**
         * Only votes from voters who are electors at the time of counting are kept, so a vote cast
         * by someone who has since lost the right stays stored but no longer counts.
         */
        public int pour(Clan clan) {
            return (int) voix.entrySet().stream()
                .filter(e -> e.getValue() && Budget.electeurs(clan).contains(e.getKey()))
                .count();
        }

        public int contre(Clan clan) {
            return (int) voix.entrySet().stream()
                .filter(e -> !e.getValue() && Budget.electeurs(clan).contains(e.getKey()))
                .count();
        }

        /**
         * Adopted once the yes votes reach the majority that Budget gives for the clan; e.g.
         * majority 3 with 3 yes votes adopts.
         */
        public boolean adopte(Clan clan) {
            return pour(clan) >= Budget.majorite(clan);
        }

        public boolean rejete(Clan clan) {
            return contre(clan) >= Budget.majorite(clan);
        }

        /**
         * A zero or negative number of days turns expiry off. The long literal keeps the product
         * in long arithmetic, e.g. 7 days = 604,800,000 ms, and only an age strictly above that
         * expires.
         */
        public boolean perime(long maintenant, int jours) {
            return jours > 0 && maintenant - depose > jours * 86_400_000L;
        }

        public String lisible() {
            return (abroge ? "abroger " : "promulguer ") + loi.lisible();
        }
    }

    /** Ce qu'une ville a écrit pour elle — et rien d'autre. */
    public record Reglement(List<Loi> lois, Projet enAttente,
                            int partOfficier, int partChef, long prochainId,
                            Cadrans cadrans) {
        /**
         * Returned for any clan with no saved entry: no articles, no project, both shares 0, ids
         * starting at 1, and every dial following the server.
         */
        public static Reglement vide() {
            return new Reglement(List.of(), null, 0, 0, 1L, Cadrans.auServeur());
        }
    }

    /**
     * Les cadrans que la ville tient elle-même.
     *
     * Valeur négative : suivre le serveur. Sinon la ville a choisi son nombre,
     * toujours borné par le plafond du serveur.
     */
    public record Cadrans(int articlesMax, int amendeMax, int amendesParJoueur,
                          int majorationJour, int majorationMax, int reputationJour) {
        /**
         * -1 on every dial means the city has chosen none of its own numbers.
         */
        public static Cadrans auServeur() {
            return new Cadrans(-1, -1, -1, -1, -1, -1);
        }

        /**
         * Any negative value counts as following the server. sauver uses this both to omit the
         * dials object and, together with the other defaults, to skip the whole clan entry.
         */
        public boolean toutAuServeur() {
            return articlesMax < 0 && amendeMax < 0 && amendesParJoueur < 0
                && majorationJour < 0 && majorationMax < 0 && reputationJour < 0;
        }
    }

    // ---- Cadrans -----------------------------------------------------------

    public static boolean estUneCommunaute(Clan clan) {
        // Only a clan with a regime sets its own dials; a null clan, or one without a regime,
        // follows the server.
        return clan != null && clan.regime() != null;
    }

    /**
     * Le maximum que le serveur accepte pour un cadran ; 0 pour un cadran
     * inconnu ou tant que la configuration n'est pas lisible.
     */
    public static int plafond(String cadran) {
        try {
            return switch (cadran) {
                case "articles_max" -> AlmeVikRp.Config.LOIS_MAX_PLAFOND.get();
                case "amende_max" -> AlmeVikRp.Config.AMENDE_MAX_PLAFOND.get();
                case "amendes_par_joueur" -> AlmeVikRp.Config.AMENDES_PAR_JOUEUR_PLAFOND.get();
                case "majoration_jour" -> AlmeVikRp.Config.MAJORATION_JOUR_PLAFOND.get();
                case "majoration_max" -> AlmeVikRp.Config.MAJORATION_MAX_PLAFOND.get();
                case "reputation_jour" -> AlmeVikRp.Config.REPUTATION_JOUR_PLAFOND.get();
                default -> 0;
            };
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    /**
     * La valeur du serveur — celle que suit un clan qui n'est pas une
     * communauté, ou une ville qui n'a pas réglé ce cadran.
     */
    private static int defaut(String cadran) {
        // Reads the same six names as plafond, but returns the server's ordinary value instead of
        // its ceiling.
        try {
            return switch (cadran) {
                case "articles_max" -> AlmeVikRp.Config.LOIS_MAX.get();
                case "amende_max" -> AlmeVikRp.Config.AMENDE_MAX.get();
                case "amendes_par_joueur" -> AlmeVikRp.Config.AMENDES_PAR_JOUEUR_MAX.get();
                case "majoration_jour" -> AlmeVikRp.Config.AMENDE_MAJORATION_POURCENT.get();
                case "majoration_max" -> AlmeVikRp.Config.AMENDE_MAJORATION_MAX.get();
                case "reputation_jour" -> AlmeVikRp.Config.AMENDE_REPUTATION_JOUR.get();
                default -> 0;
            };
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    /**
     * Le chiffre que tient la ville : le sien s'il est choisi, le serveur
     * sinon — et jamais au-dessus de ce que le serveur laisse passer.
     */
    public static synchronized int cadran(Clan clan, String nom) {
        // For a clan that is not a community, any stored dials are ignored and the server value is
        // used.
        if (!estUneCommunaute(clan)) return defaut(nom);
        var c = de(clan.id()).cadrans();
        int choisi = switch (nom) {
            case "articles_max" -> c.articlesMax();
            case "amende_max" -> c.amendeMax();
            case "amendes_par_joueur" -> c.amendesParJoueur();
            case "majoration_jour" -> c.majorationJour();
            case "majoration_max" -> c.majorationMax();
            case "reputation_jour" -> c.reputationJour();
            default -> -1;
        };
        // The city's own number is capped and the server default is not. Example: chosen 20 with
        // ceiling 15 gives 15, chosen 10 gives 10, chosen -1 gives the default.
        return choisi < 0 ? defaut(nom) : Math.min(choisi, plafond(nom));
    }

    /** Le même, pris d'un identifiant de clan. */
    public static int cadran(String clanId, String nom) {
        // When Clans.de finds no clan, estUneCommunaute is false and the server default is
        // returned.
        return cadran(Clans.de(clanId), nom);
    }

    /**
     * La ville dit ce qu'elle veut — et le serveur dit où il s'arrête :
     * on n'enregistre rien au-dessus d'un plafond.
     */
    public static synchronized String reglerCadrans(Clan clan, Cadrans voulus) {
        if (!estUneCommunaute(clan)) {
            return clan.nom() + " suit les règles du serveur : ce sont les villes fondées"
                + " par des joueurs qui décident des leurs";
        }
        // Each dial is checked against its own ceiling, and the first one above it stops the whole
        // change with nothing saved. A negative value, meaning "follow the server", passes any
        // ceiling of 0 or more.
        for (Object[] v : java.util.List.of(
            new Object[]{"articles_max", voulus.articlesMax()},
            new Object[]{"amende_max", voulus.amendeMax()},
            new Object[]{"amendes_par_joueur", voulus.amendesParJoueur()},
            new Object[]{"majoration_jour", voulus.majorationJour()},
            new Object[]{"majoration_max", voulus.majorationMax()},
            new Object[]{"reputation_jour", voulus.reputationJour()})) {
            // The pair is built as Object[], so the name and value are cast back before comparing.
            int val = (Integer) v[1], max = plafond((String) v[0]);
            if (val > max) {
                return "le serveur ne laisse pas dépasser " + max
                    + " pour « " + v[0] + " »";
            }
        }
        // The règlement is read again here so that the articles, the pending project and the
        // shares are carried over unchanged.
        var r = de(clan.id());
        // Les articles restent tels quels : seuls les cadrans changent.
        enregistrer(clan.id(), new Reglement(r.lois(), r.enAttente(),
            r.partOfficier(), r.partChef(), r.prochainId(), voulus));
        return null;
    }

    // ---- Dépôt -------------------------------------------------------------

    /**
     * Un article à la loi. Hors conseil, il s'applique aussitôt ;
     * sinon il est soumis au vote du conseil.
     */
    public static synchronized String promulguer(MinecraftServer serveur, Clan clan,
                                                  UUID auteur, String nom, Loi loi) {
        // The id, date and author of the given article are not kept on promulgation: appliquer
        // replaces them with the next id, the current time and the name.
        return deposer(serveur, clan, auteur, nom, loi, false);
    }

    /** Retirer un article du règlement, par la même voie qu'une promulgation. */
    public static synchronized String abroger(MinecraftServer serveur, Clan clan,
                                               UUID auteur, String nom, long idLoi) {
        // The stored article found by id, with its effect and value, is what goes to the vote and
        // is later removed by id.
        var loi = loi(clan.id(), idLoi);
        if (loi == null) return "cet article n'existe pas";
        return deposer(serveur, clan, auteur, nom, loi, true);
    }

    private static String deposer(MinecraftServer serveur, Clan clan, UUID auteur,
                                   String nom, Loi loi, boolean abroge) {
        var r = de(clan.id());

        // Nombre d'articles plafonné : il faut abroger avant d'en ajouter.
        if (!abroge && r.lois().size() >= cadran(clan, "articles_max")) {
            return "le règlement de " + clan.nom() + " compte déjà " + r.lois().size()
                + " articles — il faut en abroger un";
        }

        // Sans conseil, la décision s'applique directement.
        if (!Budget.parConseil(clan)) {
            appliquer(serveur, clan, nom, loi, abroge);
            return null;
        }
        // A clan holds at most one pending project, and it must be decided or expire before
        // another is filed.
        if (r.enAttente() != null) {
            return "un article est déjà soumis au conseil — il faut le trancher"
                + " avant d'en déposer un autre";
        }

        // The author is counted as voting for their own proposal.
        var p = new Projet(System.currentTimeMillis(), auteur, loi, abroge,
            Map.of(auteur, true));
        // The project is saved before the adoption check because trancher reads it back through
        // de.
        enregistrer(clan.id(), new Reglement(r.lois(), p, r.partOfficier(),
            r.partChef(), r.prochainId(), r.cadrans()));

        // If the author's vote alone already reaches the majority (e.g. a majority of 1), the
        // project is decided at once and no one is notified of a vote.
        if (p.adopte(clan)) return trancher(serveur, clan, nom, true);

        // Every elector is notified, the author included.
        for (UUID u : Budget.electeurs(clan)) {
            Notifications.a(serveur, u, Notifications.Genre.CLAN,
                nom + " propose de " + p.lisible() + " — à voter sur le site.");
        }
        JournalClan.noter(clan.id(), nom, JournalClan.Categorie.TERRITOIRE,
            "soumis au conseil : " + p.lisible(), 0);
        return null;
    }

    public static synchronized String voter(MinecraftServer serveur, Clan clan,
                                             UUID qui, String nom, boolean pour) {
        var r = de(clan.id());
        if (r.enAttente() == null) return "aucun article n'attend le conseil";
        // Only current electors may vote. Voting again replaces the earlier vote, because avecVoix
        // overwrites the same key.
        if (!Budget.electeurs(clan).contains(qui)) {
            return "seuls le chef et les officiers votent";
        }

        var p = r.enAttente().avecVoix(qui, pour);
        // The vote is stored first so that trancher, which reads the règlement again, sees it.
        enregistrer(clan.id(), new Reglement(r.lois(), p, r.partOfficier(),
            r.partChef(), r.prochainId(), r.cadrans()));

        // Adoption is tested before rejection, so if both counts reach the majority the project is
        // adopted.
        if (p.adopte(clan)) return trancher(serveur, clan, nom, true);
        if (p.rejete(clan)) return trancher(serveur, clan, nom, false);

        // The tally goes into the log, e.g. "(2 pour / 1 contre, 3 requises)".
        JournalClan.noter(clan.id(), nom, JournalClan.Categorie.TERRITOIRE,
            "vote " + (pour ? "pour" : "contre") + " : " + p.lisible()
                + " (" + p.pour(clan) + " pour / " + p.contre(clan) + " contre,"
                + " " + Budget.majorite(clan) + " requises)", 0);
        return null;
    }

    /** Adoption ou rejet du projet en attente. */
    private static String trancher(MinecraftServer serveur, Clan clan, String nom,
                                    boolean adopte) {
        // The pending project is cleared before anything else, whether it is adopted or rejected.
        var r = de(clan.id());
        var p = r.enAttente();
        if (p == null) return "aucun article n'attend le conseil";
        enregistrer(clan.id(), new Reglement(r.lois(), null, r.partOfficier(),
            r.partChef(), r.prochainId(), r.cadrans()));

        if (adopte) {
            // An adopted project goes through the same appliquer as a decision taken without a
            // council.
            appliquer(serveur, clan, nom, p.loi(), p.abroge());
            return null;
        }
        // A rejection leaves the articles untouched and is only announced and logged.
        annoncer(serveur, clan, "Le conseil a rejeté : " + p.lisible());
        JournalClan.noter(clan.id(), nom, JournalClan.Categorie.TERRITOIRE,
            "rejeté par le conseil : " + p.lisible(), 0);
        return null;
    }

    private static void appliquer(MinecraftServer serveur, Clan clan, String nom,
                                   Loi loi, boolean abroge) {
        // Reads the current règlement so that the list and the next id reflect earlier changes.
        var r = de(clan.id());
        var liste = new ArrayList<>(r.lois());
        long prochain = r.prochainId();

        if (abroge) {
            // Removal is by id only; if no article has that id, the list stays the same but the
            // change is still announced.
            liste.removeIf(x -> x.id() == loi.id());
        } else {
            // The article takes prochainId, the current time and the given name. Example:
            // prochainId 5 makes article 5 and the counter becomes 6, and abrogated ids are never
            // handed out again.
            var pose = new Loi(prochain, loi.categorie(), loi.titre(), loi.texte(),
                loi.amende(), loi.verbalisent(), loi.effet(), loi.valeur(),
                System.currentTimeMillis(), nom);
            liste.add(pose);
            prochain++;
            // The effect of a new article is set before the list is saved. For an abrogation,
            // defaireEffet runs only after saving, because it scans the saved list, which must no
            // longer hold the removed article.
            faireEffet(clan, pose);
        }

        enregistrer(clan.id(), new Reglement(List.copyOf(liste), null,
            r.partOfficier(), r.partChef(), prochain, r.cadrans()));
        if (abroge) defaireEffet(clan, loi);

        String verbe = abroge ? "Abrogé : " : "Promulgué : ";
        // The given article's lisible is used; it matches the stored one, since lisible ignores
        // id, date and author.
        annoncer(serveur, clan, verbe + loi.lisible());
        JournalClan.noter(clan.id(), nom, JournalClan.Categorie.TERRITOIRE,
            (abroge ? "abrogé : " : "promulgué : ") + loi.lisible(), 0);
    }

    /** Ce que la loi fait au territoire, en plus de le dire. */
    private static void faireEffet(Clan clan, Loi loi) {
        // On relit le clan : celui reçu en argument peut ne plus être à jour.
        var frais = Clans.de(clan.id());
        // If the clan can no longer be found, the territory limits are left as they are.
        if (frais == null) return;
        switch (loi.effet()) {
            // Each effect changes only its own limit and keeps the other. A new article of the
            // same kind overwrites whatever limit an earlier article had set.
            case HAUTEUR_MAX -> Clans.enregistrer(
                frais.avecLimites(loi.valeur(), frais.profondeurMin()));
            case PROFONDEUR_MIN -> Clans.enregistrer(
                frais.avecLimites(frais.hauteurMax(), loi.valeur()));
            case AUCUN -> {}
        }
    }

    /**
     * Runs after the abrogated article has left the saved list.
     */
    private static void defaireEffet(Clan clan, Loi loi) {
        var frais = Clans.de(clan.id());
        if (frais == null) return;
        // If another article with the same effect is still in force, the last one promulgated
        // sets the limit again; otherwise it goes back to 0.
        int reste = 0;
        // The list is in promulgation order because appliquer appends, so the last match wins.
        // Example: height articles at 100 then 80, abrogating the 80 one restores 100.
        for (Loi l : lois(clan.id())) if (l.effet() == loi.effet()) reste = l.valeur();
        switch (loi.effet()) {
            case HAUTEUR_MAX -> Clans.enregistrer(frais.avecLimites(reste, frais.profondeurMin()));
            case PROFONDEUR_MIN -> Clans.enregistrer(frais.avecLimites(frais.hauteurMax(), reste));
            case AUCUN -> {}
        }
    }

    /**
     * Goes over every clan known to Clans and drops pending projects older than BUDGET_JOURS days,
     * without counting their votes. The announcement reads the old snapshot r, which still holds
     * the project after the save.
     */
    static synchronized void balayerPerimes(MinecraftServer serveur) {
        int jours = AlmeVikRp.Config.BUDGET_JOURS.get();
        long maintenant = System.currentTimeMillis();
        for (Clan c : Clans.tous()) {
            var r = de(c.id());
            if (r.enAttente() == null) continue;
            if (!r.enAttente().perime(maintenant, jours)) continue;
            enregistrer(c.id(), new Reglement(r.lois(), null, r.partOfficier(),
                r.partChef(), r.prochainId(), r.cadrans()));
            annoncer(serveur, c, "Faute d'avoir été voté à temps, le projet est tombé : "
                + r.enAttente().lisible());
        }
    }

    // ---- Part des amendes --------------------------------------------------

    /** Part des amendes laissée à l'officier et au chef ; le reste va au trésor. */
    public static synchronized String partager(Clan clan, int officier, int chef) {
        // Under a council, shares cannot be set, and the getters below also report 0 whatever is
        // stored.
        if (Budget.parConseil(clan)) {
            return "en démocratie, une amende va tout entière au trésor"
                + " — c'est de l'argent public";
        }
        // Each share must be between 0 and 100 and their sum at most 100; e.g. 30 and 80 are
        // refused.
        if (officier < 0 || chef < 0 || officier + chef > 100) {
            return "les deux parts doivent tenir dans 100 %";
        }
        // Then the sum must stay within the server cap; e.g. with a cap of 40, 25 and 20 (45) are
        // refused.
        int max = AlmeVikRp.Config.AMENDE_PART_MAX.get();
        if (officier + chef > max) {
            return "la banque des terres désolées ne tolère pas qu'une ville détourne"
                + " plus de " + max + " % de ses amendes";
        }
        var r = de(clan.id());
        enregistrer(clan.id(), new Reglement(r.lois(), r.enAttente(), officier, chef,
            r.prochainId(), r.cadrans()));
        return null;
    }

    /**
     * Shares stored while the clan had no council are kept but read as 0 once it has one.
     */
    public static synchronized int partOfficier(Clan clan) {
        return Budget.parConseil(clan) ? 0 : de(clan.id()).partOfficier();
    }

    public static synchronized int partChef(Clan clan) {
        return Budget.parConseil(clan) ? 0 : de(clan.id()).partChef();
    }

    // ---- Accès -------------------------------------------------------------

    public static synchronized Reglement de(String clan) {
        // The file is loaded on the first access.
        assurerCharge();
        // An unknown clan gets a fresh empty règlement that is not put in the map until something
        // is saved for it.
        return PAR_CLAN.getOrDefault(clan, Reglement.vide());
    }

    public static synchronized List<Loi> lois(String clan) {
        return de(clan).lois();
    }

    public static synchronized Loi loi(String clan, long idLoi) {
        // A linear search over the current articles, giving null if no id matches.
        for (Loi l : lois(clan)) if (l.id() == idLoi) return l;
        return null;
    }

    /**
     * Ceux qui font respecter le règlement. Le chef y a droit quoi qu'on ait
     * coché.
     */
    public static boolean peutVerbaliser(Loi loi, Clan.Rang rang) {
        // The chief may always fine; a null rank never may; any other rank may only if it was
        // ticked on that article.
        return rang == Clan.Rang.CHEF || (rang != null && loi.verbalisent().contains(rang));
    }

    private static void annoncer(MinecraftServer serveur, Clan clan, String texte) {
        // With no server, neither notifications nor chat messages are sent.
        if (serveur == null) return;
        // Every member from tousLesMembres gets a stored notification. Online players found in
        // membres also get the text as a gold chat line.
        for (UUID u : clan.tousLesMembres()) {
            Notifications.a(serveur, u, Notifications.Genre.CLAN, texte);
        }
        for (ServerPlayer j : serveur.getPlayerList().getPlayers()) {
            if (clan.membres().contains(j.getUUID())) {
                j.sendSystemMessage(Component.literal(texte).withStyle(ChatFormatting.GOLD));
            }
        }
    }

    // ---- Persistance -------------------------------------------------------

    private static final Map<String, Reglement> PAR_CLAN = new LinkedHashMap<>();
    /**
     * Set before the file is read, so later calls to de do not load it again even if the read
     * returned nothing.
     */
    private static boolean charge = false;
    /**
     * The file name passed to Fichiers for both reading and writing.
     */
    public static final String FICHIER = "lois.json";

    private static void assurerCharge() {
        // Not synchronized itself; all its callers are.
        if (!charge) charger();
    }

    private static synchronized void enregistrer(String clan, Reglement r) {
        // Each change replaces the clan's entry and rewrites the whole file.
        PAR_CLAN.put(clan, r);
        sauver();
    }

    public static synchronized void charger() {
        // Anything held in memory is discarded, so calling this again reloads from disk.
        PAR_CLAN.clear();
        charge = true;
        JsonObject racine = Fichiers.lire(FICHIER);
        for (var e : racine.entrySet()) {
            try {
                // A clan whose entry throws while being read is left out entirely and then behaves
                // as an empty règlement.
                PAR_CLAN.put(e.getKey(), lireReglement(e.getValue().getAsJsonObject()));
            } catch (RuntimeException ignore) {}
        }
    }

    private static Reglement lireReglement(JsonObject o) {
        var lois = new ArrayList<Loi>();
        if (o.has("lois") && o.get("lois").isJsonArray()) {
            for (JsonElement x : o.getAsJsonArray("lois")) {
                // A malformed article, like an article with an unknown category, is only dropped.
                try {
                    var l = lireLoi(x.getAsJsonObject());
                    // lireLoi returns null for an unknown category, and such an article is
                    // skipped.
                    if (l != null) lois.add(l);
                } catch (RuntimeException ignore) {}
            }
        }

        Projet attente = null;
        if (o.has("en_attente") && o.get("en_attente").isJsonObject()) {
            var a = o.getAsJsonObject("en_attente");
            // A pending project whose article cannot be read is dropped. A missing "depose" or
            // "auteur" throws instead, and charger then drops the whole clan.
            var l = lireLoi(a.getAsJsonObject("loi"));
            if (l != null) {
                var voix = new LinkedHashMap<java.util.UUID, Boolean>();
                if (a.has("voix") && a.get("voix").isJsonObject()) {
                    for (var v : a.getAsJsonObject("voix").entrySet()) {
                        voix.put(java.util.UUID.fromString(v.getKey()),
                            v.getValue().getAsBoolean());
                    }
                }
                // A missing "abroge" flag reads as a promulgation.
                attente = new Projet(
                    a.get("depose").getAsLong(),
                    java.util.UUID.fromString(a.get("auteur").getAsString()),
                    l,
                    a.has("abroge") && a.get("abroge").getAsBoolean(),
                    Map.copyOf(voix));
            }
        }

        // Missing shares read as 0. For the next id, e.g. 3 articles read with no prochain_id
        // gives 4.
        return new Reglement(List.copyOf(lois), attente,
            o.has("part_officier") ? o.get("part_officier").getAsInt() : 0,
            o.has("part_chef") ? o.get("part_chef").getAsInt() : 0,
            // Sans prochain identifiant enregistré, on repart après le nombre d'articles lus.
            o.has("prochain_id") ? o.get("prochain_id").getAsLong() : lois.size() + 1,
            lireCadrans(o));
    }

    /**
     * A missing dials object leaves every dial at -1, matching sauver, which omits the object when
     * all follow the server.
     */
    private static Cadrans lireCadrans(JsonObject o) {
        var c = o.has("cadrans") && o.get("cadrans").isJsonObject()
            ? o.getAsJsonObject("cadrans") : new JsonObject();
        return new Cadrans(
            entier(c, "articles_max"), entier(c, "amende_max"),
            entier(c, "amendes_par_joueur"), entier(c, "majoration_jour"),
            entier(c, "majoration_max"), entier(c, "reputation_jour"));
    }

    private static int entier(JsonObject o, String cle) {
        // A missing key reads as -1, i.e. following the server for that dial.
        return o.has(cle) ? o.get(cle).getAsInt() : -1;
    }

    private static Loi lireLoi(JsonObject o) {
        if (o == null) return null;
        // The category, id, title and fine are required and throw if absent. The text, effect,
        // value, date and author fall back to defaults.
        var cat = Categorie.parNom(o.get("categorie").getAsString());
        if (cat == null) return null;

        var rangs = new LinkedHashSet<Clan.Rang>();
        if (o.has("verbalisent") && o.get("verbalisent").isJsonArray()) {
            for (JsonElement x : o.getAsJsonArray("verbalisent")) {
                // Unknown rank names are skipped one by one without losing the article.
                try { rangs.add(Clan.Rang.valueOf(x.getAsString())); }
                catch (IllegalArgumentException ignore) {}
            }
        }

        return new Loi(
            o.get("id").getAsLong(),
            cat,
            o.get("titre").getAsString(),
            o.has("texte") ? o.get("texte").getAsString() : "",
            o.get("amende").getAsInt(),
            Set.copyOf(rangs),
            Effet.parCle(o.has("effet") ? o.get("effet").getAsString() : null),
            o.has("valeur") ? o.get("valeur").getAsInt() : 0,
            o.has("promulguee_le") ? o.get("promulguee_le").getAsLong() : 0,
            o.has("auteur") ? o.get("auteur").getAsString() : "—");
    }

    private static synchronized void sauver() {
        JsonObject racine = new JsonObject();
        PAR_CLAN.forEach((clan, r) -> {
            // Entries equal to the defaults are not written. prochainId is not part of this test,
            // so such a clan's counter is not saved and reads back as 1.
            if (r.lois().isEmpty() && r.enAttente() == null
                && r.partOfficier() == 0 && r.partChef() == 0
                && r.cadrans().toutAuServeur()) return;
            JsonObject o = new JsonObject();
            JsonArray lois = new JsonArray();
            for (Loi l : r.lois()) lois.add(ecrireLoi(l));
            o.add("lois", lois);

            if (r.enAttente() != null) {
                JsonObject a = new JsonObject();
                a.addProperty("depose", r.enAttente().depose());
                a.addProperty("auteur", r.enAttente().auteur().toString());
                a.addProperty("abroge", r.enAttente().abroge());
                a.add("loi", ecrireLoi(r.enAttente().loi()));
                JsonObject voix = new JsonObject();
                // Votes are keyed by the UUID string, which lireReglement parses back with
                // UUID.fromString.
                r.enAttente().voix().forEach((u, p) -> voix.addProperty(u.toString(), p));
                a.add("voix", voix);
                o.add("en_attente", a);
            }

            o.addProperty("part_officier", r.partOfficier());
            o.addProperty("part_chef", r.partChef());
            o.addProperty("prochain_id", r.prochainId());
            // The dials are written only when at least one is set, and then all six are written.
            if (!r.cadrans().toutAuServeur()) {
                JsonObject c = new JsonObject();
                c.addProperty("articles_max", r.cadrans().articlesMax());
                c.addProperty("amende_max", r.cadrans().amendeMax());
                c.addProperty("amendes_par_joueur", r.cadrans().amendesParJoueur());
                c.addProperty("majoration_jour", r.cadrans().majorationJour());
                c.addProperty("majoration_max", r.cadrans().majorationMax());
                c.addProperty("reputation_jour", r.cadrans().reputationJour());
                o.add("cadrans", c);
            }
            racine.add(clan, o);
        });
        Fichiers.ecrire(FICHIER, racine);
    }

    private static JsonObject ecrireLoi(Loi l) {
        JsonObject o = new JsonObject();
        o.addProperty("id", l.id());
        // The category is stored by constant name and the effect by its key; parNom and parCle
        // accept both forms when reading.
        o.addProperty("categorie", l.categorie().name());
        o.addProperty("titre", l.titre());
        o.addProperty("texte", l.texte());
        o.addProperty("amende", l.amende());
        JsonArray rangs = new JsonArray();
        for (Clan.Rang r : l.verbalisent()) rangs.add(r.name());
        o.add("verbalisent", rangs);
        o.addProperty("effet", l.effet().cle);
        o.addProperty("valeur", l.valeur());
        o.addProperty("promulguee_le", l.promulgueeLe());
        o.addProperty("auteur", l.auteur());
        return o;
    }

    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        // The règlement moves to the new key, overwriting any entry already there. Nothing is
        // saved when the old name had no entry.
        var r = PAR_CLAN.remove(ancien);
        if (r != null) {
            PAR_CLAN.put(nouveau, r);
            sauver();
        }
    }

    public static synchronized void dissoudre(String clan) {
        assurerCharge();
        // The file is rewritten only if the clan actually had an entry.
        if (PAR_CLAN.remove(clan) != null) sauver();
    }
}
