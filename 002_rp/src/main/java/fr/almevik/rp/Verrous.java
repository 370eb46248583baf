package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

/**
 * Verrous : les blocs cadenassés de chaque zone, les coffres récemment
 * pillés, les échecs de crochetage et les vols subis par chaque lésé.
 *
 * <p>Tout est indexé par nombre ({@link BlockPos#asLong}) et sauvegardé
 * dans {@value #FICHIER}, lu une seule fois ({@link #assurerCharge}).
 */
public final class Verrous {

    /**
     * One file holds the zone locks, looted chests, failed picks and thefts suffered. Every change
     * rewrites the whole file.
     */
    public static final String FICHIER = "verrous.json";

    /**
     * Zone key to the set of BlockPos.asLong values locked in it. Empty sets are dropped at save.
     */
    private static final Map<String, Set<Long>> PAR_ZONE = new HashMap<>();
    /**
     * Chest position to the millisecond until which it counts as looted. Expired entries stay in
     * memory and are only left out of the file.
     */
    private static final Map<Long, Long> PILLES = new HashMap<>();
    /** Pour chaque coffre, le voleur qui y a échoué, et jusqu'à quand. */
    private static final Map<Long, Map<UUID, Long>> ECHECS = new HashMap<>();
    /** Pour chaque lésé, les moments où on l'a détroussé : ce qui est récent compte seul. */
    private static final Map<String, List<Long>> SUBIS = new HashMap<>();
    /** Le fichier n'est lu qu'une fois. */
    private static boolean charge = false;

    private Verrous() {}

    /**
     * The flag is set before reading, so a missing file is never retried; after a read error the
     * flag is cleared and the next call tries again. A read error leaves every map empty.
     */
    private static synchronized void assurerCharge() {
        if (charge) return;
        // Only the first successful call reads the file. Every later call returns at once, so the
        // maps are filled once per run.
        charge = true;
        JsonObject racine;
        try {
            racine = Fichiers.lire(FICHIER);
        } catch (RuntimeException e) {
            racine = null;
            charge = false;
        }
        if (racine == null) return;
        // Two layouts are accepted: zones under "zones", or directly at the root. In the root
        // layout, the "pilles", "subis" and "echecs" objects are skipped by the array check below.
        JsonObject zones = racine.has("zones") && racine.get("zones").isJsonObject()
                ? racine.getAsJsonObject("zones") : racine; // sinon, les zones sont directement à la racine
        for (Map.Entry<String, JsonElement> e : zones.entrySet()) {
            if (!e.getValue().isJsonArray()) continue;
            Set<Long> positions = new HashSet<>();
            for (JsonElement p : e.getValue().getAsJsonArray()) {
                try {
                    // An unreadable entry is dropped on its own; the rest of the zone is kept.
                    positions.add(p.getAsLong());
                } catch (RuntimeException ignored) {
                }
            }
            PAR_ZONE.put(e.getKey(), positions);
        }
        if (racine.has("pilles") && racine.get("pilles").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : racine.getAsJsonObject("pilles").entrySet()) {
                try {
                    // Keys are the decimal text of BlockPos.asLong, as written by sauver.
                    PILLES.put(Long.parseLong(e.getKey()), e.getValue().getAsLong());
                } catch (RuntimeException ignored) {
                }
            }
        }
        if (racine.has("subis") && racine.get("subis").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : racine.getAsJsonObject("subis").entrySet()) {
                if (!e.getValue().isJsonArray()) continue;
                List<Long> l = new ArrayList<>();
                for (JsonElement v : e.getValue().getAsJsonArray()) {
                    try {
                        l.add(v.getAsLong());
                    } catch (RuntimeException ignored) {
                    }
                }
                SUBIS.put(e.getKey(), l);
            }
        }
        if (racine.has("echecs") && racine.get("echecs").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : racine.getAsJsonObject("echecs").entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                Map<UUID, Long> par = new HashMap<>();
                for (Map.Entry<String, JsonElement> v : e.getValue().getAsJsonObject().entrySet()) {
                    try {
                        par.put(UUID.fromString(v.getKey()), v.getValue().getAsLong());
                    } catch (RuntimeException ignored) {
                    }
                }
                // An unreadable chest key drops all failures recorded for that chest.
                try {
                    ECHECS.put(Long.parseLong(e.getKey()), par);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * Only called from synchronized methods, under the class lock. A write error is swallowed, and
     * memory stays ahead of the file until the next save.
     */
    private static void sauver() {
        // The file is not written over while it could not be read.
        if (!charge) return;
        long maintenant = System.currentTimeMillis();
        JsonObject racine = new JsonObject();
        JsonObject zones = new JsonObject();
        for (Map.Entry<String, Set<Long>> e : PAR_ZONE.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            JsonArray a = new JsonArray();
            for (Long p : e.getValue()) a.add(p);
            zones.add(e.getKey(), a);
        }
        racine.add("zones", zones);
        JsonObject pilles = new JsonObject();
        for (Map.Entry<Long, Long> e : PILLES.entrySet()) {
            // Expiry uses a strict comparison: an end equal to now is not written.
            if (e.getValue() > maintenant) {
                pilles.addProperty(String.valueOf(e.getKey()), e.getValue());
            }
        }
        racine.add("pilles", pilles);
        JsonObject echecs = new JsonObject();
        for (Map.Entry<Long, Map<UUID, Long>> e : ECHECS.entrySet()) {
            JsonObject par = new JsonObject();
            for (Map.Entry<UUID, Long> v : e.getValue().entrySet()) {
                if (v.getValue() > maintenant) {
                    par.addProperty(v.getKey().toString(), v.getValue());
                }
            }
            if (par.size() > 0) echecs.add(String.valueOf(e.getKey()), par);
        }
        racine.add("echecs", echecs);
        JsonObject subis = new JsonObject();
        // 24 × 3,600,000 = 86,400,000 ms. After a reload only the last day of thefts exists, so a
        // longer window in subisRecents sees fewer entries.
        long fenetre = maintenant - 24L * 3_600_000L;
        for (Map.Entry<String, List<Long>> e : SUBIS.entrySet()) {
            JsonArray a = new JsonArray();
            for (Long t : e.getValue()) {
                if (t > fenetre) a.add(t);
            }
            if (a.size() > 0) subis.add(e.getKey(), a);
        }
        racine.add("subis", subis);
        try {
            Fichiers.ecrire(FICHIER, racine);
        } catch (RuntimeException ignored) {
        }
    }

    public static synchronized boolean poser(String zone, BlockPos ou) {
        assurerCharge();
        // Set.add returns false for a duplicate, and then nothing is saved.
        boolean neuf = PAR_ZONE.computeIfAbsent(zone, z -> new HashSet<>()).add(ou.asLong());
        if (neuf) sauver();
        return neuf;
    }

    public static synchronized boolean retirer(String zone, BlockPos ou) {
        assurerCharge();
        Set<Long> s = PAR_ZONE.get(zone);
        // An unknown zone counts as nothing removed.
        boolean retire = s != null && s.remove(ou.asLong());
        if (retire) sauver();
        return retire;
    }

    public static synchronized boolean verrouille(String zone, BlockPos ou) {
        assurerCharge();
        Set<Long> s = PAR_ZONE.get(zone);
        return s != null && s.contains(ou.asLong());
    }

    public static synchronized int combien(String zone) {
        assurerCharge();
        Set<Long> s = PAR_ZONE.get(zone);
        return s == null ? 0 : s.size();
    }

    public static synchronized void oublierZone(String zone) {
        assurerCharge();
        if (PAR_ZONE.remove(zone) != null) sauver();
    }

    /** Ce coffre est-il protégé — par un pillage récent, ou un échec récent de ce voleur ? */
    public static synchronized boolean protege(BlockPos ou, UUID voleur, long maintenant) {
        assurerCharge();
        long p = ou.asLong();
        Long fin = PILLES.get(p);
        // A recent looting protects against every thief and is checked first. A failure protects
        // only against the thief who failed.
        if (fin != null && fin > maintenant) return true;
        Map<UUID, Long> par = ECHECS.get(p);
        if (par != null) {
            Long f = par.get(voleur);
            return f != null && f > maintenant;
        }
        return false;
    }

    /** Note l'échec de ce voleur sur ce coffre, valable jusqu'à {@code fin}. */
    public static synchronized void noterEchec(BlockPos ou, UUID voleur, long fin) {
        assurerCharge();
        // Replaces this thief's previous end, even with an earlier one.
        ECHECS.computeIfAbsent(ou.asLong(), k -> new HashMap<>()).put(voleur, fin);
        sauver();
    }

    /** Note le pillage de ce coffre jusqu'à {@code fin}, sans raccourcir un pillage déjà noté. */
    public static synchronized void noterPillage(BlockPos ou, long fin) {
        assurerCharge();
        long p = ou.asLong();
        Long deja = PILLES.get(p);
        // An end equal to or earlier than the recorded one changes nothing and skips the save.
        if (deja == null || fin > deja) {
            PILLES.put(p, fin);
            sauver();
        }
    }

    /**
     * Combien de coffres on a détroussés chez ce lésé dans les {@code
     * fenetreMs} dernières millisecondes.
     */
    public static synchronized int subisRecents(String victime, long maintenant, long fenetreMs) {
        assurerCharge();
        List<Long> l = SUBIS.get(victime);
        if (l == null) return 0;
        int n = 0;
        for (Long t : l) {
            // Strict: with now = 10,000 and a window of 3,000, only times after 7,000 count.
            if (t > maintenant - fenetreMs) n++;
        }
        return n;
    }

    public static synchronized void noterSubi(String victime, long maintenant) {
        assurerCharge();
        // Times are only appended. Pruning happens only in what sauver writes.
        SUBIS.computeIfAbsent(victime, k -> new ArrayList<>()).add(maintenant);
        sauver();
    }

    /** La clé de zone sous laquelle sont rangés les verrous d'une bande. */
    public static String cleDeBande(String clanId) {
        // Same key for billing and removal, so gang locks live beside zone locks in PAR_ZONE.
        return "bande:" + clanId;
    }

    /**
     * Fait payer aux bandes leurs verrous. Une caisse qui ne peut pas
     * tout payer perd tous ses verrous.
     */
    public static synchronized void facturerLesBandes(MinecraftServer serveur) {
        assurerCharge();
        // A price of zero or less turns billing off.
        int prix = AlmeVikRp.Config.VERROU_PAR_JOUR.get();
        if (prix <= 0) return;
        for (Clan clan : Clans.tous()) {
            if (!clan.estBande()) continue;
            // combien and oublierZone are synchronized too; the class lock is reentrant, so
            // calling them here is allowed.
            int n = combien(cleDeBande(clan.id()));
            if (n <= 0) continue;
            // Computed as long so a large count times the price cannot overflow int.
            long du = (long) n * prix;
            // The treasury pays what it can. Example: 5 locks at 20 make 100 owed; with 60 in the
            // treasury, 60 is taken and all 5 locks are removed.
            long paye = Math.min(du, clan.tresor());
            if (paye > 0) {
                Clans.enregistrer(clan.avecTresor(clan.tresor() - paye));
            }
            if (paye < du) {
                oublierZone(cleDeBande(clan.id()));
                Notifications.auClan(clan, Notifications.Genre.ARGENT,
                        "La caisse n'a pas pu payer les " + n + " verrou(s) (" + du
                                + " capsules) : ils ont sauté.");
                JournalClan.noter(clan.id(), "—", "verrous", JournalClan.Categorie.TRESOR,
                        "verrous impayés, retirés", -paye);
            } else {
                JournalClan.noter(clan.id(), "—", "verrous", JournalClan.Categorie.TRESOR,
                        n + " verrou(s)", -paye);
            }
        }
    }

    /** La fin du pillage noté sur ce coffre, ou 0. */
    public static synchronized long pilleJusqua(BlockPos ou) {
        assurerCharge();
        Long fin = PILLES.get(ou.asLong());
        // 0 means no looting was ever noted; past ends are returned as they are.
        return fin == null ? 0 : fin;
    }
}
