package fr.almevik.rp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Le coffre de clan : un inventaire de 6 lignes partagé entre membres, qui ne
 * s'ouvre que sur le territoire du clan.
 *
 * <p>La persistance passe par {@code coffres.nbt}, une entrée par clan.
 */
@EventBusSubscriber(modid = "almevik")
public final class CoffreClan {

    /** Sauvegarde à chaque fermeture de coffre par un joueur, sans attendre l'arrêt du serveur. */
    @net.neoforged.bus.api.SubscribeEvent
    public static void aLaFermeture(net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Close event) {
        // This fires for every ChestMenu close, clan chest or not, and rewrites the whole file
        // each time.
        if (!(event.getContainer() instanceof net.minecraft.world.inventory.ChestMenu)) return;
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer joueur)) return;
        sauver(joueur.getServer());
    }

    /** Sauvegarde à l'arrêt du serveur. */
    @SubscribeEvent
    public static void aLArret(ServerStoppingEvent event) {
        sauver(event.getServer());
    }

    /** Fichier des coffres, dans le dossier du mod. */
    public static final String FICHIER = "coffres.nbt";
    /**
     * 6 rows × 9 = 54. ChestMenu.sixRows expects a container of exactly this size.
     */
    private static final int TAILLE = 54;

    private CoffreClan() {}

    // ===== Ouverture =====

    public static synchronized String ouvrir(net.minecraft.server.level.ServerPlayer joueur, Clan clan) {
        // Returns a message to show the player, or null once the menu is open.
        if (!clan.estMembre(joueur.getUUID())) {
            return "tu n'es pas de ce clan";
        }
        String ici = Territoire.proprietaire(joueur.chunkPosition());
        // The owner is matched case-insensitively, but the chest map key below is the exact id.
        // Ids differing only in case therefore reach different chests.
        if (ici == null || !ici.equalsIgnoreCase(clan.id())) {
            return "le coffre ne s'ouvre que sur le territoire de " + clan.id();
        }
        // The menu wraps this shared container itself, so members who have it open at the same
        // time see the same slots.
        SimpleContainer contenu = de(joueur.getServer(), clan.id());
        joueur.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> ChestMenu.sixRows(id, inv, contenu),
                Component.literal("Coffre de " + clan.id())));
        return null;
    }

    // ===== Inventaire persistant =====

    private static final Map<String, SimpleContainer> COFFRES = new HashMap<>();

    /**
     * {@code charge} : la lecture du fichier a déjà été faite (ou tentée).
     * {@code lectureRatee} : elle a échoué ; on n'écrit alors plus rien, pour ne pas
     * écraser un fichier illisible par des coffres vides.
     */
    private static boolean charge;
    private static boolean lectureRatee;

    /** Le coffre d'un clan, créé vide au besoin. */
    public static synchronized SimpleContainer de(net.minecraft.server.MinecraftServer serveur, String faction) {
        assurerCharge(serveur);
        // The key is the string passed in. ouvrir passes the full id, so a band "faction:nom" has
        // its own chest, and a changed id reaches a new, empty one.
        return COFFRES.computeIfAbsent(faction, k -> new SimpleContainer(TAILLE));
    }

    /** Nombre d'emplacements occupés dans le coffre. */
    public static synchronized int occupes(net.minecraft.server.MinecraftServer serveur, String faction) {
        // Going through de() means asking about an unknown key creates an empty chest, which later
        // saves write out.
        SimpleContainer coffre = de(serveur, faction);
        int n = 0;
        for (int i = 0; i < coffre.getContainerSize(); i++) {
            if (!coffre.getItem(i).isEmpty()) n++;
        }
        return n;
    }

    /** Suit le changement d'id d'un clan : son coffre le suit. */
    public static synchronized void renommer(net.minecraft.server.MinecraftServer serveur, String ancien, String nouveau) {
        assurerCharge(serveur);
        SimpleContainer coffre = COFFRES.remove(ancien);
        if (coffre != null) {
            COFFRES.put(nouveau, coffre);
            sauver(serveur);
        }
    }

    public static int taille() {
        return TAILLE;
    }

    private static java.nio.file.Path chemin() {
        return Fichiers.dossier().resolve(FICHIER);
    }

    /** Lit {@code coffres.nbt} UNE FOIS, au premier accès venu. */
    private static void assurerCharge(net.minecraft.server.MinecraftServer serveur) {
        // Reached only through de(), under the class lock. The two flags are plain statics and
        // rely on that lock.
        if (charge) return;
        // Set before reading, so a missing or unreadable file is never read again during this run.
        charge = true;
        java.nio.file.Path fichier = chemin();
        // No file yet: start empty and let sauver create it.
        if (!java.nio.file.Files.exists(fichier)) return;
        try {
            net.minecraft.nbt.CompoundTag racine = net.minecraft.nbt.NbtIo.readCompressed(
                    fichier, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
            net.minecraft.core.HolderLookup.Provider registres = serveur.registryAccess();
            for (String faction : racine.getAllKeys()) {
                SimpleContainer coffre = new SimpleContainer(TAILLE);
                net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> piles =
                        net.minecraft.core.NonNullList.withSize(TAILLE, net.minecraft.world.item.ItemStack.EMPTY);
                net.minecraft.world.ContainerHelper.loadAllItems(racine.getCompound(faction), piles, registres);
                for (int i = 0; i < TAILLE; i++) coffre.setItem(i, piles.get(i));
                COFFRES.put(faction, coffre);
            }
            AlmeVikRp.LOG.info("coffres de clan charges : {}", COFFRES.size());
        } catch (IOException | RuntimeException e) {
            lectureRatee = true;   // bloque toute écriture, voir sauver()
            AlmeVikRp.LOG.error("coffres de clan illisibles ({}) — ils s'ouvriront vides, ET PLUS RIEN NE SERA SAUVE tant que le fichier n'aura pas ete repare a la main", fichier, e);
        }
    }

    /** N'écrit {@code coffres.nbt} que si la lecture a réussi ; écriture via un fichier temporaire. */
    public static synchronized void sauver(net.minecraft.server.MinecraftServer serveur) {
        // Before the first load COFFRES is empty, and writing then would replace the file with
        // nothing.
        if (!charge || serveur == null) return;
        if (lectureRatee) {
            AlmeVikRp.LOG.error("coffres de clan NON sauves : la lecture avait echoue, ecrire maintenant effacerait le fichier");
            return;
        }
        try {
            net.minecraft.core.HolderLookup.Provider registres = serveur.registryAccess();
            net.minecraft.nbt.CompoundTag racine = new net.minecraft.nbt.CompoundTag();
            for (java.util.Map.Entry<String, SimpleContainer> e : COFFRES.entrySet()) {
                net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> piles =
                        net.minecraft.core.NonNullList.withSize(TAILLE, net.minecraft.world.item.ItemStack.EMPTY);
                for (int i = 0; i < TAILLE; i++) piles.set(i, e.getValue().getItem(i));
                net.minecraft.nbt.CompoundTag contenu = new net.minecraft.nbt.CompoundTag();
                net.minecraft.world.ContainerHelper.saveAllItems(contenu, piles, registres);
                racine.put(e.getKey(), contenu);
            }
            java.nio.file.Path cible = chemin();
            // Writing to a sibling and then moving it means a crash mid-write leaves the previous
            // file whole.
            java.nio.file.Path temp = cible.resolveSibling(cible.getFileName() + ".tmp");
            net.minecraft.nbt.NbtIo.writeCompressed(racine, temp);
            try {
                java.nio.file.Files.move(temp, cible,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException x) {
                // Fallback for file systems that cannot move atomically. The replacement is then
                // not atomic.
                java.nio.file.Files.move(temp, cible, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException e) {
            AlmeVikRp.LOG.error("ecriture des coffres de clan impossible", e);
        }
    }
}
