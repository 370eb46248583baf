package fr.almevik.rp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Entrepôts de ville : un clan désigne une de ses parcelles comme entrepôt ; les coffres à
 * l'intérieur de cette parcelle servent de stockage commun où les dépôts s'accumulent.
 */
public final class Entrepots {

    /** Fichier des entrepôts (ville → id de parcelle). */
    public static final String FICHIER = "entrepots.json";

    /** Entrepôt désigné par ville (id de clan → id de parcelle). */
    private static final Map<String, String> ENTREPOTS = new LinkedHashMap<>();
    private static boolean charge = false;

    private Entrepots() {}

    /** Parcelle désignée comme entrepôt d'une ville, ou null. */
    public static synchronized String de(String ville) {
        assurerCharge();
        return ENTREPOTS.get(ville);
    }

    /** Zone (parcelle) de l'entrepôt d'une ville, ou null s'il n'est pas posé. */
    public static Zone zone(String ville) {
        String id = de(ville);
        return id == null ? null : Zones.parId(id);
    }

    /** Désigne une parcelle du clan comme entrepôt. @return erreur lisible ou null. */
    public static synchronized String designer(Clan ville, String zoneId) {
        assurerCharge();
        Zone z = Zones.parId(zoneId);
        if (z == null) return "cette parcelle n'existe pas";
        // The parcel owner is compared with the clan id, ignoring case.
        if (z.faction() == null || !z.faction().equalsIgnoreCase(ville.id())) {
            return "cette parcelle n'est pas à " + ville.nom();
        }
        // Une parcelle = un entrepôt : on ne réutilise pas celui d'un autre.
        for (Map.Entry<String, String> e : ENTREPOTS.entrySet()) {
            // The same city may re-designate its own parcel. A new designation replaces the city's
            // previous one.
            if (e.getValue().equals(zoneId) && !e.getKey().equals(ville.id())) {
                return "cette parcelle sert déjà d'entrepôt à " + e.getKey();
            }
        }
        ENTREPOTS.put(ville.id(), zoneId);
        sauver();
        fr.almevik.rp.JournalClan.noter(ville.id(), "—", "entrepôt",
                fr.almevik.rp.JournalClan.Categorie.TERRITOIRE,
                "entrepôt installé sur la parcelle " + zoneId, 0L);
        return null;
    }

    /** Reporte l'entrepôt sur le nouveau nom du clan. */
    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        // The parcel moves to the new key. Nothing is written if the old name had no warehouse.
        String z = ENTREPOTS.remove(ancien);
        if (z != null) {
            ENTREPOTS.put(nouveau, z);
            sauver();
        }
    }

    /** Vrai si le joueur se trouve sur la parcelle-entrepôt de la ville. */
    public static boolean dedans(ServerPlayer joueur, String ville) {
        Zone z = zone(ville);
        if (z == null) return false;
        var p = joueur.blockPosition();
        Zone ici = Zones.a(p.getX(), p.getZ());
        // Only the x/z column is compared, so any height above or below the parcel counts as
        // inside.
        return ici != null && ici.id().equals(z.id());
    }

    // ========================================================================
    // Stockage réel dans les coffres à l'intérieur de la parcelle
    // ========================================================================

    /** Combien d'un objet il reste de la place dans les coffres de la zone. */
    public static int placeDisponible(ServerLevel niveau, Zone zone, ItemStack modele) {
        if (zone == null || modele.isEmpty()) return 0;
        int place = 0;
        for (Container coffre : coffres(niveau, zone)) {
            for (int i = 0; i < coffre.getContainerSize(); i++) {
                ItemStack dedans = coffre.getItem(i);
                // An empty slot holds the smaller of the item's stack limit and the container's
                // limit. Example: 64 and 64 gives 64.
                if (dedans.isEmpty()) place += Math.min(modele.getMaxStackSize(), coffre.getMaxStackSize());
                else if (ItemStack.isSameItemSameComponents(dedans, modele)) {
                    // A partial stack adds its remaining room. Example: 40 of a 64-stack gives 24.
                    place += Math.max(0, dedans.getMaxStackSize() - dedans.getCount());
                }
            }
        }
        return place;
    }

    /** Dépose jusqu'à `combien` copies de l'objet dans les coffres de la zone. @return ce qui a été rangé. */
    public static int deposer(ServerLevel niveau, Zone zone, ItemStack modele, int combien) {
        // A quantity of zero or less skips every slot and returns 0. Whatever is not stored
        // remains the caller's to handle.
        int reste = combien;
        for (Container coffre : coffres(niveau, zone)) {
            for (int i = 0; i < coffre.getContainerSize() && reste > 0; i++) {
                ItemStack dedans = coffre.getItem(i);
                if (dedans.isEmpty()) {
                    int pris = Math.min(reste, Math.min(modele.getMaxStackSize(), coffre.getMaxStackSize()));
                    // Works on a copy so the caller's model stack is never changed.
                    ItemStack neuf = modele.copy();
                    neuf.setCount(pris);
                    coffre.setItem(i, neuf);
                    reste -= pris;
                } else if (ItemStack.isSameItemSameComponents(dedans, modele)) {
                    int pris = Math.min(reste, dedans.getMaxStackSize() - dedans.getCount());
                    if (pris > 0) {
                        dedans.grow(pris);
                        // grow() edits the stack in place, so the container has to be marked
                        // changed for the edit to be saved.
                        coffre.setChanged();
                        reste -= pris;
                    }
                }
            }
            if (reste <= 0) break;
        }
        return combien - reste;
    }

    /** Conteneurs des chunks chargés dont les blocs sont dans la zone. */
    private static List<Container> coffres(ServerLevel niveau, Zone zone) {
        List<Container> sortie = new ArrayList<>();
        // The shift by 4 floors to the chunk index, negatives included. Example: x=-1 gives -1 and
        // x=31 gives 1. If x1 > x2, nothing is scanned.
        int cx1 = zone.x1() >> 4, cx2 = zone.x2() >> 4, cz1 = zone.z1() >> 4, cz2 = zone.z2() >> 4;
        for (int cx = cx1; cx <= cx2; cx++) {
            for (int cz = cz1; cz <= cz2; cz++) {
                // Only loaded chunks are checked, so chests in unloaded chunks neither count nor
                // receive items, and no chunk gets loaded.
                if (!niveau.hasChunk(cx, cz)) continue;
                net.minecraft.world.level.chunk.ChunkAccess chunk =
                        niveau.getChunk(new net.minecraft.world.level.ChunkPos(cx, cz).getWorldPosition());
                for (net.minecraft.core.BlockPos p : chunk.getBlockEntitiesPos()) {
                    // Edge chunks extend past the parcel, so block entities outside its bounds are
                    // filtered out.
                    if (p.getX() < zone.x1() || p.getX() > zone.x2()
                            || p.getZ() < zone.z1() || p.getZ() > zone.z2()) continue;
                    if (niveau.getBlockEntity(p) instanceof Container coffre) sortie.add(coffre);
                }
            }
        }
        return sortie;
    }

    // ========================================================================
    // Persistance
    // ========================================================================

    private static void assurerCharge() {
        if (!charge) charger();
    }

    public static synchronized void charger() {
        ENTREPOTS.clear();
        com.google.gson.JsonObject racine = Fichiers.lire(FICHIER);
        for (Map.Entry<String, com.google.gson.JsonElement> e : racine.entrySet()) {
            // Entries that cannot be read as a string are skipped.
            try { ENTREPOTS.put(e.getKey(), e.getValue().getAsString()); } catch (RuntimeException ignore) {}
        }
        charge = true;
    }

    private static synchronized void sauver() {
        com.google.gson.JsonObject racine = new com.google.gson.JsonObject();
        ENTREPOTS.forEach(racine::addProperty);
        fr.almevik.rp.Fichiers.ecrire(FICHIER, racine);
    }
}
