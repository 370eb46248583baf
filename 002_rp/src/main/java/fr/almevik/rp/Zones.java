/*
 * Keeps the registry of land zones keyed by id, loaded from zones.json through Fichiers and
 * rewritten in full after each change. A chunk index maps each chunk key to the zones whose chunks
 * include it. The index is rebuilt whole after every load or mutation and published as an
 * unmodifiable map in a volatile field, so the player-path lookups `a` and `quelqueChoseDans` read
 * it without the class lock. The registry methods are synchronized and load the file on their
 * first call. Returned lists are fresh lists built from the map.
 */
package fr.almevik.rp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;

/**
 * Le registre des terrains. La table ne sort jamais : les listes rendues sont des copies.
 */
public final class Zones {

    /**
     * Name given to Fichiers for both reading and writing, and shown in the warning for an
     * unreadable entry.
     */
    public static final String FICHIER = "zones.json";

    /**
     * Zones by id, guarded by the class lock; LinkedHashMap keeps insertion order, so `toutes`,
     * the filtered lists and the saved JSON all follow it.
     */
    private static final Map<String, Zone> ZONES = new LinkedHashMap<>();

    /** Index chunk -> zones qui le touchent. Remplace par copie a chaque reindexation. */
    private static volatile Map<Long, List<Zone>> index = Map.of();

    /**
     * Set by `charger`; `assurerCharge` uses it to load lazily, but `a` and `quelqueChoseDans`
     * never check it, so before any load they see the empty `Map.of()` index and find nothing.
     */
    private static boolean charge;

    private Zones() {
    }

    /**
     * Clears and refills from disk; entries that are not JSON objects, or that `depuisJson`
     * rejects, are skipped, and the index is rebuilt before returning.
     */
    public static synchronized void charger() {
        ZONES.clear();
        JsonObject racine = Fichiers.lire(FICHIER);
        for (Map.Entry<String, JsonElement> e : racine.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            Zone z = depuisJson(e.getKey(), e.getValue().getAsJsonObject());
            if (z != null) {
                ZONES.put(z.id(), z);
            }
        }
        charge = true;
        reindexer();
        AlmeVikRp.LOG.info("zones chargees : {}", ZONES.size());
    }

    private static void assurerCharge() {
        if (!charge) charger();
    }

    // ---- lecture du chemin des joueurs — pur, aucun disque ----

    /** Le terrain qui contient ce point, s'il existe. */
    public static Zone a(int x, int z) {
        // Shifting by 4 floors to the chunk coordinate, negatives included: x=17 gives 1, x=-1
        // gives -1; only zones on that chunk are tested, and the first in list order containing
        // the point wins.
        List<Zone> ici = index.get(new ChunkPos(x >> 4, z >> 4).toLong());
        if (ici == null) return null;
        for (Zone zone : ici) {
            if (zone.contient(x, z)) return zone;
        }
        return null;
    }

    /** Y a-t-il <em>quoi que ce soit</em> sur ce chunk ? */
    public static boolean quelqueChoseDans(long cleChunk) {
        // `reindexer` only creates a list when it adds a zone, so any list present is non-empty; a
        // missing key means nothing is on that chunk.
        List<Zone> ici = index.get(cleChunk);
        return ici != null && !ici.isEmpty();
    }

    // ---- registre ----

    public static synchronized Zone parId(String id) {
        assurerCharge();
        return ZONES.get(id);
    }

    public static synchronized List<Zone> toutes() {
        assurerCharge();
        return new ArrayList<>(ZONES.values());
    }

    /** Les zones partagees d'un groupe. */
    public static synchronized List<Zone> duGroupe(String groupe) {
        assurerCharge();
        List<Zone> sortie = new ArrayList<>();
        for (Zone z : ZONES.values()) {
            if (z.partagee() && z.groupe().equalsIgnoreCase(groupe)) {
                sortie.add(z);
            }
        }
        return sortie;
    }

    /** Les terrains d'un proprietaire, toutes formes confondues. */
    public static synchronized List<Zone> de(UUID proprietaire) {
        assurerCharge();
        List<Zone> sortie = new ArrayList<>();
        for (Zone z : ZONES.values()) {
            if (z.proprietaire().equals(proprietaire)) sortie.add(z);
        }
        return sortie;
    }

    /** Les parcelles d'une faction. */
    public static synchronized List<Zone> deLaFaction(String faction) {
        assurerCharge();
        List<Zone> sortie = new ArrayList<>();
        for (Zone z : ZONES.values()) {
            if (z.type() == Zone.Type.PARCELLE && z.faction().equalsIgnoreCase(faction)) {
                sortie.add(z);
            }
        }
        return sortie;
    }

    /** Le premier terrain qui chevauche {@code candidate} — {@code null} s'il y a la place. */
    public static synchronized Zone chevauchement(Zone candidate) {
        // Only the candidate's own chunks are probed; a zone with the same id is skipped, so
        // re-checking an existing zone after an edit does not report itself.
        assurerCharge();
        // Les autres ne sont cherches que la ou ils peuvent exister : on ne balaye jamais la carte.
        for (Long cle : candidate.chunks()) {
            List<Zone> ici = index.get(cle);
            if (ici == null) continue;
            for (Zone z : ici) {
                if (!z.id().equals(candidate.id()) && z.chevauche(candidate)) {
                    return z;
                }
            }
        }
        return null;
    }

    /** Une faction a ete renommee : ses zones suivent le nouveau nom. */
    public static synchronized void renommerFaction(String ancien, String nouveau) {
        assurerCharge();
        boolean change = false;
        for (Map.Entry<String, Zone> e : ZONES.entrySet()) {
            Zone z = e.getValue();
            // A zone with a null faction is passed over; `setValue` replaces the zone without
            // changing the map's structure, so it is allowed during the loop.
            if (z.faction() != null && z.faction().equalsIgnoreCase(ancien)) {
                e.setValue(z.avecFaction(nouveau));
                change = true;
            }
        }
        // The index holds the old Zone objects, so it must be rebuilt; disk is written only when
        // at least one zone changed.
        if (change) {
            reindexer();
            sauver();
        }
    }

    /** Est-ce que ce futur terrain touche un chunk d'eglise ? */
    public static boolean reserve(Zone candidate) {
        // Reads no registry state and takes no lock; it walks every chunk the bounding box covers,
        // inclusive: x1=0, x2=31 gives cx 0 and 1.
        for (int cx = candidate.x1() >> 4; cx <= candidate.x2() >> 4; cx++) {
            for (int cz = candidate.z1() >> 4; cz <= candidate.z2() >> 4; cz++) {
                if (Eglises.estUnTerrainDEglise(new ChunkPos(cx, cz).toLong())) return true;
            }
        }
        return false;
    }

    // ---- mutations ----

    public static synchronized void enregistrer(Zone zone) {
        assurerCharge();
        // Same id replaces the previous zone in place, keeping its position in the order.
        ZONES.put(zone.id(), zone);
        reindexer();
        sauver();
    }

    public static synchronized boolean supprimer(String id) {
        assurerCharge();
        // An unknown id returns false without reindexing or writing the file.
        if (ZONES.remove(id) == null) return false;
        reindexer();
        sauver();
        return true;
    }

    /** Prochain identifiant libre, prefixe selon le type. */
    public static synchronized String prochainId(Zone.Type type) {
        assurerCharge();
        // PARCELLE gets "p" and every other type "c"; with ids p1, p7 and pX, pX fails to parse
        // and is ignored, max is 7, result "p8"; with no matching ids the result is "p1".
        String prefixe = type == Zone.Type.PARCELLE ? "p" : "c";
        int max = 0;
        for (String id : ZONES.keySet()) {
            if (!id.startsWith(prefixe)) continue;
            try {
                max = Math.max(max, Integer.parseInt(id.substring(1)));
            } catch (NumberFormatException ignore) {
                // id malforme : il ne compte pas dans la numerotation.
            }
        }
        return prefixe + (max + 1);
    }

    // ---- interne ----

    /** On reconstruit l'index entier. */
    private static void reindexer() {
        // Built in a local map and frozen with `Map.copyOf` before assignment, so concurrent
        // readers see either the whole old index or the whole new one.
        Map<Long, List<Zone>> neuf = new HashMap<>();
        for (Zone z : ZONES.values()) {
            for (Long cle : z.chunks()) {
                neuf.computeIfAbsent(cle, c -> new ArrayList<>()).add(z);
            }
        }
        index = Map.copyOf(neuf);
    }

    /**
     * Serialises every zone, so the file always mirrors the full map.
     */
    private static void sauver() {
        JsonObject racine = new JsonObject();
        for (Zone z : ZONES.values()) {
            racine.add(z.id(), versJson(z));
        }
        Fichiers.ecrire(FICHIER, racine);
    }

    /**
     * Property names here must match those read back in `depuisJson`.
     */
    private static JsonObject versJson(Zone z) {
        JsonObject o = new JsonObject();
        o.addProperty("type", z.type().name());
        o.addProperty("proprietaire", z.proprietaire().toString());
        o.addProperty("nom_proprietaire", z.nomProprietaire());
        o.addProperty("faction", z.faction());
        o.addProperty("x1", z.x1());
        o.addProperty("z1", z.z1());
        o.addProperty("x2", z.x2());
        o.addProperty("z2", z.z2());
        o.addProperty("sol", z.sol());
        o.addProperty("loyer", z.loyer());
        o.addProperty("paiement_le", z.paiementLe());
        o.addProperty("dette", z.dette());
        o.addProperty("groupe", z.groupe());
        o.addProperty("vendue", z.vendue());
        o.addProperty("prix_achat", z.prixAchat());
        o.addProperty("contour", z.contour());
        return o;
    }

    /**
     * type, proprietaire and the four corners are required; any other missing field falls back to
     * an empty string, 0 or false.
     */
    private static Zone depuisJson(String id, JsonObject o) {
        try {
            return new Zone(
                    id,
                    Zone.Type.valueOf(o.get("type").getAsString()),
                    UUID.fromString(o.get("proprietaire").getAsString()),
                    o.has("nom_proprietaire") ? o.get("nom_proprietaire").getAsString() : "",
                    o.has("faction") ? o.get("faction").getAsString() : "",
                    o.get("x1").getAsInt(),
                    o.get("z1").getAsInt(),
                    o.get("x2").getAsInt(),
                    o.get("z2").getAsInt(),
                    o.has("sol") ? o.get("sol").getAsInt() : 0,
                    o.has("loyer") ? o.get("loyer").getAsInt() : 0,
                    o.has("paiement_le") ? o.get("paiement_le").getAsLong() : 0L,
                    o.has("dette") ? o.get("dette").getAsLong() : 0L,
                    o.has("groupe") ? o.get("groupe").getAsString() : "",
                    o.has("vendue") && o.get("vendue").getAsBoolean(),
                    o.has("prix_achat") ? o.get("prix_achat").getAsInt() : 0,
                    o.has("contour") ? o.get("contour").getAsString() : ""
            );
        } catch (RuntimeException e) {
            // A missing required field or a bad value throws; logging and returning null lets
            // `charger` drop only this entry.
            AlmeVikRp.LOG.warn("zone « {} » illisible dans {} — ignoree", id, FICHIER, e);
            return null;
        }
    }
}
