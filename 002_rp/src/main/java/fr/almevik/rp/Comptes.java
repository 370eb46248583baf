package fr.almevik.rp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Les <b>comptes des joueurs</b>, tenus par bannière. La réserve d'une faction, c'est
 * la somme des dépôts des joueurs sur cette bannière.
 *
 * <p>Ce fichier ne porte que les soldes. L'historique est tenu dans {@link JournalBanque}.</p>
 */
public final class Comptes {

    private Comptes() {}

    public static final String FICHIER = "comptes-banque.json";

    /** UUID → (bannière canonique → solde en capsules). */
    private static final Map<UUID, Map<String, Long>> DEPOTS = new LinkedHashMap<>();

    /**
     * <b>Dernier mouvement par compte</b> : UUID → (bannière → epoch ms). Sert à repérer
     * les comptes dormants. Persisté avec DEPOTS pour survivre aux redémarrages.
     */
    private static final Map<UUID, Map<String, Long>> VU = new LinkedHashMap<>();

    private static boolean charge = false;

    // ================= LECTURE =================

    public static synchronized long solde(UUID qui, String faction) {
        assurerCharge();
        return DEPOTS.getOrDefault(qui, Map.of()).getOrDefault(canonique(faction), 0L);
    }

    /** Tous les comptes d'un joueur, par bannière. Une copie. */
    public static synchronized Map<String, Long> comptes(UUID qui) {
        assurerCharge();
        return new LinkedHashMap<>(DEPOTS.getOrDefault(qui, Map.of()));
    }

    /** Patrimoine liquide d'un joueur (somme de tous ses comptes). */
    public static synchronized long total(UUID qui) {
        return comptes(qui).values().stream().mapToLong(Long::longValue).sum();
    }

    /** <b>Réserve totale d'une faction</b> : la somme des dépôts de tous ses membres. */
    public static synchronized long reserve(String faction) {
        assurerCharge();
        String f = canonique(faction);
        long total = 0L;
        for (Map<String, Long> c : DEPOTS.values()) total += c.getOrDefault(f, 0L);
        return total;
    }

    /** Les déposants d'une faction et leur part. Une copie. */
    public static synchronized Map<UUID, Long> deposants(String faction) {
        assurerCharge();
        String f = canonique(faction);
        Map<UUID, Long> sortie = new LinkedHashMap<>();
        DEPOTS.forEach((u, c) -> {
            long v = c.getOrDefault(f, 0L);
            if (v > 0L) sortie.put(u, v);
        });
        return sortie;
    }

    // ================= DÉPÔT ET RETRAIT =================

    /** Met de l'argent sur un compte. C'est tout. */
    public static synchronized void deposer(UUID qui, String faction, long montant) {
        if (montant <= 0) return;
        assurerCharge();
        DEPOTS.computeIfAbsent(qui, k -> new LinkedHashMap<>())
                .merge(canonique(faction), montant, Long::sum);
        toucher(qui, canonique(faction));
        sauver();
    }

    /** Note qu'un compte vient de bouger, donc qu'il est vivant. */
    private static void toucher(UUID qui, String faction) {
        VU.computeIfAbsent(qui, k -> new LinkedHashMap<>())
                .put(faction, System.currentTimeMillis());
    }

    /** Jours depuis le dernier mouvement sur un compte donné (0 si inconnu). */
    public static synchronized long joursSansActivite(UUID qui, String faction) {
        assurerCharge();
        Long vu = VU.getOrDefault(qui, Map.of()).get(canonique(faction));
        if (vu == null) return 0L; // jamais vu : compté comme neuf, pas comme mort
        // Integer division counts only whole days: 47 hours gives 1.
        return (System.currentTimeMillis() - vu) / 86_400_000L;
    }

    /**
     * Retire de l'argent. <b>Plafonné à la réserve libre de la faction</b> : ce qui est
     * engagé dans des financements n'est pas disponible. Retourne ce qui a effectivement
     * été retiré.
     */
    public static synchronized long retirer(UUID qui, String faction, long montant) {
        if (montant <= 0) return 0L;
        assurerCharge();
        String f = canonique(faction);
        Map<String, Long> c = DEPOTS.get(qui);
        if (c == null) return 0L;
        long avait = c.getOrDefault(f, 0L);
        // The free reserve is the sum of every deposit on this banner minus what financing has
        // committed, floored at 0. Example: reserve 1000, committed 700, so libre 300; a player
        // holding 500 who asks for 400 gets 300.
        long libre = Math.max(0L, reserve(f) - Financements.engage(f));
        long pris = Math.min(Math.min(montant, avait), libre);
        if (pris <= 0) return 0L;
        // A line that reaches zero is removed, and so is a player left with no lines. deposants(),
        // comptes() and the saved file then never hold zero balances, matching charger(), which
        // loads only positive values.
        if (avait - pris == 0) { c.remove(f); if (c.isEmpty()) DEPOTS.remove(qui); }
        else c.put(f, avait - pris);
        toucher(qui, f);
        sauver();
        return pris;
    }

    /** Virement entre deux joueurs, dans une même devise. Atomique. */
    public static synchronized String virer(UUID de, UUID vers, String faction, long montant) {
        if (montant <= 0) return "le montant doit être positif";
        if (de.equals(vers)) return "on ne se vire pas à soi-même";
        assurerCharge();
        String f = canonique(faction);
        // Passing this check means montant > 0 and the source line exists, so the lookups below
        // find a map and a non-null value.
        if (solde(de, f) < montant)
            return "ton compte " + f + " n'a pas de quoi";
        // On retire directement, sans repasser par le plafond de la réserve :
        // ce n'est pas un emprunt à la faction, c'est un joueur qui paie un joueur.
        Map<String, Long> source = DEPOTS.get(de);
        long avait = source.get(f);
        if (avait - montant == 0) { source.remove(f); if (source.isEmpty()) DEPOTS.remove(de); }
        else source.put(f, avait - montant);
        DEPOTS.computeIfAbsent(vers, k -> new LinkedHashMap<>()).merge(f, montant, Long::sum);
        toucher(de, f); toucher(vers, f); // un virement reçu, c'est déjà un signe de vie
        sauver();
        return null;
    }

    /**
     * <b>Virement d'une réserve à une autre</b>, pour un même joueur. Le montant brut sort
     * de la réserve source ; arrivent dans l'autre le montant moins les frais de la banque
     * et la part de la faction source.
     *
     * <p>Comme pour un retrait, on ne sort que ce qui est retirable.</p>
     *
     * @return un message d'erreur, ou {@code null} si le virement a eu lieu.
     */
    public static synchronized String virerEntreReserves(UUID qui, String de, String vers, long montant) {
        if (montant <= 0) return "le montant doit être positif";
        de = canonique(de); vers = canonique(vers);
        // canonique() returns null only for a null or blank name, so the check has to come after
        // canonicalisation.
        if (de == null || vers == null) return "cette bannière n'existe pas";
        if (de.equalsIgnoreCase(vers)) return "c'est déjà la même réserve";
        assurerCharge();

        if (solde(qui, de) < montant)
            return "ton compte " + de + " n'a que " + solde(qui, de) + " capsules";

        // This is checked up front because retirer() silently takes less than asked. Once sortable
        // >= montant, the call below withdraws the full gross amount.
        long sortable = retirable(qui, de);
        if (sortable < montant)
            return de + " a prêté une partie de ses dépôts — tu ne peux en sortir que "
                    + sortable + " pour l'instant";

        // Percentages round down. Example: 1000 at 2% and 3% gives fees 20, faction share 30 and
        // 950 arriving. At 2%, anything under 50 carries no bank fee.
        long fraisBanque = montant * AlmeVikRp.Config.VIREMENT_FRAIS_POURCENT.get() / 100L;
        long partFaction = montant * AlmeVikRp.Config.VIREMENT_PART_FACTION.get() / 100L;
        long arrive = montant - fraisBanque - partFaction;
        // The gross amount is withdrawn before this net is credited. A transfer that would leave
        // nothing is refused before any money moves.
        if (arrive <= 0) return "les frais mangeraient tout le virement";

        retirer(qui, de, montant);            // le client paie le montant brut, commission incluse
        deposer(qui, vers, arrive);           // il reçoit le net dans l'autre réserve

        if (fraisBanque > 0) Caisse.verser(fraisBanque, "frais de virement " + de + " → " + vers);

        // La part de la faction source va au trésor de sa capitale.
        if (partFaction > 0) {
            String cap = Confederation.capitale(de);
            Clan capitale = cap == null ? null : Clans.de(cap);
            if (capitale != null) {
                Clans.encaisser(capitale, partFaction, "part sur un virement sortant");
                JournalClan.noter(cap, "—", "banque", JournalClan.Categorie.TRESOR,
                        "part sur un virement sortant", partFaction);
            } else {
                // Sans capitale, la part va à la caisse de la banque.
                Caisse.verser(partFaction, "part sans capitale (" + de + ")");
            }
        }
        return null;
    }

    /**
     * Ce qui peut <b>réellement</b> sortir d'un compte : le solde, plafonné à la réserve
     * libre de la faction (hors montants engagés).
     */
    public static synchronized long retirable(UUID qui, String faction) {
        String f = canonique(faction);
        long libre = Math.max(0L, reserve(f) - Financements.engage(f));
        return Math.min(solde(qui, f), libre);
    }

    // ================= PERTES =================

    /**
     * <b>Une perte sur la réserve est payée par les déposants</b>, proportionnellement
     * à leurs dépôts, comme les intérêts. Retourne ce qui a effectivement été prélevé.
     */
    public static synchronized long ponctionner(String faction, long montant) {
        if (montant <= 0) return 0L;
        // parts is a snapshot taken before any deduction, so every share is computed on the same
        // base.
        assurerCharge();
        Map<UUID, Long> parts = deposants(faction);
        long assiette = parts.values().stream().mapToLong(Long::longValue).sum();
        if (assiette <= 0) return 0L;

        String f = canonique(faction);
        long pris = 0L;
        for (Map.Entry<UUID, Long> e : parts.entrySet()) {
            // Shares round down, so the total taken can fall short of montant. Example: 100 over
            // three deposits of 1 takes 33 each, 99 in all. The min caps each share at the deposit
            // when montant exceeds the base.
            long part = Math.min(e.getValue(), montant * e.getValue() / assiette);
            if (part <= 0) continue;
            oter(e.getKey(), f, part);
            JournalBanque.noter(e.getKey(), JournalBanque.Motif.SAISIE, -part,
                    "perte sur un prêt de la réserve " + f);
            pris += part;
        }
        sauver();
        return pris;
    }

    private static void oter(UUID qui, String faction, long montant) {
        Map<String, Long> c = DEPOTS.get(qui);
        if (c == null) return;
        long reste = c.getOrDefault(faction, 0L) - montant;
        // Taking more than the balance empties the line rather than leaving it negative.
        if (reste <= 0) { c.remove(faction); if (c.isEmpty()) DEPOTS.remove(qui); }
        else c.put(faction, reste);
    }

    // ================= COMPTES DORMANTS =================

    /**
     * <b>Un compte qu'on n'ouvre plus finit chez la banque.</b>
     *
     * <p>Une ligne de compte sans mouvement depuis le nombre de jours configuré passe
     * aux fonds de la banque ; le titulaire est prévenu le nombre de jours de préavis
     * configuré avant.</p>
     *
     * <p><b>Ce qui compte comme un mouvement</b> : un dépôt, un retrait, un virement
     * envoyé ou reçu.</p>
     */
    static synchronized void balayerDormants(MinecraftServer serveur) {
        assurerCharge();
        int jours = AlmeVikRp.Config.COMPTE_DORMANT_JOURS.get();
        if (jours <= 0) return; // désactivé dans la config
        int prevenir = AlmeVikRp.Config.COMPTE_DORMANT_PREAVIS.get();
        boolean change = false;

        // Both loops iterate over copies because oter() can remove the entry being visited, or the
        // whole player.
        for (UUID qui : new ArrayList<>(DEPOTS.keySet())) {
            for (Map.Entry<String, Long> e : new LinkedHashMap<>(DEPOTS.getOrDefault(qui, Map.of())).entrySet()) {
                // Lines with no recorded date count as 0 days, so they are never swept until they
                // have been dated.
                long dort = joursSansActivite(qui, e.getKey());

                if (dort >= jours) {
                    long montant = e.getValue();
                    oter(qui, e.getKey(), montant);
                    Map<String, Long> v = VU.get(qui);
                    // Dropping the date along with the balance keeps an emptied line from
                    // triggering a notice again.
                    if (v != null) v.remove(e.getKey());
                    Caisse.verser(montant, "compte dormant (" + e.getKey() + ")");
                    JournalBanque.noter(qui, JournalBanque.Motif.SAISIE, -montant,
                            "compte dormant depuis " + dort + " jours");
                    Notifications.a(serveur, qui, Notifications.Genre.ARGENT,
                            "Ton compte " + e.getKey() + " dormait depuis " + dort + " jours : ses " + montant
                            + " capsules sont passées aux fonds de la banque. Un dépôt qu'on n'ouvre jamais finit "
                            + "par appartenir à ceux qui le font travailler.");
                    change = true;
                    continue;
                }

                // Prévenir avant de trancher.
                if (prevenir > 0 && dort == jours - prevenir) {
                    Notifications.a(serveur, qui, Notifications.Genre.ARGENT,
                            "Ton compte " + e.getKey() + " n'a pas bougé depuis " + dort + " jours. "
                            + "Dans " + prevenir + " jours, ses " + e.getValue()
                            + " capsules passeront à la banque. Un simple dépôt ou retrait suffit à le réveiller.");
                }
            }
        }
        if (change) sauver();
    }

    // ================= INTÉRÊTS =================

    /**
     * Part des intérêts d'une réserve reversée à ses déposants, au prorata de leurs
     * dépôts, selon le pourcentage configuré.
     *
     * @return la part effectivement versée aux déposants.
     */
    public static synchronized long repartirInterets(String faction, long interet) {
        if (interet <= 0) return 0L;
        assurerCharge();

        int partClients = AlmeVikRp.Config.INTERET_PART_DEPOSANTS.get();
        // Example: 1000 of interest at 40% gives 400. Deposits of 300 and 100 then receive 300 and
        // 100.
        long pourEux = interet * partClients / 100L;
        if (pourEux <= 0) return 0L;

        // Shares are based on balances before any payout, because the map is taken before the
        // first deposer().
        Map<UUID, Long> parts = deposants(faction);
        long assiette = parts.values().stream().mapToLong(Long::longValue).sum();
        if (assiette <= 0) return 0L; // personne n'a déposé

        long verse = 0L;
        for (Map.Entry<UUID, Long> e : parts.entrySet()) {
            // Rounding down means the total paid can be lower than pourEux; the return value is
            // what was actually paid.
            long part = pourEux * e.getValue() / assiette; // proportionnel
            if (part <= 0) continue;
            // deposer() also dates the line, so receiving interest counts as activity for the
            // dormancy rule.
            deposer(e.getKey(), faction, part);
            JournalBanque.noter(e.getKey(), JournalBanque.Motif.INTERET, part,
                    "part des intérêts, réserve " + faction);
            verse += part;
        }
        return verse;
    }

    // ================= PLAFOND ET AGRÉGATS =================

    /**
     * <b>Ce qui peut être prêté dans une devise</b> : la réserve libre de la faction, les
     * fonds propres de la caisse au-delà de la réserve du conseil, et ce que les neutres
     * acceptent de prêter.
     */
    public static synchronized long capacite(String faction) {
        // Ce qu'on a à soi.
        long propre = Math.max(0L, Caisse.solde() - Conseil.reserve());
        long libre = Math.max(0L, reserve(faction) - Financements.engage(faction));
        // Plus ce que les neutres ont accepté de prêter dans cette devise.
        return libre + propre + preteParLesNeutres(faction);
    }

    /** Réserve libre des bannières des clans confédérés qui acceptent de prêter à cette bannière, chacune une fois. */
    public static synchronized long preteParLesNeutres(String faction) {
        long total = 0L;
        java.util.Set<String> vues = new java.util.HashSet<>();
        for (Clan c : Clans.tous()) {
            if (!Clans.confederee(c.faction())) continue;
            if (!PreteursNeutres.accepte(c.id(), faction)) continue;
            // Only confederated clans that accept this banner count; their deposits are held under their
            // banner, so each banner counts once, for its free reserve floored at 0: its deposits less
            // what is already engaged on them.
            if (!vues.add(canonique(c.faction()))) continue;
            total += Math.max(0L, reserve(c.faction()) - Financements.engage(c.faction()));
        }
        return total;
    }

    // ================= TECHNIQUE =================

    private static String canonique(String faction) {
        if (faction == null || faction.isBlank()) return null;
        String c = AlmeVikRp.Config.canonique(faction);
        // A name the config does not recognise is used exactly as given, so its lines stay apart
        // from any canonical banner.
        return c != null ? c : faction; // bannière inconnue : gardée telle quelle
    }

    private static void assurerCharge() {
        if (!charge) charger();
    }

    public static synchronized void charger() {
        DEPOTS.clear();
        VU.clear();
        charge = true;
        JsonObject racine = Fichiers.lire(FICHIER);
        for (Map.Entry<String, JsonElement> e : racine.entrySet()) {
            try {
                Map<String, Long> c = new LinkedHashMap<>();
                JsonObject o = e.getValue().getAsJsonObject();
                for (Map.Entry<String, JsonElement> x : o.entrySet()) {
                    // "_vu" shares the player's object with the balances. Any key starting with
                    // "_" is therefore never read as a banner.
                    if (x.getKey().startsWith("_")) continue; // métadonnée, pas une devise
                    long v = x.getValue().getAsLong();
                    // Zero or negative balances are dropped when loading.
                    if (v > 0) c.put(x.getKey(), v);
                }
                if (!c.isEmpty()) DEPOTS.put(UUID.fromString(e.getKey()), c);

                if (o.has("_vu") && o.get("_vu").isJsonObject()) {
                    Map<String, Long> v = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> x : o.getAsJsonObject("_vu").entrySet())
                        v.put(x.getKey(), x.getValue().getAsLong());
                    VU.put(UUID.fromString(e.getKey()), v);
                }
            } catch (RuntimeException ignore) {}
        }

        // On date les comptes qui n'ont pas encore de dernier mouvement.
        amorcerLHorloge();
    }

    /** Un compte sans date de mouvement commence sa vie d'inactivité aujourd'hui. */
    private static void amorcerLHorloge() {
        boolean change = false;
        long maintenant = System.currentTimeMillis();
        for (Map.Entry<UUID, Map<String, Long>> e : DEPOTS.entrySet()) {
            Map<String, Long> v = VU.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>());
            for (String banniere : e.getValue().keySet())
                if (v.putIfAbsent(banniere, maintenant) == null) change = true;
        }
        if (change) sauver();
    }

    private static synchronized void sauver() {
        JsonObject racine = new JsonObject();
        // Only players with at least one balance are written. Dates held for a player with no
        // balance are not persisted.
        DEPOTS.forEach((u, c) -> {
            JsonObject o = new JsonObject();
            c.forEach(o::addProperty);
            Map<String, Long> v = VU.get(u);
            if (v != null && !v.isEmpty()) {
                JsonObject vu = new JsonObject();
                v.forEach(vu::addProperty);
                o.add("_vu", vu);
            }
            racine.add(u.toString(), o);
        });
        Fichiers.ecrire(FICHIER, racine);
    }

    /** Une bannière a changé de nom : les comptes suivent. */
    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        boolean change = false;
        for (Map<String, Long> c : DEPOTS.values()) {
            Long v = c.remove(ancien);
            // If the new name already has a balance, the two are added together.
            if (v != null) { c.merge(nouveau, v, Long::sum); change = true; }
        }
        if (change) sauver();
    }

    /** Les bannières sur lesquelles un joueur a un compte. */
    public static synchronized List<String> mesReserves(UUID qui) {
        return new ArrayList<>(comptes(qui).keySet());
    }
}
