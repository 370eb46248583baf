package fr.almevik.rp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.gartevan.nukacraft.common.entity.custom.WastelandMerchantEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Le rattachement d'une ville indépendante à une faction, par référendum.
 *
 * Comment ça marche :
 *
 *   1. Le scrutin s'ouvre (`ouvrir`). Une seule question à la fois par ville.
 *   2. Il dure le nombre de jours fixé dans la config.
 *   3. Chaque habitant vote oui ou non. On peut changer d'avis tant qu'il dure.
 *   4. À la clôture, il faut assez de votants et assez de oui (seuil en pourcent).
 *      La ville attend alors que le chef de la faction l'accepte ; faute de chef,
 *      elle se rattache seule dès que ses institutions sont en place.
 */
@EventBusSubscriber(modid = "almevik")
public final class Referendum {
    /**
     * The stored JSON has two top-level keys. "votes" maps each city id to its ballot, and
     * "en_attente" maps each city id to the faction it asked to join.
     */
    public static final String FICHIER = "referendums.json";

    /** Un vote en cours, ou terminé et en attente d'être appliqué. */
    public record Vote(String ville, String faction, long ouvertLe, long clotLe, Map<UUID, Boolean> voix) {
        /** Votes pour la faction. */
        public int pour() {
            // Only true ballots count. Because the map is keyed by voter, a resident who changed
            // their mind is counted once, with their last choice.
            return (int) voix.values().stream().filter(v -> v).count();
        }

        public int votants() {
            return voix.size();
        }

        /** Pourcentage de "pour", arrondi vers le bas. */
        public int pourcentPour() {
            // Integer division rounds down, so 2 yes out of 3 voters gives 200 / 3 = 66. With no
            // voters the result is 0 rather than a division by zero.
            return votants() == 0 ? 0 : pour() * 100 / votants();
        }
    }

    /** Votes en cours, par ville. */
    private static final Map<String, Vote> VOTES = new LinkedHashMap<>();
    /**
     * Rattachements votés oui, en attente de la faction qui doit vouloir cette
     * ville. Ville -> faction souhaitée.
     */
    private static final Map<String, String> EN_ATTENTE = new LinkedHashMap<>();
    /**
     * Every public entry point calls assurerCharge, so the file is loaded on first use.
     */
    private static boolean charge = false;
    private static int ticks = 0;

    private Referendum() {
    }

    public static synchronized Vote enCours(String ville) {
        assurerCharge();
        return VOTES.get(ville);
    }

    public static synchronized Map<String, String> enAttente() {
        assurerCharge();
        return new LinkedHashMap<>(EN_ATTENTE);
    }

    /** La faction à laquelle cette ville a voté oui, si la question a été posée. */
    public static synchronized String demandeDe(String ville) {
        assurerCharge();
        return EN_ATTENTE.get(ville);
    }

    // --- ouverture ---

    /** Un indépendant seulement. */
    public static synchronized String ouvrir(Clan ville, String faction) {
        assurerCharge();
        if (ville == null) return "cette ville n'existe pas";
        // A city holds one question at a time. A pending attachment also blocks a new ballot until
        // it is accepted, refused or carried out.
        if (VOTES.containsKey(ville.id())) return "un référendum est déjà en cours";
        if (EN_ATTENTE.containsKey(ville.id()))
            return "un rattachement attend déjà la réponse de " + EN_ATTENTE.get(ville.id());
        // A null canonical name means the faction is unknown to the config.
        String cible = AlmeVikRp.Config.canonique(faction);
        if (cible == null) return "cette faction n'existe pas";
        // The comparison ignores case, like the other faction comparisons here.
        if (cible.equalsIgnoreCase(ville.faction())) return ville.nom() + " est déjà sous cette bannière";
        if (!Clans.confederee(ville.faction()))
            return "seule une communauté indépendante décide de sa bannière";
        // Une bannière qui connaît à peine la ville ne se laisse pas demander.
        String refus = refusDeRenommee(ville, cible);
        if (refus != null) return refus;
        long jours = AlmeVikRp.Config.REFERENDUM_JOURS.get();
        // The closing time is the opening time plus days × 86,400,000 ms, so 3 days closes
        // 259,200,000 ms later. The ballot starts with no voters.
        VOTES.put(ville.id(), new Vote(ville.id(), cible, System.currentTimeMillis(),
                System.currentTimeMillis() + jours * 86_400_000L, Map.of()));
        sauver();
        return null;
    }

    // --- vote ---

    /** Changer d'avis est permis : le scrutin dure des jours, et le sentiment bouge. */
    public static synchronized String voter(Clan ville, UUID qui, boolean oui) {
        assurerCharge();
        Vote v = VOTES.get(ville.id());
        if (v == null) return "aucun référendum en cours à " + ville.nom();
        // Membership is checked when the vote is cast, not again at closing.
        if (!ville.estMembre(qui)) return "seuls les habitants de la ville votent";
        // The vote map inside the record is immutable. It is copied, changed and put back as a new
        // record, so a resident's new ballot replaces the old one.
        Map<UUID, Boolean> voix = new LinkedHashMap<>(v.voix());
        voix.put(qui, oui);
        VOTES.put(ville.id(), new Vote(v.ville(), v.faction(), v.ouvertLe(), v.clotLe(), Map.copyOf(voix)));
        sauver();
        return null;
    }

    // --- clôture ---

    private static synchronized void clore(MinecraftServer serveur, Vote v) {
        // The ballot is removed before any check, so every outcome ends it. If the city no longer
        // exists, nothing is announced.
        VOTES.remove(v.ville());
        Clan ville = Clans.de(v.ville());
        if (ville == null) {
            sauver();
            return;
        }
        int seuil = AlmeVikRp.Config.REFERENDUM_SEUIL.get();
        int minimum = AlmeVikRp.Config.REFERENDUM_VOTANTS_MIN.get();
        // Trop peu de votants : on n'y lit ni oui ni non, le sujet retombe.
        if (v.votants() < minimum) {
            annoncer(serveur, ville, "Référendum de rattachement à " + v.faction()
                    + " : seulement " + v.votants() + " votant(s) sur " + minimum + " requis. Sans suite.");
            sauver();
            return;
        }
        // The threshold is compared with the rounded-down percentage. A threshold of 67 fails with
        // 2 yes out of 3 voters (66 %).
        if (v.pourcentPour() < seuil) {
            annoncer(serveur, ville, "Référendum de rattachement à " + v.faction()
                    + " : " + v.pourcentPour() + " % de oui, il en fallait " + seuil + " %. "
                    + ville.nom() + " reste indépendante.");
            sauver();
            return;
        }
        // Le peuple a voté. Reste à ce que la faction l'accepte.
        EN_ATTENTE.put(ville.id(), v.faction());
        sauver();
        annoncer(serveur, ville, ville.nom() + " a voté son rattachement à " + v.faction() + " — "
                + v.pourcentPour() + " % de oui. Reste à ce que la faction l'accepte.");
        prevenirLaFaction(serveur, ville, v.faction());
    }

    /**
     * La faction ouvre ses portes.
     *
     * C'est le chef de la faction qui répond. Si la faction n'a pas de chef, la
     * ville se rattache d'elle-même au prochain relevé, dès qu'elle a ses
     * institutions (voir `veiller`).
     */
    public static synchronized String accepter(MinecraftServer serveur, UUID qui, String villeId) {
        assurerCharge();
        String faction = EN_ATTENTE.get(villeId);
        if (faction == null) return "aucune demande de cette ville";
        UUID chef = Confederation.chefDeFaction(faction);
        // With no leader there is nobody to accept. The city is attached later by veiller once its
        // institutions exist.
        if (chef == null)
            return "cette faction n'a pas de chef — la ville se rattache d'elle-même si elle a ses institutions";
        if (!chef.equals(qui)) return "seul le chef de " + faction + " répond à cette demande";
        return rattacher(serveur, villeId, faction, "acceptée par le chef de " + faction);
    }

    public static synchronized String refuser(UUID qui, String villeId) {
        assurerCharge();
        String faction = EN_ATTENTE.get(villeId);
        if (faction == null) return "aucune demande de cette ville";
        UUID chef = Confederation.chefDeFaction(faction);
        // With no leader, refusal is also impossible. The request stays pending and can only end
        // through veiller.
        if (chef == null || !chef.equals(qui)) return "seul le chef de " + faction + " répond à cette demande";
        EN_ATTENTE.remove(villeId);
        sauver();
        return null;
    }

    /** null si la bannière connaît assez la ville pour qu'elle demande son rattachement, sinon le refus à lui dire. */
    public static String refusDeRenommee(Clan ville, String banniere) {
        if (Renommee.peutDemanderRattachement(ville.id(), banniere)) return null;
        return banniere + " ne vous connaît pas assez : il faut être au moins « "
                + Renommee.palierRattachement().libelle + " » à ses yeux, et " + ville.nom()
                + " n'y est que « " + Renommee.palier(ville.id(), banniere).libelle
                + " ». Signez des accords, ouvrez votre douane, cessez de leur prendre du terrain";
    }

    /**
     * La ville a-t-elle ses institutions : une église, une banque, un marchand sur
     * son territoire ?
     *
     * null si tout y est, sinon ce qui manque, à dire à la ville.
     */
    public static String ceQuiManque(MinecraftServer serveur, Clan ville) {
        ArrayList<String> manques = new ArrayList<>();
        if (Eglises.de(ville.id()) == null) manques.add("une église");
        if (Banques.de(ville.id()) == null) manques.add("une banque");
        if (!aUnMarchand(serveur, ville)) manques.add("un marchand sur son territoire");
        return manques.isEmpty() ? null : String.join(", ", manques);
    }

    private static boolean aUnMarchand(MinecraftServer serveur, Clan ville) {
        // Without a server no merchant can be found, so ceQuiManque then reports a missing
        // merchant.
        if (serveur == null) return false;
        try {
            // Every merchant in every level is checked. Its chunk owner is compared with the city
            // id, ignoring case. Any failure during the scan is logged and counts as having no
            // merchant.
            for (ServerLevel niveau : serveur.getAllLevels())
                for (WastelandMerchantEntity m : niveau.getEntitiesOfClass(WastelandMerchantEntity.class, AABB.INFINITE)) {
                    String tenu = Territoire.proprietaire(m.chunkPosition());
                    if (tenu != null && tenu.equalsIgnoreCase(ville.id())) return true;
                }
        } catch (Throwable t) {
            AlmeVikRp.LOG.warn("marchands illisibles : {}", t.toString());
        }
        return false;
    }

    /**
     * The pending entry is removed and saved before annexer runs. If annexer fails, the request is
     * gone and the city must vote again.
     */
    private static String rattacher(MinecraftServer serveur, String villeId, String faction, String pourquoi) {
        Clan ville = Clans.de(villeId);
        if (ville == null) {
            EN_ATTENTE.remove(villeId);
            sauver();
            return "cette ville n'existe plus";
        }
        EN_ATTENTE.remove(villeId);
        sauver();

        // On passe par annexer, le même chemin qu'une conquête.
        String neuf = Clans.annexer(villeId, faction, ville.chef());
        if (neuf == null) return "le rattachement a échoué";
        // Mais la ville rejoint avec ses habitants : annexer ne garde que le chef.
        Clans.enregistrer(ville.renommee(neuf));

        AlmeVikRp.LOG.info("rattachement : {} rejoint {} ({})", villeId, faction, pourquoi);
        if (serveur != null)
            serveur.getPlayerList().broadcastSystemMessage(Component.literal(ville.nom() + " rejoint "
                    + faction + " — " + pourquoi + ".").withStyle(ChatFormatting.GOLD), false);
        return null;
    }

    // --- le tick : clôture et matérialisation ---

    @SubscribeEvent
    public static void aChaqueTick(ServerTickEvent.Post event) {
        // The first run comes after 1200 ticks. Resetting to 17 makes each later run come after
        // 1183 ticks, roughly a minute at the usual 20 ticks per second.
        if (++ticks < 1200) return;
        ticks = 17;
        veiller(event.getServer());
    }

    static synchronized void veiller(MinecraftServer serveur) {
        assurerCharge();
        long maintenant = System.currentTimeMillis();
        // The values are copied because clore removes entries from VOTES while the loop runs.
        for (Vote v : new ArrayList<>(VOTES.values()))
            if (maintenant >= v.clotLe()) clore(serveur, v);

        // Une ville dont la faction n'a pas de chef se rattache seule dès que ses
        // institutions sont en place.
        for (var e : new LinkedHashMap<>(EN_ATTENTE).entrySet()) {
            // A faction with a leader must answer through accepter or refuser. Only leaderless
            // factions are handled here.
            if (Confederation.chefDeFaction(e.getValue()) != null) continue;
            Clan ville = Clans.de(e.getKey());
            if (ville == null) {
                EN_ATTENTE.remove(e.getKey());
                sauver();
                continue;
            }
            String manque = ceQuiManque(serveur, ville);
            if (manque == null) rattacher(serveur, e.getKey(), e.getValue(),
                    "faute de chef, la ville a montré ses institutions");
        }
    }

    // --- interne ---

    private static void annoncer(MinecraftServer serveur, Clan ville, String texte) {
        if (serveur == null) return;
        Notifications.auClan(serveur, ville, Notifications.Genre.SCRUTIN, texte, null);
    }

    private static void prevenirLaFaction(MinecraftServer serveur, Clan ville, String faction) {
        if (serveur == null) return;
        // Le chef de la faction est prévenu s'il est connecté.
        UUID chef = Confederation.chefDeFaction(faction);
        if (chef == null) {
            // Pas de chef : on dit à la ville ce qui lui manque pour qu'elle sache
            // quoi construire ; elle se rattache seule dès que les institutions y sont.
            String manque = ceQuiManque(serveur, ville);
            annoncer(serveur, ville, faction + " n'a pas de chef pour répondre. "
                    + (manque == null
                    ? "Le rattachement se fera au prochain relevé."
                    : "Il manque à " + ville.nom() + " : " + manque + "."));
            return;
        }
        // The leader is told only if online. The request still waits in EN_ATTENTE either way.
        ServerPlayer j = serveur.getPlayerList().getPlayer(chef);
        if (j != null) j.sendSystemMessage(Component.literal(ville.nom() + " demande à rejoindre " + faction
                + " — /clan rattachement accepter \"" + ville.id() + "\" ou refuser.")
                .withStyle(ChatFormatting.GOLD));
    }

    // --- persistance ---

    private static void assurerCharge() {
        if (!charge) charger();
    }

    /**
     * This replaces all in-memory state with the file's contents. The flag is set before reading,
     * so a failed read does not trigger a reload on every call.
     */
    public static synchronized void charger() {
        VOTES.clear();
        EN_ATTENTE.clear();
        charge = true;
        JsonObject o = Fichiers.lire(FICHIER);
        if (o.has("votes") && o.get("votes").isJsonObject())
            for (var e : o.getAsJsonObject("votes").entrySet()) {
                // A malformed ballot is skipped on its own, and the other ballots still load.
                try {
                    JsonObject v = e.getValue().getAsJsonObject();
                    Map<UUID, Boolean> voix = new LinkedHashMap<>();
                    // The "voix" key is optional, and a ballot without it loads with no voters.
                    if (v.has("voix"))
                        for (var x : v.getAsJsonObject("voix").entrySet())
                            voix.put(UUID.fromString(x.getKey()), x.getValue().getAsBoolean());
                    VOTES.put(e.getKey(), new Vote(e.getKey(), v.get("faction").getAsString(),
                            v.get("ouvert_le").getAsLong(), v.get("clot_le").getAsLong(), Map.copyOf(voix)));
                } catch (RuntimeException ignore) {
                }
            }
        if (o.has("en_attente") && o.get("en_attente").isJsonObject())
            for (var e : o.getAsJsonObject("en_attente").entrySet())
                EN_ATTENTE.put(e.getKey(), e.getValue().getAsString());
    }

    /**
     * The whole file is rewritten from both maps. Every change of state calls this.
     */
    private static synchronized void sauver() {
        JsonObject o = new JsonObject();
        JsonObject votes = new JsonObject();
        VOTES.forEach((ville, v) -> {
            JsonObject x = new JsonObject();
            x.addProperty("faction", v.faction());
            x.addProperty("ouvert_le", v.ouvertLe());
            x.addProperty("clot_le", v.clotLe());
            JsonObject voix = new JsonObject();
            // Voters are stored as UUID strings and read back with UUID.fromString.
            v.voix().forEach((u, oui) -> voix.addProperty(u.toString(), oui));
            x.add("voix", voix);
            votes.add(ville, x);
        });
        o.add("votes", votes);
        JsonObject attente = new JsonObject();
        EN_ATTENTE.forEach(attente::addProperty);
        o.add("en_attente", attente);
        Fichiers.ecrire(FICHIER, o);
    }
}
