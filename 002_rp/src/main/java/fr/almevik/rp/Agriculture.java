package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.AttachedStemBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.HayBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.BonemealEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.CropGrowEvent;

/**
 * Les terres agricoles des clans : un clan déclare certains chunks de son territoire en champs.
 *
 * Verdict au cassage d'une culture :
 * • chunk qui n'est pas un champ : libre ;
 * • champ du clan du joueur : libre ;
 * • champ d'un clan sans rang : refusé ;
 * • champ d'un autre clan : refusé si ce clan est défendu, sinon permis mais compté comme vol
 *   (karma plafonné par jour, réputation, recherche, journal du clan et notification), et les
 *   récoltes tombées sont marquées volées.
 *
 * Sur son propre champ, seuls certains blocs se posent (sol, cultures, clôtures, lumière, et la
 * liste de la configuration). La croissance des cultures et l'engrais dépendent de la présence
 * d'un champ.
 */
@EventBusSubscriber(modid = "almevik")
public final class Agriculture {

    /** Fichier des champs par clan. */
    public static final String FICHIER = "champs.json";

    private Agriculture() {}

    /** Clan → clés des chunks déclarés en champ. */
    private static final Map<String, Set<Long>> PAR_CLAN = new HashMap<>();
    /**
     * Clé de chunk → clan. Remplacée en bloc, jamais modifiée : se lit sans verrou.
     */
    private static volatile Map<Long, String> index = Map.of();
    /**
     * Read and written only under the class lock. charger resets it to force a reload.
     */
    private static boolean charge = false;

    private static synchronized void assurerCharge() {
        if (charge) {
            return;
        }
        // Set before reading, so an unreadable file is not retried on every lookup. Only charger
        // reads it again.
        charge = true;
        // Cleared first so clans absent from the file do not survive a reload.
        PAR_CLAN.clear();
        try {
            JsonObject racine = Fichiers.lire(FICHIER);
            if (racine != null) {
                for (Map.Entry<String, JsonElement> e : racine.entrySet()) {
                    if (!e.getValue().isJsonArray()) {
                        continue;
                    }
                    Set<Long> cles = new HashSet<>();
                    for (var c : e.getValue().getAsJsonArray()) {
                        cles.add(c.getAsLong());
                    }
                    PAR_CLAN.put(e.getKey(), cles);
                }
            }
        } catch (RuntimeException e) {
            AlmeVikRp.LOG.warn("champs.json illisible : aucun champ retenu", e);
        }
        // Runs even after a read error, keeping index in step with whatever PAR_CLAN holds.
        reindexer();
    }

    private static void sauver() {
        var racine = new JsonObject();
        for (var e : PAR_CLAN.entrySet()) {
            var a = new JsonArray();
            for (long c : e.getValue()) {
                a.add(c);
            }
            racine.add(e.getKey(), a);
        }
        Fichiers.ecrire(FICHIER, racine);
        // Every saved change to PAR_CLAN passes through here, so the lock-free index is rebuilt
        // after each one.
        reindexer();
    }

    /** Reconstruit l'index d'après {@link #PAR_CLAN} et le remplace d'un coup. */
    private static void reindexer() {
        Map<Long, String> neuf = new HashMap<>();
        for (var e : PAR_CLAN.entrySet()) {
            for (long c : e.getValue()) {
                neuf.put(c, e.getKey());
            }
        }
        // Readers see either the old map or the new one whole, never one half filled. A chunk
        // listed under two clans ends up under whichever comes last in HashMap order.
        index = Map.copyOf(neuf);
    }

    /** Recharge depuis le disque. */
    public static synchronized void charger() {
        charge = false;
        assurerCharge();
    }

    /**
     * Le clan qui cultive ce chunk, ou {@code null} si ce n'est pas un champ.
     */
    public static String proprietaireDuChamp(long cle) {
        // Takes the class lock only to check loading. The lookup itself reads the volatile index
        // without the lock.
        assurerCharge();
        return index.get(cle);
    }

    /** Ce chunk est-il un champ ? */
    public static boolean estChamp(long cle) {
        return proprietaireDuChamp(cle) != null;
    }

    /** Les champs d'un clan. */
    public static synchronized Set<Long> champs(String clan) {
        assurerCharge();
        // A copy, so callers cannot alter the clan's set after the lock is released.
        return Set.copyOf(PAR_CLAN.getOrDefault(clan, Set.of()));
    }

    public static int nombreDeChamps(Clan clan) {
        // A null clan has no fields.
        return clan == null ? 0 : champs(clan.id()).size();
    }

    /** Déclare le chunk en champ du clan ; {@code true} s'il ne l'était pas déjà. */
    public static synchronized boolean declarer(String clan, long cle) {
        assurerCharge();
        // Clan ids are compared exactly here, while the break and place handlers compare them
        // ignoring case.
        boolean neuf = PAR_CLAN.computeIfAbsent(clan, k -> new HashSet<>()).add(cle);
        if (neuf) {
            sauver();
        }
        return neuf;
    }

    /** Rend le chunk constructible. Rendu {@code true} si c'était un champ du clan. */
    public static synchronized boolean retirer(String clan, long cle) {
        assurerCharge();
        Set<Long> cles = PAR_CLAN.get(clan);
        boolean retire = cles != null && cles.remove(cle);
        if (retire) {
            // An emptied clan is removed so no empty entry is written to the file.
            if (cles.isEmpty()) {
                PAR_CLAN.remove(clan);
            }
            sauver();
        }
        return retire;
    }

    /** Oublie tous les champs d'un clan. */
    public static synchronized void oublierClan(String clan) {
        assurerCharge();
        if (PAR_CLAN.remove(clan) != null) {
            sauver();
        }
    }

    /** Un clan renommé garde ses champs sous son nouvel identifiant. */
    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        Set<Long> cles = PAR_CLAN.remove(ancien);
        if (cles != null) {
            PAR_CLAN.put(nouveau, cles);
            sauver();
        }
    }

    /**
     * Retire les champs des clans disparus et ceux qui ne sont plus dans le territoire de leur
     * clan.
     */
    public static synchronized void synchroniser(Map<String, Clan> clans) {
        assurerCharge();
        boolean change = false;
        // Iterates over a copy because entries are removed from PAR_CLAN inside the loop. The
        // value sets are still the live ones, so retainAll trims them in place.
        for (Map.Entry<String, Set<Long>> e : new ArrayList<>(PAR_CLAN.entrySet())) {
            Clan clan = clans.get(e.getKey());
            if (clan == null) {
                PAR_CLAN.remove(e.getKey());
                change = true;
                continue;
            }
            // Keeps only chunks still in the clan's territory. Any removal marks the file for
            // saving.
            change |= e.getValue().retainAll(clan.territoire());
            if (e.getValue().isEmpty()) {
                PAR_CLAN.remove(e.getKey());
                change = true;
            }
        }
        if (change) {
            sauver();
        }
    }

    // ------------------------------------------------------------------------
    // Le verdict (pur)
    // ------------------------------------------------------------------------

    /** Résultat d'un cassage de culture. */
    public enum Verdict {
        /** Le chunk n'est pas un champ. */
        LIBRE,
        /** Champ du clan du joueur. */
        SIEN,
        /** Champ d'un clan sans rang : récolte refusée. */
        REFUSE,
        /** Champ d'un autre clan : récolte comptée comme vol. */
        VOL
    }

    /**
     * Le jugement, séparé de l'événement et de tout état du jeu.
     *
     * @param champ  le chunk est un champ
     * @param sien   le joueur est du clan propriétaire
     * @param neutre le propriétaire est sans rang de confédération
     */
    public static Verdict verdict(boolean champ, boolean sien, boolean neutre) {
        // Order matters. A chunk that is not a field is free before ownership is looked at, and a
        // player's own field is SIEN even if the clan has no rank.
        if (!champ) {
            return Verdict.LIBRE;
        }
        if (sien) {
            return Verdict.SIEN;
        }
        return neutre ? Verdict.REFUSE : Verdict.VOL;
    }

    // ------------------------------------------------------------------------
    // L'entretien
    // ------------------------------------------------------------------------

    /**
     * L'entretien dû : les chunks constructibles (hors champs) facturés au coût par chunk, plus
     * chaque champ à son propre coût.
     */
    public static long entretien(int chunks, int champs, int actifs, int couverture,
                                 int exemptes, int coutChunk, int coutChamp) {
        // Fields are billed separately, so they are taken out of the territory count. Negative
        // counts and costs count as zero. Example: if factures returns 4 and coutChunk is 5, then
        // 3 fields at coutChamp 2 owe 4 × 5 + 3 × 2 = 26.
        int constructibles = Math.max(0, chunks - champs);
        int ligneTerritoire = Math.max(0, coutChunk);
        // Multiplied as a long so a large count times cost does not wrap an int.
        long du = (long) Entretien.factures(constructibles, actifs, couverture, exemptes)
                * ligneTerritoire;
        return du + (long) Math.max(0, champs) * Math.max(0, coutChamp);
    }

    // ------------------------------------------------------------------------
    // Les blocs
    // ------------------------------------------------------------------------

    /**
     * Identifiant de bloc hors {@code minecraft} dont le chemin contient l'un des motifs (sans
     * tenir compte de la casse).
     */
    public static boolean estCultureId(String espace, String chemin, List<? extends String> motifs) {
        // Vanilla blocks never match by name. estCulture recognizes them by class or by the CROPS
        // tag.
        if (espace == null || chemin == null
                || espace.equals("minecraft")) {
            return false;
        }
        String c = chemin.toLowerCase(Locale.ROOT);
        for (String m : motifs) {
            // Blank patterns are skipped, since every path contains the empty string.
            if (!m.isBlank() && c.contains(m.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Une culture : blocs vanilla connus, tag {@code CROPS}, ou identifiant reconnu par les
     * motifs de la configuration.
     */
    public static boolean estCulture(BlockState etat) {
        Block b = etat.getBlock();
        if (b instanceof CropBlock || b instanceof StemBlock || b instanceof AttachedStemBlock
                || b instanceof SweetBerryBushBlock || b instanceof CocoaBlock
                || b instanceof NetherWartBlock
                || etat.is(BlockTags.CROPS)) {
            return true;
        }
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(b);
        return estCultureId(id.getNamespace(), id.getPath(),
                AlmeVikRp.Config.AGRI_CULTURES.get());
    }

    /**
     * Ce qu'on peut poser sur son propre champ : sol, cultures, clôtures, lumière, composteur,
     * foin, plantes, plus les blocs et tags (« #… ») de la configuration.
     */
    public static boolean permisSurChamp(BlockState etat) {
        Block b = etat.getBlock();
        if (estCulture(etat) || b instanceof FarmBlock || b instanceof FenceGateBlock
                || b instanceof TorchBlock || b instanceof LanternBlock
                || b instanceof ComposterBlock || b instanceof HayBlock
                || etat.is(BlockTags.DIRT) || etat.is(BlockTags.FENCES)
                || etat.is(BlockTags.SAPLINGS) || etat.is(BlockTags.FLOWERS)
                || etat.is(BlockTags.LEAVES) || etat.is(BlockTags.LOGS)) {
            return true;
        }
        String id = BuiltInRegistries.BLOCK.getKey(b).toString();
        for (String permis : AlmeVikRp.Config.AGRI_BLOCS_PERMIS.get()) {
            // Entries starting with "#" name a block tag. Other entries must equal the full
            // "namespace:path" id. An invalid tag name makes parse throw, and traiterPose catches
            // that and returns no decision.
            if (permis.startsWith("#")) {
                TagKey<Block> tag = TagKey.create(Registries.BLOCK,
                        ResourceLocation.parse(permis.substring(1)));
                if (etat.is(tag)) {
                    return true;
                }
            } else if (permis.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Le cassage d'une culture.
     * {@code null} = le module ne tranche pas ; {@code true} = permis ; {@code false} = annulé
     * avec un message au joueur.
     */
    public static Boolean traiterCassage(BlockEvent.BreakEvent event) {
        try {
            // Only server-side players are judged. Anything else leaves the decision to other
            // handlers.
            if (!(event.getPlayer() instanceof ServerPlayer joueur)) {
                return null;
            }
            BlockState etat = event.getState();
            if (!estCulture(etat)) {
                return null;
            }
            long cle = new ChunkPos(event.getPos()).toLong();
            String tenant = proprietaireDuChamp(cle);
            Clan sien = Clans.duJoueur(joueur.getUUID());
            // A player without a clan never owns a field. Ids match ignoring case.
            boolean estSien = tenant != null && sien != null && sien.id().equalsIgnoreCase(tenant);
            // Le clan propriétaire peut ne plus exister : clanTenant est alors nul.
            Clan clanTenant = tenant == null ? null : Clans.de(tenant);
            // If the owning clan no longer exists it counts as ranked, so the harvest is a theft
            // rather than refused.
            boolean sansRang = clanTenant != null
                    && Confederation.sansRang(clanTenant.faction());
            return switch (verdict(tenant != null, estSien, sansRang)) {
                case LIBRE, SIEN -> true;
                case REFUSE -> {
                    joueur.displayClientMessage(Component.literal("Terre agricole de "
                            + (clanTenant != null ? clanTenant.nom() : tenant)
                            + " — sanctuaire").withStyle(ChatFormatting.RED), true);
                    yield false;
                }
                case VOL -> {
                    // A deleted owner cannot be defended, so the theft goes through.
                    if (clanTenant != null && ProtectionBlocs.estDefendu(clanTenant.id())) {
                        joueur.displayClientMessage(Component.literal("Terre agricole de "
                                + clanTenant.nom() + " — défendue, on ne récolte pas")
                                .withStyle(ChatFormatting.RED), true);
                        yield false;
                    }
                    // Recorded before returning, so auxRecoltes finds the position when this
                    // break's drops are produced.
                    voler(joueur, clanTenant, tenant, event.getPos());
                    yield true;
                }
            };
        } catch (RuntimeException e) {
            // On any failure the module abstains instead of blocking the break.
            AlmeVikRp.LOG.warn("agriculture en erreur au cassage en {}", event.getPos(), e);
            return null;
        }
    }

    /**
     * La pose sur son propre champ : seuls les blocs permis. {@code null} hors champ ou sur le
     * champ d'un autre clan.
     */
    public static Boolean traiterPose(BlockEvent.EntityPlaceEvent event) {
        try {
            if (!(event.getEntity() instanceof ServerPlayer joueur)) {
                return null;
            }
            long cle = new ChunkPos(event.getPos()).toLong();
            String tenant = proprietaireDuChamp(cle);
            if (tenant == null) {
                return null;
            }
            Clan sien = Clans.duJoueur(joueur.getUUID());
            // On another clan's field, the module does not decide.
            if (sien == null || !sien.id().equalsIgnoreCase(tenant)) {
                return null;
            }
            if (permisSurChamp(event.getPlacedBlock())) {
                return true;
            }
            joueur.displayClientMessage(Component.literal("Terre agricole"
                            + " — on n'y bâtit pas (sol, cultures, clôtures, lumière). "
                            + "/clan champ retirer pour la rendre constructible.")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        } catch (RuntimeException e) {
            AlmeVikRp.LOG.warn("agriculture en erreur a la pose en {}", event.getPos(), e);
            return null;
        }
    }

    /**
     * Les conséquences d'une récolte volée : karma plafonné par jour, réputation auprès de la
     * faction du clan, recherche, journal et notification du clan, message au voleur.
     */
    private static void voler(ServerPlayer voleur, Clan clan, String tenant, BlockPos ou) {
        int karma = AlmeVikRp.Config.AGRI_KARMA_PAR_RECOLTE.get();
        int plafond = AlmeVikRp.Config.AGRI_KARMA_MAX_JOUR.get();
        // Day index in UTC from epoch milliseconds, so the daily cap resets at UTC midnight.
        long jour = System.currentTimeMillis() / 86_400_000L;
        int applique;
        // Both maps here are guarded by synchronizing on the map itself.
        synchronized (KARMA_DU_JOUR) {
            var compte = KARMA_DU_JOUR.computeIfAbsent(
                    voleur.getUUID(), k -> new long[]{jour, 0L});
            if (compte[0] != jour) {
                compte[0] = jour;
                compte[1] = 0;
            }
            // Un plafond nul ou négatif ne limite rien.
            int reste = plafond <= 0 ? karma :
                    (int) Math.max(0, (long) plafond - compte[1]);
            applique = Math.min(karma, reste);
            compte[1] += applique;
        }
        // A non-positive amount never touches karma, so a zero or negative configured karma does
        // nothing.
        if (applique > 0) {
            Karma.ajuster(voleur, -applique, "récolte volée");
        }
        // Reputation is lost only toward a clan that exists and has a rank.
        if (clan != null && !Confederation.sansRang(clan.faction())) {
            int rep = AlmeVikRp.Config.AGRI_REPUTATION_PAR_RECOLTE.get();
            if (rep > 0) {
                Reputation.ajusterBorne(voleur, clan.faction(), -rep);
            }
        }
        // Les drops de ce bloc seront marqués volés.
        synchronized (VOL_EN_COURS) {
            // Only one pending position is kept per player. A newer theft replaces an older one.
            VOL_EN_COURS.put(voleur.getUUID(), ou.immutable());
        }
        int heures = AlmeVikRp.Config.VOL_RECHERCHE_HEURES.get();
        if (clan != null && heures > 0) {
            // Hours times 3_600_000L is computed as a long, so large hour values do not overflow.
            // Example: 24 h gives 86,400,000 ms.
            Recherches.marquer(voleur.getUUID(), clan.id(),
                    System.currentTimeMillis() + heures * 3_600_000L);
        }
        if (clan != null) {
            String nom = voleur.getGameProfile().getName();
            JournalClan.noter(clan.id(), nom, JournalClan.Categorie.TERRITOIRE,
                    "récolte volée en " + Territoire.lisible(new ChunkPos(ou).toLong()),
                    0L);
            Notifications.auClan(clan, Notifications.Genre.CLAN, nom
                    + " a volé une récolte sur vos terres agricoles"
                    + " (" + Territoire.lisible(new ChunkPos(ou).toLong()) + ").");
        }
        voleur.displayClientMessage(Component.literal("Récolte volée à "
                + (clan != null ? clan.nom() : tenant) + " — karma "
                + (applique > 0 ? "-" + applique : "(plafond du jour atteint)"))
                .withStyle(ChatFormatting.GOLD), true);
    }

    /** Voleur → bloc de la récolte volée en cours. */
    private static final Map<UUID, BlockPos> VOL_EN_COURS = new HashMap<>();

    /**
     * Karma de vol déjà appliqué par joueur, {jour, total}.
     */
    private static final Map<UUID, long[]> KARMA_DU_JOUR = new HashMap<>();

    /**
     * Marque comme volés les drops du bloc dont le vol vient d'être enregistré.
     */
    @SubscribeEvent
    public static void auxRecoltes(BlockDropsEvent event) {
        if (!(event.getBreaker() instanceof Player joueur)) {
            return;
        }
        final BlockPos attendu;
        synchronized (VOL_EN_COURS) {
            // Removed whatever the position, so a pending theft is consumed by the player's next
            // drops event even when that event does not match.
            attendu = VOL_EN_COURS.remove(joueur.getUUID());
        }
        // Only drops of the exact block recorded as stolen are marked.
        if (attendu == null || !attendu.equals(event.getPos())) {
            return;
        }
        for (ItemEntity entite : event.getDrops()) {
            Vol.marquer(entite.getItem());
        }
    }

    // ------------------------------------------------------------------------
    // Croissance et engrais
    // ------------------------------------------------------------------------

    /**
     * Chance de croissance en pourcentage, selon que la culture est dans un champ ou non.
     */
    @SubscribeEvent
    public static void aLaCroissance(CropGrowEvent.Pre event) {
        try {
            boolean champ = estChamp(new ChunkPos(event.getPos()).toLong());
            int pour = champ
                    ? AlmeVikRp.Config.AGRI_CROISSANCE_CHAMP.get()
                    : AlmeVikRp.Config.AGRI_CROISSANCE_LIBRE.get();
            // 100 or more leaves growth untouched, and 0 or less always blocks it. Example: 30
            // blocks growth when nextInt(100) gives 30 to 99, which is 70 attempts in 100.
            if (pour >= 100) {
                return;
            }
            if (pour <= 0 || event.getLevel().getRandom().nextInt(100) >= pour) {
                event.setResult(CropGrowEvent.Pre.Result.DO_NOT_GROW);
            }
        } catch (RuntimeException e) {
            AlmeVikRp.LOG.warn("agriculture en erreur a la croissance en {}", event.getPos(), e);
        }
    }

    /**
     * Hors champ, l'engrais sur une culture est refusé, sauf si la configuration l'autorise.
     */
    @SubscribeEvent
    public static void aLEngrais(BonemealEvent event) {
        try {
            // When the config allows bonemeal everywhere, or the block is not a crop, the event is
            // left alone.
            if (AlmeVikRp.Config.AGRI_ENGRAIS_HORS_CHAMP.get() || !estCulture(event.getState())) {
                return;
            }
            if (estChamp(new ChunkPos(event.getPos()).toLong())) {
                return;
            }
            event.setCanceled(true);
            if (event.getPlayer() instanceof ServerPlayer joueur) {
                joueur.displayClientMessage(Component.literal("Le désert ne prend pas l'engrais : mets ta culture sur une terre agricole.")
                        .withStyle(ChatFormatting.RED), true);
            }
        } catch (RuntimeException e) {
            AlmeVikRp.LOG.warn("agriculture en erreur a l'engrais en {}", event.getPos(), e);
        }
    }

    /** Oublie le vol en cours d'un joueur. */
    public static void oublier(UUID joueur) {
        synchronized (VOL_EN_COURS) {
            // Clears a pending theft so it cannot mark the drops of a later break.
            VOL_EN_COURS.remove(joueur);
        }
    }
}
