/*
 * Keeps the bounties placed on players, both in memory and in primes.json, and moves each one
 * through one of three exits. poser checks the chief, the target and the capital's treasury,
 * records an active Prime, marks the target as hunted by the faction's clans and debits the amount
 * plus commission. retirer and the periodic tick refund the amount and mark the bounty withdrawn
 * or expired. aLaMort marks it paid, starts the target's respite and pays the killer. PRIMES and
 * REPIT are shared static state, guarded by the Primes.class monitor, loaded lazily on first use
 * and written back after each change.
 */
package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Les têtes mises à prix : un chef de faction dépense dans la caisse de SA capitale pour que
 * quiconque abat la cible ramène des capsules et, si la prime vient de la faction d'Honneur, de la
 * réputation.
 *
 * <p>On ne met à prix que trois sortes de têtes : un hors-la-loi (karma négatif), un Pillard ou un
 * membre d'une bannière rivale. Une prime est levée quand la tête tombe (récompense versée), quand
 * le chef la retire ou quand elle échoit (montant rendu à la caisse) ; une tête tombée ne peut être
 * remise à prix qu'après son répit.
 *
 * <p>La prime n'est pas versée à un tueur de la même bannière que la cible.
 */
@EventBusSubscriber(modid = "almevik")
public final class Primes {

    /**
     * Name passed to Fichiers for both reading and writing, so the store lives in a single JSON
     * file.
     */
    public static final String FICHIER = "primes.json";

    /** @param etat "active" tant que la tête est à prix. */
    public record Prime(String id, UUID cible, String cibleNom, String faction, UUID poseur,
                        String poseurNom, int montant, long poseeLe, long expireLe, String etat) {
        /**
         * Only the exact string "active" counts; the other states written by this class are
         * "retirée", "échue" and "payée:" followed by the killer's name.
         */
        public boolean active() { return "active".equals(etat); }
    }

    /**
     * Bounties keyed by id, kept in insertion order, which is posting order once charger has
     * rebuilt it from the reversed file.
     */
    private static final Map<String, Prime> PRIMES = new LinkedHashMap<>();
    /**
     * Maps a fallen target's UUID to the time of death in epoch milliseconds; poser reads it to
     * refuse a new bounty, and the tick prunes it.
     */
    private static final Map<UUID, Long> REPIT = new LinkedHashMap<>();
    /**
     * Lazy-load flag checked by assurerCharge; it becomes true as soon as charger starts, even if
     * the file turns out empty.
     */
    private static boolean charge = false;
    /**
     * Server-tick counter used to throttle aChaqueTick.
     */
    private static int ticks = 0;

    private Primes() {}

    /**
     * Returns a fresh list, so callers may keep or change it without touching PRIMES.
     */
    public static synchronized List<Prime> actives() {
        assurerCharge();
        List<Prime> l = new ArrayList<>();
        for (Prime p : PRIMES.values()) if (p.active()) l.add(p);
        return l;
    }

    /**
     * Linear scan; null means the player currently has no active bounty, and poser relies on this
     * to forbid a second one on the same head.
     */
    public static synchronized Prime sur(UUID cible) {
        assurerCharge();
        for (Prime p : PRIMES.values()) if (p.active() && p.cible.equals(cible)) return p;
        return null;
    }

    /** La commission prélevée en plus du montant : un pourcentage de celui-ci. */
    public static int commission(int montant, int pourcent) {
        // The multiplication is done in long so large amounts do not overflow, and negatives clamp
        // to 0: amount 500 at 10 % gives 5000 / 100 = 50, and amount −5 gives 0.
        return (int) ((long) Math.max(0, montant) * Math.max(0, pourcent) / 100);
    }

    /** La réputation d'Honneur est doublée quand la tête est celle d'un Pillard. */
    public static int honneur(int base, boolean ciblePillard) {
        // Example: base 10 gives 20 for a Pillard target and 10 otherwise.
        return ciblePillard ? base * 2 : base;
    }

    /**
     * Le chef de faction pose une prime, payée avec la commission par la caisse de sa capitale.
     * Renvoie null, ou la raison du refus.
     */
    public static synchronized String poser(net.minecraft.server.MinecraftServer serveur,
                                            net.minecraft.server.level.ServerPlayer chef,
                                            String cibleNom, int montant) {
        // The checks run in a fixed order and the first failure returns its message before
        // anything is changed; only the path that reaches the end mutates state.
        assurerCharge();
        Clan sien = Clans.duJoueur(chef.getUUID());
        if (sien == null || Confederation.sansRang(sien.faction()))
            return "il faut une bannière à rang pour mettre une tête à prix";
        String faction = sien.faction();
        UUID chefDeFaction = Confederation.chefDeFaction(faction);
        if (chefDeFaction == null || !chefDeFaction.equals(chef.getUUID()))
            return "seul le chef de faction (celui de la capitale) met une tête à prix";

        String capitale = Confederation.capitale(faction);
        Clan caisse = capitale == null ? null : Clans.de(capitale);
        if (caisse == null) return "la bannière n'a pas de capitale";

        int min = AlmeVikRp.Config.PRIME_MIN.get();
        int max = AlmeVikRp.Config.PRIME_MAX.get();
        if (montant < min || montant > max)
            return "une prime va de " + min + " à " + max + " capsules";

        // The target is resolved from an online player first, then from the server's profile cache
        // by name; if neither knows the name, cible stays null.
        net.minecraft.server.level.ServerPlayer cibleEnLigne = serveur.getPlayerList().getPlayerByName(cibleNom);
        UUID cible = cibleEnLigne != null ? cibleEnLigne.getUUID()
                : serveur.getProfileCache() == null ? null
                : serveur.getProfileCache().get(cibleNom).map(com.mojang.authlib.GameProfile::getId).orElse(null);
        if (cible == null) return "personne de ce nom n'est connu du serveur";
        if (cible.equals(chef.getUUID())) return "on ne met pas sa propre tête à prix";

        Clan sienACible = Clans.duJoueur(cible);
        // A clanless target gets the empty faction, so it can only pass the checks below as an
        // online outlaw with negative karma.
        String factionCible = sienACible == null ? "" : sienACible.faction();
        // Jamais sur un membre de sa propre bannière.
        if (factionCible.equalsIgnoreCase(faction))
            return "jamais un membre de ta propre bannière";
        boolean pillard = factionCible.equalsIgnoreCase(AlmeVikRp.Config.FACTION_PILLARDS.get());
        boolean rival = Reputation.rivales(faction).stream().anyMatch(f -> f.equalsIgnoreCase(factionCible));
        // Karma is read only from an online player, so an offline clanless target is always
        // refused here.
        boolean horsLaLoi = cibleEnLigne != null && Karma.de(cibleEnLigne) < 0;
        if (!pillard && !rival && !horsLaLoi)
            return "une prime vise un hors-la-loi (karma négatif), un Pillard ou un membre d'une bannière rivale"
                    + (cibleEnLigne == null ? " — le karma ne se lit que sur un joueur connecté" : "");
        // sur is synchronized on the same class monitor, which is reentrant, so calling it while
        // holding the lock is fine.
        if (sur(cible) != null) return "cette tête est déjà mise à prix";
        Long mort = REPIT.get(cible);
        // The respite is configured in hours. Example: with 24 h and a death 5 h ago, the message
        // reports (24 − 5) = 19 h, rounded down by the integer division.
        long repit = AlmeVikRp.Config.PRIME_REPIT_HEURES.get() * 3_600_000L;
        if (mort != null && System.currentTimeMillis() - mort < repit)
            return "cette tête vient de tomber : " + ((repit - (System.currentTimeMillis() - mort)) / 3_600_000L)
                    + " h de répit avant une nouvelle prime";

        int com = commission(montant, AlmeVikRp.Config.PRIME_COMMISSION.get());
        // Summed in long so the check against the treasury cannot overflow. Example: 500 + 50 =
        // 550 must be available.
        long total = (long) montant + com;
        if (caisse.tresor() < total)
            return "la caisse de " + caisse.nom() + " a " + caisse.tresor()
                    + " capsules ; il en faut " + total + " (prime " + montant + " + commission " + com + ")";

        long maintenant = System.currentTimeMillis();
        long expire = maintenant + AlmeVikRp.Config.PRIME_DUREE_JOURS.get() * 86_400_000L;
        // The id is the posting time in base 36 plus the first 8 characters of the target's UUID,
        // so two bounties on one target in the same millisecond would collide.
        String id = Long.toString(maintenant, 36) + "-" + cible.toString().substring(0, 8);
        PRIMES.put(id, new Prime(id, cible, cibleNom, faction, chef.getUUID(),
                chef.getGameProfile().getName(), montant, maintenant, expire, "active"));
        // The bounty is recorded, marked on the clans and saved before the treasury is debited.
        rechercher(cible, faction, expire);
        sauver();
        // The clan value is rebuilt with the reduced treasury and re-registered rather than
        // mutated in place.
        Clans.enregistrer(caisse.avecTresor(caisse.tresor() - total));
        JournalClan.noter(caisse.id(), chef.getGameProfile().getName(), "prime",
                JournalClan.Categorie.TRESOR, "tête mise à prix : " + cibleNom
                + " (prime " + montant + ", commission " + com + ")", -(int) total);
        Notifications.a(serveur, cible, Notifications.Genre.CLAN, faction
                + " a mis ta tête à prix : " + montant + " capsules à qui t'abattra, pendant "
                + AlmeVikRp.Config.PRIME_DUREE_JOURS.get()
                + " jours. Sur son territoire, on peut te frapper sans rien payer.");
        Notifications.auClan(caisse, Notifications.Genre.CLAN,
                "Tête mise à prix : " + cibleNom + ", " + montant + " capsules.");
        return null;
    }

    /** La cible n'est plus recherchée par les clans de cette bannière. */
    private static void leverLaRecherche(UUID cible, String faction, long expireLe) {
        for (Clan c : Clans.tous()) if (c.faction().equalsIgnoreCase(faction))
            Recherches.effacer(cible, c.id(), expireLe);
    }

    /** La cible est recherchée par tous les clans de la bannière, jusqu'à l'échéance. */
    private static void rechercher(UUID cible, String faction, long jusqua) {
        for (Clan c : Clans.tous()) if (c.faction().equalsIgnoreCase(faction))
            Recherches.marquer(cible, c.id(), jusqua);
    }

    /**
     * Le chef de la faction qui a posé la prime la retire ; le montant (sans la commission) revient
     * à la caisse de la capitale.
     */
    public static synchronized String retirer(net.minecraft.server.MinecraftServer serveur,
                                              net.minecraft.server.level.ServerPlayer chef,
                                              String cibleNom) {
        assurerCharge();
        Prime p = null;
        // If several active bounties share the name, the last one in posting order wins.
        for (Prime x : PRIMES.values())
            if (x.active() && x.cibleNom.equalsIgnoreCase(cibleNom)) p = x;
        if (p == null) return "aucune prime active sur " + cibleNom;
        UUID chefDeFaction = Confederation.chefDeFaction(p.faction);
        if (chefDeFaction == null || !chefDeFaction.equals(chef.getUUID()))
            return "seul le chef de faction retire une prime";

        String capitale = Confederation.capitale(p.faction);
        Clan caisse = capitale == null ? null : Clans.de(capitale);
        if (caisse != null) {
            // Only the amount is refunded; the commission paid in poser is kept.
            Clans.enregistrer(caisse.avecTresor(caisse.tresor() + p.montant));
            JournalClan.noter(caisse.id(), chef.getGameProfile().getName(), "prime",
                    JournalClan.Categorie.TRESOR, "prime retirée : " + p.cibleNom, p.montant);
        }
        // expireLe is overwritten with the withdrawal time, but leverLaRecherche below is given
        // the original deadline from p.
        PRIMES.put(p.id, new Prime(p.id, p.cible, p.cibleNom, p.faction, p.poseur,
                p.poseurNom, p.montant, p.poseeLe, System.currentTimeMillis(), "retirée"));
        leverLaRecherche(p.cible, p.faction, p.expireLe);
        sauver();
        Notifications.a(serveur, p.cible, Notifications.Genre.CLAN, p.faction
                + " a retiré la prime sur ta tête.");
        return null;
    }

    /** Abattre un joueur d'une autre bannière qui porte une prime vaut les capsules (et l'Honneur). */
    @SubscribeEvent
    public static void aLaMort(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        // Only player-on-player kills count, and a self-kill is ignored.
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer cible)) return;
        if (!(event.getSource().getEntity() instanceof net.minecraft.server.level.ServerPlayer tueur)
                || tueur == cible) return;

        Prime p;
        synchronized (Primes.class) {
            // Lookup and state change happen under the lock, so once the bounty is marked paid a
            // second death cannot find it and pay it again.
            p = sur(cible.getUUID());
            if (p == null) return;
            Clan sien = Clans.duJoueur(tueur.getUUID());
            if (sien != null && sien.faction().equalsIgnoreCase(
                    Clans.duJoueur(cible.getUUID()) == null ? "" : Clans.duJoueur(cible.getUUID()).faction()))
                return;                                              // même bannière que la cible : pas de prime
            PRIMES.put(p.id, new Prime(p.id, p.cible, p.cibleNom, p.faction, p.poseur,
                    p.poseurNom, p.montant, p.poseeLe, System.currentTimeMillis(),
                    "payée:" + tueur.getGameProfile().getName()));
            // The respite starts now; poser refuses a new bounty on this head until it has run
            // out.
            REPIT.put(cible.getUUID(), System.currentTimeMillis());
            leverLaRecherche(p.cible, p.faction, p.expireLe);
            sauver();
        }
        // Payment happens outside the lock, after the bounty is already marked paid and saved.
        Capsules.verser(tueur, p.montant, Capsules.Raison.PRIME);
        String honneurTexte = "";
        // Reputation is granted only when the bounty came from the configured Honor faction; a
        // configured base of 0 or less gives none and no extra text.
        if (p.faction.equalsIgnoreCase(AlmeVikRp.Config.FACTION_HONNEUR.get())) {
            Clan clanCible = Clans.duJoueur(cible.getUUID());
            boolean pillard = clanCible != null && clanCible.faction()
                    .equalsIgnoreCase(AlmeVikRp.Config.FACTION_PILLARDS.get());
            int rep = honneur(AlmeVikRp.Config.PRIME_REPUTATION_HONNEUR.get(), pillard);
            if (rep > 0) {
                Reputation.ajuster(tueur, p.faction, rep);
                honneurTexte = " et " + rep + " de réputation " + p.faction;
            }
        }
        tueur.sendSystemMessage(Component.literal("Tête à prix abattue : " + p.montant
                + " capsules" + honneurTexte + ".").withStyle(ChatFormatting.GOLD));
        Notifications.a(tueur.server, p.poseur, Notifications.Genre.CLAN,
                p.cibleNom + " a été abattu par " + tueur.getGameProfile().getName()
                + " : la prime de " + p.montant + " capsules est payée.");
    }

    @SubscribeEvent
    public static void aChaqueTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        // The expiry work runs only when the counter reaches 1200 ticks, not on every tick.
        if (++ticks < 1200) return;
        ticks = 11;
        synchronized (Primes.class) {
            assurerCharge();
            long maintenant = System.currentTimeMillis();
            boolean change = false;

            long repit = AlmeVikRp.Config.PRIME_REPIT_HEURES.get() * 3_600_000L;
            // Drops respite entries older than the current respite length, the same span poser
            // tests against.
            REPIT.entrySet().removeIf(e -> maintenant - e.getValue() > repit);

            // Iterates over a copy because entries are replaced inside the loop.
            for (Prime p : new ArrayList<>(PRIMES.values())) {
                // A bounty expires only once the clock is strictly past expireLe.
                if (!p.active() || maintenant <= p.expireLe) continue;
                // Le montant revient à la caisse de la capitale.
                String capitale = Confederation.capitale(p.faction);
                Clan caisse = capitale == null ? null : Clans.de(capitale);
                if (caisse != null) {
                    Clans.enregistrer(caisse.avecTresor(caisse.tresor() + p.montant));
                    JournalClan.noter(caisse.id(), "—", "prime",
                            JournalClan.Categorie.TRESOR, "prime échue : " + p.cibleNom, p.montant);
                }
                PRIMES.put(p.id, new Prime(p.id, p.cible, p.cibleNom, p.faction, p.poseur,
                        p.poseurNom, p.montant, p.poseeLe, p.expireLe, "échue"));
                leverLaRecherche(p.cible, p.faction, p.expireLe);
                change = true;
            }
            // Writes only when a bounty expired; pruning REPIT alone is not persisted until the
            // next save.
            if (change) sauver();
        }
    }

    public static List<String> lisibles() {
        List<String> l = new ArrayList<>();
        for (Prime p : actives()) {
            // Remaining whole days, rounded down and never negative. Example: 36 h left shows 1 j.
            long jours = Math.max(0, (p.expireLe - System.currentTimeMillis()) / 86_400_000L);
            l.add(p.cibleNom + " — " + p.montant + " capsules par " + p.faction
                    + " (encore " + jours + " j)");
        }
        return l;
    }

    // ── Persistance ────────────────────────────────────────────────────────

    private static void assurerCharge() { if (!charge) charger(); }

    /**
     * Clears both maps and replaces them from the file; charge is set first, so a broken or empty
     * file still counts as loaded and is not reread.
     */
    public static synchronized void charger() {
        PRIMES.clear();
        REPIT.clear();
        charge = true;
        JsonObject racine = Fichiers.lire(FICHIER);
        JsonElement liste = racine.get("primes");
        JsonArray tableau = liste != null && liste.isJsonArray() ? liste.getAsJsonArray() : new JsonArray();
        // The file lists the newest primes first; reading it backwards restores the posting order.
        for (int i = tableau.size() - 1; i >= 0; i--) {
            JsonElement e = tableau.get(i);
            try {
                // Any entry with a missing field or a bad UUID throws a RuntimeException and is
                // skipped without stopping the rest.
                JsonObject o = e.getAsJsonObject();
                Prime p = new Prime(o.get("id").getAsString(),
                        UUID.fromString(o.get("cible").getAsString()), o.get("cible_nom").getAsString(),
                        o.get("faction").getAsString(), UUID.fromString(o.get("poseur").getAsString()),
                        o.get("poseur_nom").getAsString(), o.get("montant").getAsInt(),
                        o.get("posee_le").getAsLong(), o.get("expire_le").getAsLong(),
                        o.get("etat").getAsString());
                PRIMES.put(p.id, p);
            } catch (RuntimeException ignore) { }
        }
        JsonElement repit = racine.get("repit");
        if (repit != null && repit.isJsonObject()) for (Map.Entry<String, JsonElement> e
                : repit.getAsJsonObject().entrySet()) {
            // Invalid keys or values are likewise dropped one by one.
            try { REPIT.put(UUID.fromString(e.getKey()), e.getValue().getAsLong()); }
            catch (RuntimeException ignore) { }
        }
    }

    private static synchronized void sauver() {
        JsonObject racine = new JsonObject();
        JsonArray liste = new JsonArray();
        int gardees = 0;
        // Reversed so the newest come first. Example: with 3 active and 150 past bounties, all 3
        // active are kept plus the 100 newest past ones.
        List<Prime> toutes = new ArrayList<>(PRIMES.values());
        // On garde toutes les têtes actives, et l'historique récent seulement.
        Collections.reverse(toutes);
        for (Prime p : toutes) {
            // Because of short-circuiting, gardees advances only for inactive bounties, so active
            // ones never use up the 100 slots.
            if (p.active() || gardees++ < 100) {
                JsonObject o = new JsonObject();
                o.addProperty("id", p.id);
                o.addProperty("cible", p.cible.toString());
                o.addProperty("cible_nom", p.cibleNom);
                o.addProperty("faction", p.faction);
                o.addProperty("poseur", p.poseur.toString());
                o.addProperty("poseur_nom", p.poseurNom);
                o.addProperty("montant", p.montant);
                o.addProperty("posee_le", p.poseeLe);
                o.addProperty("expire_le", p.expireLe);
                o.addProperty("etat", p.etat);
                liste.add(o);
            }
        }
        racine.add("primes", liste);
        JsonObject repit = new JsonObject();
        REPIT.forEach((u, t) -> repit.addProperty(u.toString(), t));
        racine.add("repit", repit);
        Fichiers.ecrire(FICHIER, racine);
    }

    /**
     * Null-safe lowercase using Locale.ROOT, so the result does not depend on the server's locale.
     */
    static String minuscule(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT); }
}
