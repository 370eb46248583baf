package fr.almevik.rp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * La renommée : la réputation d'une ville aux yeux d'une bannière.
 *
 * <p>Une valeur par couple (ville, bannière), stockée dès que la valeur bouge de sa base.
 */
public final class Renommee {

    private Renommee() {
    }

    public static final String FICHIER = "renommee.json";

    // ville → (bannière → valeur).
    private static final Map<String, Map<String, Integer>> VALEURS = new LinkedHashMap<>();
    // ville → instant, en ms, où elle est passée au palier de revendication dans sa faction.
    private static final Map<String, Long> EN_DERIVE = new LinkedHashMap<>();
    // Le dernier jour vu : les leçons quotidiennes ne se prennent qu'une fois par jour.
    private static long dernierJour = -1;
    private static boolean charge;

    // --- Lecture ---

    /** La renommée d'une ville aux yeux d'une bannière. 0 si rien n'a bougé. */
    public static synchronized int de(String ville, String banniere) {
        assurerCharge();
        // The banner is looked up under its canonical name when the config knows one, else as
        // given. ajuster stores under the same key, so both must resolve it the same way.
        return VALEURS.getOrDefault(ville, Map.of())
                .getOrDefault(AlmeVikRp.Config.canonique(banniere) == null ? banniere
                        : AlmeVikRp.Config.canonique(banniere), 0);
    }

    /** Toutes les renommées d'une ville — instantané en lecture seule. */
    public static synchronized Map<String, Integer> toutes(String ville) {
        assurerCharge();
        return Map.copyOf(VALEURS.getOrDefault(ville, Map.of()));
    }

    public static Reputation.Palier palier(String ville, String banniere) {
        return Reputation.palier(de(ville, banniere));
    }

    /** Le palier minimal pour demander un rattachement ; Accepté par défaut. */
    public static Reputation.Palier palierRattachement() {
        return palierRegle(AlmeVikRp.Config.RATTACHEMENT_PALIER.get(), Reputation.Palier.ACCEPTE);
    }

    /** Le palier à partir duquel une ville devient revendicable ; Vilipendé par défaut. */
    public static Reputation.Palier palierRevendication() {
        return palierRegle(AlmeVikRp.Config.REVENDICATION_PALIER.get(), Reputation.Palier.VILIPENDE);
    }

    /** Le palier d'un libellé de config ; défaut s'il est vide ou inconnu. */
    private static Reputation.Palier palierRegle(String libelle, Reputation.Palier defaut) {
        try {
            Reputation.Palier p = Reputation.Palier.parLibelle(libelle);
            return p != null ? p : defaut;
        } catch (IllegalStateException e) {
            return defaut; // config pas encore chargée
        }
    }

    /**
     * La ville peut-elle demander son rattachement à cette bannière ? Oui si son palier
     * atteint au moins le palier de rattachement.
     */
    public static boolean peutDemanderRattachement(String ville, String banniere) {
        // Tiers are declared best first, so a lower ordinal is a better standing. With the default
        // Accepté, Aimé and Idolâtré also qualify; Neutre does not.
        return palier(ville, banniere).ordinal() <= palierRattachement().ordinal();
    }

    /** La ville est-elle revendicable par la bannière ? Oui au palier de revendication ou pire. */
    public static boolean estRevendicable(String ville, String banniere) {
        // This checks the other direction: the claim tier and every worse one count. With the
        // default Vilipendé, Ennemi juré counts too.
        return palier(ville, banniere).ordinal() >= palierRevendication().ordinal();
    }

    // --- La dérive ---

    /** Depuis combien de jours réels une ville est en dérive dans sa faction, ou -1. */
    public static synchronized long joursDeDerive(Clan ville) {
        assurerCharge();
        Long depuis = EN_DERIVE.get(ville.id());
        if (depuis == null) {
            return -1;
        }
        // Whole days, rounded down: 36 hours of drift gives 1.
        return (System.currentTimeMillis() - depuis) / 86_400_000L;
    }

    /** Une ville est-elle en dérive depuis au moins le nombre de jours d'abandon configuré ? */
    public static boolean abandonnee(Clan ville) {
        long jours = joursDeDerive(ville);
        // The jours >= 0 test keeps -1 (not drifting) from passing when the configured delay is 0
        // or negative.
        return jours >= 0 && jours >= AlmeVikRp.Config.ABANDON_JOURS.get();
    }

    // --- Écriture ---

    /** Ajuste la renommée d'une ville aux yeux d'une bannière, bornée par la config. */
    public static synchronized void ajuster(String ville, String banniere, int variation) {
        // Returns before loading, so a null or blank banner never creates an entry.
        if (variation == 0 || banniere == null || banniere.isBlank()) {
            return;
        }
        assurerCharge();
        String b = AlmeVikRp.Config.canonique(banniere) == null ? banniere
                : AlmeVikRp.Config.canonique(banniere);

        // This may leave an empty map when the value ends up unchanged below; sauver skips empty
        // maps.
        Map<String, Integer> m = VALEURS.computeIfAbsent(ville, cle -> new LinkedHashMap<>());
        int avant = m.getOrDefault(b, 0);
        int apres = borner(avant + variation);
        // At a bound the value stops moving and nothing is written. With a maximum of 100, adding
        // 5 to 100 saves nothing.
        if (apres == avant) {
            return;
        }
        m.put(b, apres);
        sauver();
    }

    private static int borner(int v) {
        try {
            return Math.max(AlmeVikRp.Config.REPUTATION_MIN.get(),
                    Math.min(AlmeVikRp.Config.REPUTATION_MAX.get(), v));
        } catch (IllegalStateException e) {
            return v;
        }
    }

    // --- Les leçons quotidiennes ---

    /**
     * Une fois par jour : la dîme prélevée et les refus de douane font bouger la renommée
     * de chaque ville, et sa dérive dans sa faction est suivie.
     */
    static synchronized void aChaqueJour(MinecraftServer serveur) {
        assurerCharge();
        long aujourdHui = Economie.aujourdHui();
        // dernierJour lives only in memory and sauver never writes it. It starts at -1, so the
        // first call after a start always runs.
        if (aujourdHui <= dernierJour) {
            return;
        }
        dernierJour = aujourdHui;

        int indolore = AlmeVikRp.Config.DIME_INDOLORE.get();
        int max = AlmeVikRp.Config.HUMEUR_MAX_JOUR.get();
        int refus = AlmeVikRp.Config.RENOMMEE_DOUANE_REFUS.get();
        // Tolerated tithe arrears are three times the painless rate and never below 3. A rate of 5
        // gives 15; 0 gives 3.
        int indulgence = Math.max(1, indolore) * 3; // arriéré de dîme toléré

        for (Clan ville : Clans.tous()) {
            int taux = Dime.taux(ville);
            // Capitals and untaxed towns are not judged on the tithe.
            if (taux > 0 && !Confederation.estCapitale(ville)) {
                // The gap between the painless rate and the actual rate, clamped to ±max. Painless
                // 5, rate 12, max 4: -7 becomes -4.
                int bouge = Math.max(-max, Math.min(max, indolore - taux));
                if (Dime.du(ville.id()) > indulgence) {
                    // The arrears malus is clamped too, so it only bites while bouge is above
                    // -max. Painless 5, rate 7, max 4: -2 becomes -4.
                    bouge = Math.max(-max, bouge - max / 2); // malus supplémentaire pour l'arriéré
                }
                ajuster(ville.id(), ville.faction(), bouge);
            }

            // Douane tenue : chaque bannière refusée (tarif -1), hors la sienne,
            // en veut un peu plus chaque jour à la ville.
            if (refus > 0 && Douanes.tenue(ville.id())) {
                for (var e : Douanes.tarif(ville.id()).parBanniere().entrySet()) {
                    // Only the -1 tariff counts as a refusal. The town's own faction is excluded
                    // regardless of case.
                    if (e.getValue() == -1 && !e.getKey().equalsIgnoreCase(ville.faction())) {
                        ajuster(ville.id(), e.getKey(), -refus);
                    }
                }
            }

            // Drift is followed for every town, taxed or not.
            suivreLaDerive(serveur, ville);
        }
    }

    /**
     * Une ville autre que la capitale, tombée au palier de revendication dans sa faction,
     * entre en dérive : son chef et celui de la faction sont prévenus une fois. Elle en
     * sort dès qu'elle remonte.
     */
    private static void suivreLaDerive(MinecraftServer serveur, Clan ville) {
        String cap = Confederation.capitale(ville.faction());
        // A faction with no known capital puts none of its towns in drift, and the capital itself
        // never drifts.
        boolean sousLePalier = cap != null && !cap.equals(ville.id())
                && estRevendicable(ville.id(), ville.faction());
        if (!sousLePalier) {
            // Save only if the town was actually drifting.
            if (EN_DERIVE.remove(ville.id()) != null) {
                sauver();
            }
            return;
        }
        if (EN_DERIVE.containsKey(ville.id())) {
            // The first timestamp is kept, so both leaders are warned only once per drift.
            return; // le décompte court déjà
        }
        // The drift is recorded and saved before the warnings go out.
        EN_DERIVE.put(ville.id(), System.currentTimeMillis());
        sauver();
        int jours = AlmeVikRp.Config.ABANDON_JOURS.get();
        prevenir(serveur, ville.chef(), ville.nom()
                + " ne se reconnaît plus dans " + ville.faction()
                + ". Si rien ne change d'ici " + jours
                + " jours, tu pourras faire sécession — /clan secession.");
        prevenir(serveur, Confederation.chefDeFaction(ville.faction()), ville.nom()
                + " se détourne de " + ville.faction()
                + ". Tu as " + jours
                + " jours pour redresser la relation — la dîme que tu lui prends en est la première cause."
                + " Passé ce délai, elle pourra partir.");
    }

    private static void prevenir(MinecraftServer serveur, UUID qui, String texte) {
        if (serveur != null && qui != null) {
            Notifications.a(serveur, qui, Notifications.Genre.CLAN, texte);
        }
    }

    // --- Les événements qui l'écrivent ---

    /** Au verdict d'un accord : signer plaît, rompre blesse deux fois plus. */
    public static void surAccord(String ville, String avec, boolean signe) {
        Clan autre = Clans.de(avec);
        if (autre == null) {
            return;
        }
        int pas = AlmeVikRp.Config.RENOMMEE_ACCORD.get();
        // Signing gives +pas and breaking gives -2×pas; with pas 3, that is +3 or -6. The banner
        // is the partner's faction.
        ajuster(ville, autre.faction(), signe ? pas : -2 * pas);
    }

    /** Un chunk de la ville pris par cette bannière fait baisser leur renommée. */
    public static void surPrise(String ville, String banniere) {
        ajuster(ville, banniere, -AlmeVikRp.Config.RENOMMEE_CHUNK_PRIS.get());
    }

    // --- Persistance ---

    private static void assurerCharge() {
        if (!charge) {
            charger();
        }
    }

    public static synchronized void charger() {
        VALEURS.clear();
        EN_DERIVE.clear();
        // This is set before reading, so a read that throws leaves empty maps that assurerCharge
        // does not retry.
        charge = true;
        JsonObject racine = Fichiers.lire(FICHIER);
        JsonObject valeurs = racine.has("villes") && racine.get("villes").isJsonObject()
                ? racine.getAsJsonObject("villes") : new JsonObject();
        for (var e : valeurs.entrySet()) {
            try {
                Map<String, Integer> m = new LinkedHashMap<>();
                for (var x : e.getValue().getAsJsonObject().entrySet()) {
                    // Keys are taken as written, without canonicalization.
                    m.put(x.getKey(), x.getValue().getAsInt());
                }
                VALEURS.put(e.getKey(), m);
            } catch (RuntimeException ignore) {
                // entrée illisible ignorée plutôt que de faire échouer le chargement
            }
        }
        JsonObject derive = racine.has("derive") && racine.get("derive").isJsonObject()
                ? racine.getAsJsonObject("derive") : new JsonObject();
        for (var e : derive.entrySet()) {
            try {
                EN_DERIVE.put(e.getKey(), e.getValue().getAsLong());
            } catch (RuntimeException ignore) {
                // entrée illisible ignorée plutôt que de faire échouer le chargement
            }
        }
    }

    private static synchronized void sauver() {
        JsonObject racine = new JsonObject();
        JsonObject valeurs = new JsonObject();
        VALEURS.forEach((ville, m) -> {
            if (m.isEmpty()) {
                return;
            }
            JsonObject o = new JsonObject();
            m.forEach(o::addProperty);
            valeurs.add(ville, o);
        });
        racine.add("villes", valeurs);
        JsonObject derive = new JsonObject();
        EN_DERIVE.forEach(derive::addProperty);
        racine.add("derive", derive);
        Fichiers.ecrire(FICHIER, racine);
    }

    // --- Cycle de vie des villes ---

    /** Une ville change d'identifiant : sa renommée et sa dérive la suivent. */
    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        // An entry already under nouveau is replaced, not merged.
        Map<String, Integer> m = VALEURS.remove(ancien);
        if (m != null) {
            VALEURS.put(nouveau, m);
        }
        Long d = EN_DERIVE.remove(ancien);
        if (d != null) {
            EN_DERIVE.put(nouveau, d);
        }
        // The file is written once, and only if either map moved.
        if (m != null || d != null) {
            sauver();
        }
    }

    /** Une ville dissoute : sa renommée et son décompte de dérive sont effacés. */
    public static synchronized void dissoudre(String ville) {
        assurerCharge();
        boolean change = VALEURS.remove(ville) != null;
        change |= EN_DERIVE.remove(ville) != null;
        if (change) {
            sauver();
        }
    }
}
