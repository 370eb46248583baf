package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Le calendrier des guerres.
 *
 * Deux façons d'ouvrir la guerre :
 *  - HEBDOMADAIRE : chaque semaine, à jour et heure fixes (dans le fuseau de la
 *    config), elle s'ouvre pour une durée donnée.
 *  - MANUELLE : un admin l'ouvre maintenant, pour un nombre d'heures choisi.
 *
 * Le chat annonce l'ouverture et la clôture, et chaque faction belligérante est
 * notifiée.
 *
 * GUERRE NORMALE : le territoire ne change pas de main.
 * GUERRE DE CONQUÊTE : le territoire se prend, sauf les capitales. Elle n'a lieu que
 * si toutes les factions belligérantes l'ont acceptée avant l'ouverture.
 */
@EventBusSubscriber(modid = "almevik")
public final class Guerres {

    /**
     * State file name, written through `Fichiers` by `sauver`.
     */
    public static final String FICHIER = "guerres.json";

    /** En secondes : sans ça, on interrogerait le calendrier à chaque tick. Une minute suffit amplement. */
    private static final int PERIODE = 60;

    /**
     * Counts server ticks between schedule checks. `aChaqueTick` resets it to zero.
     */
    private static int ticks;
    /**
     * State is loaded lazily from the file on first access, not when the class loads.
     */
    private static boolean charge;

    /** Fin de l'ouverture forcée par un admin (epoch ms). */
    private static long forceeJusqua;
    /**
     * État connu, pour ne parler qu'au BASCULEMENT — sinon chaque vérification
     * répéterait « LA GUERRE EST OUVERTE ».
     */
    private static boolean dernierEtat;

    /**
     * FACTIONS AYANT ACCEPTÉ LA CONQUÊTE pour la prochaine guerre.
     *
     * La conquête n'est permise que si TOUS les belligérants y sont.
     */
    private static final Set<String> POUR_LA_CONQUETE = new LinkedHashSet<>();

    /**
     * Static-only class.
     */
    private Guerres() {
    }

    /* ═════════════════════════════ ÉTAT ═════════════════════════════ */

    private static synchronized void charger() {
        // Missing keys fall back to no forced opening, last state closed, and nobody having
        // accepted conquest.
        JsonObject o = Fichiers.lire(FICHIER);
        forceeJusqua = o.has("forcee_jusqu_a") ? o.get("forcee_jusqu_a").getAsLong() : 0;
        dernierEtat = o.has("dernier_etat") && o.get("dernier_etat").getAsBoolean();
        POUR_LA_CONQUETE.clear();
        if (o.has("pour_la_conquete") && o.get("pour_la_conquete").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("pour_la_conquete")) {
                POUR_LA_CONQUETE.add(e.getAsString());
            }
        }
        charge = true;
    }

    /** LA conquête aura-t-elle lieu ? UNIQUEMENT si tous les belligérants l'ont acceptée. */
    public static synchronized boolean conquetePermise() {
        assurerCharge();
        List<? extends String> camps = AlmeVikRp.Config.BELLIGERANTS.get();
        // With no belligerents configured, conquest is never permitted, rather than being
        // vacuously accepted by "all" of nobody.
        if (camps.isEmpty()) {
            return false;
        }
        for (String f : camps) {
            // Case is ignored, so the stored faction names match the config whatever their casing.
            if (POUR_LA_CONQUETE.stream().noneMatch(x -> x.equalsIgnoreCase(f))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Le clan accepte (ou retire) la conquête pour sa faction.
     *
     * Se décide AVANT l'ouverture, jamais pendant. Renvoie un message d'erreur, ou
     * null si c'est fait.
     */
    public static synchronized String accepterConquete(Clan clan, boolean oui) {
        assurerCharge();
        if (!belligerante(clan.faction())) {
            return clan.faction() + " n'est pas belligérante";
        }
        // Acceptance is frozen while the war is open. It is cleared at closing by `veiller`.
        if (enCours()) {
            return "la guerre a commencé — cela se décide avant";
        }
        if (oui) {
            POUR_LA_CONQUETE.add(clan.faction());
        } else {
            // Withdrawal removes every stored casing of the faction name.
            POUR_LA_CONQUETE.removeIf(f -> f.equalsIgnoreCase(clan.faction()));
        }
        sauver();
        return null;
    }

    public static synchronized boolean aAccepte(String faction) {
        assurerCharge();
        return POUR_LA_CONQUETE.stream().anyMatch(f -> f.equalsIgnoreCase(faction));
    }

    private static synchronized void sauver() {
        JsonObject o = new JsonObject();
        o.addProperty("forcee_jusqu_a", forceeJusqua);
        o.addProperty("dernier_etat", dernierEtat);
        // État calculé, écrit pour les lecteurs du fichier.
        o.addProperty("en_cours", enCours());
        o.addProperty("prochaine", prochaine());
        o.addProperty("conquete", conquetePermise());
        JsonArray pour = new JsonArray();
        POUR_LA_CONQUETE.forEach(pour::add);
        o.add("pour_la_conquete", pour);
        Fichiers.ecrire(FICHIER, o);
    }

    private static void assurerCharge() {
        if (!charge) {
            charger();
        }
    }

    /* ═════════════════════════════ CALCUL ═════════════════════════════ */

    /**
     * LA guerre est-elle ouverte MAINTENANT ?
     *
     * Ouverture forcée en cours → sinon, le créneau hebdomadaire dans le fuseau
     * choisi.
     */
    public static synchronized boolean enCours() {
        assurerCharge();
        // A forced opening wins over the weekly slot. It holds even when the weekly duration is
        // zero.
        if (forceeJusqua > System.currentTimeMillis()) {
            return true;
        }
        int duree = AlmeVikRp.Config.GUERRE_DUREE.get();
        // The duration is in hours. Zero or less disables the weekly slot.
        if (duree <= 0) {
            return false;
        }
        // L'heure est lue dans le fuseau de la config, pas dans celui de la machine
        // qui fait tourner le serveur.
        ZonedDateTime maintenant = ZonedDateTime.now(fuseau());
        int jour = AlmeVikRp.Config.GUERRE_JOUR.get();
        int debut = AlmeVikRp.Config.GUERRE_HEURE.get();
        // On raisonne en HEURES depuis le lundi-minuit ; le modulo 168 fait passer
        // une guerre d'une semaine sur l'autre sans la couper.
        long h = (maintenant.getDayOfWeek().getValue() - 1) * 24L + maintenant.getHour();
        long ouverture = (jour - 1) * 24L + debut;
        // This assumes the day is 1–7 and the hour 0–23, so opening lies in 0–167. Minutes are
        // ignored, so the slot opens at the top of the hour. A duration of 168 or more keeps it
        // always open.
        long depuis = ((h - ouverture) + 168) % 168;
        return depuis < duree;
    }

    /**
     * Le fuseau servant à lire l'horloge des guerres. Une faute dans la config tombe
     * sur l'horloge de la machine plutôt que de planter le serveur, avec un
     * avertissement dans le journal.
     */
    private static ZoneId fuseau() {
        String nom = AlmeVikRp.Config.GUERRE_FUSEAU.get();
        try {
            // A bad or null name throws a runtime exception, which is caught below. The warning is
            // logged on every call that hits it.
            return ZoneId.of(nom);
        } catch (RuntimeException e) {
            AlmeVikRp.LOG.warn(
                "guerre.fuseau « {} » illisible — horloge du serveur utilisée", nom);
            return ZoneId.systemDefault();
        }
    }

    /**
     * La prochaine ouverture hebdomadaire (epoch ms).
     * {@code 0} si aucun créneau n'est réglé.
     */
    public static long prochaine() {
        int duree = AlmeVikRp.Config.GUERRE_DUREE.get();
        if (duree <= 0) {
            return 0;
        }
        ZonedDateTime maintenant = ZonedDateTime.now(fuseau());
        // `with(DayOfWeek)` stays inside the current Monday-based week, so the target can fall in
        // the past. From a Wednesday, a Monday target lands two days back and is pushed a week
        // ahead. While a war is open this therefore gives the following week's opening.
        ZonedDateTime cible = maintenant
                .with(DayOfWeek.of(AlmeVikRp.Config.GUERRE_JOUR.get()))
                .withHour(AlmeVikRp.Config.GUERRE_HEURE.get())
                .withMinute(0).withSecond(0).withNano(0);
        if (!cible.isAfter(maintenant)) {
            cible = cible.plusWeeks(1);
        }
        return cible.toInstant().toEpochMilli();
    }

    /* ═════════════════════════════ ACCÈS ═════════════════════════════ */

    public static boolean belligerante(String faction) {
        if (faction == null || faction.isBlank()) {
            return false;
        }
        try {
            // A config read before the config is loaded counts as not belligerent rather than
            // failing.
            return AlmeVikRp.Config.BELLIGERANTS.get().stream()
                    .anyMatch(f -> f.equalsIgnoreCase(faction));
        } catch (IllegalStateException caConfigPasEncoreCharge) {
            return false;
        }
    }

    /**
     * DEUX factions différentes, toutes deux belligérantes, pendant une guerre
     * ouverte ?
     */
    public static boolean enGuerre(String factionA, String factionB) {
        // A faction is never at war with itself. The cheap string checks run before the
        // synchronized `enCours`.
        return factionA != null && factionB != null
                && !factionA.equalsIgnoreCase(factionB)
                && belligerante(factionA) && belligerante(factionB)
                && enCours();
    }

    public static boolean clansEnGuerre(String idA, String idB) {
        // An unknown clan id on either side gives false.
        Clan a = Clans.de(idA), b = Clans.de(idB);
        return a != null && b != null && enGuerre(a.faction(), b.faction());
    }

    /* ═══════════════════════ AUTORITÉ ADMIN ═══════════════════════ */

    public static synchronized void ouvrir(MinecraftServer serveur, int heures) {
        assurerCharge();
        // The long literal keeps the multiplication in long. For example, 48 h gives 172,800,000
        // ms.
        forceeJusqua = System.currentTimeMillis() + heures * 3_600_000L;
        dernierEtat = true;
        sauver();
        annoncer(serveur, true);
    }

    public static synchronized void clore(MinecraftServer serveur) {
        assurerCharge();
        forceeJusqua = 0;
        sauver();
        // Only `veiller` announces the closing, and only if the state actually flips. If the
        // weekly slot is still open, the war goes on silently.
        veiller(serveur);
    }

    /* ═════════════════════════════ VEILLE ═════════════════════════════ */

    @SubscribeEvent
    public static void aChaqueTick(ServerTickEvent.Post event) {
        // `PERIODE * 20` assumes 20 ticks per second: 1200 ticks is about one check a minute.
        if (++ticks < PERIODE * 20) {
            return;
        }
        ticks = 0;
        veiller(event.getServer());
    }

    /** Rien à faire hors bascule. */
    static synchronized void veiller(MinecraftServer serveur) {
        assurerCharge();
        boolean etat = enCours();
        // Only a change of state is saved and announced.
        if (etat == dernierEtat) {
            return;
        }
        dernierEtat = etat;
        // À la clôture, les accords de conquête tombent : ils se redemandent pour
        // la guerre suivante.
        if (!etat) {
            POUR_LA_CONQUETE.clear();
        }
        sauver();
        // The state is saved before the chat and notifications go out.
        annoncer(serveur, etat);
    }

    private static void annoncer(MinecraftServer serveur, boolean ouverte) {
        // Factions are joined in config order, e.g. "A contre B contre C".
        String camps = String.join(" contre ", AlmeVikRp.Config.BELLIGERANTS.get());
        Component m = ouverte
                ? Component.literal("LA GUERRE EST OUVERTE — " + camps + ". "
                        + "Les sanctuaires tombent entre elles, les coffres se pillent, "
                        + "et tuer un ennemi ne coûte plus rien."
                        + (conquetePermise()
                                ? " GUERRE DE CONQUÊTE : le territoire se prend, sauf les capitales."
                                : " Le territoire, lui, ne change pas de main."))
                        .withStyle(ChatFormatting.DARK_RED)
                : Component.literal("La guerre est finie. Les sanctuaires reprennent, "
                        + "et ce qui a été pris reste pris.").withStyle(ChatFormatting.GRAY);
        serveur.getPlayerList().broadcastSystemMessage(m, false);
        for (String f : AlmeVikRp.Config.BELLIGERANTS.get()) {
            // Each belligerent faction is also notified with the plain text of the message.
            Notifications.aLaBanniere(serveur, f, Notifications.Genre.GUERRE, m.getString());
        }
        AlmeVikRp.LOG.info(ouverte ? "guerre ouverte" : "guerre close");
    }
}
