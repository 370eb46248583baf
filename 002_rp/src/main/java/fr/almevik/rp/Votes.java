package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "almevik")
public final class Votes {

    /** Le dépôt où arrivent les votes à payer. */
    public static final String DEPOT = "votes.json";
    /** La table des votes déjà payés. */
    public static final String FICHIER = "votes-payes.json";

    /** uuid → liste → moment du dernier vote entendu. */
    private static final Map<UUID, Map<String, Long>> PAYES = new LinkedHashMap<>();
    /** uuid → nombre de votes entendus, toutes listes. */
    private static final Map<UUID, Integer> TOTAUX = new LinkedHashMap<>();
    /** Votes récompensés aujourd'hui : [jour issu de l'heure UTC, compte]. */
    private static final Map<UUID, long[]> DU_JOUR = new LinkedHashMap<>();

    /** La régularité d'un joueur : sa série, et les listes votées aujourd'hui. */
    static final class Serie {
        long serie;
        long dernierJourComplet = -1;
        long jourEnCours = -1;
        final Set<String> listesDuJour = new LinkedHashSet<>();
    }

    private static final Map<UUID, Serie> SERIES = new LinkedHashMap<>();

    /** Prochaine série : on poursuit si le jour d'avant était complet, sinon on repart à un. */
    public static long serieSuivante(long serieAvant, long dernierJourComplet, long jour) {
        // The streak grows only if the last complete day is exactly yesterday; for example, last
        // complete day 19000 and today 19001 gives serieAvant + 1, but 18999 gives 1.
        boolean consecutif = dernierJourComplet == jour - 1;
        return consecutif ? serieAvant + 1 : 1;
    }

    /** La série à montrer : rien si le jour d'avant n'a pas été complet. */
    public static long serieVisible(long serie, long dernierJourComplet, long jour) {
        // The stored streak is never reset here, only hidden: completed today or yesterday it
        // shows, and two or more days back it shows 0.
        return dernierJourComplet >= jour - 1 ? serie : 0;
    }

    /** La série d'un joueur, morte s'il a laissé un jour complet derrière lui. */
    public static synchronized long serie(UUID qui) {
        assurerCharge();
        Serie s = SERIES.get(qui);
        return s == null ? 0 : serieVisible(s.serie, s.dernierJourComplet, jourCourant());
    }

    /** Les listes votées aujourd'hui, pour savoir quelles cases cocher. */
    public static synchronized Set<String> listesDuJour(UUID qui) {
        assurerCharge();
        Serie s = SERIES.get(qui);
        if (s == null || s.jourEnCours != jourCourant()) return Set.of();
        return Set.copyOf(s.listesDuJour);
    }

    /** Votes récompensés aujourd'hui — un compteur qui repart chaque jour. */
    public static synchronized int payesAujourdHui(UUID qui) {
        assurerCharge();
        long[] j = DU_JOUR.get(qui);
        return j == null || j[0] != jourCourant() ? 0 : (int) j[1];
    }

    /** Le jour courant, depuis l'heure UTC seulement — nul fuseau à négocier. */
    public static long jourCourant() {
        // Whole days since the epoch in UTC, 86,400,000 ms each, so every player's day rolls over
        // together at 00:00 UTC.
        return System.currentTimeMillis() / 86_400_000L;
    }

    /** Au plafond quotidien. Un plafond à zéro est un plafond levé. */
    public static synchronized boolean plafondAtteint(UUID qui) {
        int max = AlmeVikRp.Config.VOTE_MAX_PAR_JOUR.get();
        // A cap of zero or below never blocks a payment.
        return max > 0 && payesAujourdHui(qui) >= max;
    }

    private static boolean charge = false;
    private static int ticks = 0;

    private Votes() {}

    // ---------------- les comptes -------------------------------------------------------

    /** Le moment du dernier vote sur cette liste — 0 si jamais. */
    public static synchronized long dernierVote(UUID qui, String liste) {
        assurerCharge();
        return PAYES.getOrDefault(qui, Map.of()).getOrDefault(liste.toLowerCase(Locale.ROOT), 0L);
    }

    /** Le nombre de votes entendus, toutes listes confondues. */
    public static synchronized int total(UUID qui) {
        assurerCharge();
        return TOTAUX.getOrDefault(qui, 0);
    }

    /** Est-ce qu'on a encore le droit d'être payé pour un vote sur cette liste ? */
    public static synchronized boolean peutEtrePaye(UUID qui, String liste) {
        long heures = AlmeVikRp.Config.VOTE_DELAI_HEURES.get();
        // The hours are multiplied as a long, so large delays do not overflow; a list never voted
        // on returns 0 and is always payable.
        return System.currentTimeMillis() - dernierVote(qui, liste) >= heures * 3_600_000L;
    }

    // ---------------- la lecture du dépôt -----------------------------------------------

    /** Environ toutes les dix secondes — pas à chaque tick. */
    @SubscribeEvent
    public static void aChaqueTick(ServerTickEvent.Post event) {
        // Le rappel regarde l'heure, pas le dépôt : il passe à chaque fois, qu'il y ait
        // eu des votes à payer ou non.
        if (++ticks < 200) return;
        // The counter restarts at 7, not 0, so after the first pass each later pass comes every
        // 193 ticks, about 9.65 seconds at 20 ticks per second.
        ticks = 7;
        consommer(event.getServer());
        rappelerAuxPresents(event.getServer());
    }

    /** Prend le dépôt et paie tout ce qui s'y trouve. */
    static synchronized void consommer(MinecraftServer serveur) {
        assurerCharge();
        JsonObject depot = Fichiers.prendre(DEPOT);
        JsonElement liste = depot.get("votes");
        // A missing, malformed or empty "votes" array returns without saving anything.
        if (liste == null || !liste.isJsonArray() || liste.getAsJsonArray().isEmpty()) return;
        int payes = 0;
        for (JsonElement e : liste.getAsJsonArray()) {
            if (!e.isJsonObject()) continue;
            try {
                if (payer(serveur, e.getAsJsonObject())) payes++;
            } catch (RuntimeException ex) {
                // Un vote illisible ne doit pas empêcher les suivants d'être payés.
                AlmeVikRp.LOG.warn("vote illisible — ignore", ex);
            }
        }
        // The table is written only when at least one vote was paid; refused votes change nothing
        // that is saved.
        if (payes > 0) {
            sauver();
            AlmeVikRp.LOG.info("{} vote(s) recompense(s)", payes);
        }
    }

    /** Paie un vote si la liste est due ; un vote trop tôt ou au-delà du plafond n'est pas payé. */
    private static boolean payer(MinecraftServer serveur, JsonObject v) {
        UUID qui = uuid(texte(v, "uuid"));
        String site = texte(v, "site");
        // A missing or unparsable uuid, or a blank site, is refused without a notice.
        if (qui == null || site.isBlank()) return false;
        // The delay is checked before the cap, so a vote that comes too early gets no notice at
        // all.
        if (!peutEtrePaye(qui, site)) return false;

        // Le plafond : le joueur est prévenu qu'il a déjà fait ses votes du jour.
        if (plafondAtteint(qui)) {
            Notifications.a(serveur, qui, Notifications.Genre.ARGENT,
                    "Merci d'avoir voté sur " + site + " — tes "
                            + AlmeVikRp.Config.VOTE_MAX_PAR_JOUR.get()
                            + " votes récompensés du jour sont déjà faits, à demain.");
            // A capped vote does not record its time, so the same list stays payable once the day
            // turns.
            return false;
        }
        long[] jour = DU_JOUR.computeIfAbsent(qui, k -> new long[]{jourCourant(), 0});
        // The stored day goes stale at midnight UTC, so the count restarts at zero before this
        // vote is added.
        if (jour[0] != jourCourant()) { jour[0] = jourCourant(); jour[1] = 0; }
        jour[1]++;

        int recompense = AlmeVikRp.Config.VOTE_RECOMPENSE.get();
        // Only paid votes reach the total; refused votes are not counted.
        TOTAUX.merge(qui, 1, Integer::sum);

        // La régularité : voter sur chaque liste rallonge la série — et chaque palier
        // fait verser une prime.
        int prime = 0;
        String jourComplet = "";
        Serie s = SERIES.computeIfAbsent(qui, k -> new Serie());
        long jourSerie = jourCourant();
        if (s.jourEnCours != jourSerie) { s.jourEnCours = jourSerie; s.listesDuJour.clear(); }
        // Lists are compared in lower case here, and PAYES below keys the delay in lower case
        // too.
        s.listesDuJour.add(site.toLowerCase(Locale.ROOT));
        // Seules les listes configurées comptent pour compléter la journée.
        List<String> toutes = new ArrayList<>();
        for (String l : AlmeVikRp.Config.VOTE_LISTES.get()) toutes.add(l.toLowerCase(Locale.ROOT));
        // With no configured lists the streak never grows. The check against dernierJourComplet
        // makes the streak grow at most once per day, even when more votes arrive after the day is
        // complete.
        if (!toutes.isEmpty() && s.listesDuJour.containsAll(toutes)
                && s.dernierJourComplet != jourSerie) {
            s.serie = serieSuivante(s.serie, s.dernierJourComplet, jourSerie);
            s.dernierJourComplet = jourSerie;
            int palier = AlmeVikRp.Config.VOTE_PALIER.get();
            // The bonus falls on every multiple of the step; for example, a step of 7 pays on days
            // 7, 14 and 21. A step of zero or below turns it off.
            if (palier > 0 && s.serie % palier == 0) prime = AlmeVikRp.Config.VOTE_PRIME.get();
            // When the bonus is paid, the main message already names it, so only the unpaid case
            // mentions the next step.
            jourComplet = " Toutes les listes aujourd'hui : " + s.serie
                    + " jour" + (s.serie > 1 ? "s" : "") + " d'affilée"
                    + (prime > 0 ? "" : palier > 0 ? ", prime à " + palier : "") + ".";
        }

        PAYES.computeIfAbsent(qui, k -> new LinkedHashMap<>()).put(site.toLowerCase(Locale.ROOT), System.currentTimeMillis());

        // Without a server the amount goes to the pending sums rather than being lost.
        ServerPlayer joueur = serveur == null ? null : serveur.getPlayerList().getPlayer(qui);
        if (joueur != null) {
            Capsules.verser(joueur, recompense + prime, Capsules.Raison.PRIME);
        } else {
            // Pas connecté : la somme attend qu'il repasse sur le serveur.
            enAttente(qui, recompense + prime);
        }
        Notifications.a(serveur, qui, Notifications.Genre.ARGENT,
                "+" + (recompense + prime) + " capsules — merci d'avoir voté sur " + site
                        + (prime > 0 ? " (dont " + prime + " de prime de régularité : "
                                + s.serie + " jours d'affilée avec un vote sur chaque liste)." : ".")
                        + jourComplet);
        return true;
    }

    // ---------------- le rappel --------------------------------------------------------

    /** uuid → liste → moment où l'on a prévenu pour la dernière fois. */
    private static final Map<UUID, Map<String, Long>> RAPPELS = new LinkedHashMap<>();

    /**
     * Prévient le joueur des listes où il peut de nouveau être payé — au plus une fois
     * par délai de vote et par liste.
     */
    public static synchronized void rappeler(ServerPlayer joueur) {
        if (!AlmeVikRp.Config.VOTE_RAPPEL.get()) return;
        assurerCharge();
        UUID qui = joueur.getUUID();
        long delai = AlmeVikRp.Config.VOTE_DELAI_HEURES.get() * 3_600_000L;
        Map<String, Long> siens = RAPPELS.computeIfAbsent(qui, k -> new LinkedHashMap<>());
        List<String> pretes = new ArrayList<>();
        for (String liste : AlmeVikRp.Config.VOTE_LISTES.get()) {
            if (!peutEtrePaye(qui, liste)) continue;
            // Reminders are throttled per list by the same delay as payment. RAPPELS is never
            // saved, so after a restart each list can be announced again.
            if (System.currentTimeMillis() - siens.getOrDefault(liste, 0L) < delai) continue;
            siens.put(liste, System.currentTimeMillis());
            pretes.add(liste);
        }
        if (pretes.isEmpty()) return;
        int recompense = AlmeVikRp.Config.VOTE_RECOMPENSE.get();
        Notifications.a(joueur.getServer(), qui, Notifications.Genre.ARGENT,
                "Tu peux voter sur " + String.join(" et ", pretes)
                        + " — " + recompense + " capsules par vote, sur le site. (/rp voter)");
    }

    private static void rappelerAuxPresents(MinecraftServer serveur) {
        if (serveur == null || !AlmeVikRp.Config.VOTE_RAPPEL.get()) return;
        for (ServerPlayer j : serveur.getPlayerList().getPlayers()) {
            // One failing player does not stop the reminders for the others.
            try { rappeler(j); }
            catch (RuntimeException e) { AlmeVikRp.LOG.warn("rappel de vote impossible", e); }
        }
    }

    // ---------------- les primes en attente --------------------------------------------

    /** Capsules dues aux joueurs absents, versées à leur connexion. */
    private static final Map<UUID, Integer> ATTENTE = new LinkedHashMap<>();

    private static void enAttente(UUID qui, int montant) {
        // Repeated absences add up into one pending sum.
        ATTENTE.merge(qui, montant, Integer::sum);
    }

    public static synchronized void aLaConnexion(ServerPlayer joueur) {
        assurerCharge();
        // The sum is removed before the payment, and the table is saved right after, so it is
        // handed out once.
        Integer du = ATTENTE.remove(joueur.getUUID());
        if (du == null || du <= 0) return;
        Capsules.verser(joueur, du, Capsules.Raison.PRIME);
        sauver();
    }

    // ---------------- la table ------------------------------------------------------------

    private static void assurerCharge() {
        // The table loads lazily on first use; every public entry point calls this first.
        if (!charge) charger();
    }

    public static synchronized void charger() {
        // The maps are cleared before reading, and the flag is set before the file is read, so a
        // bad file still counts as loaded instead of being retried on every call.
        PAYES.clear(); TOTAUX.clear(); ATTENTE.clear(); DU_JOUR.clear(); SERIES.clear();
        charge = true;
        JsonObject racine = Fichiers.lire(FICHIER);
        for (Map.Entry<String, JsonElement> e : racine.entrySet()) {
            try {
                // Keys that are not UUIDs throw and are skipped. Maps already filled for that
                // player before a failure keep their values.
                UUID u = UUID.fromString(e.getKey());
                JsonObject o = e.getValue().getAsJsonObject();
                Map<String, Long> listes = new LinkedHashMap<>();
                if (o.has("listes")) for (Map.Entry<String, JsonElement> x : o.getAsJsonObject("listes").entrySet())
                    listes.merge(x.getKey().toLowerCase(Locale.ROOT), x.getValue().getAsLong(), Math::max);
                PAYES.put(u, listes);
                TOTAUX.put(u, o.has("total") ? o.get("total").getAsInt() : 0);
                if (o.has("jour") && o.has("du_jour"))
                    DU_JOUR.put(u, new long[]{o.get("jour").getAsLong(), o.get("du_jour").getAsLong()});
                if (o.has("serie") || o.has("listes_du_jour")) {
                    Serie s = new Serie();
                    s.serie = o.has("serie") ? o.get("serie").getAsLong() : 0;
                    s.dernierJourComplet = o.has("jour_complet") ? o.get("jour_complet").getAsLong() : -1;
                    s.jourEnCours = o.has("jour_listes") ? o.get("jour_listes").getAsLong() : -1;
                    if (o.has("listes_du_jour"))
                        for (JsonElement x : o.getAsJsonArray("listes_du_jour")) s.listesDuJour.add(x.getAsString());
                    SERIES.put(u, s);
                }
                if (o.has("en_attente")) {
                    int attente = o.get("en_attente").getAsInt();
                    if (attente > 0) ATTENTE.put(u, attente);
                }
            } catch (RuntimeException ex) {
                // Une ligne abîmée ne perd pas les autres.
            }
        }
    }

    private static synchronized void sauver() {
        JsonObject racine = new JsonObject();
        // Only players in PAYES are written. payer and charger always give them an entry, so the
        // other maps ride along with it.
        for (UUID u : PAYES.keySet()) {
            JsonObject o = new JsonObject();
            JsonObject listes = new JsonObject();
            PAYES.get(u).forEach(listes::addProperty);
            o.add("listes", listes);
            o.addProperty("total", TOTAUX.getOrDefault(u, 0));
            long[] jour = DU_JOUR.get(u);
            // A counter from an earlier day is not written, so it reads back as zero.
            if (jour != null && jour[0] == jourCourant()) {
                o.addProperty("jour", jour[0]);
                o.addProperty("du_jour", jour[1]);
            }
            Serie s = SERIES.get(u);
            // An empty streak is omitted; when loaded, a missing streak behaves the same as a zero
            // streak.
            if (s != null && (s.serie > 0 || !s.listesDuJour.isEmpty())) {
                o.addProperty("serie", s.serie);
                o.addProperty("jour_complet", s.dernierJourComplet);
                o.addProperty("jour_listes", s.jourEnCours);
                JsonArray lj = new JsonArray();
                s.listesDuJour.forEach(lj::add);
                o.add("listes_du_jour", lj);
            }
            Integer a = ATTENTE.get(u);
            if (a != null && a > 0) o.addProperty("en_attente", a);
            racine.add(u.toString(), o);
        }
        Fichiers.ecrire(FICHIER, racine);
    }

    // ---------------- la lecture défensive -------------------------------------------------

    private static String texte(JsonObject o, String cle) {
        JsonElement e = o.get(cle);
        // An absent or null field gives "". A non-text field throws, and consommer catches that
        // per vote.
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static UUID uuid(String s) {
        try {
            // A malformed UUID gives null instead of throwing, so the vote is refused.
            return s == null || s.isBlank() ? null : UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Les listes où ce joueur peut être payé en ce moment. */
    public static synchronized List<String> disponibles(UUID qui, List<String> sites) {
        assurerCharge();
        List<String> prets = new ArrayList<>();
        // The result keeps the order of the sites passed in.
        for (String s : sites) if (peutEtrePaye(qui, s)) prets.add(s);
        return prets;
    }
}
