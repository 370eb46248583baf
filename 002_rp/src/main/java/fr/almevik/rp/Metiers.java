package fr.almevik.rp;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Métiers : l'expérience d'un métier fixe un facteur de performance, du plancher configuré jusqu'à 100 au
 * niveau maximal. Le passage d'un niveau est annoncé au joueur.
 */
public final class Metiers {
    /** Les cinq métiers, avec leur nom en jeu et ce que mesure leur facteur. */
    public enum Metier {
        MINEUR("Mineur", "ce que tu sors d'un minerai"),
        FERMIER("Fermier", "ce que tu recoltes"),
        CHASSEUR("Chasseur", "le butin des creatures"),
        FORGERON("Forgeron", "la durabilite de ce que tu forges"),
        NEGOCIANT("Negociant", "ce qu'un marchand t'achete par jour");

        public final String libelle;
        public final String porte;

        Metier(String libelle, String porte) {
            this.libelle = libelle;
            this.porte = porte;
        }

        /** Clé du métier dans les compétences du joueur. */
        public String cle() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private Metiers() {
    }

    /** Expérience TOTALE requise pour atteindre un niveau (base × niveau × (niveau+1) / 2). */
    public static int seuil(int niveau) {
        if (niveau <= 0) return 0;
        int base = AlmeVikRp.Config.METIER_XP_BASE.get();
        // Cumulative total, not the gap from the previous level. With base 100, level 3 needs 100
        // × 3 × 4 / 2 = 600 XP in all. The division is exact because n × (n+1) is always even.
        return base * niveau * (niveau + 1) / 2;
    }

    /** Niveau courant pour une expérience totale donnée. */
    public static int niveau(int experience) {
        int max = AlmeVikRp.Config.METIER_NIVEAU_MAX.get();
        int n = 0;
        while (n < max && experience >= seuil(n + 1)) n++;
        return n;
    }

    public static int niveau(ServerPlayer joueur, Metier metier) {
        return niveau(joueur.getData(AlmeVikRp.COMPETENCES).experience(metier.cle()));
    }

    /** XP encore nécessaire pour le niveau suivant (0 si au plafond). */
    public static int resteAvantSuivant(ServerPlayer joueur, Metier metier) {
        int xp = joueur.getData(AlmeVikRp.COMPETENCES).experience(metier.cle());
        int n = niveau(xp);
        if (n >= AlmeVikRp.Config.METIER_NIVEAU_MAX.get()) return 0;
        // n is below max here, so xp is still under seuil(n+1). The max only keeps the result from
        // going negative.
        return Math.max(0, seuil(n + 1) - xp);
    }

    /** Facteur de performance dans [plancher, 100]. Interrupteur éteint → 100. */
    public static int facteur(ServerPlayer joueur, Metier metier) {
        try {
            if (!AlmeVikRp.Config.METIERS_ACTIFS.get()) return 100;
            int plancher = AlmeVikRp.Config.METIER_PLANCHER.get();
            int max = AlmeVikRp.Config.METIER_NIVEAU_MAX.get();
            // A maximum of zero or less would divide by zero below, so it counts as full
            // performance.
            if (max <= 0) return 100;
            int n = niveau(joueur, metier);
            // Integer division truncates. Floor 40, max 10, level 5 gives 40 + 60 × 5 / 10 = 70.
            return plancher + (100 - plancher) * n / max;
        } catch (IllegalStateException config_pas_chargee) {
            // Configuration pas encore chargée : le facteur ne coupe rien.
            return 100;
        }
    }

    /** Pourcentage d'actions qui « tombent à plat » pour le manque de métier. */
    public static int manque(ServerPlayer joueur, Metier metier) {
        // A floor set above 100 would make the factor exceed 100. Clamping keeps the shortfall at
        // 0, not negative.
        return Math.max(0, 100 - facteur(joueur, metier));
    }

    /** Tirage du raté, avec l'aléa du joueur. */
    public static boolean rate(ServerPlayer joueur, Metier metier) {
        int m = manque(joueur, metier);
        // nextInt(100) yields 0–99, so a shortfall of 30 fails 30 % of the time and 100 or more
        // always fails. With no shortfall, no random number is drawn.
        return m > 0 && joueur.getRandom().nextInt(100) < m;
    }

    /**
     * Crédite l'expérience d'un métier ; le passage de niveau est annoncé. Renvoie l'expérience créditée
     * (``brut``, 0 si interrupteur éteint).
     */
    public static int gagner(ServerPlayer joueur, Metier metier, int brut) {
        // Zero or negative amounts credit nothing, so experience never goes down here.
        if (brut <= 0) return 0;
        try {
            if (!AlmeVikRp.Config.METIERS_ACTIFS.get()) return 0;
        } catch (IllegalStateException config_pas_chargee) {
            return 0;
        }
        Competences avant = joueur.getData(AlmeVikRp.COMPETENCES);
        String cle = metier.cle();
        // The level is read before the write, so the announcement fires only when a threshold is
        // crossed. A gain that skips several levels announces only the last one.
        int niveauAvant = niveau(avant.experience(cle));
        Competences apres = avant.avecExperience(cle, brut);
        joueur.setData(AlmeVikRp.COMPETENCES, apres);
        // Without this mark, the new experience would not be written to disk.
        EtatsJoueurs.marquerASauver();
        int niveauApres = niveau(apres.experience(cle));
        if (niveauApres > niveauAvant) annoncer(joueur, metier, niveauApres);
        return brut;
    }

    private static void annoncer(ServerPlayer joueur, Metier metier, int niveau) {
        // Runs after setData, so the announced percentage is the one for the new level.
        int f = facteur(joueur, metier);
        joueur.sendSystemMessage(Component.literal(metier.libelle + " niveau " + niveau + " — " + metier.porte
                + " passe à " + f + " % ; /rp metiers").withStyle(ChatFormatting.GOLD));
    }
}
