package fr.almevik.rp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Vol dans les coffres.
 *
 * <p>À l'ouverture d'un coffre d'autrui, on photographie le sac du
 * joueur ; à la fermeture, ce qui a augmenté est compté comme pris.
 * Chaque pile prise est soit gardée et marquée volée, soit remise au
 * coffre, selon la chance du voleur.
 */
@EventBusSubscriber(modid = "almevik")
public final class Vol {

    /** La marque posée sur une pile volée. */
    public static final String CLE = "almevik_vole";

    /**
     * Snapshot of the bag at opening, item key to count. Its presence marks the opening as a
     * possible theft.
     */
    private static final Map<UUID, Map<String, Integer>> AVANT = new HashMap<>();

    /** Le lésé du coffre en cours, pour régler qui de droit à la fermeture. */
    private static final Map<UUID, String> VICTIME = new HashMap<>();

    /** Le coffre en cours, pour y remettre ce que le voleur ne garde pas. */
    private static final Map<UUID, BlockPos> ORIGINE = new HashMap<>();

    private Vol() {}

    /** Pose la marque de larcin sur une pile tirée d'un coffre. */
    public static void marquer(ItemStack pile) {
        if (pile == null || pile.isEmpty()) return;
        // Les capsules ne sont jamais marquées.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(pile.getItem());
        // Caps are compared by registry id and left unmarked.
        if ("nukacraft:cap".equals(id.toString())) return;
        // Horodatée, pour estFrais.
        long quand = System.currentTimeMillis();
        CustomData.update(DataComponents.CUSTOM_DATA, pile, tag -> {
            tag.putBoolean(CLE, true);
            tag.putLong(CLE_QUAND, quand);
        });
    }

    /** Le moment où la pile a été marquée. */
    public static final String CLE_QUAND = "almevik_vole_le";

    /** Vrai si la pile a été marquée volée il y a moins de VOL_RECEL_MINUTES minutes. */
    public static boolean estFrais(ItemStack pile) {
        if (!estVole(pile)) return false;
        CustomData d = pile.get(DataComponents.CUSTOM_DATA);
        // A marked pile with no timestamp is never fresh.
        if (d == null || !d.contains(CLE_QUAND)) return false;
        long quand = d.copyTag().getLong(CLE_QUAND);
        // Minutes to ms: 30 minutes give 1,800,000.
        long delai = AlmeVikRp.Config.VOL_RECEL_MINUTES.get() * 60_000L;
        return System.currentTimeMillis() - quand < delai;
    }

    /** Vrai si la pile porte la marque de larcin. */
    public static boolean estVole(ItemStack pile) {
        if (pile == null || pile.isEmpty()) return false;
        CustomData d = pile.get(DataComponents.CUSTOM_DATA);
        return d != null && d.contains(CLE);
    }

    /**
     * À l'ouverture d'un coffre où se servir serait un vol, photographie
     * le sac du joueur et retient le lésé et le coffre.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void auClicDroit(PlayerInteractEvent.RightClickBlock event) {
        // At lowest priority this runs after the other handlers, so an opening they cancelled
        // takes no snapshot.
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof ServerPlayer joueur)) return;
        BlockPos ou = event.getPos();
        if (!(joueur.level().getBlockEntity(ou) instanceof Container)) return;
        String lese = victime(joueur, ou);
        // Clears any earlier snapshot so a later close does not compare against a stale bag.
        if (lese == null) {
            AVANT.remove(joueur.getUUID());
            VICTIME.remove(joueur.getUUID());
            return;
        }
        AVANT.put(joueur.getUUID(), photographier(joueur));
        VICTIME.put(joueur.getUUID(), lese);
        // Stored as an immutable copy, since the event position may be mutable.
        ORIGINE.put(joueur.getUUID(), ou.immutable());
    }

    /** Chez qui ce coffre crie-t-il vol, s'il y a de quoi ? */
    private static String victime(ServerPlayer joueur, BlockPos ou) {
        try {
            Zone zone = Zones.a(ou.getX(), ou.getZ());
            if (zone != null) {
                // A locked block in someone else's concession does not lead to a victim here.
                if (zone.type() == Zone.Type.CONCESSION
                        && !zone.proprietaire().equals(joueur.getUUID())
                        && !Verrous.verrouille(zone.id(), ou)) {
                    Clan duProprio = Clans.duJoueur(zone.proprietaire());
                    String f = duProprio != null ? duProprio.faction() : null;
                    // The victim is the faction of the owner's clan, or "Indépendant" when there
                    // is none or it is blank.
                    return f != null && !f.isBlank() ? f : "Indépendant";
                }
                // Sur la parcelle d'un autre, seul un pillard vole, et
                // seulement un clan bailleur enregistré qui a un rang.
                if (zone.type() == Zone.Type.PARCELLE
                        && !zone.proprietaire().equals(joueur.getUUID())
                        && ProtectionBlocs.estPillard(joueur)) {
                    Clan bailleur = Clans.de(zone.faction());
                    if (bailleur != null && !Confederation.sansRang(bailleur.faction())) {
                        return bailleur.id();
                    }
                }
                // Inside any zone the territory rules below are never reached.
                return null;
            }
            String tenu = Territoire.proprietaire(new ChunkPos(ou));
            if (tenu == null) return null;
            Clan sien = Clans.duJoueur(joueur.getUUID());
            // The player's own clan territory is never theft; ids compare ignoring case.
            if (sien != null && sien.id().equalsIgnoreCase(tenu)) return null;
            Clan lese = Clans.de(tenu);
            // A territory holder with no known clan is still the victim, by its raw id.
            if (lese == null) return tenu;

            // La faction du joueur : celle de son clan, sinon la sienne.
            String mienne = sien != null
                    ? sien.faction()
                    : joueur.getData(AlmeVikRp.IDENTITE).faction();

            // En guerre, se servir chez l'ennemi n'est pas du vol.
            if (Guerres.enGuerre(mienne, lese.faction())) return null;
            // Sous siège non plus.
            if (Revendications.assiege(tenu, mienne)) return null;
            // Hors sanctuaire, c'est du vol.
            if (!Sanctuaires.protegee(lese.faction())) return tenu;
            // En sanctuaire, seul un pillard vole, et pas chez une faction sans rang.
            if (!ProtectionBlocs.estPillard(joueur) || Confederation.sansRang(lese.faction())) return null;
            return tenu;
        } catch (RuntimeException e) {
            // Any error counts as no theft, so the chest opens without a snapshot.
            AlmeVikRp.LOG.warn("détection de vol en erreur en {}", ou, e);
            return null;
        }
    }

    /** Règle les suites d'un vol : réputation, recherche par le lésé, messages. */
    private static void regler(ServerPlayer joueur, String lese, int pris) {
        Clan victime = Clans.de(lese);
        // Uses the clan's faction, or the raw id when no clan matches.
        String banniere = victime == null ? lese : victime.faction();
        // La faction du voleur : celle de son clan, sinon la sienne.
        Clan sien = Clans.duJoueur(joueur.getUUID());
        String mienne = sien != null
                ? sien.faction()
                : joueur.getData(AlmeVikRp.IDENTITE).faction();

        // Au sein d'une faction où le vol est impuni, rien n'est compté.
        if (banniere != null && banniere.equalsIgnoreCase(mienne)
                && impuniEntreSoi(banniere)) {
            joueur.sendSystemMessage(Component.literal(pris + " objet(s) pris chez "
                            + (victime != null && victime.estBande() ? victime.nom() : banniere)
                            + ". Entre nous, ça ne compte pas.")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        // Contre une faction à piller : réputation gagnée chez les
        // receleuses, perdue chez la victime si elle a un rang.
        if (banniere != null && aPiller(banniere)) {
            // Per object kept: with 5 per object and 2 objects, each receleuse faction gives +10
            // and the victim faction −10.
            int gain = AlmeVikRp.Config.KARMA_GAIN_VOL.get() * pris;
            for (String receleuse : AlmeVikRp.Config.FACTIONS_RECELEUSES.get()) {
                Reputation.ajuster(joueur, receleuse, gain);
            }
            if (!Confederation.sansRang(banniere)) {
                Reputation.ajusterBorne(joueur, banniere, -gain);
            }
        }

        // Le lésé recherche le voleur pendant VOL_RECHERCHE_HEURES heures.
        int heures = AlmeVikRp.Config.VOL_RECHERCHE_HEURES.get();
        if (victime != null && heures > 0) {
            Recherches.marquer(joueur.getUUID(), victime.id(),
                    System.currentTimeMillis() + heures * 3_600_000L);
            boolean sanctuaire = Sanctuaires.protegee(victime.faction());
            joueur.sendSystemMessage(Component.literal(victime.nom()
                            + " te recherche pendant " + heures + " h : "
                            + (sanctuaire ? "sur son territoire, on peut te frapper — et "
                                : "sur son territoire, ")
                            + "t'abattre ne coûte rien à personne.").withStyle(ChatFormatting.RED));
            Notifications.auClan(victime, Notifications.Genre.JUSTICE,
                    joueur.getGameProfile().getName() + " a vidé un coffre chez vous ("
                            + pris + " objet(s)). Recherché " + heures + " h : chez vous,"
                            + " l'abattre ne coûte rien.");
        }

        joueur.sendSystemMessage(Component.literal(pris
                        + " objet(s) volé(s) — seuls les marchands pillards les rachèteront.")
                .withStyle(ChatFormatting.YELLOW));
    }

    private static boolean impuniEntreSoi(String faction) {
        return AlmeVikRp.Config.VOL_IMPUNI_ENTRE.get().stream().anyMatch(f -> f.equalsIgnoreCase(faction));
    }

    private static boolean aPiller(String faction) {
        return AlmeVikRp.Config.FACTIONS_A_PILLER.get().stream().anyMatch(f -> f.equalsIgnoreCase(faction));
    }

    /** Photographie le sac entier, quantités par objet. */
    private static Map<String, Integer> photographier(ServerPlayer joueur) {
        Map<String, Integer> compte = new HashMap<>();
        for (ItemStack pile : tousLesEmplacements(joueur)) {
            if (pile.isEmpty()) continue;
            // Counts of the same key across several slots are summed.
            compte.merge(cle(pile), pile.getCount(), Integer::sum);
        }
        return compte;
    }

    /**
     * Identifie l'objet, suffixé de « !v » s'il est volé : une pile volée
     * et une pile propre du même objet ne se confondent pas.
     */
    private static String cle(ItemStack pile) {
        return BuiltInRegistries.ITEM.getKey(pile.getItem()).toString() + (estVole(pile) ? "!v" : "");
    }

    @SubscribeEvent
    public static void aLaFermeture(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer joueur)) return;
        // Removed at once, so a second close event for the same opening does nothing.
        Map<String, Integer> avant = AVANT.remove(joueur.getUUID());
        if (avant == null) return;
        Map<String, Integer> apres = photographier(joueur);

        // Ce qui a augmenté dans le sac depuis l'ouverture est compté comme pris.
        Map<String, Integer> aMarquer = new HashMap<>();
        for (Map.Entry<String, Integer> e : apres.entrySet()) {
            // Only increases count, so what was put into the chest is ignored. Example: 10 bread
            // before and 14 after gives 4 taken.
            int ecart = e.getValue() - avant.getOrDefault(e.getKey(), 0);
            if (ecart > 0) aMarquer.put(e.getKey(), ecart);
        }
        int pris = 0;
        for (int ecart : aMarquer.values()) pris += ecart;

        BlockPos origine = ORIGINE.remove(joueur.getUUID());

        // Le plafond de chance dépend du lieu : concession ou ville.
        Zone zoneDuCoffre = origine == null ? null : Zones.a(origine.getX(), origine.getZ());
        int plafond = zoneDuCoffre != null && zoneDuCoffre.type() == Zone.Type.CONCESSION
                ? AlmeVikRp.Config.VOL_MAX_CONCESSION.get()
                : AlmeVikRp.Config.VOL_MAX_VILLE.get();
        // Chance, en %, de garder chaque pile prise.
        int chance = Crochetage.chanceGarder(PontNukaCraft.lireSpecial(joueur), plafond);

        // Pile par pile : gardée et marquée volée, ou remise au coffre.
        int garde = 0;
        for (ItemStack pile : tousLesEmplacements(joueur)) {
            // Piles already marked are skipped, so increases under a "!v" key are counted in pris
            // but never kept.
            if (pile.isEmpty() || estVole(pile)) continue;
            String k = cle(pile);
            Integer reste = aMarquer.get(k);
            if (reste == null || reste <= 0) continue;
            // The draw covers only the part taken, not what was already in the bag before
            // opening.
            int n = Math.min(reste, pile.getCount());
            aMarquer.put(k, reste - n);
            // nextInt(100) gives 0–99, so a chance of 30 keeps about 30 % of piles. 100 or more
            // always keeps; 0 or less never does.
            if (joueur.getRandom().nextInt(100) < chance) {
                if (n < pile.getCount()) {
                    ItemStack part = pile.split(n);
                    marquer(part);
                    if (!joueur.getInventory().add(part)) joueur.drop(part, false);
                } else {
                    marquer(pile);
                }
                garde += n;
            } else if (origine != null) {
                // Ratée : la pile retourne au coffre.
                remettre(joueur.serverLevel(), origine, pile.split(n));
            }
        }
        if (pris > 0 && garde < pris) {
            joueur.displayClientMessage(Component.literal((pris - garde)
                            + " objet(s) te sont restés dans les mains ("
                            + chance + " % par pile).").withStyle(ChatFormatting.RED), true);
        }

        // With nothing kept, nothing is noted and no consequences follow.
        if (garde <= 0) return;
        long maintenant = System.currentTimeMillis();
        // Le coffre pillé est noté pour une durée qui dépend de ce qui a été gardé,
        // et le lésé garde trace du vol subi.
        if (origine != null) {
            Verrous.noterPillage(origine, maintenant
                    + Crochetage.dureeProtection(garde,
                            AlmeVikRp.Config.VOL_PROTECTION_MINUTES_PAR_OBJET.get(),
                            AlmeVikRp.Config.VOL_PROTECTION_MAX_HEURES.get()));
            // The SUBIS key is the owner's UUID text inside a zone, otherwise the territory
            // holder.
            String victime = zoneDuCoffre != null
                    ? zoneDuCoffre.proprietaire().toString()
                    : Territoire.proprietaire(new ChunkPos(origine));
            if (victime != null) Verrous.noterSubi(victime, maintenant);
        }
        // Read but not removed; the next opening of another chest overwrites it.
        String lese = VICTIME.get(joueur.getUUID());
        if (lese != null) regler(joueur, lese, garde);
    }

    /**
     * Remet une pile dans le coffre d'où elle venait ; ce qui ne tient pas
     * tombe au-dessus du coffre.
     */
    private static void remettre(ServerLevel niveau, BlockPos ou, ItemStack pile) {
        if (!(niveau.getBlockEntity(ou) instanceof Container coffre)) {
            // Plus de coffre là, on la laisse tomber sur place.
            Containers.dropItemStack(niveau, ou.getX() + 0.5, ou.getY() + 1,
                    ou.getZ() + 0.5, pile);
            return;
        }
        // Slots are filled in order. The first empty slot takes all that remains.
        for (int i = 0; i < coffre.getContainerSize() && !pile.isEmpty(); i++) {
            ItemStack dans = coffre.getItem(i);
            if (dans.isEmpty()) {
                coffre.setItem(i, pile.copy());
                pile.setCount(0);
            } else if (ItemStack.isSameItemSameComponents(dans, pile)
                    && dans.getCount() < dans.getMaxStackSize()) {
                // Tops up matching partial stacks: 40 of 64 with a pile of 30 moves 24 and leaves
                // 6.
                int place = dans.getMaxStackSize() - dans.getCount();
                int n = Math.min(place, pile.getCount());
                dans.grow(n);
                pile.shrink(n);
            }
        }
        // Marks the block entity as changed so the returned items are saved with it.
        coffre.setChanged();
        if (!pile.isEmpty()) {
            Containers.dropItemStack(niveau, ou.getX() + 0.5, ou.getY() + 1,
                    ou.getZ() + 0.5, pile);
        }
    }

    private static List<ItemStack> tousLesEmplacements(ServerPlayer joueur) {
        // The list holds the inventory's own stacks, so marking or zeroing them changes the bag
        // itself.
        ArrayList<ItemStack> tout = new ArrayList<>(joueur.getInventory().items);
        tout.addAll(joueur.getInventory().armor);
        tout.addAll(joueur.getInventory().offhand);
        return tout;
    }

    /** Vrai si la source est une faction receleuse. */
    public static boolean recele(String source) {
        // Only sources that Quotas.deFaction accepts can be receleuse factions.
        if (source == null || !Quotas.deFaction(source)) return false;
        return AlmeVikRp.Config.FACTIONS_RECELEUSES.get().stream()
                .anyMatch(f -> f.equalsIgnoreCase(source));
    }

    /** Oublie le coffre en cours de ce joueur. */
    public static void oublier(UUID joueur) {
        AVANT.remove(joueur);
        VICTIME.remove(joueur);
    }
}
