package fr.almevik.rp;

import java.util.Map;
import java.util.Set;

/**
 * Le budget d'un clan : un projet de mesures déposé par un auteur, voté par les électeurs du clan
 * (le chef et les officiers), adopté ou rejeté à la majorité absolue.
 */
public record Budget(
        long depose,
        java.util.UUID auteur,
        java.util.List<Budget.Mesure> mesures,
        Map<java.util.UUID, Boolean> voix // vrai = pour
) {

    /** Une mesure. Le {@code type} dit ce qu'elle touche, la {@code cible} (parfois) à qui ou où,
     *  la {@code valeur} le montant ou le quota, le {@code texte} le motif d'un impôt
     *  exceptionnel. */
    public record Mesure(String type, String cible, long valeur, String texte) {

        /** Phrase pour le citoyen qui lit la délibération. */
        public String lisible() {
            return switch (type) {
                // "solde" needs a non-null cible.
                case "solde" -> "Solde des " + cible.toLowerCase() + "s : " + valeur + " capsules/jour";
                case "appartenance" -> "Cotisation : " + valeur + " capsules/jour et par membre";
                case "quartier_taxe" -> "Taxe du quartier « " + cible + " » : "
                        + Quartiers.lisible((int) valeur) + " capsule/bloc/jour";
                case "quota_marchand" -> "Quota des marchands : " + valeur + " capsules par joueur et par jour";
                case "impot_lever" -> "Impot exceptionnel de " + valeur + " capsules — « " + texte + " »";
                default -> type + " = " + valeur;
            };
        }
    }

    /** Les types de mesures budgétaires. */
    public static final Set<String> BUDGETAIRES = Set.of(
            "solde", "appartenance", "quartier_taxe", "quota_marchand", "impot_lever");

    // ── la gouvernance (charte) ────────────────────────────────────────────────

    /** Le mode de gouvernance d'une faction, depuis les lignes {@code faction = chef|conseil}. */
    public static String mode(String faction) {
        try {
            for (String ligne : AlmeVikRp.Config.GOUVERNANCE.get()) {
                int eq = ligne.indexOf('=');
                // A line without '=', or one starting with it, is ignored. The faction name is
                // compared without case, and the first matching line wins.
                if (eq > 0 && ligne.substring(0, eq).trim().equalsIgnoreCase(faction))
                    return ligne.substring(eq + 1).trim().toLowerCase();
            }
        } catch (IllegalStateException pasTerminee) {
            // config pas encore chargée : le mode par défaut s'applique.
        }
        return "chef"; // par défaut, le chef décide seul
    }

    /** La faction gouverne-t-elle par le conseil ? (sinon, le chef décide seul) */
    public static boolean parConseil(String faction) {
        return "conseil".equals(mode(faction));
    }

    /** Pareil, sur un clan — par son régime propre d'abord, sa faction ensuite. */
    public static boolean parConseil(Clan clan) {
        if (clan == null) return false;
        // A clan's own regime takes priority over its faction's mode.
        if (clan.regime() != null) return clan.estDemocratie();
        return parConseil(clan.faction());
    }

    public static Budget neuf(java.util.UUID auteur, java.util.List<Mesure> mesures) {
        // The lists are copied as immutable. The deposit counts as the author's yes vote.
        return new Budget(System.currentTimeMillis(), auteur, java.util.List.copyOf(mesures),
                Map.of(auteur, true)); // le dépôt, c'est une voix pour
    }

    /** Une voix de plus (ou changée) — le budget reste immuable. */
    public Budget avecVoix(java.util.UUID votant, boolean pour) {
        var v = new java.util.LinkedHashMap<>(voix);
        v.put(votant, pour);
        // A voter's earlier vote is replaced by the new one.
        return new Budget(depose, auteur, mesures, Map.copyOf(v));
    }

    // ── le vote d'un clan ──────────────────────────────────────────────────────

    /** Les électeurs d'un clan : le chef et les officiers. */
    public static Set<java.util.UUID> electeurs(Clan clan) {
        var e = new java.util.LinkedHashSet<java.util.UUID>();
        if (clan.chef() != null) e.add(clan.chef());
        e.addAll(clan.officiers());
        // A chief who is also an officer is counted once.
        return Set.copyOf(e);
    }

    public int pour(Clan clan) {
        // Only current electors count. Votes from anyone else, including former officers, are
        // ignored.
        return (int) electeurs(clan).stream().filter(u -> Boolean.TRUE.equals(voix.get(u))).count();
    }

    public int contre(Clan clan) {
        return (int) electeurs(clan).stream().filter(u -> Boolean.FALSE.equals(voix.get(u))).count();
    }

    /** La majorité absolue des électeurs — pas des présents. */
    public static int majorite(Clan clan) {
        // 5 electors need 3, and 4 electors also need 3. Abstentions weigh against adoption. With
        // no electors, 1 vote is required, so nothing can pass.
        return electeurs(clan).size() / 2 + 1;
    }

    public boolean adopte(Clan clan) { return pour(clan) >= majorite(clan); }

    /**
     * Since yes and no votes together never exceed the electorate, adopte and rejete cannot both
     * be true; both can be false.
     */
    public boolean rejete(Clan clan) { return contre(clan) >= majorite(clan); }

    /** Déposé depuis plus de {@code maxJours} jours (0 ou moins : ne périme jamais). */
    public boolean perime(long maintenant, int maxJours) {
        // 24L keeps the product in long: 7 days = 604,800,000 ms.
        return maxJours > 0 && maintenant - depose > maxJours * 24L * 3600_000L;
    }
}
