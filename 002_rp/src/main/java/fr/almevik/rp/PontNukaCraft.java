package fr.almevik.rp;

import com.mojang.logging.LogUtils;
import com.gartevan.nukacraft.common.capabilities.special.ISpecialData;
import com.gartevan.nukacraft.common.capabilities.special.PerkData;
import com.gartevan.nukacraft.common.capabilities.special.PerkType;
import com.gartevan.nukacraft.common.capabilities.special.SpecialData;
import com.gartevan.nukacraft.common.capabilities.special.SpecialStat;
import com.gartevan.nukacraft.common.economics.PriceRegistry;
import com.gartevan.nukacraft.common.network.packets.S2CSyncPlayerCapsPacket;
import com.gartevan.nukacraft.common.network.packets.S2CSyncSpecialPacket;
import com.gartevan.nukacraft.common.registry.ModAttachments;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Passerelle entre la RP et l'API Java de NukaCraft : prix, caps, SPECIAL et
 * aptitudes. Les erreurs de NukaCraft sont capturées et rendues sous forme de
 * valeurs par défaut.
 */
public final class PontNukaCraft {
    private static final Logger LOG = LogUtils.getLogger();

    /** Identifiant de l'objet capsule de NukaCraft. */
    public static final String ITEM_CAPSULE = "nukacraft:cap";
    /** Identifiant de l'argent d'avant-guerre de NukaCraft. */
    public static final String ITEM_ARGENT_AVANT_GUERRE = "nukacraft:prewarmoney";
    /** Nom de classe du menu marchand de NukaCraft. */
    public static final String MENU_MARCHAND = "com.gartevan.nukacraft.client.render.gui.merchant.FalloutMerchantMenu";

    // ── Valeurs, rendu ───────────────────────────────────────────────────────

    /** Prix de vente, en caps. {@code 0} si NukaCraft ne reconnaît pas l'objet. Jamais d'exception. */
    public static int valeur(ItemStack pile) {
        if (pile == null || pile.isEmpty()) return 0;
        try {
            // Negative prices are clamped to 0. Any Throwable is caught, including linkage errors
            // if the NukaCraft classes don't match, so a failure here reads as "worthless".
            return Math.max(0, PriceRegistry.getSellPrice(pile, null));
        } catch (Throwable t) {
            return 0;
        }
    }

    // ── Les caps du joueur ───────────────────────────────────────────────────

    /** Clé du compteur de caps dans {@code ServerPlayer#getPersistentData()}. */
    public static final String CLE_NBT_CAPSULES = "NukaCaps";

    /** Les caps dont le joueur dispose ({@code 0} si le compteur n'a jamais été écrit). */
    public static int lireCompteurCapsules(ServerPlayer joueur) {
        // getInt on a CompoundTag gives 0 for a missing key, so a player whose counter was never
        // written has 0 caps.
        return joueur.getPersistentData().getInt(CLE_NBT_CAPSULES);
    }

    /** Pose le compteur de caps, borné entre 0 et {@code Integer.MAX_VALUE}, et pousse le chiffre au client. */
    public static void ecrireCompteurCapsules(ServerPlayer joueur, long solde) {
        // Clamped before the cast so the int cannot wrap: 3_000_000_000 becomes 2_147_483_647, and
        // -5 becomes 0.
        int valeur = (int) Math.max(0, Math.min(solde, Integer.MAX_VALUE));
        // The value is stored before the packet is sent, so a failed send leaves the server-side
        // count correct.
        joueur.getPersistentData().putInt(CLE_NBT_CAPSULES, valeur);
        try {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                    joueur, new S2CSyncPlayerCapsPacket(valeur));
        } catch (Throwable t) {
            // Le compteur est déjà enregistré ; seul l'affichage client reste en retard.
            LOG.debug("S2CSyncPlayerCapsPacket indisponible : affichage non synchronise", t);
        }
    }

    // ── Le SPECIAL d'un joueur ──────────────────────────────────────────────
    // Strength, Perception, Endurance, Charisma, Intelligence, Agility, Luck.
    public static final SpecialStat[] ORDRE = {
            SpecialStat.STRENGTH, SpecialStat.PERCEPTION, SpecialStat.ENDURANCE,
            SpecialStat.CHARISMA, SpecialStat.INTELLIGENCE, SpecialStat.AGILITY, SpecialStat.LUCK
    };
    /**
     * NOMS_FR and CLES are read by index alongside ORDRE (see nomFr). All three arrays must keep
     * the same length and order.
     */
    public static final String[] NOMS_FR = {
            "Force", "Perception", "Endurance", "Charisme", "Intelligence", "Agilite", "Chance"
    };
    /** Clés des stats, dans le même ordre que {@link #ORDRE}. */
    public static final String[] CLES = {
            "strength", "perception", "endurance", "charisma", "intelligence", "agility", "luck"
    };

    private PontNukaCraft() {}

    /**
     * Écrit les sept SPECIAL d'un joueur dans le mod, puis les pousse au client.
     * {@code valeurs} dans l'ordre {@link #ORDRE} — exactement {@code ORDRE.length}
     * valeurs, sinon {@link IllegalArgumentException}. {@code true} si NukaCraft a
     * accepté, {@code false} si son API a échoué.
     */
    public static boolean appliquerSpecial(ServerPlayer joueur, int[] valeurs) {
        // The length is checked before any stat is written, so a bad array changes nothing. A null
        // array throws NullPointerException here, outside the try.
        if (valeurs.length != ORDRE.length) {
            throw new IllegalArgumentException("il faut exactement " + ORDRE.length + " valeurs");
        }
        try {
            ISpecialData special = joueur.getData(ModAttachments.SPECIAL);
            // Values are passed to NukaCraft as given; no range check is done here.
            for (int i = 0; i < ORDRE.length; i++) special.setStatValue(ORDRE[i], valeurs[i]);
            // Aucun point à dépenser, et le personnage est marqué comme initialisé.
            special.setAvailablePoints(0);
            special.setInitialized(true);
            special.invalidateCES();
            // The packet is built from the already updated data, so it must stay the last step
            // after every setter.
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                    joueur, new S2CSyncSpecialPacket(special));
            return true;
        } catch (Throwable t) {
            LOG.error("Impossible d'ecrire les SPECIAL de {} — l'API de NukaCraft a-t-elle change ?",
                    joueur.getGameProfile().getName(), t);
            return false;
        }
    }

    /** Repousse au client les SPECIAL déjà posés. Ne lance jamais d'exception. */
    public static void resynchroniserSpecial(ServerPlayer joueur) {
        try {
            ISpecialData special = joueur.getData(ModAttachments.SPECIAL);
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                    joueur, new S2CSyncSpecialPacket(special));
        } catch (Throwable t) {
            LOG.warn("Resynchronisation du SPECIAL de {} impossible.", joueur.getGameProfile().getName(), t);
        }
    }

    /** Lit les sept SPECIAL d'un joueur, dans l'ordre {@link #ORDRE}. {@code null} si NukaCraft refuse de les donner — jamais d'exception. */
    public static int[] lireSpecial(ServerPlayer joueur) {
        try {
            ISpecialData special = joueur.getData(ModAttachments.SPECIAL);
            int[] out = new int[ORDRE.length];
            // out[i] holds the value of ORDRE[i]; callers index it with the same order.
            for (int i = 0; i < ORDRE.length; i++) out[i] = special.getStatValue(ORDRE[i]);
            return out;
        } catch (Throwable t) {
            LOG.error("Lecture des SPECIAL impossible", t);
            // null marks a failure and must not be read as seven zeros; callers have to check for
            // it.
            return null;
        }
    }

    /** {@code true} si NukaCraft considère le SPECIAL du joueur comme initialisé. Ne lance jamais d'exception. */
    public static boolean estInitialise(ServerPlayer joueur) {
        try {
            // The cast assumes the SpecialData implementation. Any other ISpecialData throws
            // ClassCastException, which is caught and gives false.
            return ((SpecialData) joueur.getData(ModAttachments.SPECIAL)).isInitialized();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Points de SPECIAL gagnés et pas encore dépensés, selon NukaCraft. {@code -1}
     * si NukaCraft refuse de répondre. Ne lance jamais d'exception.
     */
    public static int lirePointsDisponibles(ServerPlayer joueur) {
        try {
            return ((SpecialData) joueur.getData(ModAttachments.SPECIAL)).getAvailablePoints();
        } catch (Throwable t) {
            LOG.debug("Lecture des points disponibles impossible", t);
            // -1 tells a failure apart from a real count of 0.
            return -1;
        }
    }

    /** Le plus haut niveau jamais atteint. {@code -1} si illisible. */
    public static int lireNiveauMax(ServerPlayer joueur) {
        try {
            return ((SpecialData) joueur.getData(ModAttachments.SPECIAL)).getHighestLevelReached();
        } catch (Throwable t) {
            return -1;
        }
    }

    // ── Le catalogue des aptitudes, et où en est chaque joueur ─────────────

    /** {@code nom d'enum → [rang max, niveau requis du rang 1, …, du rang max]}. Un niveau illisible vaut {@code -1}. */
    public static Map<String, int[]> catalogue() {
        Map<String, int[]> sortie = new LinkedHashMap<>();
        // If something throws mid-loop, the perks collected so far are still returned, in enum
        // declaration order.
        try {
            for (PerkType perk : PerkType.values()) {
                // A maxRank below 1 is treated as 1. The row has maxRank + 1 cells: maxRank 3
                // gives [3, lvl1, lvl2, lvl3].
                int max = Math.max(1, perk.maxRank);
                int[] ligne = new int[max + 1];
                ligne[0] = max;
                for (int rang = 1; rang <= max; rang++) {
                    try {
                        ligne[rang] = perk.getRequiredLevelForRank(rang);
                    } catch (Throwable t) {
                        // Un palier illisible ne doit pas tuer tout le catalogue : -1 = inconnu.
                        ligne[rang] = -1;
                    }
                }
                // Keys are lower-cased; secondaireDe upper-cases them back for valueOf.
                sortie.put(perk.name().toLowerCase(Locale.ROOT), ligne);
            }
        } catch (Throwable t) {
            LOG.warn("Catalogue des perks illisible : le site affichera les perks sans progression.", t);
        }
        return sortie;
    }

    /**
     * La stat secondaire d'un perk et le niveau qu'elle exige au rang 2 :
     * {@code [nom d'enum de la SpecialStat, niveau]}. {@code null} s'il n'y en a
     * pas ou si le perk est inconnu.
     */
    public static String[] secondaireDe(String nomEnum) {
        try {
            // Locale.ROOT keeps the case mapping independent of the server locale. An unknown or
            // null name throws here, and that is caught as null.
            PerkType perk = PerkType.valueOf(nomEnum.toUpperCase(Locale.ROOT));
            if (!perk.hasSecondaryStat() || perk.secondaryStat == null) return null;
            // Only the rank-2 level is reported, as a string.
            return new String[] { perk.secondaryStat.name(), String.valueOf(perk.getSecondaryLevelForRank(2)) };
        } catch (Throwable t) {
            return null;
        }
    }

    /** Une aptitude dont le rang suivant est accessible, avec ses exigences lisibles. */
    public record Aptitude(String nom, int rang, int rangSuivant, String exigence) {}

    /**
     * Les aptitudes NukaCraft dont le joueur remplit déjà les exigences SPECIAL
     * pour le rang suivant. Vide si NukaCraft refuse de répondre ; ne lance
     * jamais d'exception.
     */
    public static List<Aptitude> aptitudesOuvertes(ServerPlayer joueur) {
        List<Aptitude> sortie = new ArrayList<>();
        try {
            ISpecialData special = joueur.getData(ModAttachments.SPECIAL);
            PerkData perks = joueur.getData(ModAttachments.PERK);
            for (PerkType perk : PerkType.values()) {
                // Unlike catalogue, perks with no primary stat or with maxRank below 1 are skipped
                // entirely.
                if (perk.stat == null || perk.maxRank < 1) continue;
                int rang = perks.getPerkRank(perk);
                // Perks already at max rank have no next rank to offer.
                if (rang >= perk.maxRank) continue;
                int suivant = rang + 1;
                int seuil = perk.getRequiredLevelForRank(suivant);
                if (special.getStatValue(perk.stat) < seuil) continue;
                String exigence = nomFr(perk.stat) + " " + seuil;
                // The secondary stat is only checked from rank 2 on; rank 1 needs only the primary
                // stat.
                if (suivant > 1 && perk.hasSecondaryStat() && perk.secondaryStat != null) {
                    int seuil2 = perk.getSecondaryLevelForRank(suivant);
                    if (special.getStatValue(perk.secondaryStat) < seuil2) continue;
                    exigence += ", " + nomFr(perk.secondaryStat) + " " + seuil2;
                }
                sortie.add(new Aptitude(lisible(perk.name()), rang, suivant, exigence));
            }
            // Les rangs les plus hauts d'abord.
            sortie.sort((a, b) -> Integer.compare(b.rang(), a.rang()));
        } catch (Throwable t) {
            LOG.warn("Aptitudes ouvertes illisibles pour {}.", joueur.getGameProfile().getName(), t);
        }
        return sortie;
    }

    /** {@code STEADY_HAND} → {@code Steady Hand}. */
    private static String lisible(String nomEnum) {
        StringBuilder b = new StringBuilder();
        // Doubled underscores give empty pieces, which are skipped below.
        for (String mot : nomEnum.toLowerCase(Locale.ROOT).split("_")) {
            if (mot.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(mot.charAt(0))).append(mot.substring(1));
        }
        return b.toString();
    }

    private static String nomFr(SpecialStat stat) {
        // A stat missing from ORDRE falls back to its enum name.
        for (int i = 0; i < ORDRE.length; i++) if (ORDRE[i] == stat) return NOMS_FR[i];
        return stat.name();
    }

    /**
     * Quelle stat SPECIAL porte chaque perk :
     * {@code nom d'enum du perk → nom d'enum de la SpecialStat}.
     */
    public static Map<String, String> catalogueStats() {
        Map<String, String> sortie = new LinkedHashMap<>();
        try {
            for (PerkType perk : PerkType.values()) {
                // Perks with no stat are left out of the map.
                if (perk.stat != null) sortie.put(perk.name().toLowerCase(Locale.ROOT), perk.stat.name());
            }
        } catch (Throwable t) {
            LOG.warn("Caracteristiques des perks illisibles : le site dira "
                    + "« dans sa caracteristique » sans la nommer.", t);
        }
        return sortie;
    }

    /**
     * Les aptitudes NukaCraft qu'un joueur a réellement gagnées (rang supérieur à
     * zéro), par nom d'enum → rang. Vide si rien, ou si NukaCraft refuse de
     * répondre.
     */
    public static Map<String, Integer> lirePerks(ServerPlayer joueur) {
        Map<String, Integer> sortie = new LinkedHashMap<>();
        try {
            PerkData perks = joueur.getData(ModAttachments.PERK);
            for (Map.Entry<PerkType, Integer> e : perks.getPerkRanks().entrySet()) {
                // Null and zero ranks are dropped, so only earned perks appear.
                if (e.getValue() != null && e.getValue() > 0) {
                    sortie.put(e.getKey().name().toLowerCase(Locale.ROOT), e.getValue());
                }
            }
        } catch (Throwable t) {
            LOG.debug("Lecture des perks impossible", t);
        }
        return sortie;
    }
}
