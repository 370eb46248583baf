package fr.almevik.rp;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

/**
 * Un score d'attitude par faction, et les paliers qu'il traverse. Le palier n'est qu'un
 * libellé et une couleur.
 *
 * <p>Les gains à la chasse viennent de la table « entité=faction:delta » de la config ;
 * le meurtre d'un joueur coûte de la réputation auprès de sa faction.
 */
@EventBusSubscriber(modid = "almevik")
public final class Reputation {
    // Clé du plafond quotidien du karma de chasse.
    private static final String CLE_KARMA = "@karma";

    private Reputation() {
    }

    /**
     * Tiers are declared from best to worst. Renommee and auMoins compare ordinals, so reordering
     * changes who may attach or be claimed.
     */
    public enum Palier {
        IDOLATRE("Idolâtré", ChatFormatting.GOLD),
        AIME("Aimé", ChatFormatting.GREEN),
        ACCEPTE("Accepté", ChatFormatting.DARK_GREEN),
        NEUTRE("Neutre", ChatFormatting.GRAY),
        MEFIANCE("Méfiance", ChatFormatting.YELLOW),
        VILIPENDE("Vilipendé", ChatFormatting.RED),
        ENNEMI("Ennemi juré", ChatFormatting.DARK_RED);

        public final String libelle;
        public final ChatFormatting couleur;

        Palier(String libelle, ChatFormatting couleur) {
            this.libelle = libelle;
            this.couleur = couleur;
        }

        /** Le palier dont le libellé ou le nom correspond, accents et casse à part ; null sinon. */
        public static Palier parLibelle(String texte) {
            if (texte == null || texte.isBlank()) {
                return null;
            }
            String cible = sansAccents(texte);
            for (Palier p : values()) {
                // Both sides go through sansAccents, so "Ennemi jure" and "ennemi juré" match the
                // label, and "ennemi" matches the enum name.
                if (sansAccents(p.libelle).equals(cible) || p.name().equals(cible)) {
                    return p;
                }
            }
            return null;
        }

        /** Au moins ce palier-ci, rien de moins. */
        public boolean auMoins(Palier exige) {
            // A lower ordinal is better; a null requirement is always met.
            return exige == null || ordinal() <= exige.ordinal();
        }

        private static String sansAccents(String s) {
            // NFD splits é into e plus a combining mark, which \p{M} removes.
            return Normalizer.normalize(s, Normalizer.Form.NFD)
                    .replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT).trim();
        }
    }

    /**
     * Upper thresholds are tested first, so if they overlap the lower ones the better tier wins.
     * With Méfiance at -10 and Accepté at 10, 0 is Neutre, 10 is Accepté and -10 is Méfiance.
     */
    public static Palier palier(int valeur) {
        if (valeur >= AlmeVikRp.Config.SEUIL_IDOLATRE.get()) {
            return Palier.IDOLATRE;
        }
        if (valeur >= AlmeVikRp.Config.SEUIL_AIME.get()) {
            return Palier.AIME;
        }
        if (valeur >= AlmeVikRp.Config.SEUIL_ACCEPTE.get()) {
            return Palier.ACCEPTE;
        }
        if (valeur <= AlmeVikRp.Config.SEUIL_ENNEMI.get()) {
            return Palier.ENNEMI;
        }
        if (valeur <= AlmeVikRp.Config.SEUIL_VILIPENDE.get()) {
            return Palier.VILIPENDE;
        }
        if (valeur <= AlmeVikRp.Config.SEUIL_MEFIANCE.get()) {
            return Palier.MEFIANCE;
        }
        return Palier.NEUTRE;
    }

    /**
     * Ce qui manque avant le prochain seuil (Accepté, Aimé, Idolâtré), -1 si le sommet
     * est atteint.
     */
    public static int resteAvantPalierSuivant(int valeur) {
        // This assumes the thresholds ascend, and only upward steps count. From -30 with Accepté
        // at 10, the answer is 40.
        int[] seuils = {
            AlmeVikRp.Config.SEUIL_ACCEPTE.get(),
            AlmeVikRp.Config.SEUIL_AIME.get(),
            AlmeVikRp.Config.SEUIL_IDOLATRE.get()};
        for (int s : seuils) {
            if (valeur < s) {
                return s - valeur;
            }
        }
        return -1;
    }

    /** Ajoute (ou retire) de l'attitude, gains plafonnés par jour. Avertit quand le palier bouge. */
    public static int ajuster(ServerPlayer joueur, String faction, int variation) {
        return ajuster(joueur, faction, variation, true);
    }

    /**
     * @param plafonner compter les gains dans le plafond du jour
     */
    public static int ajuster(ServerPlayer joueur, String faction, int variation,
            boolean plafonner) {
        String canonique = AlmeVikRp.Config.canonique(faction);
        // An unknown faction or a zero variation returns 0, not the current value.
        if (canonique == null || variation == 0) {
            return 0;
        }
        Identite avant = joueur.getData(AlmeVikRp.IDENTITE);
        int ancien = avant.reputation(canonique);

        // Les gains ont un plafond quotidien ; les pertes passent toujours.
        if (plafonner && variation > 0) {
            int plafond = AlmeVikRp.Config.REPUTATION_PLAFOND_JOUR.get();
            if (plafond > 0) {
                Economie eco = joueur.getData(AlmeVikRp.ECONOMIE);
                int reste = eco.resteReputationAujourdHui(canonique, plafond);
                if (reste <= 0) {
                    // Capped out: the unchanged value is returned.
                    return ancien; // plafond du jour atteint
                }
                // Plafond 20 with 15 already used leaves reste 5, so +8 becomes +5. The capped
                // amount is counted before the bounds below, so a gain lost at the maximum still
                // uses up the day's allowance.
                variation = Math.min(variation, reste);
                joueur.setData(AlmeVikRp.ECONOMIE, eco.avecReputationDuJour(canonique, variation));
            }
        }

        int nouveau = Math.max(AlmeVikRp.Config.REPUTATION_MIN.get(),
                Math.min(AlmeVikRp.Config.REPUTATION_MAX.get(), ancien + variation));
        if (nouveau == ancien) {
            return ancien;
        }
        joueur.setData(AlmeVikRp.IDENTITE, avant.avecReputation(canonique, nouveau));
        EtatsJoueurs.marquerASauver();

        Palier avantPalier = palier(ancien);
        Palier apresPalier = palier(nouveau);
        if (avantPalier != apresPalier) {
            if (AlmeVikRp.Config.ANNONCE_PALIER.get()) {
                joueur.sendSystemMessage(Component.literal(canonique + " — " + apresPalier.libelle)
                        .withStyle(apresPalier.couleur));
            }
            // Le changement de palier est signalé aux sources de capsules.
            SourcesCapsules.palierAtteint(joueur, canonique, avantPalier, apresPalier);
        }
        return nouveau;
    }

    /** Applique la variation à chaque rivale de la faction. */
    private static void ajusterRivales(ServerPlayer joueur, String faction, int variation) {
        // Uses the capped overload, so rival gains count against their daily cap.
        for (String rivale : rivales(faction)) {
            ajuster(joueur, rivale, variation);
        }
    }

    /** Les factions rivales d'une faction, d'après les règles « a=b » de la config, dans les deux sens. */
    public static List<String> rivales(String faction) {
        // A pair listed twice yields the rival twice, and ajusterRivales then applies it twice.
        List<String> sortie = new ArrayList<>();
        for (String regle : AlmeVikRp.Config.RIVALITES.get()) {
            // A rule with no '=' or nothing before it is skipped.
            int coupure = regle.indexOf('=');
            if (coupure <= 0) {
                continue;
            }
            String gauche = regle.substring(0, coupure).trim();
            String droite = regle.substring(coupure + 1).trim();
            if (gauche.equalsIgnoreCase(faction)) {
                sortie.add(droite);
            } else if (droite.equalsIgnoreCase(faction)) {
                sortie.add(gauche);
            }
        }
        return sortie;
    }

    // --- La table « entité=faction:delta » de la config ---

    private static Map<String, Map<String, Integer>> reglesGains() {
        // Reconstruite à chaque appel, pour suivre la config.
        Map<String, Map<String, Integer>> table = new HashMap<>();
        for (String regle : AlmeVikRp.Config.GAINS.get()) {
            int egal = regle.indexOf('=');
            // Split on the first '=' and the last ':', so the namespaced id keeps its colon.
            // "minecraft:zombie=Nord:-3" gives entity "minecraft:zombie", faction "Nord" and delta
            // -3. An empty faction is rejected.
            int deuxPoints = regle.lastIndexOf(':');
            if (egal <= 0 || deuxPoints <= egal + 1) {
                AlmeVikRp.LOG.warn("Règle de gain ignorée, format attendu"
                        + " « entité=faction:delta » : {}", regle);
                continue;
            }
            // Lowercased to match the ids produced by ResourceLocation.toString.
            String entite = regle.substring(0, egal).trim().toLowerCase(Locale.ROOT);
            String faction = regle.substring(egal + 1, deuxPoints).trim();
            int delta;
            try {
                delta = Integer.parseInt(regle.substring(deuxPoints + 1).trim());
            } catch (NumberFormatException e) {
                AlmeVikRp.LOG.warn("Delta illisible dans la règle : {}", regle);
                continue;
            }
            // Repeated entity/faction pairs add up: +2 and +3 give +5.
            table.computeIfAbsent(entite, c -> new HashMap<>()).merge(faction, delta, Integer::sum);
        }
        return table;
    }

    /** Signale au démarrage les factions des règles absentes de factions.liste. */
    @SubscribeEvent
    public static void verifierRegles(ServerStartingEvent event) {
        for (String regle : AlmeVikRp.Config.RIVALITES.get()) {
            int coupure = regle.indexOf('=');
            if (coupure > 0) {
                verifier(regle.substring(0, coupure).trim(), "factions.rivalites", regle);
                verifier(regle.substring(coupure + 1).trim(), "factions.rivalites", regle);
            }
        }
        for (String regle : AlmeVikRp.Config.GAINS.get()) {
            int egal = regle.indexOf('=');
            int deuxPoints = regle.lastIndexOf(':');
            if (egal > 0 && deuxPoints > egal) {
                verifier(regle.substring(egal + 1, deuxPoints).trim(), "factions.gains", regle);
            }
        }
    }

    private static void verifier(String faction, String ou, String regle) {
        if (AlmeVikRp.Config.canonique(faction) == null) {
            AlmeVikRp.LOG.warn("{} : « {} » n'est pas dans factions.liste — la règle"
                    + " « {} » ne s'appliquera jamais", ou, faction, regle);
        }
    }

    /**
     * Un joueur tue : un meurtre coûte karma et réputation, sauf en guerre, en raid, contre
     * un hors-la-loi ou un recherché ; une chasse rapporte selon les règles de la config.
     */
    @SubscribeEvent
    public static void aLaMort(LivingDeathEvent event) {
        if (event.getSource().getEntity() instanceof ServerPlayer tueur) {
            LivingEntity victime = event.getEntity();
            // Killing oneself has no effect.
            if (victime == tueur) {
                return;
            }
            if (victime instanceof ServerPlayer joueurTue) {
                // Tuer un ennemi d'une faction en guerre ouverte ne coûte rien.
                String sienne = tueur.getData(AlmeVikRp.IDENTITE).faction();
                String cellePrise = joueurTue.getData(AlmeVikRp.IDENTITE).faction();
                // Exemptions are checked in order. The first match returns before any karma or
                // reputation is touched.
                if (Guerres.enGuerre(sienne, cellePrise)) {
                    tueur.displayClientMessage(Component.literal(
                            "C'est la guerre. Personne ne te demandera de comptes.")
                            .withStyle(ChatFormatting.GRAY), true);
                    return;
                }
                // Tuer un hors-la-loi ne coûte rien.
                if (Karma.horsLaLoi(joueurTue)) {
                    tueur.displayClientMessage(Component.literal(
                            "Un hors-la-loi de moins. Personne ne te le reprochera.")
                            .withStyle(ChatFormatting.GRAY), true);
                    return;
                }
                // Un raid entre les parties d'une revendication sur ce terrain ne coûte rien.
                String ici = Territoire.proprietaire(new ChunkPos(joueurTue.blockPosition()));
                // ici is the chunk owner's id. Unowned land gives no raid or wanted exemption.
                Clan tenantIci = ici == null ? null : Clans.de(ici);
                Clan clanTueur = Clans.duJoueur(tueur.getUUID());
                Clan clanVictime = Clans.duJoueur(joueurTue.getUUID());
                if (tenantIci != null && clanTueur != null && clanVictime != null
                        && Revendications.entreParties(tenantIci, clanTueur.faction(),
                                clanVictime.faction())) {
                    tueur.displayClientMessage(Component.literal(
                            "C'est un raid. Personne ne te demandera de comptes.")
                            .withStyle(ChatFormatting.GRAY), true);
                    return;
                }

                // Un joueur recherché sur les terres où il est tué ne coûte rien.
                if (ici != null && Recherches.recherche(joueurTue.getUUID(), ici)) {
                    tueur.displayClientMessage(Component.literal(
                            "Pris la main dans le sac. Personne ne te le reprochera.")
                            .withStyle(ChatFormatting.GRAY), true);
                    return;
                }
                // Sinon, c'est un meurtre : karma, puis réputation.
                Karma.ajuster(tueur, -Karma.coutDuMeurtre(joueurTue), "meurtre");
                String faction = joueurTue.getData(AlmeVikRp.IDENTITE).faction();
                if (faction.isBlank()) {
                    return; // sans faction, pas de réputation en jeu
                }
                int perte = AlmeVikRp.Config.PERTE_MEURTRE.get();
                ajuster(tueur, faction, -perte);
                // Rivals of the victim's faction gain half the loss, at least 1. A loss of 10
                // gives each rival +5, within its daily gain cap.
                ajusterRivales(tueur, faction, Math.max(1, perte / 2));
                return;
            }
            // Only non-player victims reach this point.
            ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(victime.getType());
            // Karma de chasse, plafonné par jour.
            Integer gain = Karma.reglesGains().get(type.toString());
            if (gain != null && gain != 0) {
                gagnerDuKarma(tueur, gain);
            }
            Map<String, Integer> gains = reglesGains().get(type.toString());
            if (gains == null) {
                return;
            }
            for (var e : gains.entrySet()) {
                ajusterBorne(tueur, e.getKey(), e.getValue());
            }
        }
    }

    /** Ajuste la réputation d'une règle de gain : gains comme pertes sont plafonnés par jour. */
    static void ajusterBorne(ServerPlayer joueur, String faction, int variation) {
        // Gains, and zero, go through the normal daily cap.
        if (variation >= 0) {
            ajuster(joueur, faction, variation);
            return;
        }
        // Les pertes ont leur propre plafond, sous une clé distincte.
        int plafond = AlmeVikRp.Config.REPUTATION_PLAFOND_JOUR.get();
        // With no cap configured, losses pass whole.
        if (plafond <= 0) {
            ajuster(joueur, faction, variation);
            return;
        }
        // Losses are counted under "-faction" against the same plafond, separately from gains.
        // With 20, three losses of 8 apply 8, 8, then 4.
        String cle = "-" + faction; // distincte de la clé des gains
        Economie eco = joueur.getData(AlmeVikRp.ECONOMIE);
        int reste = eco.resteReputationAujourdHui(cle, plafond);
        if (reste <= 0) {
            return;
        }
        int perte = Math.min(-variation, reste);
        // The loss is recorded before clamping, so it counts even at the minimum.
        joueur.setData(AlmeVikRp.ECONOMIE, eco.avecReputationDuJour(cle, perte));
        ajuster(joueur, faction, -perte);
    }

    /** Karma de chasse — plafonné par jour. */
    private static void gagnerDuKarma(ServerPlayer tueur, int montant) {
        int plafond = AlmeVikRp.Config.KARMA_PLAFOND_JOUR.get();
        if (plafond <= 0 || montant < 0) {
            Karma.ajuster(tueur, montant, "chasse");
            return;
        }
        Economie eco = tueur.getData(AlmeVikRp.ECONOMIE);
        // The karma cap shares the daily reputation counters under its own key. Plafond 10 with 7
        // used turns a gain of 5 into 3.
        int reste = eco.resteReputationAujourdHui(CLE_KARMA, plafond);
        int reel = Math.min(montant, reste);
        if (reel <= 0) {
            return; // plafond du jour atteint
        }
        tueur.setData(AlmeVikRp.ECONOMIE, eco.avecReputationDuJour(CLE_KARMA, reel));
        Karma.ajuster(tueur, reel, "chasse");
    }

}
