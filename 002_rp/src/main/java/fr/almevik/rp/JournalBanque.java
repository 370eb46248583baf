package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Le livret de la banque : la note, ligne par ligne, des mouvements d'un joueur. Loyers, arriérés, prêts,
 * intérêts, remboursements, saisies, indemnités, amendes s'inscrivent ici.
 *
 * <p>Une pile fixe par joueur : la plus vieille ligne tombe quand la nouvelle arrive, au plus
 * {@code BANQUE_JOURNAL_LIGNES} lignes.</p>
 */
public final class JournalBanque {

    public static final String FICHIER = "banque-journal.json";

    private JournalBanque() {}

    /** Les motifs d'une ligne, rangés par {@code cle} dans le fichier ; une clé inconnue se lit comme LOYER. */
    public enum Motif {
        LOYER("loyer"), ARRIERE("arriere"), PRET("pret"), INTERET("interet"),
        REMBOURSEMENT("remboursement"), SAISIE("saisie"), INDEMNITE("indemnite"), AMENDE("amende");

        public final String cle;

        Motif(String cle) { this.cle = cle; }

        static Motif parCle(String c) {
            for (Motif m : values()) if (m.cle.equals(c)) return m;
            return LOYER;
        }
    }

    /**
     * Une ligne du livret. {@code montant} est signé du point de vue du joueur : négatif quand on lui prend de
     * l'argent, positif quand il entre.
     */
    public record Ligne(long quand, Motif motif, long montant, String note) {}

    private static final Map<UUID, List<Ligne>> COMPTES = new LinkedHashMap<>();

    private static boolean charge = false;

    /** Inscrit une ligne. Une ligne de trop fait tomber la vieille, jusqu'à {@code BANQUE_JOURNAL_LIGNES}. */
    public static synchronized void noter(UUID qui, Motif motif, long montant, String note) {
        if (qui == null) return;
        assurerCharge();
        // The stored list can be the immutable List.of() default, so a fresh copy is built before
        // adding to it.
        var lignes = new ArrayList<>(COMPTES.getOrDefault(qui, List.of()));
        lignes.add(new Ligne(System.currentTimeMillis(), motif, montant, note == null ? "" : note));
        int max = AlmeVikRp.Config.BANQUE_JOURNAL_LIGNES.get();
        while (lignes.size() > max) lignes.remove(0);
        COMPTES.put(qui, lignes);
        // Each new line rewrites the whole file for every player.
        sauver();
    }

    /** Une copie des lignes du joueur, de la plus ancienne à la plus récente. */
    public static synchronized List<Ligne> pour(UUID qui) {
        assurerCharge();
        return new ArrayList<>(COMPTES.getOrDefault(qui, List.of()));
    }

    /**
     * Combien d'argent est entré, combien est sorti — sur les lignes encore au livret. Calculé à la lecture,
     * jamais stocké.
     */
    public static synchronized long[] bilan(UUID qui) {
        long entre = 0, sorti = 0;
        for (Ligne l : pour(qui)) {
            if (l.montant() >= 0) entre += l.montant();
            else sorti += -l.montant();
        }
        return new long[]{entre, sorti};
    }

    private static void assurerCharge() {
        if (!charge) charger();
    }

    public static synchronized void charger() {
        COMPTES.clear();
        // The flag is set before the file is read, so a direct call to charger also counts as the
        // first load.
        charge = true;
        var racine = Fichiers.lire(FICHIER);
        for (var e : racine.entrySet()) {
            try {
                var lignes = new ArrayList<Ligne>();
                for (JsonElement x : e.getValue().getAsJsonArray()) {
                    JsonObject o = x.getAsJsonObject();
                    lignes.add(new Ligne(
                            o.get("quand").getAsLong(),
                            Motif.parCle(o.get("motif").getAsString()),
                            o.get("montant").getAsLong(),
                            o.has("note") ? o.get("note").getAsString() : ""));
                }
                // Players whose array is empty are not kept. A bad UUID key or one malformed line
                // drops that player's whole entry through the catch below.
                if (!lignes.isEmpty()) COMPTES.put(UUID.fromString(e.getKey()), lignes);
            } catch (RuntimeException ignore) {
                // une entrée illisible ne doit pas faire perdre le livret des autres
            }
        }
    }

    private static synchronized void sauver() {
        var racine = new JsonObject();
        COMPTES.forEach((u, lignes) -> {
            var a = new JsonArray();
            for (Ligne l : lignes) {
                var o = new JsonObject();
                o.addProperty("quand", l.quand());
                o.addProperty("motif", l.motif().cle);
                o.addProperty("montant", l.montant());
                o.addProperty("note", l.note());
                a.add(o);
            }
            racine.add(u.toString(), a);
        });
        Fichiers.ecrire(FICHIER, racine);
    }
}
