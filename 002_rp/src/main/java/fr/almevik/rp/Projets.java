package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Les chantiers d'une ville. La ville déclare un chantier, dit ce qu'il demande
 * en matériaux, en main-d'œuvre et en architecte, l'ouvre, et ses citoyens y
 * livrent contre paiement. Les chantiers sont persistés dans {@link #FICHIER}.
 */
public final class Projets {

    /**
     * Static only; never instantiated.
     */
    private Projets() {
    }

    public static final String FICHIER = "projets.json";

    /** Le métier d'un intervenant. */
    public enum Metier {
        MATERIAU("matériaux"),
        MAIN_OEUVRE("main d'œuvre"),
        ARCHITECTE("architecte");

        public final String libelle;

        Metier(String libelle) {
            this.libelle = libelle;
        }

        public static Metier parNom(String t) {
            if (t == null) return null;
            for (Metier m : values()) {
                // Matches either the constant name or the label, ignoring case. Anything else
                // gives null.
                if (m.name().equalsIgnoreCase(t) || m.libelle.equalsIgnoreCase(t)) return m;
            }
            return null;
        }
    }

    /**
     * Un besoin : ce qu'il faut, en quelle quantité, combien l'unité est payée,
     * et combien il en est déjà entré.
     */
    public record Besoin(Metier metier, String quoi, int volume, int prixUnitaire, int fourni) {
        /** Ce qu'il reste à fournir. */
        public int reste() {
            // This clamps to 0 when fourni exceeds volume, which a hand-edited file can cause.
            return Math.max(0, volume - fourni);
        }

        public long cout() {
            // The multiplication is done in long so large needs do not overflow int. For example,
            // 100000 units at 50000 is 5,000,000,000.
            return (long) volume * prixUnitaire;
        }

        public boolean fini() {
            return reste() <= 0;
        }
    }

    /** Ce qu'un citoyen a apporté au chantier, et ce qu'il en a tiré. */
    public record Contribution(UUID qui, String nom, Metier metier, String quoi,
                               int quantite, long paye, long quand) {
    }

    /**
     * Un chantier.
     *
     * @param architecte  l'architecte du chantier, ou {@code null} s'il n'y en a pas
     * @param ouvert      les citoyens peuvent y livrer
     * @param cloture     le chantier est définitivement achevé
     * @param parcelle    la parcelle du chantier ; {@code ""} si aucune
     */
    public record Projet(long id, String ville, String nom, String description,
                         UUID architecte, String nomArchitecte,
                         boolean ouvert, boolean cloture, String parcelle,
                         List<Besoin> besoins, List<Contribution> contributions,
                         long creeLe) {

        /** Le coût du chantier, une fois tout fourni. */
        public long budget() {
            long t = 0;
            for (Besoin b : besoins) t += b.cout();
            return t;
        }

        public long depense() {
            long t = 0;
            for (Contribution c : contributions) t += c.paye();
            return t;
        }

        /**
         * Payments already made are not recomputed when a price changes, so this can go negative.
         * For example, 10 delivered at 5 and paid 50, then repriced to 2, gives a budget of 20 and
         * a reste of -30.
         */
        public long reste() {
            return budget() - depense();
        }

        /** Rien ne manque plus. */
        public boolean acheve() {
            for (Besoin b : besoins) if (!b.fini()) return false;
            // A project with no needs never counts as finished, so it can never be closed and
            // never drops out of ouverts. creer and retirerBesoin both keep at least one need.
            return !besoins.isEmpty();
        }
    }

    /**
     * Insertion order is kept, so listings and the saved file follow creation and load order.
     */
    private static final Map<Long, Projet> PROJETS = new LinkedHashMap<>();
    private static long prochainId = 1;
    private static boolean charge = false;

    public static synchronized Projet parId(long id) {
        assurerCharge();
        return PROJETS.get(id);
    }

    /** Les chantiers d'une ville, en cours comme livrés. */
    public static synchronized List<Projet> deLaVille(String ville) {
        assurerCharge();
        List<Projet> sortie = new ArrayList<>();
        for (Projet p : PROJETS.values()) {
            if (p.ville().equalsIgnoreCase(ville)) sortie.add(p);
        }
        return sortie;
    }

    /** Les chantiers où un apport est encore attendu. */
    public static synchronized List<Projet> ouverts() {
        assurerCharge();
        List<Projet> sortie = new ArrayList<>();
        for (Projet p : PROJETS.values()) {
            if (p.ouvert() && !p.cloture() && !p.acheve()) sortie.add(p);
        }
        return sortie;
    }

    /**
     * Déclare un chantier, encore fermé. Renvoie son identifiant, ou {@code -1}
     * si le nom est vide ou qu'il n'a aucun besoin.
     */
    public static synchronized long creer(String ville, String nom, String description,
                                          UUID architecte, String nomArchitecte, String parcelle,
                                          List<Besoin> besoins) {
        assurerCharge();
        // The town and the architect are stored without any check.
        if (nom == null || nom.isBlank() || besoins == null || besoins.isEmpty()) return -1;
        long id = prochainId++;
        // A new project starts shut, with no contributions. A null description or parcelle becomes
        // "", and the needs list is copied.
        PROJETS.put(id, new Projet(id, ville, nom.trim(), description == null ? "" : description.trim(),
                architecte, nomArchitecte,
                false, false, parcelle == null ? "" : parcelle.trim(),
                List.copyOf(besoins), List.of(),
                System.currentTimeMillis()));
        // Every change rewrites the whole file while the lock is held.
        sauver();
        return id;
    }

    /**
     * Clôt un chantier achevé. Refuse tant qu'un besoin manque : pour abandonner
     * un chantier, on le ferme ({@link #fermer}).
     */
    public static synchronized String cloturer(Clan ville, long id) {
        assurerCharge();
        Projet p = PROJETS.get(id);
        // An unknown id and a project from another town get the same answer. Town ids are compared
        // ignoring case.
        if (p == null || !p.ville().equalsIgnoreCase(ville.id())) return "ce chantier n'est pas le tien";
        if (p.cloture()) return "il est déjà clos";
        if (!p.acheve()) return "il reste des besoins à remplir — pour l'abandonner, ferme-le plutôt";
        // A closed project is also shut to deliveries.
        PROJETS.put(id, new Projet(p.id(), p.ville(), p.nom(), p.description(),
                p.architecte(), p.nomArchitecte(), false, true, p.parcelle(), p.besoins(), p.contributions(), p.creeLe()));
        sauver();
        return null;
    }

    /**
     * Ouvre un chantier aux livraisons. Refuse si la caisse de la ville ne couvre
     * pas ce qu'il reste à payer.
     */
    public static synchronized String ouvrir(Clan ville, long id) {
        assurerCharge();
        Projet p = PROJETS.get(id);
        if (p == null || !p.ville().equalsIgnoreCase(ville.id())) return "ce chantier n'est pas le tien";
        if (p.ouvert()) return "il est déjà ouvert";
        // This compares against what the remaining needs still cost, not what was already paid
        // out on the project.
        long du = resteAPayer(p, p.besoins());
        if (ville.tresor() < du) {
            return "la caisse a " + ville.tresor() + " capsules, le chantier en demande "
                    + du + " — on n'ouvre pas un chantier qu'on ne peut pas payer";
        }
        // Opening always clears cloture, whatever its previous value.
        PROJETS.put(id, new Projet(p.id(), p.ville(), p.nom(), p.description(),
                p.architecte(), p.nomArchitecte(), true, false, p.parcelle(), p.besoins(), p.contributions(), p.creeLe()));
        sauver();
        return null;
    }

    /** Ferme un chantier : il ne reçoit plus rien. */
    public static synchronized String fermer(Clan ville, long id) {
        assurerCharge();
        Projet p = PROJETS.get(id);
        if (p == null || !p.ville().equalsIgnoreCase(ville.id())) return "ce chantier n'est pas le tien";
        // Closing keeps cloture as it is, and succeeds even if the project is already closed.
        PROJETS.put(id, new Projet(p.id(), p.ville(), p.nom(), p.description(),
                p.architecte(), p.nomArchitecte(), false, p.cloture(), p.parcelle(), p.besoins(), p.contributions(), p.creeLe()));
        sauver();
        return null;
    }

    /** Ce que les besoins restants coûtent encore. */
    private static long resteAPayer(Projet p, List<Besoin> besoins) {
        long t = 0;
        for (Besoin b : besoins) t += (long) b.reste() * b.prixUnitaire();
        return t;
    }

    /**
     * Un chantier ouvert ne peut pas demander plus que la caisse ne peut payer.
     * Renvoie {@code null} si c'est encore payable, sinon la raison du refus.
     */
    private static String verifierPayable(Projet p, Clan ville, List<Besoin> besoins) {
        // A closed project commits no money, so any edit to it passes this check.
        if (!p.ouvert()) return null;       // fermé : on ne lui demande rien, il n'engage rien
        // Only what is still owed is checked against the treasury, not the full budget. For
        // example, volume 10 with 4 supplied at price 5 needs 30 capsules, not 50.
        long du = resteAPayer(p, besoins);
        if (ville.tresor() < du) {
            return "la caisse a " + ville.tresor() + " capsules et il resterait "
                    + du + " à payer — ferme le chantier, ou renfloue";
        }
        return null;
    }

    /**
     * Modifie un besoin. On ne descend jamais sous ce qui est déjà fourni.
     */
    public static synchronized String modifierBesoin(Clan ville, long id, int index, int volume, int prix) {
        assurerCharge();
        Projet p = PROJETS.get(id);
        if (p == null || !p.ville().equalsIgnoreCase(ville.id())) return "ce chantier n'est pas le tien";
        if (index < 0 || index >= p.besoins().size()) return "cette ligne n'existe pas";
        Besoin b = p.besoins().get(index);
        // This is checked before the positivity test. With nothing supplied yet, a volume of 0
        // gets the second message instead.
        if (volume < b.fourni()) {
            return b.fourni() + " unité(s) ont déjà été livrées : on ne descend pas en dessous";
        }
        if (volume <= 0 || prix < 0) return "volume et prix doivent rester positifs";
        List<Besoin> besoins = new ArrayList<>(p.besoins());
        // Only volume and price change; metier, quoi and fourni are kept.
        besoins.set(index, new Besoin(b.metier(), b.quoi(), volume, prix, b.fourni()));
        String refus = verifierPayable(p, ville, besoins);
        if (refus != null) return refus;
        PROJETS.put(id, avecBesoins(p, besoins));
        sauver();
        return null;
    }

    /** Ajoute un besoin, encore rien de fourni, à un chantier déjà déclaré. */
    public static synchronized String ajouterBesoin(Clan ville, long id, Besoin neuf) {
        assurerCharge();
        Projet p = PROJETS.get(id);
        if (p == null || !p.ville().equalsIgnoreCase(ville.id())) return "ce chantier n'est pas le tien";
        if (neuf == null || neuf.metier() == null || neuf.quoi().isBlank()
                || neuf.volume() <= 0 || neuf.prixUnitaire() < 0) {
            return "besoin illisible";
        }
        List<Besoin> besoins = new ArrayList<>(p.besoins());
        // fourni is forced to 0, whatever the incoming need carries.
        besoins.add(new Besoin(neuf.metier(), neuf.quoi(), neuf.volume(), neuf.prixUnitaire(), 0));
        String refus = verifierPayable(p, ville, besoins);
        if (refus != null) return refus;
        PROJETS.put(id, avecBesoins(p, besoins));
        sauver();
        return null;
    }

    /**
     * Retire une ligne, seulement si rien n'a été livré dessus ; sinon, on la
     * clôt en ramenant son volume au fourni. Un projet garde au moins un besoin.
     */
    public static synchronized String retirerBesoin(Clan ville, long id, int index) {
        assurerCharge();
        Projet p = PROJETS.get(id);
        if (p == null || !p.ville().equalsIgnoreCase(ville.id())) return "ce chantier n'est pas le tien";
        if (index < 0 || index >= p.besoins().size()) return "cette ligne n'existe pas";
        // A line that has received deliveries is never removed. Lowering its volume to fourni
        // through modifierBesoin makes it finished instead.
        if (p.besoins().get(index).fourni() > 0) {
            return "on a déjà livré sur cette ligne : elle ne s'efface plus. "
                    + "Ramène son volume à ce qui est fourni pour la clore";
        }
        List<Besoin> besoins = new ArrayList<>(p.besoins());
        besoins.remove(index);
        // The check runs after the removal, so removing the only line of a project is refused and
        // nothing is saved.
        if (besoins.isEmpty()) return "un projet sans besoin n'est pas un projet";
        PROJETS.put(id, avecBesoins(p, besoins));
        sauver();
        return null;
    }

    private static Projet avecBesoins(Projet p, List<Besoin> besoins) {
        return new Projet(p.id(), p.ville(), p.nom(), p.description(), p.architecte(), p.nomArchitecte(),
                p.ouvert(), p.cloture(), p.parcelle(), List.copyOf(besoins), p.contributions(), p.creeLe());
    }

    /**
     * Inscrit un apport et renvoie ce qu'il rapporte en capsules ({@code -1} s'il
     * ne peut pas entrer).
     *
     * <p>On ne paie que ce qui manque encore au besoin.
     */
    public static synchronized long noterLivraison(long id, int indexBesoin, UUID qui, String nom, int quantite) {
        assurerCharge();
        Projet p = PROJETS.get(id);
        // Only open projects accept deliveries, and cloturer always clears ouvert. The town is not
        // checked here; only the id and the need index are.
        if (p == null || !p.ouvert()) return -1;
        if (indexBesoin < 0 || indexBesoin >= p.besoins().size() || quantite <= 0) return -1;
        Besoin b = p.besoins().get(indexBesoin);
        // Deliveries beyond what is missing are neither recorded nor paid. Delivering 8 when 3
        // remain at price 5 records 3 units and returns 15.
        int reel = Math.min(quantite, b.reste());
        // A need that is already full refuses the delivery with -1 and writes nothing.
        if (reel <= 0) return -1;
        long paye = (long) reel * b.prixUnitaire();

        List<Besoin> besoins = new ArrayList<>(p.besoins());
        besoins.set(indexBesoin, new Besoin(b.metier(), b.quoi(), b.volume(), b.prixUnitaire(), b.fourni() + reel));

        List<Contribution> contribs = new ArrayList<>(p.contributions());
        contribs.add(new Contribution(qui, nom, b.metier(), b.quoi(), reel, paye, System.currentTimeMillis()));

        PROJETS.put(id, new Projet(p.id(), p.ville(), p.nom(), p.description(),
                p.architecte(), p.nomArchitecte(), p.ouvert(), p.cloture(), p.parcelle(),
                List.copyOf(besoins), List.copyOf(contribs), p.creeLe()));
        sauver();
        return paye;
    }

    /**
     * Met à jour la ville d'un chantier lorsque la ville est renommée.
     */
    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        boolean change = false;
        // setValue on the entry avoids changing the map's structure while iterating over it.
        for (Map.Entry<Long, Projet> e : PROJETS.entrySet()) {
            Projet p = e.getValue();
            if (p.ville().equalsIgnoreCase(ancien)) {
                // The old name is matched ignoring case. The new name is stored exactly as given.
                e.setValue(new Projet(p.id(), nouveau, p.nom(), p.description(),
                        p.architecte(), p.nomArchitecte(), p.ouvert(), p.cloture(), p.parcelle(), p.besoins(), p.contributions(), p.creeLe()));
                change = true;
            }
        }
        if (change) {
            sauver();
        }
    }

    /**
     * Convertit un paiement de chantier en réputation auprès de la faction, et
     * en retire la moitié (au moins 1) aux factions rivales — ou, si la faction
     * est infamante, à toutes les autres factions.
     */
    public static void payerEnReputation(ServerPlayer joueur, String faction, long paye) {
        int parCapsule = AlmeVikRp.Config.TRAVAUX_REPUTATION.get();
        // A zero or negative rate in the configuration turns the conversion off completely.
        if (parCapsule <= 0 || paye <= 0) return;
        // Reputation is one point per parCapsule capsules, rounded down. For example, 250 paid at
        // 10 per point gives 25, and perte is then 12. A gain of 1 still costs 1 point elsewhere.
        int gain = (int) Math.min(Integer.MAX_VALUE, paye / parCapsule);
        if (gain <= 0) return;

        Reputation.ajuster(joueur, faction, gain);
        boolean infamante = AlmeVikRp.Config.TRAVAUX_INFAMANTS.get().stream()
                .anyMatch(f -> f.equalsIgnoreCase(faction));
        int perte = Math.max(1, gain / 2);
        if (infamante) {
            for (String autre : AlmeVikRp.Config.FACTIONS.get()) {
                if (!autre.equalsIgnoreCase(faction)) Reputation.ajuster(joueur, autre, -perte);
            }
        } else {
            for (String rivale : Reputation.rivales(faction)) Reputation.ajuster(joueur, rivale, -perte);
        }
    }

    // ---------------------------------------------------------------------------
    // Persistance
    // ---------------------------------------------------------------------------

    private static void assurerCharge() {
        // Loading is lazy. Every public entry point goes through here under the class lock, and
        // charger sets charge even when the file is empty.
        if (!charge) charger();
    }

    public static synchronized void charger() {
        // Reloading discards everything in memory and restarts the id counter before reading the
        // file.
        PROJETS.clear();
        prochainId = 1;
        JsonObject racine = Fichiers.lire(FICHIER);
        // A missing or malformed file gives an empty store that is still marked as loaded, so it
        // is not read again on every call.
        if (!racine.has("projets") || !racine.get("projets").isJsonArray()) {
            charge = true;
            return;
        }
        for (JsonElement e : racine.getAsJsonArray("projets")) {
            try {
                JsonObject o = e.getAsJsonObject();
                long id = o.get("id").getAsLong();
                List<Besoin> besoins = new ArrayList<>();
                for (JsonElement x : o.getAsJsonArray("besoins")) {
                    JsonObject b = x.getAsJsonObject();
                    besoins.add(new Besoin(Metier.parNom(b.get("metier").getAsString()),
                            b.get("quoi").getAsString(), b.get("volume").getAsInt(),
                            b.get("prix").getAsInt(),
                            b.has("fourni") ? b.get("fourni").getAsInt() : 0));
                }
                List<Contribution> contribs = new ArrayList<>();
                if (o.has("contributions")) {
                    for (JsonElement x : o.getAsJsonArray("contributions")) {
                        JsonObject c = x.getAsJsonObject();
                        contribs.add(new Contribution(UUID.fromString(c.get("qui").getAsString()),
                                c.get("nom").getAsString(), Metier.parNom(c.get("metier").getAsString()),
                                c.get("quoi").getAsString(), c.get("quantite").getAsInt(),
                                c.get("paye").getAsLong(), c.get("quand").getAsLong()));
                    }
                }
                PROJETS.put(id, new Projet(id, o.get("ville").getAsString(), o.get("nom").getAsString(),
                        o.has("description") ? o.get("description").getAsString() : "",
                        o.has("architecte") ? UUID.fromString(o.get("architecte").getAsString()) : null,
                        o.has("nom_architecte") ? o.get("nom_architecte").getAsString() : "",
                        o.get("ouvert").getAsBoolean(),
                        o.has("cloture") && o.get("cloture").getAsBoolean(),
                        o.has("parcelle") ? o.get("parcelle").getAsString() : "",
                        List.copyOf(besoins), List.copyOf(contribs),
                        o.get("cree_le").getAsLong()));
                // Loaded ids are kept as they are. The next id is always one past the largest one
                // read, even if there are gaps.
                prochainId = Math.max(prochainId, id + 1);
            } catch (RuntimeException ex) {
                AlmeVikRp.LOG.warn("projet illisible — ignoré : {}", ex.toString());
            }
        }
        charge = true;
    }

    private static synchronized void sauver() {
        JsonObject racine = new JsonObject();
        JsonArray liste = new JsonArray();
        for (Projet p : PROJETS.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", p.id());
            o.addProperty("ville", p.ville());
            o.addProperty("nom", p.nom());
            o.addProperty("description", p.description());
            if (p.architecte() != null) o.addProperty("architecte", p.architecte().toString());
            o.addProperty("nom_architecte", p.nomArchitecte());
            o.addProperty("ouvert", p.ouvert());
            o.addProperty("cloture", p.cloture());
            o.addProperty("parcelle", p.parcelle());
            o.addProperty("cree_le", p.creeLe());
            // budget and depense are written for readers of the file only. charger never reads
            // them back and recomputes both from needs and contributions.
            o.addProperty("budget", p.budget());
            o.addProperty("depense", p.depense());

            JsonArray bs = new JsonArray();
            for (Besoin b : p.besoins()) {
                JsonObject x = new JsonObject();
                x.addProperty("metier", b.metier().name());
                x.addProperty("quoi", b.quoi());
                x.addProperty("volume", b.volume());
                x.addProperty("prix", b.prixUnitaire());
                x.addProperty("fourni", b.fourni());
                bs.add(x);
            }
            o.add("besoins", bs);

            JsonArray cs = new JsonArray();
            for (Contribution c : p.contributions()) {
                JsonObject x = new JsonObject();
                x.addProperty("qui", c.qui().toString());
                x.addProperty("nom", c.nom());
                x.addProperty("metier", c.metier().name());
                x.addProperty("quoi", c.quoi());
                x.addProperty("quantite", c.quantite());
                x.addProperty("paye", c.paye());
                x.addProperty("quand", c.quand());
                cs.add(x);
            }
            o.add("contributions", cs);

            liste.add(o);
        }

        racine.add("projets", liste);
        Fichiers.ecrire(FICHIER, racine);
    }
}
