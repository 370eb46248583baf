package fr.almevik.rp;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * La religion des Enfants d'Atome : une église par ville, un prêtre, une taxe réglable, et la confession
 * — qui ajuste le karma.
 *
 * <p>Ce qui rend la chose vivante : <b>tout le monde ne va pas se confesser au même prix</b>. Le prix
 * dépend du karma (cf. {@link #prix}) ; chaque confession déjà faite dans la semaine l'augmente de moitié,
 * et la taxe de la ville s'ajoute. Un coquin paie le pardon moins cher qu'un homme de bien.
 *
 * <p>L'église a ses frais : chaque jour, la ville paie son entretien et celui du prêtre, sur sa caisse.
 * En cas de caisse vide, le prêtre reste et la dette s'accumule — au-delà de
 * {@code EGLISE_DETTE_MAX}, il n'accepte plus de confession.
 *
 * <p>Les frais sont perçus une fois par jour, depuis le tick du serveur.
 */
@EventBusSubscriber(modid = "almevik")
public final class Eglises {

    private Eglises() {}

    public static final String FICHIER = "eglises.json";

    public record Eglise(String ville, int taxe, long fondeeLe, long dernierEntretien, long dette, long chunk) {}

    /** Vrai si ce chunk est le terrain d'une église. */
    public static synchronized boolean estUnTerrainDEglise(long chunk) {
        // This is a linear scan over every church.
        assurerCharge();
        for (Eglise e : EGLISES.values()) {
            if (e.chunk() == chunk) return true;
        }
        return false;
    }

    /**
     * Keyed by city id, which gives at most one church per city. LinkedHashMap keeps the file and
     * toutes() in insertion order.
     */
    private static final Map<String, Eglise> EGLISES = new LinkedHashMap<>();
    private static boolean charge = false;

    public static synchronized Eglise de(String ville) {
        assurerCharge();
        return EGLISES.get(ville);
    }

    public static synchronized List<Eglise> toutes() {
        assurerCharge();
        // This returns a copy, so callers cannot alter the map outside the lock.
        return new ArrayList<>(EGLISES.values());
    }

    public static Eglise ici(ServerPlayer joueur) {
        String tenu = Territoire.proprietaire(new ChunkPos(joueur.blockPosition()));
        return tenu == null ? null : de(tenu);
    }

    // ================================================================ fondation

    /**
     * Fonde l'église de la ville, sur un chunk libre de son territoire. Le coût est le prêtre qu'il faut
     * faire venir — à prendre sur la caisse. Renvoie {@code null} ou la raison du refus.
     */
    public static synchronized String fonder(Clan ville, long chunk) {
        assurerCharge();
        if (EGLISES.containsKey(ville.id())) return "cette ville a déjà son église";
        if (!ville.territoire().contains(chunk)) {
            return "il faut être sur le territoire de la ville : elle doit mettre un terrain à disposition";
        }
        // Une église n'est pas une parcelle : on ne pose pas son sermon sur le terrain de quelqu'un.
        if (Zones.quelqueChoseDans(chunk)) {
            return "ce chunk contient déjà une parcelle ou une concession — le terrain de l'église doit être libre";
        }
        int prix = AlmeVikRp.Config.EGLISE_PRIX_PRETRE.get();
        if (ville.tresor() < prix) {
            return "il faut " + prix + " capsules pour faire venir un prêtre — la caisse en a " + ville.tresor();
        }
        Clans.enregistrer(ville.avecTresor(ville.tresor() - prix));
        // The treasury is debited before the church is recorded. dernierEntretien starts at today,
        // so no fees are due on the founding day.
        EGLISES.put(ville.id(), new Eglise(ville.id(), AlmeVikRp.Config.EGLISE_TAXE_DEFAUT.get(),
                System.currentTimeMillis(), Economie.aujourdHui(), 0, chunk));
        sauver();
        JournalClan.noter(ville.id(), "—", "église", JournalClan.Categorie.TRESOR,
                "prêtre des Enfants d'Atome installé", -prix);
        return null;
    }

    /** L'église ferme : la ville perd son prêtre (et avec lui, ses frais). */
    public static synchronized boolean dissoudre(String ville) {
        assurerCharge();
        if (EGLISES.remove(ville) == null) return false;
        sauver();
        return true;
    }

    /** Règle la taxe prélevée sur la confession. Plafonnée par {@code EGLISE_TAXE_MAX}. */
    public static synchronized String fixerTaxe(Clan ville, int taux) {
        assurerCharge();
        Eglise e = EGLISES.get(ville.id());
        if (e == null) return "cette ville n'a pas d'église";
        int max = AlmeVikRp.Config.EGLISE_TAXE_MAX.get();
        if (taux < 0 || taux > max) return "la taxe doit être entre 0 et " + max + " %";
        // Records are immutable, so every change replaces the whole entry under the same key.
        EGLISES.put(ville.id(), new Eglise(e.ville(), taux, e.fondeeLe(), e.dernierEntretien(), e.dette(), e.chunk()));
        sauver();
        JournalClan.noter(ville.id(), "—", "église", JournalClan.Categorie.TRESOR,
                "taxe de l'église fixée à " + taux + " %", 0);
        return null;
    }

    // ================================================================ la confession

    /**
     * Le prix du pardon pour ce joueur, cette fois-ci.
     *
     * @param eglise l'église où il se confesse, ou {@code null} (on prend alors le standard)
     */
    public static int prix(ServerPlayer joueur, Eglise eglise) {
        return prix(AlmeVikRp.Config.EGLISE_PRIX_BASE.get(),
                Karma.palier(Karma.de(joueur)),
                joueur.getData(AlmeVikRp.ECONOMIE).confessionsCetteSemaine(),
                eglise == null ? 0 : eglise.taxe());
    }

    /**
     * Le prix du pardon — pur, testable sans serveur. Le karma le module d'abord (un coquin attrape le
     * prêtre à moindres frais, un homme de bien le paie plus cher), puis vient la loi de la semaine :
     * chaque confession déjà faite dans la semaine ajoute la moitié du tarif.
     */
    public static int prix(int base, Karma.Palier palier, int dejaCetteSemaine, int taxe) {
        // Every step is done in long so that large configured bases cannot overflow int before the
        // final clamp.
        long p = (long) base * facteur(palier) / 100;
        // Worked example: base 100 for a NEUTRE player (160 %) gives 160. With one confession
        // already this week, 160 × 3 / 2 = 240, and a 10 % tax makes it 264.
        p = p * (2L + dejaCetteSemaine) / 2;             // 1ʳᵉ : ×1 — 2ᵉ : ×1,5 — 3ᵉ : ×2…
        // A negative tax counts as 0, so the tax can never lower the price.
        p = p * (100L + Math.max(0, taxe)) / 100;        // la part que la ville prend sur le pardon
        // The result is clamped to at least 1 and at most Integer.MAX_VALUE, so a confession is
        // never free.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1, p));
    }

    /** Le facteur de base selon le karma, en %. Les autres paliers n'ont rien à se faire pardonner. */
    private static int facteur(Karma.Palier palier) {
        return switch (palier) {
            case INFAME -> 60;
            case MAUVAIS -> 80;
            case DOUTEUX -> 110;
            case NEUTRE -> 160;
            case HONNETE -> 260;
            case BON -> 450;
            // A factor of 0 means confesser refuses outright. Called alone, prix would still
            // return 1 for these tiers.
            default -> 0;
        };
    }

    /**
     * Se confesse. Le prix part de la poche ; la taxe (qui revient à la caisse de la ville) en fait
     * partie. Renvoie {@code null} ou la raison du refus.
     */
    public static synchronized String confesser(ServerPlayer joueur, Eglise eglise) {
        assurerCharge();
        if (eglise == null) return "il n'y a pas d'église ici";
        Clan ville = Clans.de(eglise.ville());
        if (ville == null) return "cette église n'appartient à aucune ville";
        // The check is strict, so a debt exactly equal to EGLISE_DETTE_MAX still allows
        // confessions.
        if (eglise.dette() > AlmeVikRp.Config.EGLISE_DETTE_MAX.get()) {
            return "le prêtre est parti : cette ville ne paie plus ses frais";
        }
        Karma.Palier palier = Karma.palier(Karma.de(joueur));
        if (facteur(palier) <= 0) {
            return "« " + palier.libelle + " » — Atome n'a rien à te pardonner";
        }
        int du = prix(joueur, eglise);
        if (Capsules.compter(joueur) < du) {
            return "la confession coûte " + du + " capsules, tu en as " + Capsules.compter(joueur);
        }
        Capsules.retirer(joueur, du, Capsules.Raison.TAXE);
        // La part de la ville dans le pardon : la taxe est contenue dans le prix.
        long part = (long) du * eglise.taxe() / (100 + eglise.taxe());
        if (part > 0) Clans.encaisser(ville, part, "taxe de l'église");
        // The weekly counter is bumped only after payment, which is what raises the next price by
        // half a tariff.
        joueur.setData(AlmeVikRp.ECONOMIE, joueur.getData(AlmeVikRp.ECONOMIE).avecConfession());
        EtatsJoueurs.marquerASauver();
        Karma.ajuster(joueur, AlmeVikRp.Config.EGLISE_KARMA.get(), "confession");
        joueur.sendSystemMessage(Component
                .literal("« Que la Division te lave. » — " + du + " capsules versées aux Enfants d'Atome.")
                .withStyle(ChatFormatting.AQUA));
        return null;
    }

    // ================================================================ les frais

    private static final int PERIODE = 60;
    private static int ticks = 0;
    private static long dernierJour = 0;

    @SubscribeEvent
    public static void aChaqueTick(ServerTickEvent.Post event) {
        // This only looks at the day once every 1200 ticks, about one minute at the normal 20
        // ticks per second.
        if (++ticks < 1200) return;
        ticks = 0;
        long aujourdHui = Economie.aujourdHui();
        // dernierJour lives only in memory, so after a restart the first check always runs the
        // collection. The per-church dernierEntretien check below is what prevents charging twice.
        if (aujourdHui == dernierJour) return;
        dernierJour = aujourdHui;
        percevoirLesFrais(event.getServer());
    }

    /** Tout le monde voit l'addition le même jour, connecté ou non. */
    static synchronized void percevoirLesFrais(MinecraftServer serveur) {
        assurerCharge();
        int base = AlmeVikRp.Config.EGLISE_FRAIS.get();
        int parActif = AlmeVikRp.Config.EGLISE_FRAIS_PAR_ACTIF.get();
        // When fees are disabled, dernierEntretien is not advanced. Re-enabling them still charges
        // at most one day's fees per church.
        if (base <= 0 && parActif <= 0) return; // l'église est offerte : rien à payer.
        long aujourdHui = Economie.aujourdHui();
        boolean change = false;
        for (var e : EGLISES.entrySet()) {
            Eglise eg = e.getValue();
            // This persisted date is the real once-a-day guard. A church founded today is first
            // charged tomorrow.
            if (eg.dernierEntretien() >= aujourdHui) continue; // déjà perçu aujourd'hui
            Clan ville = Clans.de(eg.ville());
            if (ville == null) continue; // la ville a disparu
            // The total is the base plus a per-active-member part, computed in long.
            long frais = (long) base + (long) parActif * Clans.membresActifs(ville);
            // The city pays what its treasury holds, up to today's fees. The shortfall goes onto
            // the debt. For example, 50 due with 30 in the treasury pays 30 and adds 20 to the
            // debt.
            long paye = Math.min(frais, ville.tresor());
            Clans.enregistrer(ville.avecTresor(ville.tresor() - paye));
            // Only today's fees are taken here. Older debt is never deducted automatically, only
            // through regler.
            long dette = eg.dette() + frais - paye;
            // setValue on the entry is allowed during iteration because the map's structure does
            // not change.
            e.setValue(new Eglise(eg.ville(), eg.taxe(), eg.fondeeLe(), aujourdHui, dette, eg.chunk()));
            change = true;
            JournalClan.noter(eg.ville(), "—", "église", JournalClan.Categorie.TRESOR,
                    dette > 0 ? "frais du prêtre : " + dette + " dus" : "frais du prêtre",
                    -paye);
        }
        if (change) sauver();
    }

    /** Solde la dette de l'église avec la caisse de la ville. */
    public static synchronized String regler(Clan ville) {
        assurerCharge();
        Eglise e = EGLISES.get(ville.id());
        if (e == null) return "cette ville n'a pas d'église";
        if (e.dette() <= 0) return "rien à régler";
        // Partial payment is accepted: whatever the treasury holds goes against the debt.
        long paye = Math.min(e.dette(), ville.tresor());
        if (paye <= 0) return "la caisse est vide";
        Clans.enregistrer(ville.avecTresor(ville.tresor() - paye));
        EGLISES.put(ville.id(), new Eglise(e.ville(), e.taxe(), e.fondeeLe(), e.dernierEntretien(), e.dette() - paye, e.chunk()));
        sauver();
        return null;
    }

    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        Eglise e = EGLISES.remove(ancien);
        if (e != null) {
            // Both the key and the ville field are rewritten, since the two must match. The entry
            // moves to the end of the insertion order.
            EGLISES.put(nouveau, new Eglise(nouveau, e.taxe(), e.fondeeLe(), e.dernierEntretien(), e.dette(), e.chunk()));
            sauver();
        }
    }

    // ================================================================ persistance

    private static void assurerCharge() { if (!charge) charger(); }

    public static synchronized void charger() {
        // Reloading replaces everything held in memory with the file's contents.
        EGLISES.clear();
        JsonObject racine = Fichiers.lire(FICHIER);
        for (var e : racine.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            try {
                JsonObject o = e.getValue().getAsJsonObject();
                // The fields dette and chunk default to 0 when absent. A missing or malformed taxe
                // or date throws, and that entry alone is skipped.
                EGLISES.put(e.getKey(), new Eglise(e.getKey(),
                        o.get("taxe").getAsInt(),
                        o.get("fondee_le").getAsLong(),
                        o.get("dernier_entretien").getAsLong(),
                        o.has("dette") ? o.get("dette").getAsLong() : 0,
                        o.has("chunk") ? o.get("chunk").getAsLong() : 0));
            } catch (RuntimeException ex) {
                AlmeVikRp.LOG.warn("église illisible — ignorée : {}", ex.toString());
            }
        }
        charge = true;
    }

    private static synchronized void sauver() {
        JsonObject racine = new JsonObject();
        EGLISES.forEach((ville, e) -> {
            JsonObject o = new JsonObject();
            o.addProperty("taxe", e.taxe());
            o.addProperty("fondee_le", e.fondeeLe());
            o.addProperty("dernier_entretien", e.dernierEntretien());
            o.addProperty("dette", e.dette());
            o.addProperty("chunk", e.chunk());
            racine.add(ville, o);
        });
        Fichiers.ecrire(FICHIER, racine);
    }
}
