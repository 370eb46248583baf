/*
 * Builds a JSON snapshot of each connected player and merges it into etats.json, keyed by UUID,
 * and writes the perk catalogue to perks.json once the server has started. The snapshot is written
 * on logout and on server stop. It is also written on a 600-tick cycle, but only if marquerASauver
 * has raised the aSauver flag since the last write. Every write reads the file first and replaces
 * only the entries of the players it covers, so offline players keep their last snapshot. Both
 * write paths clear the flag, so any write also settles a pending periodic save.
 */
package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Instantane de l'etat des joueurs connectes, ecrit dans etats.json : a la
 * deconnexion, a l'arret du serveur, et periodiquement quand une sauvegarde
 * a ete demandee. Le catalogue des perks est ecrit dans perks.json au demarrage.
 */
@EventBusSubscriber(modid = "almevik")
public final class EtatsJoueurs {

    private EtatsJoueurs() {}

    /**
     * Counted in server ticks; each boundary of the cycle is the only moment the flag is checked.
     */
    private static final int PERIODE = 600; // 30 s
    /**
     * Raised by marquerASauver and cleared after every write. The next cycle boundary writes only
     * if it is still raised.
     */
    private static volatile boolean aSauver = false;
    /**
     * Counts post-tick events since the last boundary and drops back to 0 at each boundary,
     * whether or not a write follows.
     */
    private static int ticks = 0;

    /** Demande une sauvegarde au prochain passage periodique. */
    public static void marquerASauver() { aSauver = true; }

    @SubscribeEvent
    public static void aChaqueTick(final ServerTickEvent.Post event) {
        // Pre-increment: the 600th tick reaches 600, passes the test and resets the counter.
        if (++ticks < PERIODE) return;
        ticks = 0;
        if (aSauver) ecrire(event.getServer());
    }

    @SubscribeEvent
    public static void aLaDeconnexion(final PlayerEvent.PlayerLoggedOutEvent event) {
        // Stores the leaving player's own entry first, then refreshes every player still in the
        // server's list.
        if (event.getEntity() instanceof ServerPlayer joueur) {
            enregistrer(joueur);
            ecrire(joueur.server);
        }
    }

    /** Ecrit le catalogue des perks de NukaCraft au demarrage du serveur. */
    @SubscribeEvent
    public static void auDemarrage(final ServerStartedEvent event) {
        // With an empty catalogue nothing is written, and any existing perks.json is left as it
        // was.
        var catalogue = PontNukaCraft.catalogue();
        if (catalogue.isEmpty()) return;
        var stats = PontNukaCraft.catalogueStats();
        JsonObject tout = new JsonObject();
        for (Map.Entry<String, int[]> e : catalogue.entrySet()) {
            // The first cell is the maximum rank, and the remaining cells are the per-level
            // values. For example, {3, 10, 20, 30} gives rang_max 3 and niveaux [10, 20, 30]. The
            // array must hold at least one cell.
            int[] rangs = e.getValue();
            JsonObject perk = new JsonObject();
            perk.addProperty("rang_max", rangs[0]);
            String stat = stats.get(e.getKey());
            if (stat != null) perk.addProperty("stat", stat);
            // Seuil secondaire eventuel du perk : la stat et sa valeur.
            String[] secondaire = PontNukaCraft.secondaireDe(e.getKey());
            if (secondaire != null) {
                perk.addProperty("stat_secondaire", secondaire[0]);
                // The threshold arrives as text and must be a decimal integer. Any other text
                // throws NumberFormatException, which stops the whole catalogue write.
                perk.addProperty("seuil_secondaire", Integer.parseInt(secondaire[1]));
            }
            JsonArray niveaux = new JsonArray();
            for (int i = 1; i < rangs.length; i++) niveaux.add(rangs[i]);
            perk.add("niveaux", niveaux);
            tout.add(e.getKey(), perk);
        }
        Fichiers.ecrire("perks.json", tout);
    }

    @SubscribeEvent
    public static void aLArret(final ServerStoppingEvent event) {
        ecrire(event.getServer());
    }

    private static void enregistrer(final ServerPlayer joueur) {
        // Read-modify-write: all other keys in the file survive, and only this UUID's entry is
        // replaced.
        JsonObject tout = Fichiers.lire("etats.json");
        tout.add(joueur.getUUID().toString(), etat(joueur));
        Fichiers.ecrire("etats.json", tout);
        aSauver = false;
    }

    private static void ecrire(final MinecraftServer serveur) {
        // A null server writes nothing and leaves the flag raised.
        if (serveur == null) return;
        JsonObject tout = Fichiers.lire("etats.json");
        for (ServerPlayer joueur : serveur.getPlayerList().getPlayers()) {
            // Adding an existing key replaces the old snapshot, so a player appears once however
            // many times the file is written.
            tout.add(joueur.getUUID().toString(), etat(joueur));
        }
        Fichiers.ecrire("etats.json", tout);
        aSauver = false;
    }

    private static int compter(final ServerPlayer joueur, final String identifiant) {
        // A malformed id counts as 0 instead of throwing.
        ResourceLocation cle = ResourceLocation.tryParse(identifiant);
        if (cle == null) return 0;
        Item item = BuiltInRegistries.ITEM.get(cle);
        // An item absent from the registry comes back as air or null, and both count as 0.
        if (item == null || item == Items.AIR) return 0;
        int total = 0;
        // Only the main inventory and the offhand are counted. Armour slots are not, so worn items
        // never count.
        for (ItemStack pile : joueur.getInventory().items) if (pile.is(item)) total += pile.getCount();
        for (ItemStack pile : joueur.getInventory().offhand) if (pile.is(item)) total += pile.getCount();
        return total;
    }

    /** Les objets portes dans chaque emplacement d'equipement, avec leur usure. */
    private static JsonObject equipement(final ServerPlayer joueur) {
        JsonObject sortie = new JsonObject();
        for (EquipmentSlot emplacement : EquipmentSlot.values()) {
            ItemStack pile = joueur.getItemBySlot(emplacement);
            // Empty slots are left out, so the result has a key only for slots that hold
            // something.
            if (pile.isEmpty()) continue;
            ResourceLocation cle = BuiltInRegistries.ITEM.getKey(pile.getItem());
            JsonObject objet = new JsonObject();
            objet.addProperty("id", cle.toString());
            objet.addProperty("nom", pile.getHoverName().getString());
            // A single item has no quantite field, so a missing field means one.
            if (pile.getCount() > 1) objet.addProperty("quantite", pile.getCount());
            if (pile.isDamageableItem() && pile.getDamageValue() > 0) {
                // Remaining durability as a whole percentage, using integer division. For example,
                // max 250 and damage 50 give 50*100/250 = 20, so usure is 80. Max 3 and damage 1
                // give 100-33 = 67.
                int reste = 100 - pile.getDamageValue() * 100 / pile.getMaxDamage();
                // Clamped at 0 in case the damage exceeds the maximum. Undamaged items carry no
                // usure field at all.
                objet.addProperty("usure", Math.max(0, reste));
            }
            sortie.add(emplacement.getName(), objet);
        }
        return sortie;
    }

    /**
     * L'etat complet d'un joueur : identite, karma, banque, amendes, messages,
     * statistiques, perks, equipement, reputations, metiers et SPECIAL.
     */
    private static JsonObject etat(final ServerPlayer joueur) {
        Identite id = joueur.getData(AlmeVikRp.IDENTITE);
        JsonObject o = new JsonObject();
        o.addProperty("pseudo", joueur.getGameProfile().getName());
        o.addProperty("nom", id.nom());
        // La faction du clan actuel, pas celle portee par l'identite.
        var clanDuJoueur = Clans.duJoueur(joueur.getUUID());
        // A player without a clan gets an empty string here, not a missing field.
        o.addProperty("faction", clanDuJoueur == null ? "" : clanDuJoueur.faction());

        o.addProperty("karma", id.karma());
        try {
            // If the tier lookup throws, it throws before either property is added, so
            // karma_palier and hors_la_loi are both absent together.
            o.addProperty("karma_palier", Karma.palier(id.karma()).libelle);
            o.addProperty("hors_la_loi", Karma.palier(id.karma()) == Karma.Palier.MAUVAIS
                    || Karma.palier(id.karma()) == Karma.Palier.INFAME);
        } catch (IllegalStateException avantConfig) {
            // Configuration pas encore chargee : le palier reste absent
        }

        UUID id2 = joueur.getUUID();
        JsonArray releve = new JsonArray();
        for (JournalBanque.Ligne l : JournalBanque.pour(id2)) {
            JsonObject x = new JsonObject();
            x.addProperty("quand", l.quand());
            x.addProperty("motif", l.motif().cle);
            x.addProperty("montant", l.montant());
            x.addProperty("note", l.note());
            releve.add(x);
        }
        JsonObject banque = new JsonObject();
        banque.add("releve", releve);
        // Cell 0 is the money in and cell 1 is the money out, written as entre and sorti.
        long[] bilan = JournalBanque.bilan(id2);
        banque.addProperty("entre", bilan[0]);
        banque.addProperty("sorti", bilan[1]);
        banque.addProperty("loyer_du_jour", Banque.loyer(joueur));
        banque.addProperty("dette_coffre", Banque.compte(id2).dette());
        banque.addProperty("coffre_scelle", Banque.scelle(id2));
        banque.addProperty("valeur_gardee", Banque.valeurGardee(joueur));
        JsonArray prets = new JsonArray();
        for (Prets.Pret pr : Prets.duDebiteur(Prets.cle(id2))) {
            JsonObject x = new JsonObject();
            x.addProperty("creancier", pr.creancier());
            x.addProperty("capital", pr.capital());
            x.addProperty("interets", pr.interets());
            x.addProperty("taux", pr.tauxSemaine());
            prets.add(x);
        }
        banque.add("prets", prets);
        // Un compte par banniere, avec le delai avant qu'il ne tombe en dormance.
        JsonArray comptes = new JsonArray();
        int dormant = 0;
        // If the config is not ready, dormant stays 0. Every account then gets tombe_dans -1 and
        // dormant_jours 0.
        try { dormant = AlmeVikRp.Config.COMPTE_DORMANT_JOURS.get(); } catch (IllegalStateException encoreAuDemarrage) {}
        for (var e : Comptes.comptes(id2).entrySet()) {
            JsonObject x = new JsonObject();
            x.addProperty("banniere", e.getKey());
            x.addProperty("solde", e.getValue());
            x.addProperty("retirable", Comptes.retirable(id2, e.getKey()));
            x.addProperty("reserve", Comptes.reserve(e.getKey()));
            x.addProperty("engage", Financements.engage(e.getKey()));
            x.addProperty("capacite", Comptes.capacite(e.getKey()));
            long dort = Comptes.joursSansActivite(id2, e.getKey());
            x.addProperty("dort_depuis", dort);
            // Days left before dormancy, floored at 0, or -1 when dormancy is off. With 90
            // configured days: 30 idle days give 60, and 120 idle days give 0.
            x.addProperty("tombe_dans", dormant <= 0 ? -1 : Math.max(0, dormant - dort));
            comptes.add(x);
        }
        banque.add("comptes", comptes);
        banque.addProperty("dormant_jours", dormant);
        // Left out of the snapshot entirely when the config cannot be read yet.
        try { banque.addProperty("bourse_plafond", AlmeVikRp.Config.BOURSE_PLAFOND.get()); }
        catch (IllegalStateException encoreAuDemarrage) {}
        o.add("banque", banque);

        // Les amendes en cours, avec la ville qui les a emises.
        JsonArray amendes = new JsonArray();
        for (Amendes.Amende amende : Amendes.duJoueur(id2)) {
            JsonObject x = new JsonObject();
            var de = Clans.de(amende.clan());
            x.addProperty("id", amende.id());
            // If the issuing clan no longer resolves, its raw identifier is shown as the town,
            // with an empty faction.
            x.addProperty("ville", de == null ? amende.clan() : de.nom());
            x.addProperty("faction", de == null ? "" : de.faction());
            x.addProperty("intitule", amende.intitule());
            x.addProperty("montant", amende.montant());
            x.addProperty("majoration", amende.majoration());
            x.addProperty("du", amende.du());
            x.addProperty("par_qui", amende.parQui());
            x.addProperty("emise_le", amende.emiseLe());
            x.addProperty("contestee", amende.contestee());
            // The contest text is only present on contested fines.
            if (amende.contestee()) x.addProperty("contestation", amende.contestation());
            amendes.add(x);
        }
        o.add("amendes", amendes);

        // Les messages deposes pour le joueur.
        JsonArray messages = new JsonArray();
        for (Notifications.Message m : Notifications.pour(id2)) {
            JsonObject x = new JsonObject();
            x.addProperty("quand", m.quand());
            x.addProperty("genre", m.genre().cle);
            x.addProperty("texte", m.texte());
            messages.add(x);
        }
        o.add("messages", messages);

        // Wall-clock time of this snapshot in epoch milliseconds, so readers can tell how stale an
        // entry is.
        o.addProperty("maj_le", System.currentTimeMillis());
        // Solde virtuel plus les capsules presentes dans l'inventaire.
        o.addProperty("capsules", joueur.getData(AlmeVikRp.ECONOMIE).solde()
                + compter(joueur, "nukacraft:cap"));
        o.addProperty("argent_avant_guerre", compter(joueur, "nukacraft:prewarmoney"));
        // Health is a float and is rounded to the nearest whole number. For example, 19.5 becomes
        // 20.
        o.addProperty("vie", Math.round(joueur.getHealth()));
        o.addProperty("vie_max", Math.round(joueur.getMaxHealth()));
        o.addProperty("niveau", joueur.experienceLevel);
        o.addProperty("xp_progression", joueur.experienceProgress);
        o.addProperty("niveau_record", PontNukaCraft.lireNiveauMax(joueur));
        o.addProperty("points_a_repartir", PontNukaCraft.lirePointsDisponibles(joueur));
        o.addProperty("x", joueur.getBlockX());
        o.addProperty("y", joueur.getBlockY());
        o.addProperty("z", joueur.getBlockZ());
        o.addProperty("dimension", joueur.level().dimension().location().toString());

        StatsCounter stats = joueur.getStats();
        // These are the vanilla counters: play time is in ticks and walking distance in
        // centimetres.
        o.addProperty("temps_de_jeu", stats.getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)));
        o.addProperty("morts", stats.getValue(Stats.CUSTOM.get(Stats.DEATHS)));
        o.addProperty("creatures_tuees", stats.getValue(Stats.CUSTOM.get(Stats.MOB_KILLS)));
        o.addProperty("distance_marchee", stats.getValue(Stats.CUSTOM.get(Stats.WALK_ONE_CM)));

        JsonObject perks = new JsonObject();
        // Each entry of the perk map becomes one property, named by the entry's key.
        PontNukaCraft.lirePerks(joueur).forEach(perks::addProperty);
        o.add("perks", perks);

        o.add("equipement", equipement(joueur));

        JsonObject reps = new JsonObject();
        for (Map.Entry<String, Integer> e : id.reputations().entrySet()) {
            JsonObject detail = new JsonObject();
            detail.addProperty("valeur", e.getValue());
            // Each reputation is stored with both its raw value and the tier label computed from
            // it.
            detail.addProperty("palier", Reputation.palier(e.getValue()).libelle);
            reps.add(e.getKey(), detail);
        }
        o.add("reputations", reps);

        // Tous les metiers, y compris ceux pas encore appris.
        try {
            // The metiers object is attached only after the loop finishes. A failure on any trade
            // therefore drops the whole block, not just part of it.
            JsonObject metiers = new JsonObject();
            for (Metiers.Metier m : Metiers.Metier.values()) {
                JsonObject detail = new JsonObject();
                detail.addProperty("libelle", m.libelle);
                detail.addProperty("niveau", Metiers.niveau(joueur, m));
                detail.addProperty("rendement", Metiers.facteur(joueur, m));
                detail.addProperty("experience", joueur.getData(AlmeVikRp.COMPETENCES).experience(m.cle()));
                detail.addProperty("reste", Metiers.resteAvantSuivant(joueur, m));
                metiers.add(m.cle(), detail);
            }
            o.add("metiers", metiers);
        } catch (IllegalStateException avantConfig) {
            // Configuration pas encore chargee : l'instantane passe, sans le bloc
        }

        // Les SPECIAL de NukaCraft ; le bloc est absent s'ils ne sont pas lisibles.
        int[] sp = PontNukaCraft.lireSpecial(joueur);
        if (sp != null) {
            JsonObject special = new JsonObject();
            // Values are named by position in PontNukaCraft.CLES, so that array must be at least
            // as long as the one returned.
            for (int i = 0; i < sp.length; i++) special.addProperty(PontNukaCraft.CLES[i], sp[i]);
            o.add("special", special);
        }
        return o;
    }
}
