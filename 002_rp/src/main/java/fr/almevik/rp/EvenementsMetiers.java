package fr.almevik.rp;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

/**
 * Les trois gestes du métier (récolte, chasse, fabrication) : plus le niveau
 * du métier est bas, plus on perd de butin ou plus l'objet fabriqué sort usé.
 * Chaque geste fait gagner de l'expérience dans le métier.
 */
@EventBusSubscriber(modid = "almevik")
public final class EvenementsMetiers {
    private EvenementsMetiers() {}

    // ---------- Récolte : on dérobe une part de ce qui tombe ----------

    /** Le mineur perd une part des minerais, le fermier une part des cultures
     *  mûres ; l'expérience est gagnée après l'amputation. */
    @SubscribeEvent
    public static void auxDrops(BlockDropsEvent event) {
        // Only a server-side player breaker counts; other breakers, including none, leave the
        // drops untouched.
        if (!(event.getBreaker() instanceof ServerPlayer joueur)) return;
        try {
        // Any IllegalStateException from Metiers skips the rest, so neither loss nor experience
        // applies.
        Metiers.Metier metier = metierDuBloc(event.getState());
        if (metier == null) return;
        if (event.getDrops().isEmpty()) return;
        // le toucher de soie laisse le butin intact, sans expérience de métier
        if (metier == Metiers.Metier.MINEUR && toucherDeSoie(event.getTool())) return;

        // The list holds the drops' own stacks, so shrinking them changes what actually falls.
        amputer(joueur, metier, event.getDrops().stream().map(ItemEntity::getItem).toList());
        // on retire les piles vidées par l'amputation
        event.getDrops().removeIf(entite -> entite.getItem().isEmpty());

        // Experience is granted even when no item was lost, but never after an early return.
        Metiers.gagner(joueur, metier, metier == Metiers.Metier.MINEUR
                ? AlmeVikRp.Config.METIER_XP_MINERAI.get()
                : AlmeVikRp.Config.METIER_XP_RECOLTE.get());
        } catch (IllegalStateException e) {
            // Metiers peut refuser ce joueur : l'événement est alors ignoré
        }
    }

    private static Metiers.Metier metierDuBloc(BlockState etat) {
        if (etat == null) return null;
        // une culture ne compte pour le fermier que mûre
        if (Agriculture.estCulture(etat)) return estMure(etat) ? Metiers.Metier.FERMIER : null;
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(etat.getBlock());
        if (id == null) return null;
        String chemin = id.getPath().toLowerCase(Locale.ROOT);

        @SuppressWarnings("unchecked")
        List<? extends String> motifs = (List<? extends String>) AlmeVikRp.Config.METIER_MINERAIS.get();
        for (String motif : motifs) {
            String m = motif.trim().toLowerCase(Locale.ROOT);
            // Patterns match anywhere in the block path, e.g. "ore" matches "iron_ore"; a blank
            // pattern is skipped because it would match every block.
            if (!m.isEmpty() && chemin.contains(m)) return Metiers.Metier.MINEUR;
        }
        // hors minerais et cultures, aucun métier
        return null;
    }

    /** Vrai si l'outil porte l'enchantement toucher de soie, comparé par clé. */
    private static boolean toucherDeSoie(ItemStack outil) {
        if (outil == null || outil.isEmpty()) return false;
        ItemEnchantments enchantements = outil.getEnchantments();
        for (Holder<Enchantment> e : enchantements.keySet()) {
            if (e.is(Enchantments.SILK_TOUCH)) return true;
        }
        return false;
    }

    private static boolean estMure(BlockState etat) {
        // CropBlock decides ripeness from its own maximum age.
        if (etat.getBlock() instanceof CropBlock c) return c.isMaxAge(etat);
        for (Property<?> propriete : etat.getProperties()) {
            // Any other block with an integer "age" property is ripe only at that property's
            // highest value.
            if (propriete instanceof IntegerProperty age && "age".equals(propriete.getName())) {
                Integer valeur = etat.getValue(age);
                int max = age.getPossibleValues().stream().mapToInt(Integer::intValue).max().orElse(0);
                return valeur != null && valeur >= max;
            }
        }
        // A crop without an age property is always treated as ripe.
        return true;
    }

    // ---------- Chasse : la part du chasseur ----------

    /** Le chasseur perd une part du butin des bêtes sauvages ; les capsules
     *  ne sont jamais amputées. */
    @SubscribeEvent
    public static void auButin(LivingDropsEvent event) {
        // Only kills credited to a server-side player apply.
        if (!(event.getSource().getEntity() instanceof ServerPlayer joueur)) return;
        LivingEntity victime = event.getEntity();
        // ni joueur, ni animal apprivoisé
        if (victime instanceof Player) return;
        if (victime instanceof OwnableEntity domestique
                && domestique.getOwnerUUID() != null) return;
        // ni villageois, ni petit
        if (victime instanceof AbstractVillager
                || victime.isBaby()) return;
        // rien en mode créatif
        if (joueur.isCreative()) return;
        if (event.getDrops().isEmpty()) return;

        try {
        // Capsules are left out of the list, so they are never shrunk, yet they stay among the
        // drops.
        amputer(joueur, Metiers.Metier.CHASSEUR, event.getDrops().stream()
                .map(ItemEntity::getItem).filter(pile -> !estCapsule(pile)).toList());
        event.getDrops().removeIf(entite -> entite.getItem().isEmpty());
        Metiers.gagner(joueur, Metiers.Metier.CHASSEUR, AlmeVikRp.Config.METIER_XP_CHASSE.get());
        } catch (IllegalStateException e) {
            // Metiers peut refuser ce joueur : l'événement est alors ignoré
        }
    }

    private static boolean estCapsule(ItemStack pile) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(pile.getItem());
        return id != null && "nukacraft:cap".equals(id.toString());
    }

    // ---------- Fabrication : le métier qui use le matériel ----------

    /** Un objet usable fabriqué sort d'autant plus usé que le forgeron est
     *  débutant ; les objets sans usure ne comptent pas pour le métier. */
    @SubscribeEvent
    public static void auCraft(PlayerEvent.ItemCraftedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer joueur)) return;
        ItemStack pile = event.getCrafting();
        if (pile == null || pile.isEmpty()) return;
        try {
        // Items without durability neither wear nor give forger experience.
        if (!pile.isDamageableItem()) return;

        // Wear is applied before the experience gain, so the level at crafting time decides it.
        userSelonNiveau(joueur, pile);
        // le gain croît avec la durabilité de l'objet, borné entre 1 et le plein configuré
        int plein = AlmeVikRp.Config.METIER_XP_FABRICATION.get();
        // With 250 maximum durability, 250 / 50 gives 5, capped by the configured value; with 30
        // durability the quotient is 0 and becomes 1.
        int xp = Math.max(1, Math.min(plein, pile.getMaxDamage() / 50));
        Metiers.gagner(joueur, Metiers.Metier.FORGERON, xp);
        } catch (IllegalStateException e) {
            // Metiers peut refuser ce joueur : l'événement est alors ignoré
        }
    }

    /**
     * On grave l'usure au sortir de la table de travail : plus le forgeron est
     * loin du maître, plus l'objet sort avec une part de sa durabilité consommée.
     */
    private static void userSelonNiveau(ServerPlayer joueur, ItemStack pile) {
        int manque = Metiers.manque(joueur, Metiers.Metier.FORGERON);
        if (manque <= 0) return;
        int max = pile.getMaxDamage();
        if (max <= 1) return;
        // l'objet garde toujours au moins un point de durabilité
        int usure = Math.min(max - 1, max * manque / 100);
        // This sets the damage outright rather than adding to any existing damage.
        if (usure > 0) pile.setDamageValue(usure);
    }

    // ---------- L'amputation commune ----------

    /** Chaque objet de chaque pile est perdu avec une probabilité de
     *  {@code manque} pour cent. */
    private static void amputer(ServerPlayer joueur, Metiers.Metier metier, List<ItemStack> piles) {
        int manque = Metiers.manque(joueur, metier);
        if (manque <= 0) return;
        int perduTotal = 0;
        for (ItemStack pile : piles) {
            if (pile == null || pile.isEmpty()) continue;
            int perdu = 0;
            for (int i = 0; i < pile.getCount(); i++) {
                // nextInt(100) gives 0 to 99, so a gap of 30 loses each item with 30 % chance, and
                // 100 or more loses every item.
                if (joueur.getRandom().nextInt(100) < manque) perdu++;
            }
            if (perdu > 0) {
                pile.shrink(perdu);
                perduTotal += perdu;
            }
        }
        // la perte est racontée une fois par métier et par joueur, tant que le serveur tourne
        if (perduTotal > 0) direLaPremierePerte(joueur, metier);
    }

    /** En mémoire seulement : après un redémarrage, le conseil est répété. */
    private static final Map<UUID, EnumSet<Metiers.Metier>> PREVENUS =
            new ConcurrentHashMap<>();

    private static void direLaPremierePerte(ServerPlayer joueur, Metiers.Metier metier) {
        EnumSet<Metiers.Metier> deja =
                PREVENUS.computeIfAbsent(joueur.getUUID(), u -> EnumSet.noneOf(Metiers.Metier.class));
        // add returns false when this trade was already reported for this player, so the message
        // is sent once.
        if (!deja.add(metier)) return;
        joueur.sendSystemMessage(Component.literal(
                "Tu viens de perdre une part de " + metier.porte + " : tu débutes comme "
                        + metier.libelle.toLowerCase(Locale.ROOT) + " ("
                        + Metiers.facteur(joueur, metier) + " %). Chaque geste t'apprend. /rp metiers")
                .withStyle(ChatFormatting.GRAY));
    }
}
