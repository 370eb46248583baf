package fr.almevik.rp;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Le marchand de NukaCraft que les bandes peuvent <b>faire venir chez elles</b>,
 * et qu'elles doivent <b>entretenir</b>.
 * <p>
 * <b>L'entretien.</b> Le marchand coûte ses frais <i>chaque jour</i>. Une bande
 * qui ne les paie pas accumule une dette ; passé un seuil, le marchand
 * disparaît.
 * <p>
 * <b>Son ancrage</b> dépend de {@link Quotas} : seul un marchand qui y a un
 * propriétaire est ancré au chargement.
 */
@EventBusSubscriber(modid = "almevik")
public final class MarchandsDeBande {

    private MarchandsDeBande() {}

    /** Le marchand du jeu à faire venir — sa clé NukaCraft. */
    public static final String TYPE = "nukacraft:wasteland_merchant";

    /** Le commerçant humain de NukaCraft. */
    public static final String TYPE_HUMAIN = "nukacraft:human_merchant";

    /** Le fichier des marchands installés. */
    public static final String FICHIER = "marchands-de-bande.json";

    /** Le rayon, en blocs, dans lequel un marchand ancré reste autour de sa position. */
    public static final int RAYON_ANCRAGE = 12;

    /**
     * Un marchand installé chez une bande.
     *
     * @param bande             la bande
     * @param marchand          l'identifiant de l'entité du marchand
     * @param venuLe            quand il s'est installé, en millisecondes
     * @param dernierEntretien  le dernier jour où ses frais ont été prélevés
     * @param dette             les frais non payés — au-delà du seuil, il s'en va
     */
    public record Comptoir(String bande, java.util.UUID marchand, long venuLe,
                           long dernierEntretien, long dette) {
    }

    /** Les comptoirs de la carte. */
    private static final Map<String, Comptoir> PAR_BANDE = new HashMap<>();
    /** Les receleurs partis quand leur chunk n'était pas chargé : retirés à leur prochain chargement. */
    private static final java.util.Set<java.util.UUID> PARTIS = new java.util.HashSet<>();
    private static boolean charge = false;

    /**
     * The flag is set only once the file has been read, so an unreadable file is retried on the
     * next call; a missing file leaves the map empty.
     */
    private static synchronized void assurerCharge() {
        if (charge) return;
        com.google.gson.JsonObject racine;
        try {
            racine = Fichiers.lire(FICHIER);
        } catch (RuntimeException e) {
            return;
        }
        charge = true;
        if (racine == null) return;
        for (var e : racine.entrySet()) {
            try {
                if ("partis".equals(e.getKey())) {
                    for (var u : e.getValue().getAsJsonArray()) PARTIS.add(java.util.UUID.fromString(u.getAsString()));
                    continue;
                }
                var o = e.getValue().getAsJsonObject();
                PAR_BANDE.put(e.getKey(), new Comptoir(e.getKey(),
                        java.util.UUID.fromString(o.get("marchand").getAsString()),
                        o.get("venu_le").getAsLong(),
                        o.get("dernier_entretien").getAsLong(),
                        o.has("dette") ? o.get("dette").getAsLong() : 0));
            } catch (RuntimeException ignore) { }
        }
    }

    private static void sauver() {
        if (!charge) return;
        var racine = new com.google.gson.JsonObject();
        for (var c : PAR_BANDE.values()) {
            var o = new com.google.gson.JsonObject();
            o.addProperty("marchand", c.marchand().toString());
            o.addProperty("venu_le", c.venuLe());
            o.addProperty("dernier_entretien", c.dernierEntretien());
            o.addProperty("dette", c.dette());
            racine.add(c.bande(), o);
        }
        if (!PARTIS.isEmpty()) {
            var partis = new com.google.gson.JsonArray();
            PARTIS.forEach(u -> partis.add(u.toString()));
            racine.add("partis", partis);
        }
        try {
            // A write failure is ignored, and the in-memory state stays as it is.
            Fichiers.ecrire(FICHIER, racine);
        } catch (RuntimeException ignore) { }
    }

    /** Le comptoir d'une bande, s'il y en a un. */
    public static synchronized Comptoir de(String bande) {
        assurerCharge();
        return PAR_BANDE.get(bande);
    }

    /**
     * Le prix de ses frais <b>quotidiens</b> : un forfait, plus un montant par
     * membre actif.
     *
     * @see Clans#membresActifs(Clan)
     */
    public static long fraisDe(Clan bande) {
        // The cast to long makes the multiplication run in long. For example, a base of 20 plus 5
        // per member with 3 active members gives 35.
        return AlmeVikRp.Config.MARCHAND_BANDE_FRAIS.get()
                + (long) AlmeVikRp.Config.MARCHAND_BANDE_FRAIS_PAR_ACTIF.get()
                * Clans.membresActifs(bande);
    }

    /**
     * Qu'est-ce qui empêche cette bande de faire venir son marchand ?
     *
     * @return le motif en français, ou {@code null} si c'est permis
     */
    public static synchronized String refusDeVenir(Clan bande, ServerPlayer chef) {
        assurerCharge();
        if (!bande.estBande()) {
            return "seule une bande fait venir un receleur — une ville a son guichet";
        }
        if (PAR_BANDE.containsKey(bande.id())) {
            return "cette bande a déjà son marchand";
        }
        // The merchant must settle on the bande's own chunk. The owner is compared without regard
        // to case.
        String tenu = Territoire.proprietaire(new ChunkPos(chef.blockPosition()));
        if (tenu == null || !tenu.equalsIgnoreCase(bande.id())) {
            return "il faut être sur le territoire de la bande : c'est là qu'il"
                    + " s'installe, et c'est ce qui en fait un receleur";
        }
        int prix = AlmeVikRp.Config.MARCHAND_BANDE_PRIX.get();
        if (bande.tresor() < prix) {
            return "il faut " + prix + " capsules en caisse — elle en a "
                    + bande.tresor();
        }
        return null;
    }

    /**
     * Fait venir le marchand de NukaCraft auprès d'un chef de bande.
     * <p>
     * Le marchand apparaît <b>à la position du joueur</b>, persistant, et
     * <b>ancré</b> dans {@link #RAYON_ANCRAGE} blocs autour de ce point.
     *
     * @return {@code null} si le marchand est installé, sinon le motif du refus
     */
    public static synchronized String venir(Clan bande, ServerPlayer chef) {
        String refus = refusDeVenir(bande, chef);
        if (refus != null) return refus;

        ServerLevel niveau = chef.serverLevel();
        EntityType<?> type = EntityType.byString(TYPE).orElse(null);
        if (type == null) {
            return "NukaCraft ne connaît pas « " + TYPE + " » — version changée ?";
        }
        var e = type.create(niveau);
        if (!(e instanceof net.minecraft.world.entity.Mob marchand)) {
            return "le marchand n'a pas pu être créé";
        }

        BlockPos ou = chef.blockPosition();
        // The merchant is centred on the block under the player, and its pitch is zero.
        marchand.moveTo(ou.getX() + 0.5, ou.getY(), ou.getZ() + 0.5, chef.getYRot(), 0);
        marchand.finalizeSpawn(niveau, niveau.getCurrentDifficultyAt(ou),
                net.minecraft.world.entity.MobSpawnType.EVENT, null);
        marchand.setPersistenceRequired();
        // The merchant is anchored before being added, around the position set just above.
        ancrer(marchand);

        // The price is only taken once the entity is actually in the world.
        if (!niveau.addFreshEntity(marchand)) {
            // Rien n'est encore prélevé : le prix n'est payé qu'après la pose.
            return "le marchand n'a pas pu être posé ici";
        }

        int prix = AlmeVikRp.Config.MARCHAND_BANDE_PRIX.get();
        // refusDeVenir has already checked that the treasury covers the price.
        Clans.enregistrer(bande.avecTresor(bande.tresor() - prix));

        long maintenant = System.currentTimeMillis();
        PAR_BANDE.put(bande.id(), new Comptoir(bande.id(), marchand.getUUID(),
                maintenant, Economie.aujourdHui(), 0));
        sauver();

        JournalClan.noter(bande.id(), "—", "marchand",
                JournalClan.Categorie.TRESOR,
                "receleur installé", -prix);
        return null;
    }

    /**
     * Au chargement d'un marchand de NukaCraft, l'ancre sur place s'il a un
     * propriétaire dans {@link Quotas}.
     */
    @SubscribeEvent
    public static void auChargement(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
        // Anchoring is done only on the server side.
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof net.minecraft.world.entity.Mob mob)) return;

        var type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .getKey(mob.getType()).toString();
        // Both merchant types are anchored here, even though venir only spawns TYPE.
        if (!TYPE.equals(type) && !TYPE_HUMAIN.equals(type)) return;

        try {
            // Un receleur parti pendant que son chunk dormait ne revient pas.
            if (parti(mob.getUUID())) {
                event.setCanceled(true);
                return;
            }
            if (Quotas.proprietaire(mob) == null) return;
            ancrer(mob);
        } catch (RuntimeException ignore) {
            // Une erreur ici ne doit pas gêner le chargement de l'entité.
        }
    }

    private static synchronized boolean parti(java.util.UUID marchand) {
        assurerCharge();
        if (!PARTIS.remove(marchand)) return false;
        sauver();
        return true;
    }

    /** L'ancre <b>sur place</b>, où qu'il soit — aucune position en dur. */
    static void ancrer(net.minecraft.world.entity.Mob marchand) {
        // Each load re-centres the anchor on the current position, so the centre can shift by up
        // to RAYON_ANCRAGE each time.
        marchand.restrictTo(marchand.blockPosition(), RAYON_ANCRAGE);
    }

    /**
     * Prélève les frais du jour.
     * <p>
     * Une bande qui a de quoi paie ; l'autre accumule une dette. Passé un seuil
     * (configurable, 0 pour aucun), le marchand s'en va, et la faire revenir
     * coûte de nouveau son prix.
     */
    public static synchronized void percevoirLesFrais(net.minecraft.server.MinecraftServer serveur) {
        assurerCharge();
        long aujourdHui = Economie.aujourdHui();
        long max = AlmeVikRp.Config.MARCHAND_BANDE_DETTE_MAX.get();
        boolean change = false;
        // Iterate over a copy because the loop removes and replaces entries in PAR_BANDE, which
        // would break iteration over the live map.
        for (var c : new java.util.ArrayList<>(PAR_BANDE.values())) {
            // A comptoir already charged today is skipped, so repeated calls on the same day
            // charge once. A merchant installed today starts with today's date, so its first fee
            // falls on the next day.
            if (c.dernierEntretien() >= aujourdHui) continue;

            Clan bande = Clans.de(c.bande());
            if (bande == null) {
                // La bande a disparu : son comptoir aussi.
                PAR_BANDE.remove(c.bande());
                change = true;
                continue;
            }

            long frais = fraisDe(bande);
            // Only what the treasury holds is taken. For example, with fees of 50 and a treasury
            // of 30, the bande pays 30 and its debt grows by 20.
            long paye = Math.min(frais, bande.tresor());
            if (paye > 0) {
                Clans.enregistrer(bande.avecTresor(bande.tresor() - paye));
            }
            // The payment covers only today's fees, and the earlier debt is carried over
            // unchanged.
            long dette = c.dette() + (frais - paye);

            // A threshold of 0 or less means the merchant never leaves. Otherwise it leaves as
            // soon as the debt reaches the threshold.
            if (max > 0 && dette >= max) {
                // Le marchand s'en va : son entité est retirée du monde, ou, hors des
                // chunks chargés, à son prochain chargement.
                boolean retire = false;
                for (ServerLevel niveau : serveur.getAllLevels()) {
                    var e = niveau.getEntity(c.marchand());
                    if (e != null) {
                        e.discard();
                        retire = true;
                        break;
                    }
                }
                if (!retire) PARTIS.add(c.marchand());
                PAR_BANDE.remove(c.bande());
                JournalClan.noter(c.bande(), "—", "marchand",
                        JournalClan.Categorie.TRESOR,
                        "le receleur est parti, impayé (" + dette + " dus)", 0);
                Notifications.auClan(bande, Notifications.Genre.ARGENT,
                        "Votre receleur est parti : " + dette + " capsules impayées."
                        + " Le faire revenir coûtera de nouveau "
                        + AlmeVikRp.Config.MARCHAND_BANDE_PRIX.get() + ".");
                change = true;
                continue;
            }

            // The day is marked as charged even when nothing could be paid, and the debt is kept.
            PAR_BANDE.put(c.bande(), new Comptoir(c.bande(), c.marchand(),
                    c.venuLe(), aujourdHui, dette));
            JournalClan.noter(c.bande(), "—", "marchand",
                    JournalClan.Categorie.TRESOR,
                    dette > 0
                            ? "frais du receleur : " + dette + " dus"
                            : "frais du receleur",
                    -paye);
            change = true;
        }
        if (change) sauver();
    }

}
