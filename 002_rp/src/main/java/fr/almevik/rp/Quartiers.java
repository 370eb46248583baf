package fr.almevik.rp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Les quartiers — sous-zones à taxe propre, à l'intérieur d'une zone de faction.
 *
 * <p>Un quartier appartient à une faction. Une zone qu'il englobe entièrement
 * prend sa taxe.
 *
 * <p>Persistance dans `quartiers.json`.
 */
public final class Quartiers {

    public static final String FICHIER = "quartiers.json";

    /**
     * Un quartier. Les bornes `x1..z2` donnent la boîte englobante ; le contour
     * fin (CSV `x,z;...`) affine la forme. Vide → boîte = périmètre.
     */
    public record Quartier(String faction, String nom, int x1, int z1, int x2, int z2, int taxeCentiemes, String contour) {

        /**
         * Swaps bounds so that x1 <= x2 and z1 <= z2 always hold. Every box test below relies on
         * this order. Example: (x1=10, z1=5, x2=2, z2=8) is stored as x1=2, z1=5, x2=10, z2=8.
         */
        public Quartier {
            if (x1 > x2) { int t = x1; x1 = x2; x2 = t; }
            if (z1 > z2) { int t = z1; z1 = z2; z2 = t; }
        }

        /** Le périmètre du quartier (fin si contour lisible d'au moins trois points, sinon boîte). */
        public Polygone polygone() {
            if (contour != null && !contour.isBlank()) {
                List<int[]> points = new ArrayList<>();
                // Points are `x,z` pairs separated by ';'. A piece without exactly two fields is
                // skipped. One unparsable number discards every point, so the shape falls back to
                // the box.
                for (String morceau : contour.split(";")) {
                    String[] xz = morceau.split(",");
                    if (xz.length != 2) continue;
                    try {
                        points.add(new int[]{ Integer.parseInt(xz[0].trim()), Integer.parseInt(xz[1].trim()) });
                    } catch (NumberFormatException ignore) {
                        points.clear();
                        break;
                    }
                }
                // Fewer than three points enclose no area, so the box is used instead.
                if (points.size() >= 3) return new Polygone(points);
            }
            return Polygone.rectangle(x1, z1, x2, z2);
        }

        /**
         * Le quartier englobe-t-il ENTIÈREMENT cette zone ?
         *
         * <p>La boîte de la zone doit tenir dans celle du quartier ; si l'un des deux
         * a un contour, les coins et le milieu de la zone doivent aussi être dans
         * le périmètre exact du quartier.
         */
        public boolean couvre(Zone z) {
            // The box test comes first. It rejects cheaply, and it is the only test when neither
            // side has a contour.
            if (z.x1() < x1 || z.x2() > x2 || z.z1() < z1 || z.z2() > z2) return false;
            if (contour == null || contour.isBlank()) {
                if (z.contour() == null || z.contour().isBlank()) return true; // deux rectangles alignés
            }
            // avec un contour (côté quartier ou zone), coins et milieu de la zone
            // doivent tous être dans le périmètre exact
            return contient(z.x1(), z.z1()) && contient(z.x2(), z.z1())
                    && contient(z.x1(), z.z2()) && contient(z.x2(), z.z2())
                    && contient((z.x1() + z.x2()) / 2, (z.z1() + z.z2()) / 2);
        }

        public boolean contient(int x, int z) {
            // With a contour, only the polygon decides; the box bounds are not consulted here.
            if (contour != null && !contour.isBlank()) return polygone().contient(x, z);
            return x >= x1 && x <= x2 && z >= z1 && z <= z2;
        }

        /** Surface en blocs (boîte englobante). */
        public int surface() {
            // Bounds are inclusive, so a box with x1 == x2 and z1 == z2 has a surface of 1.
            return (x2 - x1 + 1) * (z2 - z1 + 1);
        }

        /** Identifiant canonique : `faction/nom` avec le nom en minuscules. */
        public String cle() {
            // Only the name is lowercased. The faction keeps its case, so key lookups need the
            // faction spelled exactly as stored.
            return faction + "/" + nom.toLowerCase(Locale.ROOT);
        }

    }

    /** Clé : identifiant canonique (`faction/nom`). */
    private static final Map<String, Quartier> QUARTIERS = new LinkedHashMap<>();
    private static boolean charge = false;

    private Quartiers() {}

    // ==================================================================
    // Chargement
    // ==================================================================

    public static synchronized void charger() {
        // Clearing first makes this a full reload: entries gone from the file also disappear from
        // memory.
        QUARTIERS.clear();
        JsonObject racine = Fichiers.lire(FICHIER);
        for (Map.Entry<String, JsonElement> e : racine.entrySet()) {
            // Non-object entries are skipped silently. Malformed objects throw below and are
            // logged.
            if (!e.getValue().isJsonObject()) continue;
            JsonObject o = e.getValue().getAsJsonObject();
            try {
                // Tax field precedence is taxe_centiemes, then taxe_par_cent taken as is, then
                // taxe_par_bloc times 100 (3 becomes 300). A missing required field throws and is
                // caught.
                Quartier q = new Quartier(
                        o.get("faction").getAsString(), o.get("nom").getAsString(),
                        o.get("x1").getAsInt(), o.get("z1").getAsInt(),
                        o.get("x2").getAsInt(), o.get("z2").getAsInt(),
                        o.has("taxe_centiemes") ? o.get("taxe_centiemes").getAsInt()
                                : o.has("taxe_par_cent") ? o.get("taxe_par_cent").getAsInt()
                                : o.get("taxe_par_bloc").getAsInt() * 100,
                        o.has("contour") ? o.get("contour").getAsString() : "");
                // Stored under cle() rather than the JSON key. Two entries differing only in name
                // case collapse into one, and the later one wins.
                QUARTIERS.put(q.cle(), q);
            } catch (RuntimeException ex) {
                AlmeVikRp.LOG.warn("quartier « {} » illisible — ignore", e.getKey());
            }
        }
        charge = true;
        AlmeVikRp.LOG.info("quartiers charges : {}", QUARTIERS.size());
    }

    /**
     * Lazy first load. Every caller holds the class lock, so the load happens once.
     */
    private static void assurerCharge() {
        if (!charge) charger();
    }

    /** Le quartier nommé de cette faction, ou null. */
    public static synchronized Quartier parNom(String faction, String nom) {
        assurerCharge();
        return QUARTIERS.get(faction + "/" + nom.toLowerCase(Locale.ROOT));
    }

    public static synchronized List<Quartier> deLaFaction(String faction) {
        assurerCharge();
        List<Quartier> sortie = new ArrayList<>();
        for (Quartier q : QUARTIERS.values()) {
            // Faction is matched ignoring case here, unlike the exact key used by parNom.
            if (q.faction().equalsIgnoreCase(faction)) sortie.add(q);
        }
        return sortie;
    }

    /** Le quartier de la même faction qui couvre ENTIÈREMENT cette zone, ou null. */
    public static synchronized Quartier couvrant(Zone zone) {
        assurerCharge();
        for (Quartier q : QUARTIERS.values()) {
            // When several districts qualify, the first in insertion order wins.
            if (q.faction().equalsIgnoreCase(zone.faction()) && q.couvre(zone)) return q;
        }
        return null;
    }

    // ==================================================================
    // Taxe
    // ==================================================================

    /** Le quartier qui contient ce point pour cette faction, ou null. */
    public static synchronized Quartier a(String faction, int x, int z) {
        assurerCharge();
        for (Quartier q : QUARTIERS.values()) {
            if (q.faction().equalsIgnoreCase(faction) && q.contient(x, z)) return q;
        }
        return null;
    }

    /** La taxe du quartier qui couvre toute la zone, ou -1 si aucun ne la couvre. */
    public static int taxePour(Zone zone) {
        // -1 separates "no covering district" from a district whose rate yields 0.
        Quartier q = couvrant(zone);
        return q == null ? -1 : tarif(q, zone.surface());
    }

    /**
     * Ce que ce quartier taxe pour cette surface : taux en centièmes par bloc,
     * arrondi au supérieur, au moins 1. Un taux nul ou négatif ne taxe rien.
     */
    public static int tarif(Quartier q, int surface) {
        if (q.taxeCentiemes() <= 0) return 0;
        // Ceiling division: 150 centièmes on 3 blocks gives (450+99)/100 = 5. 1 centième on 1
        // block rounds 0.01 up to 1.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, (q.taxeCentiemes() * (long) surface + 99) / 100));
    }

    /** Le taux d'un quartier lisible : 5000 centièmes s'annoncent 50,00. */
    public static String lisible(int centiemes) {
        // The French locale prints a decimal comma: 5000 gives "50,00".
        return String.format(java.util.Locale.FRANCE, "%.2f", centiemes / 100.0);
    }

    // ==================================================================
    // Pose et suppression
    // ==================================================================

    /** Suit une faction renommée : ses quartiers passent sous le nouveau nom. */
    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        // Renamed copies are collected first, then swapped in, so the map is not modified while it
        // is iterated.
        List<Quartier> repris = new ArrayList<>();
        for (Quartier q : QUARTIERS.values()) {
            if (q.faction().equalsIgnoreCase(ancien)) {
                repris.add(new Quartier(nouveau, q.nom(), q.x1(), q.z1(), q.x2(), q.z2(), q.taxeCentiemes(), q.contour()));
            }
        }
        QUARTIERS.values().removeIf(q -> q.faction().equalsIgnoreCase(ancien));
        for (Quartier q : repris) {
            QUARTIERS.put(q.cle(), q);
        }
        if (!repris.isEmpty()) sauver();
    }

    public static synchronized void enregistrer(Quartier q) {
        assurerCharge();
        QUARTIERS.put(q.cle(), q);
        sauver();
    }

    public static synchronized boolean supprimer(String faction, String nom) {
        assurerCharge();
        if (QUARTIERS.remove(faction + "/" + nom.toLowerCase(Locale.ROOT)) == null) return false;
        sauver();
        return true;
    }

    /** Un autre quartier dont la boîte chevauche celle du candidat, ou null. */
    public static synchronized Quartier chevauchement(Quartier candidat) {
        assurerCharge();
        for (Quartier q : QUARTIERS.values()) {
            if (q.cle().equals(candidat.cle())) continue;
            // Inclusive bounds, so boxes sharing only an edge line count as overlapping. Only
            // boxes are compared; contours and factions are not considered.
            if (q.x1() <= candidat.x2() && q.x2() >= candidat.x1()
                    && q.z1() <= candidat.z2() && q.z2() >= candidat.z1()) return q;
        }
        return null;
    }

    /**
     * Rewrites the whole file from the map. Every entry is written in the taxe_centiemes form, so
     * the older tax fields vanish after the first save.
     */
    private static void sauver() {
        JsonObject racine = new JsonObject();
        for (Quartier q : QUARTIERS.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("faction", q.faction());
            o.addProperty("nom", q.nom());
            o.addProperty("x1", q.x1());
            o.addProperty("z1", q.z1());
            o.addProperty("x2", q.x2());
            o.addProperty("z2", q.z2());
            o.addProperty("taxe_centiemes", q.taxeCentiemes());
            o.addProperty("contour", q.contour());
            racine.add(q.cle(), o);
        }
        Fichiers.ecrire(FICHIER, racine);
    }
}
