package fr.almevik.rp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Le karma : un score de réputation qui classe un joueur sur une échelle de messie à diable. Il monte et descend
 * selon ce qu'on fait, borné par les réglages.
 *
 * <p>Les gains par acte se lisent dans les réglages ({@code KARMA_GAINS}), sous forme de lignes {@code acte=valeur}.</p>
 */
public final class Karma {

    private Karma() {}

    /** Les échelons du karma, de messie à diable, avec le libellé et la couleur du nom. */
    public enum Palier {
        MESSIE("Messie", ChatFormatting.AQUA),
        BON("Ange", ChatFormatting.GREEN),
        HONNETE("Ami du peuple", ChatFormatting.GREEN),
        NEUTRE("Vagabond", ChatFormatting.GRAY),
        DOUTEUX("Maraudeur", ChatFormatting.YELLOW),
        MAUVAIS("Fléau", ChatFormatting.RED),
        INFAME("Diable", ChatFormatting.DARK_RED);

        public final String libelle;
        public final ChatFormatting couleur;

        Palier(String libelle, ChatFormatting couleur) {
            this.libelle = libelle;
            this.couleur = couleur;
        }
    }

    // ---- paliers -------------------------------------------------------------------------------

    /** Le palier d'un score, avec les seuils des réglages. */
    public static Palier palier(int valeur) {
        return palier(valeur,
                AlmeVikRp.Config.KARMA_SEUIL_MESSIE.get(),
                AlmeVikRp.Config.KARMA_SEUIL_BON.get(),
                AlmeVikRp.Config.KARMA_SEUIL_HONNETE.get(),
                AlmeVikRp.Config.KARMA_SEUIL_DOUTEUX.get(),
                AlmeVikRp.Config.KARMA_SEUIL_MAUVAIS.get(),
                AlmeVikRp.Config.KARMA_SEUIL_INFAME.get());
    }

    /**
     * Le palier d'un score, avec des seuils explicites. Le seuil lui-même appartient au palier qu'il délimite ;
     * entre les seuils positifs et négatifs, on est neutre.
     */
    public static Palier palier(int valeur, int messie, int bon, int honnete, int douteux, int mauvais, int infame) {
        // Positive thresholds are checked first, from the highest down. If the ranges overlap, the
        // positive side wins. With 100/50/20 and -20/-50/-100: 20 gives HONNETE, 0 gives NEUTRE,
        // -20 gives DOUTEUX.
        if (valeur >= messie) return Palier.MESSIE;
        if (valeur >= bon) return Palier.BON;
        if (valeur >= honnete) return Palier.HONNETE;
        // Negative thresholds are checked from the lowest up, so -100 gives INFAME and not
        // MAUVAIS.
        if (valeur <= infame) return Palier.INFAME;
        if (valeur <= mauvais) return Palier.MAUVAIS;
        if (valeur <= douteux) return Palier.DOUTEUX;
        return Palier.NEUTRE;
    }

    /**
     * Pour combien, en pourcentage de la perte de karma pour meurtre, compte la victime selon son palier.
     * Plus la victime est respectée, plus sa mort coûte cher au tueur.
     */
    public static int facteurVictime(Palier p) {
        // The switch expression covers every Palier. Adding a new step without a case here fails
        // to compile.
        return switch (p) {
            case MESSIE -> 300;
            case BON -> 200;
            case HONNETE -> 150;
            case NEUTRE -> 100;
            case DOUTEUX -> 50;
            // Killing an outlaw costs the killer nothing. This matches the warning given in
            // ajuster.
            case MAUVAIS, INFAME -> 0;
        };
    }

    // ---- le karma d'un joueur ------------------------------------------------------------------

    /** Le score courant. */
    public static int de(ServerPlayer joueur) {
        return joueur.getData(AlmeVikRp.IDENTITE).karma();
    }

    /** Le joueur est-il hors la loi — au palier MAUVAIS ou INFAME ? */
    public static boolean horsLaLoi(ServerPlayer joueur) {
        Palier p = palier(de(joueur));
        return p == Palier.MAUVAIS || p == Palier.INFAME;
    }

    // ---- modifier ------------------------------------------------------------------------------

    /**
     * Ajoute {@code delta} au karma, borné aux réglages, et le dit au joueur sur la barre d'action si l'annonce
     * est active — avec un message quand on change d'échelon. Renvoie le delta réellement appliqué.
     */
    public static int ajuster(ServerPlayer joueur, int delta, String motif) {
        // A zero delta changes nothing and shows no message.
        if (delta == 0) return 0;
        Identite id = joueur.getData(AlmeVikRp.IDENTITE);
        int avant = id.karma();
        // Clamped to the configured bounds. For example, with KARMA_MAX 100, avant 95 and delta
        // +10, apres is 100 and ajuster returns 5.
        int apres = Math.max(
                AlmeVikRp.Config.KARMA_MIN.get(),
                Math.min(AlmeVikRp.Config.KARMA_MAX.get(), avant + delta));
        // A player already at the bound gets no save and no message.
        if (apres == avant) return 0;
        joueur.setData(AlmeVikRp.IDENTITE, id.avecKarma(apres));
        // The new score lives on the player; this flags the player states to be saved.
        EtatsJoueurs.marquerASauver();

        if (AlmeVikRp.Config.KARMA_ANNONCE.get()) {
            // Negative deltas carry their own minus sign, so only the positive case adds "+". The
            // final true sends this to the action bar.
            joueur.displayClientMessage(Component.literal((apres > avant ? "Karma +" : "Karma ")
                            + (apres - avant) + (motif.isBlank() ? "" : " — " + motif))
                    .withStyle(apres > avant ? ChatFormatting.GREEN : ChatFormatting.RED), true);
        }
        // Changement d'échelon : on le dit, et on prévient si le joueur devient hors la loi.
        Palier pAvant = palier(avant);
        Palier pApres = palier(apres);
        if (pAvant != pApres) {
            joueur.sendSystemMessage(Component.literal("On te regarde autrement : « " + pApres.libelle + " ».")
                    .withStyle(pApres.couleur));
            if (pApres == Palier.MAUVAIS || pApres == Palier.INFAME) {
                joueur.sendSystemMessage(Component.literal(
                                "Tu es hors la loi : on peut te tuer sans en payer le prix.")
                        .withStyle(ChatFormatting.DARK_RED));
            }
        }
        return apres - avant;
    }

    /**
     * Ce que coûte à son tueur la mort de {@code victime} : la perte de base pour meurtre, modulée par le palier
     * de la victime (facteur {@link #facteurVictime}). Un hors-la-loi ne coûte rien.
     */
    public static int coutDuMeurtre(ServerPlayer victime) {
        int base = AlmeVikRp.Config.KARMA_PERTE_MEURTRE.get();
        // Integer division truncates. For example, base 20 with a BON victim gives 40, and base 5
        // with a DOUTEUX victim gives 2.
        return base * facteurVictime(palier(de(victime))) / 100;
    }

    // ---- les gains mesurés ---------------------------------------------------------------------

    /**
     * Les gains de karma par acte, lus dans les réglages : des lignes {@code acte=valeur}, l'acte mis en
     * minuscules. Les lignes sans {@code =} ou sans acte sont ignorées.
     */
    public static Map<String, Integer> reglesGains() {
        Map<String, Integer> table = new LinkedHashMap<>();
        for (String regle : AlmeVikRp.Config.KARMA_GAINS.get()) {
            // The last '=' splits the line, so an act name may contain '='. eq <= 0 covers both a
            // missing '=' and a line that starts with '='.
            int eq = regle.lastIndexOf('=');
            if (eq <= 0) continue;
            try {
                // When an act appears twice, the later value wins. It keeps the position of its
                // first appearance.
                table.put(
                        regle.substring(0, eq).trim().toLowerCase(Locale.ROOT),
                        Integer.parseInt(regle.substring(eq + 1).trim()));
            } catch (NumberFormatException e) {
                // Une seule ligne illisible ne doit pas gâcher le reste de la table.
                AlmeVikRp.LOG.warn("karma.gains : « {} » illisible — ignorée", regle);
            }
        }
        return table;
    }

}
