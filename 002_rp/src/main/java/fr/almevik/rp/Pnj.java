package fr.almevik.rp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Les PNJ fixes des clans : une seule entité par métier et par clan.
 *
 * - prêtre     → Eglises : la confession
 * - banquier   → Banques : le guichet
 * - intendant / secrétaire de mairie → Intendants : l’accueil
 *
 * Ce sont des entités figées (IA coupée, invulnérables, silencieuses),
 * nommées et étiquetées ; un clic droit les fait répondre selon leur
 * métier.
 *
 * Robustesse : l’UUID retenu peut ne plus désigner une entité vivante.
 * Toutes les 30 s, si le chunk d’un poste est chargé, on retrouve le PNJ
 * par son étiquette près de sa place, ou l’on en pose un autre, et on
 * relie la mémoire à l’entité vivante.
 */
@EventBusSubscriber(modid = "almevik")
public final class Pnj {

    /**
     * Each entry of this file is keyed by Poste.cle() and holds role, clan, x, y, z, cap and
     * entite.
     */
    public static final String FICHIER = "pnjs.json";
    /** Étiquette posée sur les entités-PNJ. */
    public static final String ETIQUETTE = "almevik_pnj";
    /**
     * These keys live in the entity's persistent data, and adopter and auClicDroit match on them.
     * Renaming them stops existing entities from being recognised.
     */
    private static final String CLE_ROLE = "almevik_pnj_role";
    private static final String CLE_CLAN = "almevik_pnj_clan";

    private Pnj() {}

    /** Les quatre métiers de quartier — et donc les quatre PNJ fixes
     *  d’un clan. */
    public enum Role {
        PRETRE("Prêtre des Enfants d'Atome"),
        BANQUIER("Banquier"),
        INTENDANT("Intendant"),
        MAIRE("Secrétaire de mairie");

        public final String nom;

        Role(String nom) {
            this.nom = nom;
        }

        /**
         * Matches the constant name, such as "banquier" for BANQUIER, not the display nom. Returns
         * null for unknown or null text.
         */
        static Role parNom(String s) {
            for (Role r : values()) {
                if (r.name().equalsIgnoreCase(s)) return r;
            }
            return null;
        }
    }

    /** Un poste tenu : rôle et clan identifient la maison ; les
     *  coordonnées et le cap disent où la reposer ; l’UUID désigne
     *  l’entité posée (retrouvée par le balayage si elle a disparu). */
    public record Poste(Role role, String clan, int x, int y, int z, float cap, UUID entite) {
        /**
         * The map key, for example "BANQUIER:Nord". The map holds one post per role and clan.
         */
        String cle() {
            return role.name() + ":" + clan;
        }

        BlockPos pos() {
            return new BlockPos(x, y, z);
        }
    }

    private static final Map<String, Poste> POSTES = new LinkedHashMap<>();
    /**
     * Set before reading, so a file that fails to read is not read again on every call.
     */
    private static boolean charge = false;

    private static synchronized void assurerCharge() {
        if (!charge) charger();
    }

    /**
     * A role name that cannot be read skips its entry. A missing field or a malformed UUID throws,
     * which ends the read at the warning.
     */
    public static synchronized void charger() {
        POSTES.clear();
        charge = true;
        try {
            JsonObject racine = Fichiers.lire(FICHIER);
            for (Map.Entry<String, JsonElement> e : racine.entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                var o = e.getValue().getAsJsonObject();
                Role role = Role.parNom(o.get("role").getAsString());
                if (role == null) continue;
                // An absent or JSON-null entite loads as null. The sweep then searches for or
                // places an entity.
                UUID entite = o.has("entite") && !o.get("entite").isJsonNull()
                        ? UUID.fromString(o.get("entite").getAsString()) : null;
                Poste p = new Poste(role, o.get("clan").getAsString(),
                        o.get("x").getAsInt(), o.get("y").getAsInt(), o.get("z").getAsInt(),
                        o.has("cap") ? o.get("cap").getAsFloat() : 0f, entite);
                POSTES.put(p.cle(), p);
            }
        } catch (RuntimeException e) {
            AlmeVikRp.LOG.warn("pnjs.json illisible — aucun poste retenu", e);
        }
    }

    /**
     * Rewrites the whole file from the map, in the map's insertion order.
     */
    private static synchronized void sauver() {
        var racine = new JsonObject();
        for (Poste p : POSTES.values()) {
            var o = new JsonObject();
            o.addProperty("role", p.role().name());
            o.addProperty("clan", p.clan());
            o.addProperty("x", p.x());
            o.addProperty("y", p.y());
            o.addProperty("z", p.z());
            o.addProperty("cap", p.cap());
            // A null UUID is written as JSON null, which charger reads back as null.
            o.addProperty("entite", p.entite() == null ? null : p.entite().toString());
            racine.add(p.cle(), o);
        }
        Fichiers.ecrire(FICHIER, racine);
    }

    public static synchronized Poste de(Role role, String clan) {
        assurerCharge();
        return POSTES.get(role.name() + ":" + clan);
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock.
     */
    public static synchronized List<Poste> tous() {
        assurerCharge();
        return new ArrayList<>(POSTES.values());
    }

    /** Vrai si le joueur se tient à moins de {@code rayon} blocs du PNJ
     *  du métier dans ce clan. */
    public static boolean aPortee(ServerPlayer joueur, Role role, String clan, int rayon) {
        Poste p = de(role, clan);
        if (p == null) return false;
        // Uses a strict, three-dimensional distance that includes y. A player exactly rayon blocks
        // away is out of reach.
        return joueur.blockPosition().closerThan(p.pos(), rayon);
    }

    /** Le PNJ du métier le plus proche, dans le rayon — ou rien. */
    public static Poste procheDe(ServerPlayer joueur, Role role, int rayon) {
        Poste meilleur = null;
        double d = Double.MAX_VALUE;
        for (Poste p : tous()) {
            if (p.role() != role) continue;
            double dist = joueur.blockPosition().distSqr(p.pos());
            if (dist <= (double) rayon * rayon && dist < d) {
                d = dist;
                meilleur = p;
            }
        }
        return meilleur;
    }

    // ─── recrutement ────────────────────────────────────────────────────

    /**
     * Pose un PNJ à l’endroit du joueur. Si le poste était tenu
     * ailleurs, l’ancien PNJ est retiré du monde. Null si le PNJ a été
     * posé, sinon la raison du refus.
     */
    public static synchronized String recruter(Role role, String clan, ServerPlayer ou) {
        assurerCharge();
        String cle = role.name() + ":" + clan;
        Poste ancien = POSTES.get(cle);
        if (ou.serverLevel().dimension() != Level.OVERWORLD)
            return "les PNJ ne se posent que dans le monde principal";
        // The old entity is only found if it is loaded in the recruiter's level.
        if (ancien != null) retirerEntite(ou.serverLevel(), ancien);
        var pos = ou.blockPosition();
        // This post has no UUID yet. It only carries the place to poser.
        Poste p = new Poste(role, clan, pos.getX(), pos.getY(), pos.getZ(), ou.getYRot(), null);
        UUID entite = poser(ou.serverLevel(), p);
        // On failure the old post stays in the map with its old place, and the sweep can put an
        // entity back there.
        if (entite == null) return "le PNJ n'a pas pu être posé ici";
        POSTES.put(cle, new Poste(role, clan, pos.getX(), pos.getY(), pos.getZ(),
                ou.getYRot(), entite));
        sauver();
        return null;
    }

    /** Libère le poste et retire le PNJ du monde. */
    public static synchronized void renvoyer(MinecraftServer serveur, Role role, String clan) {
        assurerCharge();
        Poste p = POSTES.remove(role.name() + ":" + clan);
        if (p == null) return;
        // With no server, the post is dropped and saved but any entity stays in the world. Removal
        // and the sweep look only in the overworld.
        if (serveur != null) retirerEntite(serveur.overworld(), p);
        sauver();
    }

    /** Les maisons qui se dissolvent: leurs PNJ rentrent avec elles. */
    public static synchronized void oublierClan(MinecraftServer serveur, String clan) {
        assurerCharge();
        // Iterates a copy because renvoyer removes from POSTES. The lock is reentrant, and the
        // file is saved once per post.
        for (Poste p : new ArrayList<>(POSTES.values())) {
            if (p.clan().equals(clan)) renvoyer(serveur, p.role(), clan);
        }
    }

    /** Un clan renommé garde ses PNJ : la clé des postes suit le nom. */
    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        boolean change = false;
        // Iterates a copy because the loop removes and adds keys. The entity UUID is kept, so the
        // sweep still finds it by UUID.
        for (Poste p : new ArrayList<>(POSTES.values())) {
            if (p.clan().equals(ancien)) {
                POSTES.remove(p.cle());
                POSTES.put(p.role().name() + ":" + nouveau,
                        new Poste(p.role(), nouveau, p.x(), p.y(), p.z(), p.cap(), p.entite()));
                change = true;
            }
        }
        if (change) sauver();
    }

    // ─── l'entité ───────────────────────────────────────────────────────

    /** Pose l’entité-PNJ et renvoie son UUID — ou null si l’entité n’a
     *  pu être créée ou ajoutée au monde. */
    private static UUID poser(ServerLevel niveau, Poste p) {
        String type = AlmeVikRp.Config.PNJ_TYPE.get();
        EntityType<?> t = EntityType.byString(type).orElse(EntityType.VILLAGER);
        var e = t.create(niveau);
        if (e == null) return null;
        // The +0.5 centres the entity on the block. cap becomes its yaw.
        e.moveTo(p.x() + 0.5, p.y(), p.z() + 0.5, p.cap(), 0f);
        e.setCustomName(Component.literal(p.role().nom).withStyle(ChatFormatting.GOLD));
        e.setCustomNameVisible(true);
        e.setInvulnerable(true);
        e.setSilent(true);
        e.addTag(ETIQUETTE);
        e.getPersistentData().putString(CLE_ROLE, p.role().name());
        e.getPersistentData().putString(CLE_CLAN, p.clan());
        if (e instanceof Mob mob) {
            // With AI off, the entity neither walks away from its post nor turns.
            mob.setNoAi(true);
            mob.setPersistenceRequired();  // ne disparaît pas loin des joueurs
        }
        if (e instanceof Villager v) {
            // A nitwit never takes a profession from a job-site block.
            v.setVillagerData(v.getVillagerData().setProfession(VillagerProfession.NITWIT));
        }
        // If the world refuses the entity, no UUID is stored.
        if (!niveau.addFreshEntity(e)) return null;
        return e.getUUID();
    }

    /** Retire l’entité connue (si on la connaît encore). */
    private static void retirerEntite(ServerLevel niveau, Poste p) {
        if (p.entite() == null) return;
        // Only finds an entity that is loaded in that level. Otherwise nothing is removed.
        Entity e = niveau.getEntity(p.entite());
        if (e != null) e.discard();
    }

    /** Retrouve par l’étiquette un PNJ vivant de ce poste près de sa
     *  place marquée ; les doublons sont retirés. */
    private static UUID adopter(ServerLevel niveau, Poste p) {
        // The one-block box inflated by 3 gives a 7×7×7 search around the marked block.
        List<Entity> la = niveau.getEntities((Entity) null,
                new AABB(p.pos()).inflate(3.0),
                x -> estPnj(x) && x.isAlive()
                        && p.role().name().equals(x.getPersistentData().getString(CLE_ROLE))
                        && p.clan().equals(x.getPersistentData().getString(CLE_CLAN)));
        if (la.isEmpty()) return null;
        // Keeps the first entity the world returns and discards the rest.
        for (int i = 1; i < la.size(); i++) {   // un seul gardien par poste
            la.get(i).discard();
            AlmeVikRp.LOG.info("PNJ {} de {} : doublon retiré", p.role(), p.clan());
        }
        return la.get(0).getUUID();
    }

    // ─── la vigie ───────────────────────────────────────────────────────

    private static int ticks = 0;
    /**
     * 600 ticks at 20 ticks per second is 30 s.
     */
    private static final int PERIODE = 600;   // 30 s

    @SubscribeEvent
    public static void aChaqueTick(ServerTickEvent.Post event) {
        if (++ticks < PERIODE) return;
        ticks = 0;
        try {
            ServerLevel niveau = event.getServer().overworld();
            List<Poste> aReposer = new ArrayList<>();
            // Only posts in loaded chunks with loaded entities are checked. Otherwise getEntity
            // misses a living PNJ that is not loaded, and a duplicate would be placed.
            synchronized (Pnj.class) {
                assurerCharge();
                for (Poste p : POSTES.values()) {
                    if (!niveau.isLoaded(p.pos())) continue;
                    if (!niveau.areEntitiesLoaded(new ChunkPos(p.pos()).toLong())) continue;
                    Entity e = p.entite() == null ? null : niveau.getEntity(p.entite());
                    if (e != null && e.isAlive()) {
                        // The living entity follows the clan name of its post.
                        e.getPersistentData().putString(CLE_CLAN, p.clan());
                        continue;
                    }
                    aReposer.add(p);
                }
            }
            // World work runs outside the lock. The lock is taken again only to write the map and
            // save.
            for (Poste p : aReposer) {
                // Adopting before placing avoids creating a second PNJ when the stored UUID was
                // merely lost.
                UUID adopte = adopter(niveau, p);
                if (adopte != null) {
                    synchronized (Pnj.class) {
                        POSTES.put(p.cle(), new Poste(p.role(), p.clan(),
                                p.x(), p.y(), p.z(), p.cap(), adopte));
                        sauver();
                    }
                    continue;
                }
                UUID neuf = poser(niveau, p);
                if (neuf != null) {
                    synchronized (Pnj.class) {
                        POSTES.put(p.cle(), new Poste(p.role(), p.clan(),
                                p.x(), p.y(), p.z(), p.cap(), neuf));
                        sauver();
                    }
                    AlmeVikRp.LOG.info("PNJ {} de {} reposé en {}", p.role(), p.clan(), p.pos());
                }
            }
        } catch (RuntimeException e) {
            AlmeVikRp.LOG.debug("PNJ : vérification en erreur", e);
        }
    }

    // ─── le geste ───────────────────────────────────────────────────────

    /** Vrai pour toute entité posée par nos soins. */
    public static boolean estPnj(Entity e) {
        // Any entity carrying the tag counts, whoever added it.
        return e != null && e.getTags().contains(ETIQUETTE);
    }

    /** Clic droit sur un PNJ : on annule le geste et l’on répond une
     *  ligne sur le chat, selon le métier et le clan du PNJ. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void auClicDroit(PlayerInteractEvent.EntityInteract event) {
        var cible = event.getTarget();
        if (!estPnj(cible)) return;
        // The event fires once per hand. Only the main hand answers, so one click gives one line.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // Cancelled on both logical sides before the side check. Only the server player gets a
        // reply.
        event.setCanceled(true);
        if (!(event.getEntity() instanceof ServerPlayer joueur)) return;
        Role role = Role.parNom(cible.getPersistentData().getString(CLE_ROLE));
        String clan = cible.getPersistentData().getString(CLE_CLAN);
        // An entity with an unknown role tag stays inert but gives no reply.
        if (role == null) return;
        try {
            String s = switch (role) {
                case PRETRE -> {
                    var e = Eglises.de(clan);
                    yield e == null ? "« L'église a fermé. »"
                            : "« Que la Division te lave. » La confession te coûterait "
                            + Eglises.prix(joueur, e) + " capsules — "
                            + "/rp confesser oui pour la recevoir.";
                }
                case BANQUIER -> Banques.ouverte(clan)
                        ? "« Le guichet est ouvert. » /rp emprunter, /rp rembourser, /rp preter — et /rp banque pour ton compte."
                        : "« Le guichet est fermé : la ville ne paie plus mes frais. »";
                case INTENDANT, MAIRE -> Intendants.accueil(joueur, role, clan);
            };
            joueur.sendSystemMessage(Component.literal(role.nom + " — " + s)
                    .withStyle(ChatFormatting.AQUA));
        } catch (RuntimeException e) {
            AlmeVikRp.LOG.warn("PNJ {} de {} : interaction en erreur", role, clan, e);
        }
    }
}
