package fr.almevik.rp;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Les primes de DÉCOUVERTE : on entre dans une structure NukaCraft encore
 * jamais vue, ou l'on monte d'un palier de réputation auprès d'une faction.
 *
 * Le balayage des structures se fait une fois toutes les 40 ticks, pas à
 * chaque tick. {@code PRIME_DECOUVERTE} à 0 l'arrête net.
 */
@EventBusSubscriber(modid = "almevik")
public final class SourcesCapsules {

    /** La vérification coûte : une fois toutes les deux secondes, pas par tick. */
    private static final int PERIODE_STRUCTURE = 40;

    /**
     * One counter serves every player, so all of them are checked on the same tick.
     */
    private static int ticks = 0;

    private SourcesCapsules() {}

    @SubscribeEvent
    public static void aChaqueTick(ServerTickEvent.Post event) {
        // When the prime is 0 or less, the method returns before the increment, so the counter
        // stays frozen.
        if (AlmeVikRp.Config.PRIME_DECOUVERTE.get() <= 0) return;
        // The pre-increment means the scan runs on the 40th call. The counter is then reset.
        if (++ticks < PERIODE_STRUCTURE) return;
        ticks = 0;
        for (ServerPlayer joueur : event.getServer().getPlayerList().getPlayers()) {
            verifierStructure(joueur);
        }
    }

    private static void verifierStructure(ServerPlayer joueur) {
        // Only a ServerLevel exposes the structure manager used below.
        if (!(joueur.level() instanceof ServerLevel niveau)) return;
        BlockPos ou = joueur.blockPosition();
        Registry<Structure> registre = niveau.registryAccess().registryOrThrow(Registries.STRUCTURE);
        Map<Structure, LongSet> présentes = niveau.structureManager().getAllStructuresAt(ou);
        if (présentes.isEmpty()) return; // le cas normal : on n'est dans aucune
        Economie eco = joueur.getData(AlmeVikRp.ECONOMIE);
        for (Structure structure : présentes.keySet()) {
            ResourceLocation cle = registre.getKey(structure);
            // Structures from other namespaces never pay, even when the player stands inside one.
            if (cle == null || !"nukacraft".equals(cle.getNamespace())) continue;
            String nom = cle.toString();
            // The cheap already-seen check comes before the piece lookup.
            if (eco.aVu(nom)) continue;
            // Il faut se tenir dans une pièce de la structure, pas seulement dans son emprise.
            if (!niveau.structureManager().getStructureWithPieceAt(ou, structure).isValid()) continue;
            // nom is the full id, so variants such as "civil_shelter1" and "civil_shelter2" have
            // distinct keys even though they share a display name.
            Capsules.unique(joueur, AlmeVikRp.Config.PRIME_DECOUVERTE.get(), nom,
                    "tu as trouve " + lisible(cle), Capsules.Raison.DECOUVERTE);
            return; // une bonne nouvelle à la fois (la suivante viendra au prochain balayage)
        }
    }

    /** Les structures NukaCraft en nom lisible, par famille (sans le numéro de variante). */
    private static final Map<String, String> NOMS = Map.ofEntries(
            Map.entry("civil_shelter", "un abri municipal"),
            Map.entry("diner", "un vieux diner"),
            Map.entry("powerarmour_cage", "une armature d'armure assistee"),
            Map.entry("radiotower", "une tour radio"),
            Map.entry("radiotower_huge", "une grande tour radio"),
            Map.entry("radiotower_huge_ruined", "une tour radio effondree"),
            Map.entry("red_rocket", "une station Red Rocket"),
            Map.entry("ruined_house", "une maison en ruine"),
            Map.entry("ruins", "des ruines"),
            Map.entry("rustedweapon_container", "une caisse d'armes rouillees"),
            Map.entry("scorched_earth", "une terre calcinee"),
            Map.entry("shelter", "un abri"),
            Map.entry("stone_smoker", "un fumoir de pierre"),
            Map.entry("tower", "une tour"),
            Map.entry("ultracite_rift", "une faille d'ultracite"));

    /**
     * En clair — jamais de clé technique comme « civil_shelter1 ». Quand la
     * famille est inconnue, on retire les chiffres de fin et les tirets bas.
     */
    private static String lisible(ResourceLocation cle) {
        String chemin = cle.getPath();
        // This strips a trailing run of underscores and digits. For example, "civil_shelter1"
        // becomes "civil_shelter" and "radiotower_huge_2" becomes "radiotower_huge".
        String famille = chemin.replaceAll("[_0-9]+$", "");
        String nom = NOMS.get(famille);
        // This second lookup covers paths that are table keys as they stand.
        if (nom == null) nom = NOMS.get(chemin);
        return nom != null ? nom : nettoyer(chemin);
    }

    private static String nettoyer(String chemin) {
        // For example, "old_barn_12" becomes "old barn 12", then "old barn", then "Old barn".
        String brut = chemin.replace('_', ' ').replaceAll("\\s*\\d+$", "").trim();
        // A path made only of digits and underscores cleans to nothing, so it is returned raw.
        if (brut.isEmpty()) return chemin;
        return Character.toUpperCase(brut.charAt(0)) + brut.substring(1);
    }

    /**
     * Appelée quand une réputation a changé. La prime est unique par palier
     * et par faction (« palier:faction:libellé ») : descendre puis remonter
     * ne repaie pas.
     */
    public static void palierAtteint(ServerPlayer joueur, String faction, Reputation.Palier avant, Reputation.Palier apres) {
        int montant = AlmeVikRp.Config.PRIME_PALIER.get();
        // A climb means a smaller ordinal, so Palier must be declared from the highest tier down.
        // Staying on the same tier pays nothing.
        if (montant <= 0 || apres.ordinal() >= avant.ordinal()) return; // 0 arrête ; on ne prime que les paliers montés
        // The key carries the tier label, so renaming a libelle produces a new key.
        Capsules.unique(joueur, montant, "palier:" + faction + ":" + apres.libelle,
                faction + " — " + apres.libelle, Capsules.Raison.PALIER);
    }
}
