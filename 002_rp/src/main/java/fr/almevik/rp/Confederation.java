package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.almevik.rp.AlmeVikRp.Config;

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
 * La maîtrise de chaque bannière — son gouvernement par les bandes.
 *
 * <p>La maîtrise se prend de deux façons : par un scrutin, où chaque bande porte une
 * voix, ou par un défi, qui passe par la force (des chunks pris net avant l'échéance).
 * La bande qui tient la maîtrise écrit le code de la bannière, que les autres bandes
 * signent, et déclare les ruptures de ce code.</p>
 *
 * <p>Une bannière protégée a aussi une capitale : la ville dont le chef parle au nom
 * de la faction.</p>
 *
 * <p>État synchronisé, enregistré dans un fichier JSON via {@link Fichiers}.</p>
 */
@EventBusSubscriber(modid = "almevik")
public final class Confederation {

    private Confederation() {}

    /** Faction hors rang : elle n'a ni capitale désignée d'office ni maîtrise. */
    public static boolean sansRang(String faction) {
        // Names are compared case-insensitively.
        for (String f : Config.FACTIONS_SANS_RANG.get()) {
            if (f.equalsIgnoreCase(faction)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cette bannière a-t-elle une maîtrise à disputer ? Seulement si elle est confédérée
     * et listée parmi les factions à maîtrise de la configuration.
     */
    public static boolean aMaitrise(String faction) {
        // This is checked before the config, so a banner that is not confederated has no maîtrise
        // even when it is listed.
        if (!Clans.confederee(faction)) {
            return false;
        }
        try {
            // The config value throws IllegalStateException when it cannot be read yet. The
            // faction then counts as having no maîtrise.
            return Config.FACTIONS_A_MAITRISE.get().stream().anyMatch(f -> f.equalsIgnoreCase(faction));
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * @param maitre       id de la bande qui tient la maîtrise (null = vacante)
     * @param maitreDepuis quand (ms) — le délai de contestation en découle
     * @param scrutin      vote en cours, null sinon
     * @param defi         défi en cours, null sinon
     * @param code         le code de la bannière (voir {@link Code})
     * @param capitale     id de la bande dont la ville est la capitale ; null sans capitale (défaut)
     */
    public record Etat(String maitre, long maitreDepuis, Scrutin scrutin, Defi defi, Code code, String capitale) {
        /**
         * The code is an empty Code rather than null, so callers can read code() without a null
         * check.
         */
        public static Etat vide() {
            return new Etat(null, 0L, null, null, Code.vide(), null);
        }

        /**
         * Passing null removes the capital.
         */
        public Etat avecCapitale(String c) {
            return new Etat(maitre, maitreDepuis, scrutin, defi, code, c);
        }
    }

    /**
     * Le code d'une bannière — son ordre intérieur : des articles écrits par la bande
     * qui tient la maîtrise, les bandes qui l'ont signé, et les ruptures constatées.
     */
    public record Code(
            String auteur,
            long ecritLe,
            List<String> articles,
            // bande → signée le
            Map<String, Long> signataires,
            /* Les plus récentes d'abord, bornées à RUPTURES_MAX. */
            List<Rupture> ruptures) {

        public static final int RUPTURES_MAX = 60;

        public static Code vide() {
            return new Code(null, 0L, List.of(), Map.of(), List.of());
        }

        /**
         * Signing again overwrites the date. Withdrawing a band that never signed leaves the map
         * unchanged. The map handed back is immutable.
         */
        public Code avecSignature(String bande, boolean signe) {
            LinkedHashMap<String, Long> s = new LinkedHashMap<>(signataires);
            if (signe) {
                s.put(bande, System.currentTimeMillis());
            } else {
                s.remove(bande);
            }
            return new Code(auteur, ecritLe, articles, Map.copyOf(s), ruptures);
        }

        /** Ajoute une rupture en tête ; les plus anciennes au-delà de la borne sont oubliées. */
        public Code avecRupture(Rupture r) {
            ArrayList<Rupture> l = new ArrayList<>(ruptures);
            l.add(0, r);
            while (l.size() > RUPTURES_MAX) {
                l.remove(l.size() - 1);
            }
            return new Code(auteur, ecritLe, articles, signataires, List.copyOf(l));
        }
    }

    /** Une rupture constatée : la bande, l'article enfreint, le motif, qui l'a déclarée et quand. */
    public record Rupture(String bande, int article, String motif, String parQui, long quand) {}

    /**
     * Vote : chaque bande y porte une voix — celle de son chef.
     */
    public record Scrutin(long ouvertLe, long clotLe, /* bande votante → bande désignée */ Map<String, String> voix) {
        /**
         * A band voting again replaces its earlier choice, so each band holds one voice.
         */
        public Scrutin avecVoix(String bande, String pour) {
            LinkedHashMap<String, String> v = new LinkedHashMap<>(voix);
            v.put(bande, pour);
            return new Scrutin(ouvertLe, clotLe, Map.copyOf(v));
        }
    }

    /**
     * Défi par le territoire : le challenger doit avoir pris assez de chunks net avant
     * l'échéance pour emporter la maîtrise.
     */
    public record Defi(String challenger, long ouvertLe, long clotLe, /* chunks pris par le challenger */ int pris,
            /* chunks repris par l'autre camp */ int repris) {
        /**
         * This is negative when the other side retook more than the challenger took.
         */
        public int net() {
            return pris - repris;
        }

        public Defi avecPrise(boolean parLeChallenger) {
            return parLeChallenger
                    ? new Defi(challenger, ouvertLe, clotLe, pris + 1, repris)
                    : new Defi(challenger, ouvertLe, clotLe, pris, repris + 1);
        }
    }

    public static final String FICHIER = "confederation.json";
    private static final int PERIODE = 60;

    /**
     * Insertion order is kept, so factions are saved in the order they were loaded or first
     * written.
     */
    private static final Map<String, Etat> ETATS = new LinkedHashMap<>();
    private static boolean charge = false;
    private static int ticks = 0;

    /**
     * This replaces all in-memory state with the file's contents and skips entries that are not
     * objects. It marks the state loaded even when the file yields nothing, so the file is not
     * re-read on every access.
     */
    public static synchronized void charger() {
        ETATS.clear();
        JsonObject racine = Fichiers.lire(FICHIER);
        for (Map.Entry<String, JsonElement> e : racine.entrySet()) {
            if (!e.getValue().isJsonObject()) {
                continue;
            }
            try {
                // A malformed entry throws here and is logged and dropped. The next save rewrites
                // the file from memory, so the dropped entry is not written back.
                ETATS.put(e.getKey(), lire(e.getValue().getAsJsonObject()));
            } catch (RuntimeException ex) {
                AlmeVikRp.LOG.warn("confédération {} illisible — ignorée : {}", e.getKey(), ex.toString());
            }
        }
        charge = true;
    }

    /**
     * Loads lazily on first access. Its callers, de and poser, are static synchronized, so the
     * class lock is held here.
     */
    private static void assurerCharge() {
        if (!charge) {
            charger();
        }
    }

    /**
     * Reads and writes both key on the canonical name when Config.canonique gives one, and on the
     * name as passed otherwise, so both reach the same entry.
     */
    public static synchronized Etat de(String faction) {
        assurerCharge();
        String c = Config.canonique(faction);
        // An unknown faction gets a fresh empty state, which is stored only once poser writes it.
        return ETATS.getOrDefault(c != null ? c : faction, Etat.vide());
    }

    private static synchronized void poser(String faction, Etat etat) {
        assurerCharge();
        String c = Config.canonique(faction);
        ETATS.put(c != null ? c : faction, etat);
        // Every change rewrites the whole file at once.
        sauver();
    }

    // ---------------------------------------------- la capitale (le noyau politique) ----

    /**
     * La capitale d'une bannière — {@code null} tant qu'il n'y en a pas.
     *
     * <p>Vérifié contre le registre : une ville qui n'existe plus ne désigne personne.</p>
     */
    public static String capitale(String faction) {
        // The stored id is kept, but it reads as null while the town is missing from the registry.
        String c = de(faction).capitale();
        return c != null && Clans.de(c) != null ? c : null;
    }

    public static boolean estCapitale(Clan clan) {
        return clan != null && clan.id().equals(capitale(clan.faction()));
    }

    /**
     * Désigne la capitale — réservé aux bannières protégées.
     *
     * @return null en cas de succès, sinon la raison du refus
     */
    public static synchronized String designerCapitale(MinecraftServer serveur, String faction, String ville) {
        if (!Sanctuaires.protegee(faction)) {
            return faction + " n'a pas de capitale : vivre du pillage, c'est habiter une maison sans serrure";
        }
        Clan c = Clans.de(ville);
        if (c == null || !c.faction().equalsIgnoreCase(faction)) {
            return "cette ville n'est pas sous la bannière " + faction;
        }
        /* Pas de changement de capitale pendant une guerre où la faction est engagée. */
        if (Guerres.enCours() && Guerres.belligerante(faction)) {
            return "pas pendant la guerre — on ne déplace pas son noyau imprenable pendant qu'on l'attaque";
        }
        // This stores the registry id of the town found, not the string passed in.
        poser(faction, de(faction).avecCapitale(c.id()));
        annoncer(serveur, faction, Component.literal(c.nom() + " est la capitale de " + faction + ".")
                .withStyle(ChatFormatting.GOLD));
        JournalClan.noter(c.id(), "—", "faction", JournalClan.Categorie.TERRITOIRE, "désignée capitale", 0);
        return null;
    }

    /** Dépose la capitale d'une faction, s'il y en a une. */
    static synchronized void sansCapitale(String faction) {
        if (capitale(faction) == null) {
            return;
        }
        poser(faction, de(faction).avecCapitale(null));
        AlmeVikRp.LOG.info("capitale déposée (ville morte) : {}", faction);
    }

    /**
     * L'homme qui parle au nom de la bannière : le chef du clan capital.
     *
     * <p>null tant qu'il n'y a pas de capitale.</p>
     */
    public static java.util.UUID chefDeFaction(String faction) {
        String c = capitale(faction);
        Clan clan = c != null ? Clans.de(c) : null;
        return clan != null ? clan.chef() : null;
    }

    /**
     * La bande qui tient la maîtrise de la bannière.
     *
     * <p>null si elle n'existe plus, ou si elle n'a plus ni territoire ni membre actif.</p>
     */
    public static String maitre(String faction) {
        String m = de(faction).maitre();
        if (m == null) {
            return null;
        }
        Clan c = Clans.de(m);
        // The stored master id is kept; only this reading turns null.
        return c == null || (c.territoire().isEmpty() && Clans.membresActifs(c) == 0) ? null : m;
    }

    /**
     * La maîtrise peut-elle déjà être contestée ? Il faut que le maître la tienne depuis
     * le nombre de jours configuré.
     *
     * @return null si l'on peut contester, sinon le motif.
     */
    public static String contestable(String faction) {
        Etat e = de(faction);
        if (e.maitre() == null) {
            return null; // rien à défaire
        }
        // Computed in long. With 7 days this is 7 × 24 × 3 600 000 = 604 800 000 ms.
        long delai = (long) Config.MAITRISE_CONTESTATION_JOURS.get() * 24L * 3600_000L;
        long depuis = System.currentTimeMillis() - e.maitreDepuis();
        if (depuis < delai) {
            // Integer division plus one rounds up to whole days. With 30 hours left, 30/24 = 1,
            // plus 1, gives "2 jour(s)". With 5 hours left it gives "1 jour(s)".
            long joursRestants = (delai - depuis) / 86_400_000L + 1;
            return "le maître tient depuis moins de " + Config.MAITRISE_CONTESTATION_JOURS.get()
                    + " jours — encore " + joursRestants + " jour(s)";
        }
        return null;
    }

    public static boolean estMaitre(Clan clan) {
        return clan != null && clan.id().equals(maitre(clan.faction()));
    }

    /** Installe une bande comme maître, clôt scrutin et défi, et l'annonce. */
    public static synchronized void installer(
            MinecraftServer serveur, String faction, String bande, String comment) {
        Etat e = de(faction);
        // The new master's date is now, so the contestation delay starts over. The code and the
        // capital carry over, while the vote and the challenge end.
        poser(faction, new Etat(bande, System.currentTimeMillis(), null, null, e.code(), e.capitale()));
        Clan c = Clans.de(bande);
        String nom = c != null ? c.nom() : bande;
        annoncer(
                serveur,
                faction,
                Component.literal(nom + " tient désormais la maîtrise de " + faction + " — " + comment + ".")
                        .withStyle(ChatFormatting.GOLD));
        JournalClan.noter(bande, "—", "confédération", JournalClan.Categorie.MEMBRES, "maîtrise prise : " + comment, 0);
    }

    // ---------------------------------------------------------------- le scrutin

    /** Ouvre le vote. Null = ouvert, sinon le motif du refus. */
    public static synchronized String ouvrirScrutin(MinecraftServer serveur, String faction) {
        if (!aMaitrise(faction)) {
            return faction + " n'a pas de maîtrise à disputer";
        }
        Etat e = de(faction);
        if (e.scrutin() != null) {
            return "un scrutin est déjà ouvert";
        }
        if (e.defi() != null) {
            return "un défi est en cours — on ne vote pas pendant qu'on se bat";
        }
        List<Clan> bandes = Clans.tousDe(faction);
        // A vote needs a choice, so fewer than two bands is refused.
        if (bandes.size() < 2) {
            return "il faut au moins deux bandes pour voter";
        }

        long jours = Config.SCRUTIN_JOURS.get();
        long maintenant = System.currentTimeMillis();
        poser(faction, new Etat(
                        e.maitre(), e.maitreDepuis(),
                        new Scrutin(maintenant, maintenant + jours * 24L * 3600_000L, Map.of()),
                        null, e.code(), e.capitale()));
        annoncer(
                serveur,
                faction,
                Component.literal("Un scrutin s'ouvre chez " + faction
                                + " : chaque bande a une voix, portée par son chef. " + jours + " jour(s).")
                        .withStyle(ChatFormatting.GOLD));
        return null;
    }

    /** Le chef d'une bande vote pour une bande de la même bannière. */
    public static synchronized String voter(Clan bande, java.util.UUID qui, String pour) {
        Etat e = de(bande.faction());
        if (e.scrutin() == null) {
            return "aucun scrutin en cours";
        }
        /* Le vote d'une bande, c'est le vote de son chef. */
        if (!qui.equals(bande.chef())) {
            return "seul le chef porte la voix de sa bande";
        }
        Clan cible = Clans.de(pour);
        if (cible == null || !cible.faction().equalsIgnoreCase(bande.faction())) {
            return "cette bande n'existe pas sous cette bannière";
        }
        poser(
                bande.faction(),
                new Etat(
                        e.maitre(), e.maitreDepuis(), e.scrutin().avecVoix(bande.id(), cible.id()), e.defi(), e.code(), e.capitale()));
        return null;
    }

    /** Dépouille le scrutin. Sans majorité, la bande en place tient la maîtrise. */
    public static synchronized void clore(MinecraftServer serveur, String faction) {
        Etat e = de(faction);
        if (e.scrutin() == null) {
            return;
        }
        Map<String, Integer> comptes = new LinkedHashMap<>();
        for (String pour : e.scrutin().voix().values()) {
            comptes.merge(pour, 1, Integer::sum);
        }

        String gagnant = null;
        // Starting below one makes the first band counted the provisional winner, since every
        // count is at least 1.
        int meilleur = -1;
        boolean partage = false;
        for (Map.Entry<String, Integer> c : comptes.entrySet()) {
            // A strictly greater count resets the tie flag and an equal count sets it, so only a
            // unique top count wins, whatever the iteration order. Votes A=2, B=2, C=3 elect C.
            // Votes A=3, B=2, C=3 are a tie, and nobody is installed.
            if (c.getValue() > meilleur) {
                meilleur = c.getValue();
                gagnant = c.getKey();
                partage = false;
            } else if (c.getValue() == meilleur) {
                partage = true;
            }
        }

        if (gagnant != null && !partage) {
            installer(serveur, faction, gagnant, "élue par les bandes (" + meilleur + " voix)");
            return;
        }

        /* Égalité ou aucune voix : le maître en place reste ; s'il n'y en a pas, la
           première bande de la bannière le devient. */
        String tenant = maitre(faction);
        if (tenant == null) {
            List<Clan> bandes = Clans.tousDe(faction);
            tenant = bandes.isEmpty() ? null : bandes.get(0).id();
        }
        // Setting both vote and challenge to null closes the vote. maitreDepuis is carried over
        // unchanged.
        poser(faction, new Etat(tenant, e.maitreDepuis(), null, null, e.code(), e.capitale()));
        annoncer(serveur, faction, Component.literal("Scrutin sans majorité : rien ne change chez " + faction + ".")
                .withStyle(ChatFormatting.GRAY));
    }

    // --------------------------------------------------------------------- le défi

    /**
     * Une bande de la bannière défie le maître.
     *
     * <p>Il faut tenir un territoire minimal pour défier ; le défi dure le nombre de jours
     * configuré.</p>
     *
     * @return null si le défi est lancé, sinon le motif du refus.
     */
    public static synchronized String defier(MinecraftServer serveur, Clan bande) {
        String faction = bande.faction();
        if (!aMaitrise(faction)) {
            return faction + " n'a pas de maîtrise à disputer";
        }
        Etat e = de(faction);
        if (e.defi() != null) {
            return "un défi est déjà en cours";
        }
        if (e.scrutin() != null) {
            return "un scrutin est ouvert — on ne se bat pas pendant qu'on vote";
        }

        // Il faut un maître à défier, et ce ne peut être soi-même.
        String tenant = maitre(faction);
        if (tenant == null) {
            return "personne ne tient la maîtrise : il n'y a rien à contester";
        }
        if (tenant.equals(bande.id())) {
            return "on ne se défie pas soi-même";
        }

        // Le territoire minimal du challenger.
        int minimum = Config.DEFI_TERRITOIRE_MIN.get();
        if (bande.territoire().size() < minimum) {
            return "il faut tenir au moins " + minimum + " chunk(s) pour prétendre à la maîtrise";
        }

        long jours = Config.DEFI_JOURS.get();
        long maintenant = System.currentTimeMillis();
        poser(
                faction,
                new Etat(
                        e.maitre(), e.maitreDepuis(), null,
                        new Defi(bande.id(), maintenant, maintenant + jours * 24L * 3600_000L, 0, 0), e.code(), e.capitale()));
        Clan m = Clans.de(tenant);
        annoncer(
                serveur,
                faction,
                Component.literal(bande.nom() + " défie " + (m != null ? m.nom() : tenant) + " pour la maîtrise de "
                                + faction + " ! "
                                + Config.DEFI_CHUNKS.get()
                                + " chunks pris net en "
                                + jours
                                + " jour(s), et la bannière change de main.")
                        .withStyle(ChatFormatting.RED));
        return null;
    }

    /**
     * Deux clans sous la même bannière sont-ils en guerre ?
     *
     * <p>Pendant un défi, le maître et le challenger le sont.</p>
     */
    public static synchronized boolean enGuerre(String a, String b) {
        Clan ca = Clans.de(a);
        if (ca == null) {
            return false;
        }
        Etat e = de(ca.faction());
        if (e.defi() == null) {
            return false;
        }
        String tenant = maitre(ca.faction());
        String ch = e.defi().challenger();
        // The test is symmetric in a and b. Only a's faction is consulted, and a missing master
        // means no war.
        return tenant != null
                && ((a.equals(ch) && b.equals(tenant)) || (a.equals(tenant) && b.equals(ch)));
    }

    /**
     * Compte une prise de chunk pour le défi en cours : au challenger si c'est lui le
     * preneur, sinon comme une reprise.
     *
     * Rien quand aucun défi n'est en cours dans cette faction.
     */
    public static synchronized void noterPrise(String faction, String preneur) {
        Etat e = de(faction);
        if (e.defi() == null) {
            return;
        }
        poser(
                faction,
                new Etat(
                        e.maitre(), e.maitreDepuis(), e.scrutin(),
                        e.defi().avecPrise(preneur.equals(e.defi().challenger())), e.code(), e.capitale()));
    }

    /**
     * Juge le défi. Le challenger gagne s'il a pris le seuil <b>net</b>, ou si la bande
     * du maître est tombée.
     */
    public static synchronized void cloreDefi(MinecraftServer serveur, String faction) {
        Etat e = de(faction);
        if (e.defi() == null) {
            return;
        }

        Defi d = e.defi();
        String tenant = maitre(faction);
        // maitre() already reads null when the master's band is gone or has neither territory nor
        // active members, so an emptied band also loses the challenge.
        if (tenant == null || Clans.de(tenant) == null) {
            /* Le maître est tombé : le challenger prend la maîtrise. */
            installer(serveur, faction, d.challenger(), "prise par la force — la bande du maître est tombée");
            return;
        }

        // Retakes cancel takes. With pris 7 and repris 3, net is 4, which fails a threshold of 5.
        if (d.net() >= Config.DEFI_CHUNKS.get()) {
            installer(serveur, faction, d.challenger(), "prise par la force — " + d.net() + " chunk(s) pris net");
            return;
        }

        /* Le maître tient : le défi est clos sans changement. */
        poser(faction, new Etat(e.maitre(), e.maitreDepuis(), null, null, e.code(), e.capitale()));
        Clan ch = Clans.de(d.challenger());
        annoncer(
                serveur,
                faction,
                Component.literal("Le défi de " + (ch != null ? ch.nom() : d.challenger())
                                + " a échoué : la bande du maître tient toujours (" + d.net()
                                + " chunk(s) pris net). La maîtrise ne bouge pas.")
                        .withStyle(ChatFormatting.GRAY));
    }

    // ----------------------------------------------------------------------- le code

    /**
     * Écrit le code de la bannière. Réservé à la bande qui tient la maîtrise.
     *
     * <p>Écrire invalide les signatures : on ne signe pas un engagement dont les termes
     * ont bougé dessous.</p>
     *
     * @return null si écrit, sinon le motif du refus.
     */
    public static synchronized String ecrireCode(Clan bande, List<String> articles) {
        if (!estMaitre(bande)) {
            return "seule la bande qui tient la maîtrise écrit le code";
        }
        // Lines are trimmed, blank ones dropped and each cut to 240 characters before the count,
        // so 14 lines with 2 blanks pass as 12 articles.
        List<String> propres = new ArrayList<>();
        for (String a : articles) {
            String t = a.trim();
            if (!t.isEmpty()) {
                propres.add(t.length() > 240 ? t.substring(0, 240) : t);
            }
        }
        if (propres.size() > 12) {
            return "douze articles au plus — un code qu'on ne retient pas n'engage personne";
        }

        // A new code gets a new author, a new date and an empty signature map. It keeps the
        // earlier ruptures, whose article numbers refer to the text in force when they were
        // declared.
        Etat e = de(bande.faction());
        poser(
                bande.faction(),
                new Etat(
                        e.maitre(), e.maitreDepuis(), e.scrutin(), e.defi(), new Code(bande.id(), System.currentTimeMillis(), List.copyOf(propres), Map.of(), e.code().ruptures()), e.capitale()));
        return null;
    }

    /**
     * Une bande signe ou retire sa signature.
     *
     * @return null si fait, sinon le motif du refus.
     */
    public static synchronized String signer(Clan bande, boolean signe) {
        Etat e = de(bande.faction());
        // With no articles, both signing and withdrawing are refused.
        if (e.code().articles().isEmpty()) {
            return "il n'y a pas de code à signer";
        }
        poser(bande.faction(), new Etat(e.maitre(), e.maitreDepuis(), e.scrutin(), e.defi(), e.code().avecSignature(bande.id(), signe), e.capitale()));
        return null;
    }

    /**
     * Déclare une rupture de code.
     *
     * <p>Pas une sanction : la rupture est seulement tracée et datée dans le code.</p>
     *
     * @param accusateur la bande qui tient la maîtrise.
     * @return null si déclarée, sinon le motif du refus.
     */
    public static synchronized String declarerRupture(Clan accusateur, String bande, int article, String motif, String parQui) {
        if (!estMaitre(accusateur)) {
            return "seule la bande qui tient la maîtrise déclare une rupture";
        }
        /* On n'accuse que les bandes de sa propre bannière. */
        Etat e = de(accusateur.faction());
        Clan vise = Clans.de(bande);
        if (vise == null || !vise.faction().equalsIgnoreCase(accusateur.faction())) {
            return "cette bande n'existe pas sous cette bannière";
        }
        // Articles are numbered from 1. With 3 articles, only 1 to 3 are accepted.
        if (article < 1 || article > e.code().articles().size()) {
            return "il n'y a pas d'article " + article;
        }
        poser(
                accusateur.faction(),
                new Etat(
                        e.maitre(), e.maitreDepuis(), e.scrutin(), e.defi(), e.code().avecRupture(new Rupture(bande, article, motif == null ? "" : motif.trim(), parQui, System.currentTimeMillis())), e.capitale()));
        return null;
    }

    public static boolean aSigne(String faction, String bande) {
        // A signature lasts until the master rewrites the code, which empties the signatories.
        return de(faction).code().signataires().containsKey(bande);
    }

    // ----------------------------------------------------------- la veille

    @SubscribeEvent
    public static void aChaqueTick(ServerTickEvent.Post event) {
        // At 20 ticks per second the watch runs every 60 × 20 = 1 200 ticks, about once a minute
        // at full speed.
        if (++ticks < PERIODE * 20) {
            return;
        }
        ticks = 0;
        veiller(event.getServer());
    }

    /**
     * Désigne les capitales manquantes, clôt les scrutins et les défis arrivés à échéance,
     * et pourvoit les maîtrises vacantes.
     */
    static synchronized void veiller(MinecraftServer serveur) {
        long maintenant = System.currentTimeMillis();
        for (String faction : Config.FACTIONS.get()) {
            /* Sous une bannière protégée sans capitale, la première ville est désignée d'office. */
            if (Sanctuaires.protegee(faction) && Clans.confederee(faction) && !sansRang(faction) && capitale(faction) == null) {
                List<Clan> villes = Clans.tousDe(faction);
                if (!villes.isEmpty()) {
                    designerCapitale(serveur, faction, villes.get(0).id());
                }
            }

            if (!aMaitrise(faction)) {
                continue;
            }
            Etat e = de(faction);

            // A vote is checked before a challenge. After either is closed the pass moves on, so a
            // vacancy left behind is filled on the next pass.
            if (e.scrutin() != null && maintenant >= e.scrutin().clotLe()) {
                clore(serveur, faction);
                continue;
            }
            if (e.defi() != null && maintenant >= e.defi().clotLe()) {
                cloreDefi(serveur, faction);
                continue;
            }
            /* Maîtrise vacante : la première bande de la bannière la prend. */
            if (maitre(faction) == null && e.scrutin() == null && e.defi() == null) {
                List<Clan> bandes = Clans.tousDe(faction);
                if (!bandes.isEmpty()) {
                    installer(serveur, faction, bandes.get(0).id(), "première bande sous la bannière");
                }
            }
        }
    }

    private static void annoncer(MinecraftServer serveur, String faction, Component message) {
        // Only online players whose band is under the banner see the message, with the banner
        // compared case-insensitively.
        for (ServerPlayer j : serveur.getPlayerList().getPlayers()) {
            Clan c = Clans.duJoueur(j.getUUID());
            if (c != null && c.faction().equalsIgnoreCase(faction)) {
                j.sendSystemMessage(message);
            }
        }
        /* Et dans le journal du serveur. */
        AlmeVikRp.LOG.info("[{}] {}", faction, message.getString());
    }

    // --------------------------------------------------------------------- stockage

    private static synchronized void sauver() {
        JsonObject racine = new JsonObject();
        for (Map.Entry<String, Etat> e : ETATS.entrySet()) {
            racine.add(e.getKey(), versJson(e.getValue()));
        }
        Fichiers.ecrire(FICHIER, racine);
    }

    private static JsonObject versJson(Etat e) {
        JsonObject o = new JsonObject();
        if (e.maitre() != null) {
            o.addProperty("maitre", e.maitre());
        }
        o.addProperty("maitre_depuis", e.maitreDepuis());
        if (e.scrutin() != null) {
            JsonObject s = new JsonObject();
            s.addProperty("ouvert_le", e.scrutin().ouvertLe());
            s.addProperty("clot_le", e.scrutin().clotLe());
            JsonObject v = new JsonObject();
            e.scrutin().voix().forEach(v::addProperty);
            s.add("voix", v);
            o.add("scrutin", s);
        }
        if (e.defi() != null) {
            JsonObject d = new JsonObject();
            d.addProperty("challenger", e.defi().challenger());
            d.addProperty("ouvert_le", e.defi().ouvertLe());
            d.addProperty("clot_le", e.defi().clotLe());
            d.addProperty("pris", e.defi().pris());
            d.addProperty("repris", e.defi().repris());
            // net and requis are written for reading only. lire ignores them and rebuilds net from
            // pris and repris.
            d.addProperty("net", e.defi().net());
            d.addProperty("requis", requisSansEchouer());
            o.add("defi", d);
        }
        if (e.capitale() != null) {
            o.addProperty("capitale", e.capitale());
        }
        JsonObject c = new JsonObject();
        if (e.code().auteur() != null) {
            c.addProperty("auteur", e.code().auteur());
        }
        c.addProperty("ecrit_le", e.code().ecritLe());
        JsonArray arts = new JsonArray();
        e.code().articles().forEach(arts::add);
        c.add("articles", arts);
        JsonObject sig = new JsonObject();
        e.code().signataires().forEach(sig::addProperty);
        c.add("signataires", sig);
        JsonArray rup = new JsonArray();
        for (Rupture r : e.code().ruptures()) {
            JsonObject ro = new JsonObject();
            ro.addProperty("bande", r.bande());
            ro.addProperty("article", r.article());
            ro.addProperty("motif", r.motif());
            ro.addProperty("par_qui", r.parQui());
            ro.addProperty("quand", r.quand());
            rup.add(ro);
        }
        c.add("ruptures", rup);
        o.add("code", c);
        return o;
    }

    /**
     * Saving must not fail when the config cannot be read yet, so 0 is written instead.
     */
    private static int requisSansEchouer() {
        try {
            return Config.DEFI_CHUNKS.get();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    private static Etat lire(JsonObject o) {
        Scrutin scrutin = null;
        if (o.has("scrutin") && o.get("scrutin").isJsonObject()) {
            JsonObject s = o.getAsJsonObject("scrutin");
            Map<String, String> voix = new LinkedHashMap<>();
            if (s.has("voix") && s.get("voix").isJsonObject()) {
                for (Map.Entry<String, JsonElement> v : s.getAsJsonObject("voix").entrySet()) {
                    voix.put(v.getKey(), v.getValue().getAsString());
                }
            }
            // A missing ouvert_le or clot_le throws, and charger then drops the whole faction
            // entry, not only the vote.
            scrutin = new Scrutin(s.get("ouvert_le").getAsLong(), s.get("clot_le").getAsLong(), Map.copyOf(voix));
        }
        Defi defi = null;
        if (o.has("defi") && o.get("defi").isJsonObject()) {
            JsonObject d = o.getAsJsonObject("defi");

            defi = new Defi(
                    d.get("challenger").getAsString(),
                    d.get("ouvert_le").getAsLong(),
                    d.get("clot_le").getAsLong(),
                    d.has("pris") ? d.get("pris").getAsInt() : 0,
                    d.has("repris") ? d.get("repris").getAsInt() : 0);
        }
        Code code = Code.vide();
        if (o.has("code") && o.get("code").isJsonObject()) {
            JsonObject c = o.getAsJsonObject("code");
            List<String> articles = new ArrayList<>();
            if (c.has("articles")) {
                for (JsonElement a : c.getAsJsonArray("articles")) {
                    articles.add(a.getAsString());
                }
            }
            Map<String, Long> sig = new LinkedHashMap<>();
            if (c.has("signataires") && c.get("signataires").isJsonObject()) {
                for (Map.Entry<String, JsonElement> s : c.getAsJsonObject("signataires").entrySet()) {
                    sig.put(s.getKey(), s.getValue().getAsLong());
                }
            }
            List<Rupture> ruptures = new ArrayList<>();
            if (c.has("ruptures")) {
                for (JsonElement r : c.getAsJsonArray("ruptures")) {
                    JsonObject ro = r.getAsJsonObject();
                    ruptures.add(new Rupture(
                            ro.get("bande").getAsString(),
                            ro.get("article").getAsInt(),
                            ro.has("motif") ? ro.get("motif").getAsString() : "",
                            ro.has("par_qui") ? ro.get("par_qui").getAsString() : "",
                            ro.has("quand") ? ro.get("quand").getAsLong() : 0L));
                }
            }
            code = new Code(
                    c.has("auteur") ? c.get("auteur").getAsString() : null,
                    c.has("ecrit_le") ? c.get("ecrit_le").getAsLong() : 0L,
                    List.copyOf(articles),
                    Map.copyOf(sig),
                    List.copyOf(ruptures));
        }
        return new Etat(
                o.has("maitre") ? o.get("maitre").getAsString() : null,
                o.has("maitre_depuis") ? o.get("maitre_depuis").getAsLong() : 0L,
                scrutin, defi, code,
                o.has("capitale") ? o.get("capitale").getAsString() : null);
    }

}
