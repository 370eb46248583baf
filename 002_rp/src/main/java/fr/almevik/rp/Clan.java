package fr.almevik.rp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Un clan ou une bande.
 *
 * <p>Le tri se fait au nom, sans rien ajouter au fichier : un <b>clan</b> s'appelle
 * {@code Rangers}, son identifiant <i>est</i> son nom ; une <b>bande</b> s'appelle
 * {@code penitentiaire:Les Chaines} — sa faction, deux points, son nom.
 */
public record Clan(String id,                      // le nom, ou faction:nom pour une bande
                   UUID chef,
                   Set<UUID> officiers,            // peuvent admettre
                   Set<UUID> tresoriers,           // peuvent puiser dans la caisse
                   Set<UUID> membres,
                   Set<Long> territoire,           // chunks revendiqués
                   long fondeLe,
                   long dernierePresence,          // dernier signe de vie d'un membre
                   long tresor,                    // jamais négatif
                   Map<UUID, Long> bannis,         // échéance (epoch ms), 0 = définitif. Un chef n'y figure jamais
                   List<Clan.Annonce> annonces,    // le panneau d'affichage
                   Map<String, Integer> indemnites, // nom du Rang → unités/jour
                   Map<UUID, Long> arrieres,       // ce que le clan leur doit encore
                   boolean journalOuvert,          // tout membre peut lire la caisse
                   int impotAppartenance,
                   int quotaMarchand,
                   Budget budget,                  // null = aucun budget
                   Clan.Regime regime,             // null = pas encore choisi
                   int hauteurMax,
                   int profondeurMin
) {

    /** Sépare la faction du nom dans un identifiant. */
    public static final String SEPARATEUR = ":";

    /** Une annonce du panneau : texte, auteur et date d'écriture. */
    public record Annonce(String texte, String auteur, long ecriteLe) {}

    /** Les rangs, du plus haut au plus bas. */
    public enum Rang {
        /**
         * Declaration order runs highest to lowest and matches the order of the checks in rang().
         */
        CHEF("chef"),
        OFFICIER("officier"),
        TRESORIER("trésorier"),
        MEMBRE("membre"),
        AUCUN("aucun");

        /**
         * This is the display text only. Per-rank pay amounts are keyed by name(), not by this
         * label.
         */
        public final String libelle;

        Rang(String libelle) {
            this.libelle = libelle;
        }
    }

    /** Le régime du clan. */
    public enum Regime {
        DEMOCRATIE("démocratie"),
        AUTOCRATIE("autocratie");

        public final String libelle;

        Regime(String libelle) {
            this.libelle = libelle;
        }

        /** Accepte le nom de l'enum ET le libellé, quelle que soit la casse. */
        public static Regime parNom(String texte) {
            // Returns null both for null input and for any text matching neither form.
            // "DEMOCRATIE", "démocratie" and "Démocratie" all give DEMOCRATIE.
            if (texte == null) return null;
            for (Regime r : values()) {
                if (r.name().equalsIgnoreCase(texte) || r.libelle.equalsIgnoreCase(texte)) return r;
            }
            return null;
        }
    }

    /** Le clan est-il en démocratie ? */
    public boolean estDemocratie() {
        // A null regime, not chosen yet, counts as not a democracy.
        return regime == Regime.DEMOCRATIE;
    }

    // ===== Identifiant : [faction]:[nom] pour une bande, le nom seul pour un clan =====

    /** La faction, ou l'identifiant entier s'il n'a pas de préfixe. */
    public String faction() {
        // Only the first separator counts, so "a:b:c" has faction "a". A plain clan id such as
        // "Rangers" comes back whole.
        int i = id.indexOf(SEPARATEUR);
        return i < 0 ? id : id.substring(0, i);
    }

    /** Le nom sous lequel on l'appelle, PRÉFIXE RETIRÉ. */
    public String nom() {
        int i = id.indexOf(SEPARATEUR);
        // "penitentiaire:Les Chaines" gives "Les Chaines", and "a:b:c" gives "b:c". An id without
        // a separator is its own name.
        return i < 0 ? id : id.substring(i + SEPARATEUR.length());
    }

    /** Une bande porte un préfixe de faction. */
    public boolean estBande() {
        // A separator anywhere in the id makes it a band, so a name typed with ":" in it reads as
        // a band.
        return id.indexOf(SEPARATEUR) >= 0;
    }

    /** Même fiche, autre nom. */
    public Clan renommee(String nouvelId) {
        // Every other field is passed by reference, so the new record shares its sets and maps
        // with this one.
        return new Clan(nouvelId, chef, officiers, tresoriers, membres, territoire, fondeLe,
                dernierePresence, tresor, bannis, annonces, indemnites, arrieres, journalOuvert,
                impotAppartenance, quotaMarchand, budget, regime, hauteurMax, profondeurMin);
    }

    /** La même fiche, sans chef ni membres. */
    public Clan videDeSesMembres() {
        // Territory, treasury, bans, debts and settings stay. Only the chef and the three role
        // sets are cleared.
        return new Clan(id, null, Set.of(), Set.of(), Set.of(), territoire, fondeLe,
                dernierePresence, tresor, bannis, annonces, indemnites, arrieres, journalOuvert,
                impotAppartenance, quotaMarchand, budget, regime, hauteurMax, profondeurMin);
    }

    /** Cette bande-là, sous une autre bannière. Son nom ne bouge pas. */
    public Clan sousBanniere(String faction) {
        // On a plain clan this adds a prefix: "Rangers" under "x" becomes "x:Rangers". On a band,
        // only the part before the first separator changes.
        return new Clan(identifiant(faction, nom()), chef, officiers, tresoriers, membres,
                territoire, fondeLe, dernierePresence, tresor, bannis, annonces, indemnites,
                arrieres, journalOuvert, impotAppartenance, quotaMarchand, budget, regime,
                hauteurMax, profondeurMin);
    }

    /** L'identifiant d'une bande : faction, séparateur, nom. */
    public static String identifiant(String faction, String nom) {
        // Neither part is checked, so a faction containing ":" gives an id that faction() splits
        // at that earlier point.
        return faction + SEPARATEUR + nom;
    }

    /** Un clan sans membre et sans territoire. */
    public static Clan vide(String id) {
        return new Clan(id, null, Set.of(), Set.of(), Set.of(), Set.of(), System.currentTimeMillis(),
                System.currentTimeMillis(), 0L, Map.of(), List.of(), Map.of(), Map.of(),
                false, 0, 0, null, null, 0, 0);
    }

    /** Rang d'un joueur dans le clan. */
    public Rang rang(UUID joueur) {
        // Checks run from the highest rank down. A player in both officiers and tresoriers
        // therefore ranks OFFICIER, and peutPuiser returns false for them.
        if (joueur == null) {
            return Rang.AUCUN;
        }
        if (joueur.equals(chef)) {
            return Rang.CHEF;
        }
        if (officiers.contains(joueur)) {
            return Rang.OFFICIER;
        }
        if (tresoriers.contains(joueur)) {
            return Rang.TRESORIER;
        }
        if (membres.contains(joueur)) {
            return Rang.MEMBRE;
        }
        return Rang.AUCUN;
    }

    /**
     * True for anyone in any role, including an officer or treasurer who is absent from membres.
     */
    public boolean estMembre(UUID joueur) {
        return rang(joueur) != Rang.AUCUN;
    }

    /** Peut admettre : chef et officiers. */
    public boolean peutAdmettre(UUID joueur) {
        Rang r = rang(joueur);
        return r == Rang.CHEF || r == Rang.OFFICIER;
    }

    /** Puise dans la caisse : chef ET trésorier. */
    public boolean peutPuiser(UUID joueur) {
        Rang r = rang(joueur);
        return r == Rang.CHEF || r == Rang.TRESORIER;
    }

    /** Tous les membres, chef inclus (une occurrence chacun). */
    public List<UUID> tousLesMembres() {
        // The order is chef, officers, treasurers, then plain members. The contains checks make
        // this quadratic in clan size.
        ArrayList<UUID> sortie = new ArrayList<>();
        if (chef != null) {
            sortie.add(chef);
        }
        for (UUID o : officiers) {
            if (!sortie.contains(o)) {
                sortie.add(o);
            }
        }
        for (UUID t : tresoriers) {
            if (!sortie.contains(t)) {
                sortie.add(t);
            }
        }
        for (UUID m : membres) {
            if (!sortie.contains(m)) {
                sortie.add(m);
            }
        }
        return Collections.unmodifiableList(sortie);
    }

    // ===== Opérations pures : chaque méthode renvoie un NOUVEAU clan =================

    public Clan avecChef(UUID v) {
        // The new chief is removed from officers only and keeps any treasurer entry, though rang()
        // reports CHEF first. The previous chief keeps whatever sets they were already in.
        LinkedHashSet<UUID> o = new LinkedHashSet<>(officiers);
        o.remove(v);                                       // le chef n'est plus officier s'il l'était
        LinkedHashSet<UUID> m = new LinkedHashSet<>(membres);
        // A null chief is allowed, but Set.copyOf rejects null elements, hence the guard.
        if (v != null) {
            m.add(v);
        }
        // Set.copyOf returns unmodifiable sets with unspecified iteration order, so the
        // LinkedHashSet order is not kept.
        return new Clan(id, v, Set.copyOf(o), tresoriers, Set.copyOf(m), territoire, fondeLe,
                dernierePresence, tresor, bannis, annonces, indemnites, arrieres, journalOuvert,
                impotAppartenance, quotaMarchand, budget, regime, hauteurMax, profondeurMin);
    }

    /**
     * Only membres changes. A null player makes Set.copyOf throw NullPointerException.
     */
    public Clan avecMembre(UUID v) {
        LinkedHashSet<UUID> m = new LinkedHashSet<>(membres);
        m.add(v);
        return new Clan(id, chef, officiers, tresoriers, Set.copyOf(m), territoire, fondeLe,
                dernierePresence, tresor, bannis, annonces, indemnites, arrieres, journalOuvert,
                impotAppartenance, quotaMarchand, budget, regime, hauteurMax, profondeurMin);
    }

    /**
     * A null player throws at v.equals. Removing the chief leaves the clan with chef set to null.
     */
    public Clan sans(UUID v) {
        LinkedHashSet<UUID> o = new LinkedHashSet<>(officiers);
        LinkedHashSet<UUID> t = new LinkedHashSet<>(tresoriers);
        LinkedHashSet<UUID> m = new LinkedHashSet<>(membres);
        o.remove(v);
        t.remove(v);
        m.remove(v);
        UUID nouveauChef = v.equals(chef) ? null : chef;
        return new Clan(id, nouveauChef, Set.copyOf(o), Set.copyOf(t), Set.copyOf(m), territoire, fondeLe,
                dernierePresence, tresor, bannis, annonces, indemnites, arrieres, journalOuvert,
                impotAppartenance, quotaMarchand, budget, regime, hauteurMax, profondeurMin);
    }

    /**
     * Officer status is independent of membres. Promoting adds nobody to membres, and demoting
     * leaves membres as it was.
     */
    public Clan avecOfficier(UUID v, boolean promu) {
        LinkedHashSet<UUID> o = new LinkedHashSet<>(officiers);
        if (promu) {
            o.add(v);
        } else {
            o.remove(v);
        }
        return new Clan(id, chef, Set.copyOf(o), tresoriers, membres, territoire, fondeLe,
                dernierePresence, tresor, bannis, annonces, indemnites, arrieres, journalOuvert,
                impotAppartenance, quotaMarchand, budget, regime, hauteurMax, profondeurMin);
    }

    public Clan avecTresorier(UUID v, boolean nomme) {
        LinkedHashSet<UUID> t = new LinkedHashSet<>(tresoriers);
        if (nomme) {
            t.add(v);
        } else {
            t.remove(v);
        }
        return new Clan(id, chef, officiers, Set.copyOf(t), membres, territoire, fondeLe,
                dernierePresence, tresor, bannis, annonces, indemnites, arrieres, journalOuvert,
                impotAppartenance, quotaMarchand, budget, regime, hauteurMax, profondeurMin);
    }

    /**
     * Claiming a key already held, or releasing one not held, yields an equal clan.
     */
    public Clan avecChunk(long cle, boolean revendique) {
        LinkedHashSet<Long> t = new LinkedHashSet<>(territoire);
        if (revendique) {
            t.add(cle);
        } else {
            t.remove(cle);
        }
        return new Clan(id, chef, officiers, tresoriers, membres, Set.copyOf(t), fondeLe,
                dernierePresence, tresor, bannis, annonces, indemnites, arrieres, journalOuvert,
                impotAppartenance, quotaMarchand, budget, regime, hauteurMax, profondeurMin);
    }

    /**
     * Negative values clamp to zero: with tresor at 50, avecTresor(50 - 80) stores 0 and the 30
     * shortfall goes unreported. The canonical constructor does not clamp, so only this path
     * enforces the rule.
     */
    public Clan avecTresor(long v) {
        return new Clan(id, chef, officiers, tresoriers, membres, territoire, fondeLe,
                dernierePresence, Math.max(0L, v), bannis, annonces, indemnites, arrieres, journalOuvert,
                impotAppartenance, quotaMarchand, budget, regime, hauteurMax, profondeurMin);
    }

    // ===== Bannissements =============================================================
    //
    // Le banni quitte le clan À L'INSTANT.

    /** {@code 0} dans la liste veut dire définitif. */
    public boolean estBanni(UUID joueur) {
        // An expired entry stays in the map until sansBannissementsPerimes drops it, but it no
        // longer counts here.
        Long fin = bannis.get(joueur);
        return fin != null && (fin == 0L || fin > System.currentTimeMillis());
    }

    /** Échéance du bannissement, ou {@code null} s'il ne pèse pas (jamais banni, ou échu). */
    public Long finDuBannissement(UUID joueur) {
        // Returns 0L for a permanent ban, so a caller must not read the result as a date.
        return estBanni(joueur) ? bannis.get(joueur) : null;
    }

    /** Bannit : retire TOUS ses rangs et écrit l'échéance. */
    public Clan avecBanni(UUID joueur, long fin) {
        // A null player throws in sans(). A fin already in the past still strips every role, while
        // estBanni stays false.
        Map<UUID, Long> b = new HashMap<>(bannis);
        b.put(joueur, fin);
        // Banning the chief clears chef, which keeps the rule that no chief appears in bannis.
        Clan retire = sans(joueur);
        return new Clan(retire.id(), retire.chef(), retire.officiers(), retire.tresoriers(),
                retire.membres(), retire.territoire(), retire.fondeLe(), retire.dernierePresence(),
                retire.tresor(), Map.copyOf(b), retire.annonces(), retire.indemnites(),
                retire.arrieres(), retire.journalOuvert(), retire.impotAppartenance(),
                retire.quotaMarchand(), retire.budget(), retire.regime(), retire.hauteurMax(),
                retire.profondeurMin());
    }

    /**
     * Lifts the ban only; the player regains no rank.
     */
    public Clan sansBanni(UUID joueur) {
        Map<UUID, Long> b = new HashMap<>(bannis);
        b.remove(joueur);
        return new Clan(id, chef, officiers, tresoriers, membres, territoire, fondeLe,
                dernierePresence, tresor, Map.copyOf(b), annonces, indemnites, arrieres,
                journalOuvert, impotAppartenance, quotaMarchand, budget, regime, hauteurMax, profondeurMin);
    }

    /** Retire les bannissements échus. */
    public Clan sansBannissementsPerimes() {
        long maintenant = System.currentTimeMillis();
        Map<UUID, Long> b = new HashMap<>();
        for (Map.Entry<UUID, Long> e : bannis.entrySet()) {
            // Permanent bans (0) and those ending after now are kept. A ban ending exactly now
            // counts as expired, matching the strict > in estBanni.
            if (e.getValue() != 0L && e.getValue() <= maintenant) {
                continue;                                  // échu : oublié
            }
            b.put(e.getKey(), e.getValue());
        }
        if (b.size() == bannis.size()) {
            // Returning this lets a caller test with == whether anything was dropped.
            return this;                                   // rien de périmé : même instance
        }
        return new Clan(id, chef, officiers, tresoriers, membres, territoire, fondeLe,
                dernierePresence, tresor, Map.copyOf(b), annonces, indemnites, arrieres,
                journalOuvert, impotAppartenance, quotaMarchand, budget, regime, hauteurMax, profondeurMin);
    }

    /**
     * Remplace le panneau : jamais plus de {@link #ANNONCES_MAX} lignes, plus
     * récentes d'abord.
     */
    public Clan avecAnnonces(List<Annonce> nouvelles) {
        List<Annonce> triees = new ArrayList<>(nouvelles);
        // Newest first. List.sort is stable, so equal timestamps keep their input order. With 25
        // entries, the 5 oldest are dropped.
        triees.sort((a, b) -> Long.compare(b.ecriteLe(), a.ecriteLe()));
        if (triees.size() > ANNONCES_MAX) {
            triees = triees.subList(0, ANNONCES_MAX);
        }
        // List.copyOf rejects null entries and detaches the result from the subList view.
        return new Clan(id, chef, officiers, tresoriers, membres, territoire, fondeLe,
                dernierePresence, tresor, bannis, List.copyOf(triees), indemnites, arrieres,
                journalOuvert, impotAppartenance, quotaMarchand, budget, regime, hauteurMax, profondeurMin);
    }

    /** Nombre d'annonces gardées au panneau. */
    public static final int ANNONCES_MAX = 20;

    /** Barème du jour pour un grade (0 = rien). */
    public int indemnite(Rang rang) {
        // Keyed by the constant name, for example "OFFICIER", so renaming a constant orphans the
        // stored amounts.
        return indemnites.getOrDefault(rang.name(), 0);
    }

    /** Pose ou efface (0) le barème d'un grade. */
    public Clan avecIndemnite(Rang rang, int parJour) {
        Map<String, Integer> m = new HashMap<>(indemnites);
        // Zero or negative erases the entry, so this path never stores a non-positive amount.
        if (parJour <= 0) {
            m.remove(rang.name());
        } else {
            m.put(rang.name(), parJour);
        }
        return new Clan(id, chef, officiers, tresoriers, membres, territoire, fondeLe,
                dernierePresence, tresor, bannis, annonces, Map.copyOf(m), arrieres,
                journalOuvert, impotAppartenance, quotaMarchand, budget, regime, hauteurMax, profondeurMin);
    }

    /** Ce que le clan doit encore à ce membre (0 = soldé). */
    public long arriere(UUID membre) {
        return arrieres.getOrDefault(membre, 0L);
    }

    /** Tout ce que le clan doit en ce moment aux joueurs, entretien exclu. */
    public long arriereTotal() {
        // The upkeep debt lives in this same map under Entretien.ENTRETIEN and is excluded here.
        // Null keys are skipped. The long sum has no overflow guard.
        long t = 0;
        for (Map.Entry<UUID, Long> e : arrieres.entrySet()) {
            if (e.getKey() != null && !e.getKey().equals(Entretien.ENTRETIEN)) {
                t += e.getValue();
            }
        }
        return t;
    }

    /** La dette d'entretien. */
    public long arriereEntretien() {
        return arrieres.getOrDefault(Entretien.ENTRETIEN, 0L);
    }

    /** Pose ce que le clan doit à un membre (0 = soldé, ligne effacée). */
    public Clan avecArriere(UUID membre, long montant) {
        Map<UUID, Long> m = new HashMap<>(arrieres);
        // Zero or negative erases the line, and arriere() then reports 0.
        if (montant <= 0) {
            m.remove(membre);
        } else {
            m.put(membre, montant);
        }
        return new Clan(id, chef, officiers, tresoriers, membres, territoire, fondeLe,
                dernierePresence, tresor, bannis, annonces, indemnites, Map.copyOf(m),
                journalOuvert, impotAppartenance, quotaMarchand, budget, regime, hauteurMax, profondeurMin);
    }

    public Clan avecJournalOuvert(boolean ouvert) {
        return new Clan(id, chef, officiers, tresoriers, membres, territoire, fondeLe,
                dernierePresence, tresor, bannis, annonces, indemnites, arrieres, ouvert,
                impotAppartenance, quotaMarchand, budget, regime, hauteurMax, profondeurMin);
    }

    /** Quota par jour, jamais négatif. */
    public Clan avecQuotaMarchand(int parJour) {
        return new Clan(id, chef, officiers, tresoriers, membres, territoire, fondeLe,
                dernierePresence, tresor, bannis, annonces, indemnites, arrieres, journalOuvert,
                impotAppartenance, Math.max(0, parJour), budget, regime, hauteurMax, profondeurMin);
    }

    /** Fixe la hauteur maximale et la profondeur minimale. */
    public Clan avecLimites(int hauteur, int profondeur) {
        // Stored as given, with no check that hauteur lies above profondeur.
        return new Clan(id, chef, officiers, tresoriers, membres, territoire, fondeLe,
                dernierePresence, tresor, bannis, annonces, indemnites, arrieres, journalOuvert,
                impotAppartenance, quotaMarchand, budget, regime, hauteur, profondeur);
    }

    public Clan avecRegime(Regime r) {
        return new Clan(id, chef, officiers, tresoriers, membres, territoire, fondeLe,
                dernierePresence, tresor, bannis, annonces, indemnites, arrieres, journalOuvert,
                impotAppartenance, quotaMarchand, budget, r, hauteurMax, profondeurMin);
    }

    public Clan avecBudget(Budget b) {
        return new Clan(id, chef, officiers, tresoriers, membres, territoire, fondeLe,
                dernierePresence, tresor, bannis, annonces, indemnites, arrieres, journalOuvert,
                impotAppartenance, quotaMarchand, b, regime, hauteurMax, profondeurMin);
    }

    /** Impôt par jour, jamais négatif. */
    public Clan avecImpotAppartenance(int parJour) {
        return new Clan(id, chef, officiers, tresoriers, membres, territoire, fondeLe,
                dernierePresence, tresor, bannis, annonces, indemnites, arrieres, journalOuvert,
                Math.max(0, parJour), quotaMarchand, budget, regime, hauteurMax, profondeurMin);
    }

    /** Qui peut LIRE le solde de la caisse : ceux qui puisent, ou tout membre si le journal est ouvert. */
    public boolean peutLireLaCaisse(UUID joueur) {
        // Chief and treasurers can read even with the journal closed. Someone outside the clan
        // never can.
        return peutPuiser(joueur) || (journalOuvert && estMembre(joueur));
    }

    /** Rafraîchit la présence récente. */
    public Clan vuMaintenant() {
        // perime() measures its delay from this timestamp.
        return new Clan(id, chef, officiers, tresoriers, membres, territoire, fondeLe,
                System.currentTimeMillis(), tresor, bannis, annonces, indemnites, arrieres, journalOuvert,
                impotAppartenance, quotaMarchand, budget, regime, hauteurMax, profondeurMin);
    }

    /** Abandon de tous les chunks. */
    public Clan sansTerritoire() {
        return new Clan(id, chef, officiers, tresoriers, membres, Set.of(), fondeLe,
                dernierePresence, tresor, bannis, annonces, indemnites, arrieres, journalOuvert,
                impotAppartenance, quotaMarchand, budget, regime, hauteurMax, profondeurMin);
    }

    // ===== Dépérissement ==============================================================

    /**
     * Le clan est à l'abandon si AUCUN de ses membres n'a donné signe de vie depuis
     * {@code joursSansPresence} jours.
     *
     * <p><b>Pas de membre → pas de dépérissement.</b>
     */
    public boolean perime(int joursSansPresence) {
        // A zero or negative threshold disables the check. A clan with no one at all, chief
        // included, never goes stale here.
        if (joursSansPresence <= 0 || tousLesMembres().isEmpty()) {
            return false;
        }
        // The L suffix forces long arithmetic: 30 days is 2 592 000 000 ms, above
        // Integer.MAX_VALUE. Because of the strict >, a clan exactly at the limit is not yet
        // stale.
        long limite = joursSansPresence * 24L * 3600L * 1000L;
        return System.currentTimeMillis() - dernierePresence > limite;
    }

    /** Tous les membres, chaque UUID → son rang. */
    public Map<UUID, Rang> parRang() {
        // LinkedHashMap keeps the tousLesMembres order, chief first.
        Map<UUID, Rang> carte = new LinkedHashMap<>();
        for (UUID u : tousLesMembres()) {
            carte.put(u, rang(u));
        }
        return Collections.unmodifiableMap(carte);
    }

}
