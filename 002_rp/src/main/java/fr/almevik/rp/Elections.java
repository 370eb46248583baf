/*
 * Runs periodic clan elections: verifier, called about once a minute from the server tick, opens a
 * ballot for each elective or leaderless clan that has enough members, and closes expired ones.
 * Closing filters out departed candidates, crowns the winner, and optionally installs the
 * runners-up as officers. Ballots live in the SCRUTINS map keyed by clan id, load lazily from
 * elections.json on first use, and are rewritten in full by sauver after every change. Players act
 * through candidater and voter, and administrators through forcer. Every public method that
 * touches SCRUTINS is synchronized on the class.
 */
package fr.almevik.rp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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
 * Élections de clan : les clans des factions électives tiennent un scrutin périodique, les clans
 * sans chef s'en donnent un, et certaines factions élisent en plus des représentants.
 *
 * Tout membre peut se porter candidat, chacun vote pour un candidat. À l'échéance, le candidat
 * qui a le plus de voix devient chef ; l'élection est annoncée au clan et notée dans son journal.
 */
@EventBusSubscriber(modid = "almevik")
public final class Elections {

    /** Scrutin d'un clan. Candidats = id → date de candidature (départage à égalité). */
    public record Scrutin(String faction, long ouvertLe, long fermeLe,
                          Map<UUID, Long> candidats, Map<UUID, UUID> votes) {

        public boolean estCandidat(UUID joueur) {
            return candidats.containsKey(joueur);
        }

        /** Voix reçues par un candidat. */
        public int voix(UUID candidat) {
            // Counts by scanning every ballot, so a candidate nobody chose gets 0 and ballots cast
            // for people outside candidats are never credited to anyone here.
            int n = 0;
            for (UUID c : votes.values()) if (c.equals(candidat)) n++;
            return n;
        }

        /** Vainqueur : le plus de voix ; à égalité, le candidat inscrit en premier ; null sans candidat. */
        public UUID vainqueur() {
            // Starting at -1 votes means the first candidate examined always takes the lead, so a
            // race where nobody voted still yields a winner; null comes back only when candidats
            // is empty.
            UUID meilleur = null;
            int meilleuresVoix = -1;
            long meilleureAnciennete = Long.MAX_VALUE;
            for (Map.Entry<UUID, Long> e : candidats.entrySet()) {
                int v = voix(e.getKey());
                // Ties go to the smaller timestamp, i.e. the earlier candidacy: A registered at
                // 100 with 2 votes loses to B registered at 50 with 2 votes.
                if (v > meilleuresVoix
                        || (v == meilleuresVoix && e.getValue() < meilleureAnciennete)) {
                    meilleur = e.getKey();
                    meilleuresVoix = v;
                    meilleureAnciennete = e.getValue();
                }
            }
            return meilleur;
        }
    }

    /** Fichier des scrutins. */
    public static final String FICHIER = "elections.json";

    private static final int PERIODE = 60;

    private Elections() {}

    /** Vrai si la faction élit son dirigeant en scrutin périodique. */
    public static boolean elective(String faction) {
        // Faction names are matched case-insensitively against the configured list; a null faction
        // is never elective.
        if (faction == null) return false;
        for (String f : AlmeVikRp.Config.FACTIONS_ELUES.get()) {
            if (f.equalsIgnoreCase(faction)) return true;
        }
        return false;
    }

    /**
     * Vrai si le clan élit son chef : faction élective et régime absent ou démocratique.
     */
    public static boolean elective(Clan clan) {
        // A clan with no regime at all still counts as elective, as long as its faction is listed.
        return clan != null && elective(clan.faction()) && (clan.regime() == null || clan.estDemocratie());
    }

    // ===================================================================================
    // Persistance
    // ===================================================================================

    /** Scrutins en cours, par identifiant de clan. */
    private static final Map<String, Scrutin> SCRUTINS = new LinkedHashMap<>();
    /**
     * Set only at the end of charger, so assurerCharge reloads from disk until one full load has
     * completed.
     */
    private static boolean charge = false;
    /**
     * Tick counter used by aChaqueTick to throttle verifier; it is only touched on the server tick
     * thread.
     */
    private static int ticks = 0;

    public static synchronized void charger() {
        // Clears first so a reload replaces memory with the file's contents rather than merging
        // into it.
        SCRUTINS.clear();
        com.google.gson.JsonObject racine = Fichiers.lire(FICHIER);

        for (Map.Entry<String, com.google.gson.JsonElement> e : racine.entrySet()) {
            // Entries that are not JSON objects are skipped silently, as are candidate or voter
            // keys that uuid cannot parse.
            if (!e.getValue().isJsonObject()) continue;
            com.google.gson.JsonObject o = e.getValue().getAsJsonObject();

            Map<UUID, Long> candidats = new LinkedHashMap<>();
            if (o.has("candidats") && o.get("candidats").isJsonObject()) {
                for (Map.Entry<String, com.google.gson.JsonElement> c
                        : o.getAsJsonObject("candidats").entrySet()) {
                    UUID u = uuid(c.getKey());
                    if (u != null) candidats.put(u, c.getValue().getAsLong());
                }
            }

            Map<UUID, UUID> votes = new LinkedHashMap<>();
            if (o.has("votes") && o.get("votes").isJsonObject()) {
                for (Map.Entry<String, com.google.gson.JsonElement> v
                        : o.getAsJsonObject("votes").entrySet()) {
                    UUID votant = uuid(v.getKey());
                    UUID pour = uuid(v.getValue().getAsString());
                    if (votant != null && pour != null) votes.put(votant, pour);
                }
            }

            // The JSON key is reused as the ballot's faction field, which is what sauver later
            // writes back as the key; missing dates fall back to 0.
            SCRUTINS.put(e.getKey(), new Scrutin(e.getKey(),
                    o.has("ouvert_le") ? o.get("ouvert_le").getAsLong() : 0L,
                    o.has("ferme_le") ? o.get("ferme_le").getAsLong() : 0L,
                    candidats, votes));
        }
        charge = true;
    }

    private static void assurerCharge() {
        if (!charge) charger();
    }

    /** Scrutin en cours d'un clan, ou null. */
    public static synchronized Scrutin enCours(String faction) {
        assurerCharge();
        // The key is the clan id under which ouvrir, charger or renommer stored the ballot.
        return SCRUTINS.get(faction);
    }

    /** Tous les scrutins ouverts. */
    public static synchronized List<Scrutin> tous() {
        assurerCharge();
        // Returns a snapshot list so callers can iterate without holding the lock.
        return new ArrayList<>(SCRUTINS.values());
    }

    // ===================================================================================
    // Pilotage périodique
    // ===================================================================================

    @SubscribeEvent
    public static void aChaqueTick(ServerTickEvent.Post event) {
        // At 20 ticks per second, 60 * 20 = 1200 ticks is one minute between checks.
        if (++ticks < 60 * 20) return; // une fois par minute
        ticks = 0;
        verifier(event.getServer());
    }

    /** Clôture les scrutins échus et ouvre ceux que la période impose. */
    public static synchronized void verifier(MinecraftServer serveur) {
        assurerCharge();
        long maintenant = System.currentTimeMillis();
        // Converts days to milliseconds: 7 days gives 604,800,000 ms; zero or negative days
        // disables both opening and closing here.
        long duree = AlmeVikRp.Config.ELECTION_JOURS.get() * 86_400_000L;
        if (duree <= 0) return;

        for (Clan clan : Clans.tous()) {
            // Les clans électifs et les clans sans chef tiennent un scrutin.
            boolean aEluExpire = elective(clan);
            // A clan qualifies either by being elective or by having members but no chief.
            if (!aEluExpire && !doitSeDonnerUnChef(clan)) continue;
            Scrutin s = SCRUTINS.get(clan.id());
            if (s == null) {
                // New ballots are opened only when the member count reaches the configured
                // minimum; otherwise the clan is checked again next minute.
                if (clan.tousLesMembres().size() >= AlmeVikRp.Config.ELECTION_MEMBRES_MIN.get()) {
                    ouvrir(serveur, clan.id(), maintenant + duree);
                }
            } else if (maintenant >= s.fermeLe()) {
                clore(serveur, s);
                // The clan is fetched again because clore may have registered a new chief, so a
                // formerly leaderless clan that just elected one gets no new ballot unless it is
                // elective.
                if (aEluExpire || doitSeDonnerUnChef(Clans.de(clan.id()))) {
                    ouvrir(serveur, clan.id(), maintenant + duree);
                }
            }
        }
    }

    /** Ouvre un scrutin et l'annonce au clan. */
    private static void ouvrir(MinecraftServer serveur, String id, long ferme) {
        // Starts with empty immutable maps and replaces any ballot already stored under this id;
        // candidater and voter copy these maps before adding to them.
        SCRUTINS.put(id, new Scrutin(id, System.currentTimeMillis(), ferme, Map.of(), Map.of()));
        // Saved before announcing, so the ballot persists even if announcement or journaling
        // fails.
        sauver();
        Clan clan = Clans.de(id);
        String nom = clan != null ? clan.nom() : id;
        // Decides whether the announcement mentions how many runners-up will become
        // representatives.
        boolean conseil = aRepresentants(id);
        annoncer(serveur, id, Component.literal("Élection ouverte chez " + nom
                + " — /clan election candidater pour te présenter, /clan voter <nom> pour choisir."
                + (conseil ? " Les " + AlmeVikRp.Config.REPRESENTANTS_ELUS.get()
                        + " suivants deviennent représentants." : ""))
                .withStyle(ChatFormatting.GOLD));
        fr.almevik.rp.JournalClan.noter(id, "—",
                fr.almevik.rp.JournalClan.Categorie.ELECTION, "ouverture du scrutin", 0);
    }

    /** Vrai si le clan attend un dirigeant (sans chef, avec des membres). */
    public static boolean doitSeDonnerUnChef(Clan clan) {
        // Needs at least one member, so an empty clan without a chief never triggers a ballot.
        return clan != null && clan.chef() == null && !clan.tousLesMembres().isEmpty();
    }

    /** Vrai si le clan élit aussi des représentants. */
    private static boolean aRepresentants(String id) {
        Clan clan = Clans.de(id);
        // Representatives exist only when the configured count is positive and the clan has no
        // regime or a democratic one; the faction is then matched case-insensitively.
        if (clan == null || AlmeVikRp.Config.REPRESENTANTS_ELUS.get() <= 0
                || (clan.regime() != null && !clan.estDemocratie())) return false;
        for (String f : AlmeVikRp.Config.FACTIONS_A_REPRESENTANTS.get()) {
            if (f.equalsIgnoreCase(clan.faction())) return true;
        }
        return false;
    }

    /** Dépouille un scrutin : nouveau chef, représentants, journal, annonce. */
    private static void clore(MinecraftServer serveur, Scrutin s) {
        Clan clan = Clans.de(s.faction());
        // Seuls les candidats encore membres du clan comptent.
        if (clan != null) {
            // Keeps candidates in their original order so the timestamps used for tie-breaking
            // carry over unchanged.
            Map<UUID, Long> vivants = new LinkedHashMap<>();
            for (Map.Entry<UUID, Long> e : s.candidats().entrySet()) {
                if (clan.estMembre(e.getKey())) vivants.put(e.getKey(), e.getValue());
            }
            // The ballot is rebuilt only when someone was dropped; votes are left untouched, so
            // ballots for dropped candidates still count in the total shown as expressed but
            // cannot elect anyone.
            if (vivants.size() != s.candidats().size()) {
                s = new Scrutin(s.faction(), s.ouvertLe(), s.fermeLe(),
                        java.util.Map.copyOf(vivants), s.votes());
            }
        }
        UUID gagnant = s.vainqueur();
        // A vanished clan just loses its ballot from memory, with no announcement; the file
        // catches up on the next sauver.
        if (clan == null) { SCRUTINS.remove(s.faction()); return; }
        if (gagnant == null) {
            annoncer(serveur, s.faction(), Component.literal("Élection close chez " + s.faction()
                    + " : aucun candidat. " + (clan.chef() == null
                    ? "Le clan reste sans chef." : "Le chef en place est reconduit."))
                    .withStyle(ChatFormatting.YELLOW));
            fr.almevik.rp.JournalClan.noter(s.faction(), "—",
                    fr.almevik.rp.JournalClan.Categorie.ELECTION, "scrutin clos sans candidat", 0);
            SCRUTINS.remove(s.faction());
            sauver();
            return;
        }
        int voix = s.voix(gagnant);
        String nom = nomDe(serveur, gagnant);
        // Re-electing the sitting chief leaves the clan record as it is.
        if (!gagnant.equals(clan.chef())) {
            Clans.enregistrer(clan.avecMembre(gagnant).avecChef(gagnant));
        }
        // Runs after the chief change is registered, so installerRepresentants reads the clan with
        // its new chief.
        installerRepresentants(serveur, s, gagnant);
        annoncer(serveur, s.faction(), Component.literal(nom + " prend la tête de " + s.faction()
                + " — " + voix + " voix sur " + s.votes().size() + " exprimée(s).")
                .withStyle(ChatFormatting.GOLD));
        fr.almevik.rp.JournalClan.noter(s.faction(), nom,
                fr.almevik.rp.JournalClan.Categorie.ELECTION,
                "élu chef (" + voix + " voix sur " + s.votes().size() + ")", 0);
        // The ballot is removed so that verifier can open a fresh one on its next pass.
        SCRUTINS.remove(s.faction());
        sauver();
    }

    /**
     * Les candidats les mieux placés (hors chef élu, avec au moins une voix) deviennent les
     * représentants du clan ; les anciens représentants sont remplacés.
     */
    private static void installerRepresentants(MinecraftServer serveur, Scrutin s, UUID maire) {
        if (!aRepresentants(s.faction())) return;
        Clan clan = Clans.de(s.faction());
        if (clan == null) return;
        int combien = AlmeVikRp.Config.REPRESENTANTS_ELUS.get();
        // Ranks every remaining candidate except the new chief: most votes first, then earliest
        // candidacy.
        List<UUID> classes = new ArrayList<>(s.candidats().keySet());
        classes.remove(maire); // le chef élu n'est pas compté parmi les représentants
        // Candidates with equal votes are ordered by their candidacy timestamp.
        classes.sort((a, b) -> {
            int c = Integer.compare(s.voix(b), s.voix(a));
            return c != 0 ? c : Long.compare(s.candidats().get(a), s.candidats().get(b));
        });
        Clan courant = clan;
        // Every current officer is demoted first; the list is copied so the loop reads a fixed set
        // while courant is rebuilt.
        for (UUID ancien : new ArrayList<>(clan.officiers())) {
            courant = courant.avecOfficier(ancien, false);
        }
        List<String> noms = new ArrayList<>();
        for (UUID u : classes) {
            // Because the list is sorted by descending votes, the first zero-vote candidate ends
            // the loop: with 2 seats and votes A=3, B=1, C=0, A and B are elected; with 3 seats,
            // still only A and B.
            if (noms.size() >= combien || s.voix(u) <= 0) break;
            courant = courant.avecMembre(u).avecOfficier(u, true);
            noms.add(nomDe(serveur, u));
        }
        // Registered even when nobody qualified, so old officers are cleared regardless; only the
        // announcement and journal entry are skipped.
        Clans.enregistrer(courant);
        if (noms.isEmpty()) return;
        annoncer(serveur, s.faction(), Component.literal("Représentants élus : "
                + String.join(", ", noms) + ".").withStyle(ChatFormatting.GOLD));
        fr.almevik.rp.JournalClan.noter(s.faction(), "—",
                fr.almevik.rp.JournalClan.Categorie.ELECTION,
                "représentants élus : " + String.join(", ", noms), 0);
    }

    // ===================================================================================
    // Vote
    // ===================================================================================

    /**
     * Se porter candidat. @return erreur lisible ou null si acceptée.
     */
    public static synchronized String candidater(UUID joueur, Clan clan) {
        assurerCharge();
        // The clan must be non-null; errors come back as readable strings, and null means success.
        Scrutin s = SCRUTINS.get(clan.id());
        if (s == null) return "aucune élection en cours chez " + clan.nom();
        if (!clan.estMembre(joueur)) return "seuls les membres du clan se présentent";
        if (s.estCandidat(joueur)) return "tu es déjà candidat";
        Map<UUID, Long> c = new LinkedHashMap<>(s.candidats());
        // The timestamp recorded here is what later breaks ties, both for the winner and for the
        // representatives' ranking.
        c.put(joueur, System.currentTimeMillis());
        SCRUTINS.put(clan.id(), new Scrutin(s.faction(), s.ouvertLe(), s.fermeLe(), Map.copyOf(c), s.votes()));
        sauver();
        return null;
    }

    /** Voter (ou changer de vote) pour un candidat. @return erreur lisible ou null. */
    public static synchronized String voter(UUID votant, UUID pour, Clan clan) {
        assurerCharge();
        Scrutin s = SCRUTINS.get(clan.id());
        if (s == null) return "aucune élection en cours chez " + clan.nom();
        if (!clan.estMembre(votant)) return "seuls les membres du clan votent";
        if (!s.estCandidat(pour)) return "cette personne n'est pas candidate";
        Map<UUID, UUID> v = new LinkedHashMap<>(s.votes());
        // One ballot per voter: a second call replaces the first. Candidates may vote for
        // themselves, and voters need not be candidates.
        v.put(votant, pour);
        SCRUTINS.put(clan.id(), new Scrutin(s.faction(), s.ouvertLe(), s.fermeLe(), s.candidats(), Map.copyOf(v)));
        sauver();
        return null;
    }

    // ===================================================================================
    // Administration
    // ===================================================================================

    /** Force l'ouverture (ou la clôture anticipée) d'un scrutin. */
    public static synchronized void forcer(MinecraftServer serveur, String faction, boolean ouvrir) {
        assurerCharge();
        String canonique = faction;
        if (canonique == null) return;
        Scrutin s = SCRUTINS.get(canonique);
        if (ouvrir) {
            // Reopening first tallies any running ballot, since clore removes it before ouvrir
            // stores the new one.
            if (s != null) clore(serveur, s);
            ouvrir(serveur, canonique,
                    System.currentTimeMillis() + Math.max(1, AlmeVikRp.Config.ELECTION_JOURS.get()) * 86_400_000L);
        } else if (s != null) {
            clore(serveur, s);
        }
    }

    /** Suit le changement d'id d'un clan : son scrutin en cours le suit. */
    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        Scrutin s = SCRUTINS.remove(ancien);
        if (s == null) return;
        // The faction field is rewritten too, because sauver uses it as the JSON key.
        SCRUTINS.put(nouveau, new Scrutin(nouveau, s.ouvertLe(), s.fermeLe(), s.candidats(), s.votes()));
        sauver();
    }

    /** Persiste les scrutins. */
    private static void sauver() {
        com.google.gson.JsonObject racine = new com.google.gson.JsonObject();
        // Rewrites the whole file from memory; timestamps are stored as numbers, and votes as
        // voter-to-candidate UUID strings.
        for (Scrutin s : SCRUTINS.values()) {
            com.google.gson.JsonObject o = new com.google.gson.JsonObject();
            o.addProperty("ouvert_le", s.ouvertLe());
            o.addProperty("ferme_le", s.fermeLe());
            com.google.gson.JsonObject c = new com.google.gson.JsonObject();
            s.candidats().forEach((u, t) -> c.addProperty(u.toString(), t));
            o.add("candidats", c);
            com.google.gson.JsonObject v = new com.google.gson.JsonObject();
            s.votes().forEach((u, p) -> v.addProperty(u.toString(), p.toString()));
            o.add("votes", v);
            racine.add(s.faction(), o);
        }
        Fichiers.ecrire(FICHIER, racine);
    }

    /** Annonce au clan par ses notifications. */
    private static void annoncer(MinecraftServer serveur, String faction, Component message) {
        // Without a server or an existing clan, nothing is announced; the message is flattened
        // with getString, so its colour is not passed on.
        if (serveur == null) return;
        Clan clan = Clans.de(faction);
        if (clan == null) return;
        Notifications.auClan(serveur, clan, Notifications.Genre.SCRUTIN, message.getString(), null);
        for (UUID u : clan.tousLesMembres()) {
            serveur.getPlayerList().getPlayer(u);
        }
    }

    private static String nomDe(MinecraftServer serveur, UUID joueur) {
        ServerPlayer connecte = serveur == null ? null : serveur.getPlayerList().getPlayer(joueur);
        if (connecte != null) {
            // Online players are shown by their role-play identity name when they have one,
            // otherwise by their account name.
            Identite id = connecte.getData(AlmeVikRp.IDENTITE);
            return id.existe() ? id.nom() : connecte.getGameProfile().getName();
        }
        // Joueur hors ligne : le cache de profils donne son pseudonyme.
        if (serveur != null && serveur.getProfileCache() != null) {
            // Offline players fall back to the profile cache, and then to the first eight
            // characters of the UUID string, the block before the first hyphen.
            return serveur.getProfileCache().get(joueur)
                    .map(com.mojang.authlib.GameProfile::getName)
                    .orElse(joueur.toString().substring(0, 8));
        }
        return joueur.toString().substring(0, 8);
    }

    private static UUID uuid(String texte) {
        // Malformed text yields null instead of an exception, so callers can drop bad entries.
        try {
            return UUID.fromString(texte);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Candidats actuels (vide si aucune élection). */
    public static synchronized java.util.Set<UUID> candidats(String faction) {
        Scrutin s = enCours(faction);
        // Returns a mutable copy that keeps candidacy order, or an empty immutable set when no
        // ballot exists.
        return s == null ? java.util.Set.of() : new java.util.LinkedHashSet<>(s.candidats().keySet());
    }
}
