/*
 * Keeps every clan in memory, keyed by identifier, together with players' last login times and
 * deferred penalties per faction, and rewrites all three to one JSON file after each change. Reads
 * go through assurerCharge, so the first call loads the file if nothing has been loaded yet.
 * Changes that can move land (founding, dissolving, annexing, saving a clan) re-index the
 * territory from the whole map. Dissolving and annexing then pass the old identifier to many other
 * modules, so that their records are dropped or follow the new name. Money paid into a clan under
 * seizure first goes to the creditors of its defaulted loans.
 */
package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Les clans : chargement et persistance dans {@code clans.json}, et les actes
 * qui les touchent (fondation, dissolution, annexion, encaissement).
 */
@EventBusSubscriber(modid = "almevik")
public final class Clans {

    /**
     * Au démarrage du serveur, recharge les clans et les données qui en dépendent.
     */
    @SubscribeEvent
    public static void auDemarrage(ServerStartedEvent event) {
        // Clans are reloaded first. charger() then loads a long list of other modules itself, and
        // the ones named below are loaded after it returns.
        charger();
        Candidatures.charger();
        Zones.charger();
        Groupes.charger();
        Elections.charger();
        Impots.charger();
        Quartiers.charger();
    }

    /**
     * Name of the file handed to Fichiers for reading and writing. The uuid() warning also shows
     * it.
     */
    public static final String FICHIER = "clans.json";

    /** Clans, par identifiant. */
    private static final Map<String, Clan> CLANS = new HashMap<>();
    /**
     * Becomes true once charger has run. It is never reset, so later reloads happen only through
     * explicit calls to charger or rechargerTout.
     */
    private static boolean charge;

    /** Dernière connexion connue de chaque joueur, en millisecondes. */
    private static final Map<UUID, Long> PRESENCES = new HashMap<>();
    /**
     * Reserved keys start with an underscore. charger skips every such top-level key when it reads
     * clans, so a clan identifier must never begin with "_".
     */
    private static final String CLE_PRESENCES = "_presences";

    /** Pénalités différées des joueurs absents, par faction. */
    private static final Map<UUID, Map<String, Integer>> PENALITES = new HashMap<>();
    private static final String CLE_PENALITES = "_penalites";

    private Clans() {}

    /** Relit les clans, puis les primes et l'accueil. */
    public static synchronized void rechargerTout() {
        // Primes and Accueil are reloaded only here. The server start handler does not load them.
        charger();
        Primes.charger();
        Accueil.charger();
    }

    public static synchronized void charger() {
        // The map is cleared before reading, so clans removed from the file do not survive a
        // reload.
        CLANS.clear();
        JsonObject racine = Fichiers.lire(FICHIER);
        for (var e : racine.entrySet()) {
            String cle = e.getKey();
            // Skips the reserved presence and penalty entries, and any value that is not an
            // object.
            if (cle.startsWith("_") || !e.getValue().isJsonObject()) continue;
            CLANS.put(cle, depuisJson(cle, e.getValue().getAsJsonObject()));
        }

        // Chaque faction non confédérée a son clan ; on ne le crée que s'il manque.
        for (String faction : AlmeVikRp.Config.FACTIONS.get()) {
            // Une confédération n'a pas de clan d'office : ses bandes se fondent en jeu.
            if (confederee(faction)) continue;
            // Adds an empty clan under the faction name only when the file has none. A saved clan
            // with that name keeps its contents.
            if (!CLANS.containsKey(faction)) CLANS.put(faction, Clan.vide(faction));
        }
        // Un clan vide et sans bien portant le nom d'une faction confédérée est retiré.
        for (String faction : AlmeVikRp.Config.FACTIONS.get()) {
            Clan legacy = CLANS.get(faction);
            // Only a fully empty clan is dropped: no members, no territory and a treasury of zero.
            // A confederated faction's entry that still holds anything stays loaded.
            if (confederee(faction) && legacy != null && legacy.tousLesMembres().isEmpty()
                    && legacy.territoire().isEmpty() && legacy.tresor() == 0L) {
                CLANS.remove(faction);
                AlmeVikRp.LOG.info(
                        "clan vide « {} » retiré : la faction est une confédération de bandes", faction);
            }
        }

        PRESENCES.clear();
        JsonElement p = racine.get(CLE_PRESENCES);
        if (p != null && p.isJsonObject()) {
            for (var e : p.getAsJsonObject().entrySet()) {
                UUID u = uuid(e.getKey());
                // A key that is not a valid UUID is skipped (uuid() logs it). So is a value that
                // is not a primitive.
                if (u != null && e.getValue().isJsonPrimitive()) PRESENCES.put(u, e.getValue().getAsLong());
            }
        }

        PENALITES.clear();
        JsonElement pen = racine.get(CLE_PENALITES);
        if (pen != null && pen.isJsonObject()) {
            for (var e : pen.getAsJsonObject().entrySet()) {
                UUID u = uuid(e.getKey());
                if (u == null || !e.getValue().isJsonObject()) continue;
                Map<String, Integer> par = new HashMap<>();
                for (var f : e.getValue().getAsJsonObject().entrySet()) {
                    // Each balance is read on its own, so one bad faction entry does not drop the
                    // player's other balances.
                    try { par.put(f.getKey(), f.getValue().getAsInt()); }
                    catch (RuntimeException ignore) { /* un solde illisible ne tue pas le reste */ }
                }
                // A player whose balances were all unreadable gets no entry at all, rather than an
                // empty map.
                if (!par.isEmpty()) PENALITES.put(u, par);
            }
        }

        // The flag is set before the dependent loaders run. Any of them that calls back into this
        // class through assurerCharge therefore does not start a second load; the lock is
        // re-entrant for the same thread.
        charge = true;
        Territoire.reindexer(CLANS);
        Confederation.charger();
        Banque.chargerComptes();
        Caisse.charger();
        Banques.charger();
        Notifications.charger();
        JournalBanque.charger();
        Votes.charger();
        Comptes.charger();
        PreteursNeutres.charger();
        Financements.charger();
        Referendum.charger();
        Conseil.charger();
        Prets.charger();
        Accords.charger();
        Lois.charger();
        Amendes.charger();
        Douanes.charger();
        Dime.charger();
        Renommee.charger();
        Revendications.charger();
        Secessions.charger();
        Recherches.charger();
        Agriculture.charger();
        Pnj.charger();
        Intendants.charger();
        AlmeVikRp.LOG.info("clans charges : {}", resume());
    }

    /** Un joueur s'est connecté : on note sa présence et celle de son clan. */
    public static synchronized void marquerPresence(UUID joueur) {
        assurerCharge();
        // The login time is stored in milliseconds since the epoch, which is the scale
        // membresActifs compares against.
        PRESENCES.put(joueur, System.currentTimeMillis());

        Clan c = duJoueur(joueur);
        if (c != null) {
            // The clan is an immutable value. vuMaintenant returns a new copy, and that copy has
            // to be put back into the map to take effect.
            CLANS.put(c.id(), c.vuMaintenant());
        }
        // The whole file is rewritten on every login.
        sauver();
    }

    /**
     * Nombre de membres du clan vus pendant les {@code jours_inactif} derniers
     * jours, jamais moins de 1.
     */
    public static synchronized int membresActifs(Clan clan) {
        assurerCharge();
        int jours = AlmeVikRp.Config.JOURS_INACTIF.get();
        // 0 ou moins : toute présence connue compte.
        long limite = jours <= 0 ? Long.MIN_VALUE : System.currentTimeMillis() - jours * 86_400_000L;
        int n = 0;
        // A member with no recorded presence at all is never counted as active.
        for (UUID u : clan.tousLesMembres()) {
            Long vu = PRESENCES.get(u);
            if (vu != null && vu >= limite) n++;
        }
        // Result is at least 1, even for a clan with no recorded presence or no members. Example:
        // 0 recent logins returns 1.
        return Math.max(1, n);
    }

    /** Note une pénalité due par un joueur, cumulée par faction. */
    public static synchronized void differerPenalite(UUID joueur, String faction, int montant) {
        // Zero and negative amounts are ignored before anything is loaded or saved.
        if (montant <= 0) return;
        assurerCharge();
        // Amounts add up per player and faction. Example: 5 and then 3 for the same faction store
        // 8.
        PENALITES.computeIfAbsent(joueur, j -> new HashMap<>()).merge(faction, montant, Integer::sum);
        sauver();
    }

    /** Prend et efface les pénalités en souffrance d'un joueur. */
    public static synchronized Map<String, Integer> prendrePenalites(UUID joueur) {
        assurerCharge();
        Map<String, Integer> dues = PENALITES.remove(joueur);
        // When nothing is owed, an immutable empty map is returned and the file is not rewritten.
        if (dues == null) return Map.of();
        sauver();
        // The removed map itself is returned, so the caller holds the only reference to it.
        return dues;
    }

    private static void assurerCharge() {
        // Not synchronized by itself. Every caller shown is a synchronized method of this class,
        // so the load runs under the class lock.
        if (!charge) charger();
    }

    /** Retrouve un clan par son identifiant, avec repli sur le nom canonique puis tolérant à la casse. */
    public static synchronized Clan de(String id) {
        assurerCharge();
        // The lookup tries three things in order: the exact key, then the key for the canonical
        // faction name, then a case-insensitive scan. Example: "nord" matches a clan stored as
        // "Nord" through the last step when neither earlier lookup finds it.
        if (id == null) return null;
        Clan exact = CLANS.get(id);
        if (exact != null) return exact;
        String canon = AlmeVikRp.Config.canonique(id);
        if (canon != null) {
            Clan c = CLANS.get(canon);
            if (c != null) return c;
        }
        for (var e : CLANS.entrySet()) {
            if (e.getKey().equalsIgnoreCase(id)) return e.getValue();
        }
        return null;
    }

    // ───────────── Les bandes d'une confédération ─────────────

    /** Vrai si la faction est une confédération de bandes. */
    public static boolean confederee(String faction) {
        // Unknown names are never confederations.
        String c = AlmeVikRp.Config.canonique(faction);
        if (c == null) return false;
        try {
            // The match ignores case, so the config list may spell the faction with any
            // capitalisation.
            return AlmeVikRp.Config.FACTIONS_CONFEDEREES.get().stream().anyMatch(f -> f.equalsIgnoreCase(c));
        } catch (IllegalStateException ignore) {
            // Réglages pas encore lus : on répond non.
            return false;
        }
    }

    /** Les clans d'une faction, du plus ancien au plus récent. */
    public static synchronized List<Clan> tousDe(String faction) {
        assurerCharge();
        String c = AlmeVikRp.Config.canonique(faction);
        List<Clan> sortie = new ArrayList<>();
        for (Clan clan : CLANS.values()) {
            // The canonical name is used when it is known; otherwise the raw argument is compared,
            // still ignoring case.
            if (clan.faction().equalsIgnoreCase(c == null ? faction : c)) sortie.add(clan);
        }
        // Clans are sorted by founding time, ascending. Clans loaded without a fonde_le value have
        // 0 and come first.
        sortie.sort(Comparator.comparingLong(Clan::fondeLe));
        return sortie;
    }

    /**
     * Fonde une bande dans une confédération, avec son chef.
     *
     * @return {@code null} si elle est fondée, sinon la raison du refus.
     */
    public static synchronized String fonder(String faction, String nom, UUID chef) {
        assurerCharge();

        String c = AlmeVikRp.Config.canonique(faction);
        // Checks run in a fixed order, and only the first failure is reported: faction,
        // confederation, name length, colon, duplicate name, founder already in a band.
        if (c == null) return "faction inconnue";
        if (!confederee(c)) return c + " n'est pas une confédération : elle n'a qu'un clan";

        String propre = nom.trim();
        // The length is checked after trimming. Example: "  ab  " trims to 2 characters and is
        // refused.
        if (propre.length() < 3 || propre.length() > 28) return "un nom de bande fait entre 3 et 28 caractères";
        if (propre.contains(":")) return "un nom de bande ne peut pas contenir « : »";

        String id = Clan.identifiant(c, propre);
        for (String existant : CLANS.keySet()) {
            // Duplicates are found regardless of case across all stored keys, not only this
            // faction's bands.
            if (existant.equalsIgnoreCase(id)) return "une bande porte déjà ce nom";
        }
        if (duJoueur(chef) != null) return "on ne fonde pas une bande quand on en a déjà une";

        // The key is the composed identifier, and the new clan is created with the founder as
        // chief.
        CLANS.put(id, Clan.vide(id).avecChef(chef));
        Territoire.reindexer(CLANS);
        sauver();

        AlmeVikRp.LOG.info("bande fondée : {} (chef {})", id, chef);
        return null;
    }

    /** Dissout une bande et efface ce qui s'y rattache. */
    public static synchronized boolean dissoudre(String id) {
        assurerCharge();
        // Only the exact key is removed. Unlike de(), there is no canonical or case-insensitive
        // fallback, and an unknown id returns false without touching any other module.
        Clan parti = CLANS.remove(id);
        if (parti == null) return false;

        // The territory index is rebuilt before the other modules are cleaned up, so the dissolved
        // clan's land is already unclaimed while they run.
        Territoire.reindexer(CLANS);
        Banques.dissoudre(id);
        PreteursNeutres.dissoudre(id);
        Prets.effacer(id);
        Accords.effacerAvec(id);
        Eglises.dissoudre(id);

        // Plus personne pour commander ces intendants et ces PNJ.
        Intendants.oublierClan(ServerLifecycleHooks.getCurrentServer(), id);
        Pnj.oublierClan(ServerLifecycleHooks.getCurrentServer(), id);

        Lois.dissoudre(id);
        Amendes.dissoudre(id);
        Douanes.dissoudre(id);
        Dime.dissoudre(id);
        Renommee.dissoudre(id);
        Recherches.oublierClan(id);
        Agriculture.oublierClan(id);
        Revendications.dissoudre(id);
        Secessions.dissoudre(id);
        // The file is saved once, after every module has been told about the dissolution.
        sauver();

        AlmeVikRp.LOG.info("bande dissoute : {}", id);
        return true;
    }

    /** La bande d'un joueur. */
    public static synchronized Clan duJoueur(UUID joueur) {
        assurerCharge();
        // The first clan in the map's unspecified iteration order that contains the player wins.
        // Returns null when the player belongs to none.
        for (Clan c : CLANS.values()) if (c.estMembre(joueur)) return c;
        return null;
    }

    /** Tous les clans. */
    public static synchronized List<Clan> tous() {
        assurerCharge();
        // Returns a fresh list. Changing the list does not change the stored clans.
        return new ArrayList<>(CLANS.values());
    }

    /**
     * Fait passer une ville sous une autre faction : elle change d'identifiant,
     * perd ses membres et prend un nouveau chef ; tout ce qui s'y rattache suit
     * le nouvel identifiant.
     *
     * @return le nouvel identifiant, ou {@code null} si la ville est inconnue,
     *         la faction cible inconnue, ou la ville déjà de cette faction.
     */
    public static synchronized String annexer(String id, String versFaction, UUID nouveauChef) {
        assurerCharge();
        // The id is resolved loosely through de() and then replaced by the stored key. The removal
        // and every rename below therefore use the exact identifier.
        Clan ville = de(id);
        if (ville == null) return null;
        id = ville.id();

        String cible = AlmeVikRp.Config.canonique(versFaction);
        // Annexing into the faction the town already belongs to is refused, and the comparison
        // ignores case.
        if (cible == null || ville.faction().equalsIgnoreCase(cible)) return null;

        Clan neuve = ville.sousBanniere(cible);
        String neufId = neuve.id();

        // Si le nouvel identifiant est déjà pris, on le distingue plutôt que de refuser.
        if (CLANS.containsKey(neufId)) {
            // The suffix " (annexée)" is appended to the id produced by sousBanniere() until the id is free.
            while (CLANS.containsKey(neufId)) neufId = neufId + " (annexée)";
            // The clan is rebuilt from the original town and then renamed, so the suffixed id is
            // the one it carries. Example: if the computed id and that id with one suffix are both
            // taken, the clan gets the suffix twice.
            neuve = ville.sousBanniere(cible).renommee(neufId);
        }
        // All previous members are removed before the new chief is set, so the chief is the only
        // known member afterwards.
        neuve = neuve.videDeSesMembres().avecChef(nouveauChef);

        // The old key is removed before the new one is added. The map never holds the town under
        // both identifiers.
        CLANS.remove(id);
        CLANS.put(neufId, neuve);

        // Every module is given the same pair of identifiers, old then new. A module left out here
        // keeps records under a key that no longer exists.
        JournalClan.renommer(id, neufId);
        fr.almevik.rp.Quartiers.renommer(id, neufId);
        fr.almevik.rp.Zones.renommerFaction(id, neufId);
        fr.almevik.rp.Impots.renommer(id, neufId);
        fr.almevik.rp.Candidatures.renommer(id, neufId);
        fr.almevik.rp.Prets.renommer(id, neufId);
        fr.almevik.rp.Accords.renommer(id, neufId);
        fr.almevik.rp.Lois.renommer(id, neufId);
        fr.almevik.rp.Amendes.renommer(id, neufId);
        fr.almevik.rp.Douanes.renommer(id, neufId);
        fr.almevik.rp.Dime.renommer(id, neufId);
        fr.almevik.rp.Renommee.renommer(id, neufId);
        fr.almevik.rp.Revendications.renommer(id, neufId);
        fr.almevik.rp.Recherches.renommer(id, neufId);
        fr.almevik.rp.Agriculture.renommer(id, neufId);
        fr.almevik.rp.Intendants.renommer(id, neufId);
        fr.almevik.rp.Secessions.renommer(id, neufId);
        fr.almevik.rp.Eglises.renommer(id, neufId);
        fr.almevik.rp.Projets.renommer(id, neufId);
        fr.almevik.rp.Entrepots.renommer(id, neufId);
        fr.almevik.rp.Banques.renommer(id, neufId);
        fr.almevik.rp.Comptes.renommer(id, neufId);
        fr.almevik.rp.PreteursNeutres.renommer(id, neufId);
        fr.almevik.rp.Financements.renommer(id, neufId);
        fr.almevik.rp.CoffreClan.renommer(ServerLifecycleHooks.getCurrentServer(), id, neufId);
        fr.almevik.rp.Elections.renommer(id, neufId);
        // L'ancienne capitale ne perçoit plus la taxe sur la ville annexée.
        String ancienneCapitale = fr.almevik.rp.Confederation.capitale(ville.faction());
        if (ancienneCapitale != null) {
            fr.almevik.rp.Accords.denoncer("taxe", ancienneCapitale, neufId);
        }
        Territoire.reindexer(CLANS);
        sauver();

        // The journal entry is written under the new identifier, after the renames have run.
        JournalClan.noter(neufId, "—", "conquête", JournalClan.Categorie.TERRITOIRE,
                "annexée par " + cible + " — anciennement " + id, 0L);

        AlmeVikRp.LOG.info("ville annexée : {} -> {}", id, neufId);
        return neufId;
    }

    /**
     * Crédite le trésor d'un clan. Si le clan est sous saisie, la recette va
     * d'abord à ses créanciers en défaut.
     */
    public static synchronized Clan encaisser(Clan clan, long montant, String motif) {
        assurerCharge();
        // Zero or negative amounts return the clan unchanged, without saving and without any tithe
        // entry.
        if (montant <= 0L) return clan;
        long saisi = Prets.saisie(clan.id()) ? saisir(clan, montant, motif) : 0L;
        // Only the part left after seizure reaches the treasury. Example: 100 received with 60
        // seized adds 40, journals -60 and notes 100 for the tithe.
        Clan apres = clan.avecTresor(clan.tresor() + (montant - saisi));
        // The credit is applied to the clan value the caller passed in, then stored.
        enregistrer(apres);
        if (saisi > 0) {
            JournalClan.noter(clan.id(), "—", "saisie", JournalClan.Categorie.TRESOR,
                    "recette saisie par le créancier (" + motif + ")", -saisi);
        }
        // La dîme porte sur le montant brut, avant saisie.
        Dime.noter(clan.id(), montant);
        return apres;
    }

    /**
     * Reverse la recette aux créanciers des prêts en défaut, prêt par prêt,
     * dans la limite du disponible. Renvoie le montant saisi.
     */
    private static long saisir(Clan clan, long disponible, String motif) {
        // Loans are taken in the order Prets.duDebiteur returns them. Each defaulted loan receives
        // what its repayment call accepts, up to what is left of the amount.
        long reste = disponible;
        for (Prets.Pret p : Prets.duDebiteur(clan.id())) {
            if (reste <= 0) break;
            if (!Prets.enDefaut(p)) continue;
            long verse = Prets.rembourser(p.id(), reste);
            // A loan that accepts nothing does not reduce the remainder, and nothing is paid to
            // its creditor.
            if (verse <= 0) continue;
            reste -= verse;
            // A creditor named "Banque" (in any case) is paid into the Caisse. Any other creditor
            // name is resolved as a clan.
            if ("Banque".equalsIgnoreCase(p.creancier())) {
                Caisse.verser(verse, "saisie sur " + clan.nom());
            } else {
                Clan creancier = de(p.creancier());
                if (creancier != null) {
                    // The creditor clan goes through enregistrer, so it is stored and the file is
                    // saved before the debtor's own update.
                    enregistrer(creancier.avecTresor(creancier.tresor() + verse));
                    JournalClan.noter(creancier.id(), "—", "saisie", JournalClan.Categorie.TRESOR,
                            "saisie sur " + clan.nom() + " (" + motif + ")", verse);
                }
            }
        }
        // Returns the total actually taken. Example: 100 available with payments of 30 and 50
        // leaves 20 and returns 80.
        return disponible - reste;
    }

    /** Persiste un clan modifié et réindexe le territoire. */
    public static synchronized void enregistrer(Clan clan) {
        assurerCharge();

        // Les bannissements échus sont purgés à chaque enregistrement.
        clan = clan.sansBannissementsPerimes();

        // The key comes from the clan's own id. Saving a clan whose id changed adds a new entry;
        // the old one stays.
        CLANS.put(clan.id(), clan);
        // Every save rebuilds the whole territory index and rewrites the whole file.
        Territoire.reindexer(CLANS);
        sauver();
    }

    // ── Persistance ────────────────────────────────────────────────────

    private static void sauver() {
        // The document is rebuilt from scratch on each save: clans under their ids, then the two
        // reserved keys.
        JsonObject racine = new JsonObject();
        for (var e : CLANS.entrySet()) racine.add(e.getKey(), versJson(e.getValue()));
        JsonObject p = new JsonObject();
        for (var e : PRESENCES.entrySet()) p.addProperty(e.getKey().toString(), e.getValue());
        racine.add(CLE_PRESENCES, p);

        JsonObject pen = new JsonObject();
        for (var e : PENALITES.entrySet()) {
            JsonObject par = new JsonObject();
            e.getValue().forEach(par::addProperty);
            pen.add(e.getKey().toString(), par);
        }
        racine.add(CLE_PENALITES, pen);
        Fichiers.ecrire(FICHIER, racine);
    }

    private static JsonObject versJson(Clan c) {
        JsonObject o = new JsonObject();
        // chef, regime and budget are left out when null, and depuisJson reads a missing chef back
        // as null.
        if (c.chef() != null) o.addProperty("chef", c.chef().toString());
        o.add("officiers", uuids(c.officiers()));
        o.add("tresoriers", uuids(c.tresoriers()));
        o.add("membres", uuids(c.membres()));
        var t = new JsonArray();
        for (Long cl : c.territoire()) t.add(cl);
        o.add("territoire", t);
        o.addProperty("fonde_le", c.fondeLe());
        o.addProperty("derniere_presence", c.dernierePresence());
        o.addProperty("tresor", c.tresor());
        JsonObject b = new JsonObject();
        // Ban entries map each player id to a long, as stored by the clan.
        for (var e : c.bannis().entrySet()) b.addProperty(e.getKey().toString(), e.getValue());
        o.add("bannis", b);
        JsonArray an = new JsonArray();
        for (var a : c.annonces()) {
            JsonObject ao = new JsonObject();
            ao.addProperty("texte", a.texte());
            ao.addProperty("auteur", a.auteur());
            ao.addProperty("ecrite_le", a.ecriteLe());
            an.add(ao);
        }
        o.add("annonces", an);
        JsonObject ind = new JsonObject();
        c.indemnites().forEach(ind::addProperty);
        o.add("indemnites", ind);
        JsonObject arr = new JsonObject();
        c.arrieres().forEach((u, v) -> arr.addProperty(u.toString(), v));
        o.add("arrieres", arr);
        // Scalar settings are always written, including zeros, so they read back the same.
        o.addProperty("journal_ouvert", c.journalOuvert());
        o.addProperty("impot_appartenance", c.impotAppartenance());
        o.addProperty("quota_marchand", c.quotaMarchand());
        o.addProperty("hauteur_max", c.hauteurMax());
        o.addProperty("profondeur_min", c.profondeurMin());
        if (c.regime() != null) o.addProperty("regime", c.regime().name());
        if (c.budget() != null) o.add("budget", budgetVersJson(c.budget()));
        return o;
    }

    private static JsonObject budgetVersJson(Budget b) {
        JsonObject o = new JsonObject();
        o.addProperty("depose", b.depose());
        if (b.auteur() != null) o.addProperty("auteur", b.auteur().toString());
        JsonArray m = new JsonArray();
        for (Budget.Mesure me : b.mesures()) {
            JsonObject mo = new JsonObject();
            mo.addProperty("type", me.type());
            mo.addProperty("cible", me.cible());
            mo.addProperty("valeur", me.valeur());
            mo.addProperty("texte", me.texte());
            // lisible is written out, but lireBudget builds each measure from type, cible, valeur
            // and texte only and does not read it.
            mo.addProperty("lisible", me.lisible());
            m.add(mo);
        }
        o.add("mesures", m);
        JsonObject v = new JsonObject();
        b.voix().forEach((u, pour) -> v.addProperty(u.toString(), pour));
        o.add("voix", v);
        return o;
    }

    private static Budget lireBudget(JsonObject o) {
        // A missing or non-object budget means no budget, which is also what versJson leaves out.
        if (!o.has("budget") || !o.get("budget").isJsonObject()) return null;
        try {
            JsonObject b = o.getAsJsonObject("budget");
            List<Budget.Mesure> mesures = new ArrayList<>();
            if (b.has("mesures")) for (JsonElement e : b.getAsJsonArray("mesures")) {
                // type is required. Any missing or badly typed part makes the whole budget
                // unreadable, rather than just that measure.
                JsonObject mo = e.getAsJsonObject();
                mesures.add(new Budget.Mesure(
                        mo.get("type").getAsString(),
                        mo.has("cible") ? mo.get("cible").getAsString() : "",
                        mo.has("valeur") ? mo.get("valeur").getAsLong() : 0L,
                        mo.has("texte") ? mo.get("texte").getAsString() : ""));
            }
            Map<UUID, Boolean> voix = new LinkedHashMap<>();
            if (b.has("voix") && b.get("voix").isJsonObject()) {
                for (var e : b.getAsJsonObject("voix").entrySet()) {
                    UUID u = uuid(e.getKey());
                    // Votes whose key is not a valid UUID are skipped.
                    if (u != null) voix.put(u, e.getValue().getAsBoolean());
                }
            }
            return new Budget(
                    b.has("depose") ? b.get("depose").getAsLong() : 0L,
                    b.has("auteur") ? uuid(b.get("auteur").getAsString()) : null,
                    java.util.List.copyOf(mesures), java.util.Map.copyOf(voix));
        } catch (RuntimeException e) {
            // On any error the whole budget is logged and dropped, and the clan still loads
            // without it.
            AlmeVikRp.LOG.warn("budget illisible — ignore : {}", e.toString());
            return null;
        }
    }

    /**
     * The parameter receives the map key, which is passed as the clan's first constructor
     * argument.
     */
    private static Clan depuisJson(String faction, JsonObject o) {
        UUID chef = null;
        // A JSON null chief and a missing chief both give null. A malformed UUID also gives null
        // after a warning.
        if (o.has("chef") && !o.get("chef").isJsonNull()) chef = uuid(o.get("chef").getAsString());
        return new Clan(faction, chef,
                lireUuids(o, "officiers"),
                lireUuids(o, "tresoriers"),
                lireUuids(o, "membres"),
                lireCles(o, "territoire"),
                o.has("fonde_le") ? o.get("fonde_le").getAsLong() : 0L,
                o.has("derniere_presence") ? o.get("derniere_presence").getAsLong() : 0L,
                o.has("tresor") ? o.get("tresor").getAsLong() : 0L,
                lireBannis(o),
                lireAnnonces(o),
                lireIndemnites(o),
                lireArrieres(o),
                o.has("journal_ouvert") && o.get("journal_ouvert").getAsBoolean(),
                o.has("impot_appartenance") ? o.get("impot_appartenance").getAsInt() : 0,
                o.has("quota_marchand") ? o.get("quota_marchand").getAsInt() : 0,
                lireBudget(o),
                o.has("regime") ? Clan.Regime.parNom(o.get("regime").getAsString()) : null,
                o.has("hauteur_max") ? o.get("hauteur_max").getAsInt() : 0,
                o.has("profondeur_min") ? o.get("profondeur_min").getAsInt() : 0);
    }

    /**
     * Lit les soldes {rang → capsules}. Une entrée illisible est ignorée sans
     * empêcher le chargement du clan.
     */
    private static Map<String, Integer> lireIndemnites(JsonObject o) {
        Map<String, Integer> sortie = new java.util.HashMap<>();
        // A missing or non-object section gives an empty map, and the result is immutable.
        if (o.has("indemnites") && o.get("indemnites").isJsonObject()) {
            for (var e : o.getAsJsonObject("indemnites").entrySet()) {
                try {
                    sortie.put(e.getKey(), e.getValue().getAsInt());
                } catch (RuntimeException ignore) {
                    AlmeVikRp.LOG.warn("solde illisible pour le rang {} — ignoree", e.getKey());
                }
            }
        }
        return java.util.Map.copyOf(sortie);
    }

    /**
     * Lit les arriérés {joueur → capsules}. Comme les soldes, une entrée
     * illisible est ignorée.
     */
    private static Map<UUID, Long> lireArrieres(JsonObject o) {
        Map<UUID, Long> sortie = new java.util.HashMap<>();
        if (o.has("arrieres") && o.get("arrieres").isJsonObject()) {
            for (var e : o.getAsJsonObject("arrieres").entrySet()) {
                UUID u = uuid(e.getKey());
                // Keys that are not valid UUIDs are skipped; uuid() logs them.
                if (u == null) continue;
                try {
                    sortie.put(u, e.getValue().getAsLong());
                } catch (RuntimeException ignore) {
                    AlmeVikRp.LOG.warn("arriere illisible pour {} — ignore", u);
                }
            }
        }
        return Map.copyOf(sortie);
    }

    /**
     * Lit les annonces du tableau. Une annonce illisible ne doit pas emporter
     * les autres ni le clan.
     */
    private static List<Clan.Annonce> lireAnnonces(JsonObject o) {
        List<Clan.Annonce> sortie = new ArrayList<>();
        if (o.has("annonces") && o.get("annonces").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("annonces")) {
                // Entries that are not objects are skipped silently. A missing texte makes the
                // constructor arguments fail and drops that notice only.
                if (!e.isJsonObject()) continue;
                JsonObject a = e.getAsJsonObject();
                try {
                    sortie.add(new Clan.Annonce(
                            a.get("texte").getAsString(),
                            a.has("auteur") ? a.get("auteur").getAsString() : "",
                            a.has("ecrite_le") ? a.get("ecrite_le").getAsLong() : 0L));
                } catch (RuntimeException ignore) {
                    // annonce incomplète ou illisible : ignorée
                }
            }
        }
        // Returns an immutable copy of the notices that could be read.
        return List.copyOf(sortie);
    }

    /**
     * Lit les bannissements. Une entrée illisible ne doit pas emporter les
     * autres : un ban oublié vaut mieux qu'un clan qui ne charge plus.
     */
    private static Map<UUID, Long> lireBannis(JsonObject o) {
        Map<UUID, Long> sortie = new java.util.HashMap<>();
        if (o.has("bannis") && o.get("bannis").isJsonObject()) {
            for (var e : o.getAsJsonObject("bannis").entrySet()) {
                UUID u = uuid(e.getKey());
                // As with the arrears, a bad player key is skipped after uuid() logs it.
                if (u == null) continue;
                try {
                    sortie.put(u, e.getValue().getAsLong());
                } catch (RuntimeException ignore) {
                    // échéance illisible : entrée ignorée
                }
            }
        }
        return Map.copyOf(sortie);
    }

    private static JsonArray uuids(Set<UUID> set) {
        JsonArray a = new JsonArray();
        // UUIDs are written in their standard string form, which uuid() parses back.
        for (UUID u : set) a.add(u.toString());
        return a;
    }

    private static Set<UUID> lireUuids(JsonObject o, String cle) {
        // A LinkedHashSet keeps the file order and merges duplicate ids.
        Set<UUID> set = new LinkedHashSet<>();
        if (o.has(cle) && o.get(cle).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(cle)) {
                // Invalid ids are dropped. An element that is not a string makes getAsString
                // throw.
                UUID u = uuid(e.getAsString());
                if (u != null) set.add(u);
            }
        }
        return set;
    }

    private static Set<Long> lireCles(JsonObject o, String cle) {
        // Chunk keys are read as longs in file order. Duplicates merge and unreadable entries are
        // skipped.
        Set<Long> set = new LinkedHashSet<>();
        if (o.has(cle) && o.get(cle).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(cle)) {
                try {
                    set.add(e.getAsLong());
                } catch (RuntimeException ignore) {
                    // un chunk illisible est sauté, pas fatal
                }
            }
        }
        return set;
    }

    private static UUID uuid(String texte) {
        try {
            return UUID.fromString(texte);
        } catch (IllegalArgumentException ignore) {
            // Malformed text is logged with the file name and returns null. Every caller above
            // checks for null or stores it as-is.
            AlmeVikRp.LOG.warn("identifiant illisible dans {} : {}", FICHIER, texte);
            return null;
        }
    }

    /**
     * Builds the single log line written after a load, listing for each clan its member count,
     * chunk count and treasury.
     */
    private static String resume() {
        StringBuilder sb = new StringBuilder();
        for (Clan c : CLANS.values()) {
            // The separator goes before every clan except the first. With no clans the result is
            // an empty string.
            if (!sb.isEmpty()) sb.append(", ");
            sb.append(c.id())
                    .append(' ').append(c.tousLesMembres().size()).append(" membre(s), ")
                    .append(c.territoire().size()).append(" chunk(s), ")
                    .append(c.tresor()).append(" capsules");
        }
        return sb.toString();
    }
}
