package fr.almevik.rp;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

/** Coffre-fort personnel, ouvert depuis le guichet d'une ville.
 *
 * <p>Un loyer est prélevé à la première connexion du jour ; ce qui n'est pas payé devient une dette,
 * et au-delà du plafond configuré le coffre est scellé jusqu'au paiement.
 * Le contenu est stocké dans un fichier NBT par joueur. */
@EventBusSubscriber(modid = "almevik")
public final class Banque {
    private Banque() {}

    /**
     * dernierLoyer is the day number from Economie.aujourdHui of the last rent charge; dette is
     * the unpaid rent.
     */
    public record Compte(long dette, long dernierLoyer) {}

    private static final java.util.Map<UUID, Compte> COMPTES = new java.util.HashMap<>();
    private static final String FICHIER_COMPTES = "banque.json";

    /** Sous-dossier des coffres : {@code <joueur>.nbt}. */
    private static final String DOSSIER = "banque";

    /* ---- Comptes : le prélèvement du loyer ------------------------------ */

    public static Compte compte(UUID joueur) {
        // A player with no entry reads as no debt and day 0; the default is not stored.
        return COMPTES.getOrDefault(joueur, new Compte(0, 0));
    }

    /** Prélève le loyer d'un joueur, une fois par jour, à la connexion.
     *
     * <p>On prend ce que la poche permet ; le reste s'ajoute à la dette. */
    public static void preleverALaConnexion(ServerPlayer joueur) {
        UUID id = joueur.getUUID();
        Compte c = compte(id);
        long aujourdHui = Economie.aujourdHui();
        // The rent is charged at most once per day, however often the player connects.
        if (c.dernierLoyer() == aujourdHui) return;

        long du = loyer(joueur);
        long dette = c.dette();
        if (du > 0) {
            // Only what the pocket holds is taken; the remainder goes to the debt below.
            long paye = Math.min(du, Capsules.compter(joueur));
            if (paye > 0) {
                Capsules.retirer(joueur, (int) paye, Capsules.Raison.TAXE);
                JournalBanque.noter(id, JournalBanque.Motif.LOYER, -paye, "garde du coffre-fort");
                Caisse.verser(paye, "garde du coffre de " + joueur.getGameProfile().getName());
            }
            // The unpaid part accumulates day after day until payer clears it.
            dette += du - paye;
            if (paye > 0 || du > paye) {
                joueur.sendSystemMessage(Component.literal(
                        "Coffre-fort : " + paye + " capsule(s) de garde"
                                + (dette > 0 ? " — il reste " + dette + " dû." : "."))
                        .withStyle(dette > 0 ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
            }
        }
        // The day is recorded even when no rent was due, so the next login the same day skips
        // straight out.
        COMPTES.put(id, new Compte(dette, aujourdHui));
        sauverComptes();

        // The seal is checked after saving, so it reflects the debt just updated.
        if (scelle(id)) {
            joueur.sendSystemMessage(Component.literal(
                    "Ton coffre-fort est SCELLÉ : " + dette + " capsules de loyer impayé. "
                            + "Rien n'est perdu — /rp banque payer.")
                    .withStyle(ChatFormatting.RED));
        }
    }

    /** Scellé quand la dette dépasse le plafond configuré (0 : jamais). */
    public static boolean scelle(UUID joueur) {
        int max = AlmeVikRp.Config.BANQUE_DETTE_MAX.get();
        // Sealed only when the debt is strictly above the ceiling; a ceiling of 0 or less never
        // seals.
        return max > 0 && compte(joueur).dette() > max;
    }

    /** Purge la dette avec les capsules du joueur, autant qu'il en a.
     *
     * @return ce qui a été pris. */
    public static long payer(ServerPlayer joueur) {
        Compte c = compte(joueur.getUUID());
        if (c.dette() <= 0) return 0;
        // Pays as much as the player holds; a partial payment leaves the rest owed.
        long paye = Math.min(c.dette(), Capsules.compter(joueur));
        if (paye <= 0) return 0;
        Capsules.retirer(joueur, (int) paye, Capsules.Raison.TAXE);
        JournalBanque.noter(joueur.getUUID(), JournalBanque.Motif.ARRIERE, -paye, "arriéré de garde du coffre-fort");
        Caisse.verser(paye, "arriéré de garde du coffre de " + joueur.getGameProfile().getName());
        // The last rent day is kept, so paying does not trigger or skip a rent charge.
        COMPTES.put(joueur.getUUID(), new Compte(c.dette() - paye, c.dernierLoyer()));
        sauverComptes();
        return paye;
    }

    public static synchronized void chargerComptes() {
        // Clearing first makes a reload replace the accounts rather than merge into them.
        COMPTES.clear();
        JsonObject racine = Fichiers.lire(FICHIER_COMPTES);
        for (var e : racine.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            try {
                JsonObject o = e.getValue().getAsJsonObject();
                // A missing field or a bad UUID throws here and only drops that one entry.
                COMPTES.put(UUID.fromString(e.getKey()),
                        new Compte(o.get("dette").getAsLong(), o.get("dernier_loyer").getAsLong()));
            } catch (RuntimeException ignore) { /* entrée corrompue : on la jette, pas le chargement */ }
        }
    }

    private static synchronized void sauverComptes() {
        JsonObject racine = new JsonObject();
        COMPTES.forEach((u, c) -> {
            JsonObject o = new JsonObject();
            o.addProperty("dette", c.dette());
            o.addProperty("dernier_loyer", c.dernierLoyer());
            racine.add(u.toString(), o);
        });
        Fichiers.ecrire(FICHIER_COMPTES, racine);
    }

    /** Le joueur ouvre son coffre depuis un guichet — {@code null} si c'est fait, sinon le motif du refus. */
    public static String ouvrir(ServerPlayer joueur) {
        // The seal is checked before the location, so a sealed player is told about the debt even
        // away from a counter.
        if (scelle(joueur.getUUID())) {
            return "ton coffre-fort est scellé — " + compte(joueur.getUUID()).dette()
                    + " capsules de loyer impayé. /rp banque payer";
        }
        String ville = banqueIci(joueur);
        if (ville == null) {
            return "il n'y a pas de banque ici — le coffre-fort ne s'ouvre que dans un guichet, "
                    + "sur la parcelle qu'une ville a confiee a son banquier";
        }
        /* Un coffre illisible n'est pas ouvert : vide, il écraserait le contenu à la fermeture. */
        SimpleContainer coffre;
        try {
            // The vault is read before being registered in OUVERTS, so a failed read leaves no
            // entry to be written back on close.
            coffre = lire(joueur);
        } catch (IOException | RuntimeException e) {
            AlmeVikRp.LOG.error("coffre-fort de {} illisible — ouverture REFUSÉE pour ne rien écraser",
                    joueur.getUUID(), e);
            return "ton coffre-fort est illisible. On refuse de l'ouvrir plutôt que de risquer d'en effacer "
                    + "le contenu — préviens le staff";
        }
        // This same container instance backs the menu and is what aLaFermeture writes, so edits in
        // the menu are what gets saved.
        OUVERTS.put(joueur.getUUID(), coffre);
        MenuProvider menu = new SimpleMenuProvider(
                (id, inv, p) -> ChestMenu.threeRows(id, inv, coffre),
                Component.literal("Coffre-fort — " + ville));
        joueur.openMenu(menu);
        return null;
    }

    /** Nom de la banque où se tient le joueur, ou {@code null} s'il n'y en a pas. */
    public static String banqueIci(ServerPlayer joueur) {
        try {
            // Any runtime failure in the lookups below is treated as no bank here.
            String tenu = Territoire.proprietaire(new ChunkPos(joueur.blockPosition()));
            if (tenu == null) return null;
            Clan clan = Clans.de(tenu);
            if (clan == null) return null;
            /* Une bande maîtresse de sa confédération fait banque sur tout son territoire. */
            if (clan.estBande() && clan.id().equalsIgnoreCase(Confederation.maitre(clan.faction()))) {
                return clan.nom();
            }
            // Apart from a master band, only a clan whose faction is a protected sanctuary can
            // hold a counter.
            if (!Sanctuaires.protegee(clan.faction())) return null;
            /* Sinon, seulement sur la parcelle du guichet, et tant que le banquier n'a pas fermé. */
            Zone guichet = Banques.zone(clan.id());
            if (guichet == null || !guichet.contient(joueur.blockPosition().getX(), joueur.blockPosition().getZ())) return null;
            if (!Banques.ouverte(clan.id())) return null;
            // A band is named by its clan name, any other clan by the territory owner id.
            return clan.estBande() ? clan.nom() : tenu;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /* ---- Enregistrement à la fermeture ---------------------------------- */

    /** Coffres actuellement ouverts, gardés pour être écrits à la fermeture. */
    private static final Map<UUID, SimpleContainer> OUVERTS = new HashMap<>();
    public static final int TAILLE = 27;

    @SubscribeEvent
    public static void aLaFermeture(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer joueur)) return;
        // Removing first means only menus opened through ouvrir are saved, and each one only once.
        SimpleContainer coffre = OUVERTS.remove(joueur.getUUID());
        if (coffre == null) return; /* pas un coffre-fort */
        try {
            ecrire(joueur, coffre);
        } catch (IOException | RuntimeException e) {
            /* L'écriture a échoué : on rend le contenu au joueur plutôt que de le perdre. */
            AlmeVikRp.LOG.error("coffre-fort de {} non sauvé — contenu rendu", joueur.getUUID(), e);
            /* L'ancien fichier est retiré avant de rendre le contenu, sinon il le garderait aussi. */
            try {
                Files.deleteIfExists(fichier(joueur.getUUID()));
            } catch (IOException | RuntimeException ex) {
                AlmeVikRp.LOG.error("coffre-fort de {} : ancien fichier non retiré — contenu non rendu",
                        joueur.getUUID(), ex);
                joueur.sendSystemMessage(Component.literal(
                        "Ton coffre-fort n'a pas pu être enregistré. Préviens le staff.")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            for (int i = 0; i < coffre.getContainerSize(); i++) {
                ItemStack pile = coffre.getItem(i);
                // On failure the items go back to the inventory; what does not fit is dropped at
                // the player's feet.
                if (!pile.isEmpty() && !joueur.getInventory().add(pile)) joueur.drop(pile, false);
            }
            joueur.sendSystemMessage(Component.literal(
                    "Ton coffre-fort n'a pas pu être enregistré : son contenu t'a été rendu. "
                            + "Préviens le staff.").withStyle(ChatFormatting.RED));
        }
    }

    /* ---- Loyer ---------------------------------------------------------- */

    /** Loyer du jour : une base plus un pourcentage hebdomadaire de la valeur gardée, arrondi au-dessus. */
    public static long loyer(ServerPlayer joueur) {
        long valeur = valeurGardee(joueur);
        long base = AlmeVikRp.Config.BANQUE_LOYER_BASE.get();
        long pourcentSemaine = AlmeVikRp.Config.BANQUE_LOYER_POURCENT_SEMAINE.get();
        // An empty vault pays nothing, not even the base.
        if (valeur <= 0) return 0;
        // The weekly percent is spread over 7 days and rounded up: value 1000 at 5 % gives (5000 +
        // 699) / 700 = 8, plus base.
        return base + (valeur * pourcentSemaine + 699) / 700;
    }

    /** Valeur du contenu du coffre, ouvert ou relu depuis le fichier. */
    public static long valeurGardee(ServerPlayer joueur) {
        // The open container is preferred over the file, so items moved during the session are
        // counted.
        SimpleContainer coffre = OUVERTS.get(joueur.getUUID());
        try {
            if (coffre == null) coffre = lire(joueur);
        } catch (IOException | RuntimeException e) {
            /* coffre illisible : rien n'est compté. */
            return 0;
        }
        long total = 0;
        for (int i = 0; i < coffre.getContainerSize(); i++) {
            ItemStack pile = coffre.getItem(i);
            if (!pile.isEmpty()) total += (long) PontNukaCraft.valeur(pile) * pile.getCount();
        }
        return total;
    }

    /** Enregistre le coffre encore ouvert d'un joueur qui se déconnecte. */
    public static void oublier(ServerPlayer joueur) {
        // Called on disconnect; a failed write here is only logged, the items are not returned.
        SimpleContainer coffre = OUVERTS.remove(joueur.getUUID());
        if (coffre == null) return;
        try {
            ecrire(joueur, coffre);
            AlmeVikRp.LOG.info("coffre-fort de {} sauvé à la déconnexion", joueur.getUUID());
        } catch (IOException | RuntimeException e) {
            AlmeVikRp.LOG.error("coffre-fort de {} NON SAUVÉ a la deconnexion", joueur.getUUID(), e);
        }
    }

    /* ---- Intérêts ------------------------------------------------------- */

    static synchronized void faireCourirLesInterets() {
        Prets.faireCourirLesInterets();
    }

    /** Verse à la capitale de la faction du débiteur sa part des intérêts ; renvoie ce qui reste. */
    static synchronized long partDeLaCapitale(String debiteur, long interet) {
        // Zero or negative interest is returned untouched.
        if (interet <= 0) return interet;
        Clan ville = Clans.de(debiteur);
        String cap = ville == null ? null : Confederation.capitale(ville.faction());
        Clan capitale = cap == null ? null : Clans.de(cap);
        // With no capital found, the whole interest stays with the caller.
        if (capitale == null) return interet;
        int taux = Accords.taux("interets", "Banque", cap, AlmeVikRp.Config.PART_INTERETS_DEFAUT.get());
        // taux is a percentage, truncated: 250 at 10 % gives 25 to the capital and returns 225; 5
        // at 10 % gives 0 and returns 5.
        long part = (interet * taux) / 100L;
        if (part <= 0) return interet;
        Clans.encaisser(capitale, part, "part des intérêts bancaires");
        JournalClan.noter(cap, "—", "banque", JournalClan.Categorie.TRESOR, "part des intérêts bancaires", part);
        return interet - part;
    }

    /* ---- Fichier -------------------------------------------------------- */

    /** Le fichier d'un joueur ; absent, le coffre est vide. */
    private static Path fichier(UUID joueur) {
        return Fichiers.dossier().resolve(DOSSIER).resolve(joueur + ".nbt");
    }

    private static SimpleContainer lire(ServerPlayer joueur) throws IOException {
        SimpleContainer coffre = new SimpleContainer(TAILLE);
        Path p = fichier(joueur.getUUID());
        // No file means an empty 27-slot vault.
        if (!Files.exists(p)) return coffre;
        CompoundTag tag = NbtIo.readCompressed(p, NbtAccounter.unlimitedHeap());
        HolderLookup.Provider registres = joueur.server.registryAccess();
        ListTag liste = tag.getList("objets", Tag.TAG_COMPOUND);
        for (int i = 0; i < liste.size(); i++) {
            CompoundTag o = liste.getCompound(i);
            int emplacement = o.getInt("slot");
            // Out-of-range slots are skipped, and an entry that fails to parse leaves its slot
            // empty.
            if (emplacement < 0 || emplacement >= TAILLE) continue;
            ItemStack.parse(registres, o.getCompound("objet"))
                    .ifPresent(pile -> coffre.setItem(emplacement, pile));
        }
        return coffre;
    }

    private static void ecrire(ServerPlayer joueur, SimpleContainer coffre) throws IOException {
        HolderLookup.Provider registres = joueur.server.registryAccess();
        ListTag liste = new ListTag();
        for (int i = 0; i < coffre.getContainerSize(); i++) {
            ItemStack pile = coffre.getItem(i);
            // Only non-empty slots are written, each with its index so lire can put it back in
            // place.
            if (pile.isEmpty()) continue;
            CompoundTag o = new CompoundTag();
            o.putInt("slot", i);
            o.put("objet", pile.save(registres));
            liste.add(o);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("objets", liste);
        Path p = fichier(joueur.getUUID());
        Files.createDirectories(p.getParent());
        /* Fichier temporaire puis déplacement : un crash en plein enregistrement ne tronque pas le coffre. */
        Path temporaire = p.resolveSibling(p.getFileName() + ".tmp");
        NbtIo.writeCompressed(tag, temporaire);
        Files.move(temporaire, p, StandardCopyOption.REPLACE_EXISTING);
    }
}
