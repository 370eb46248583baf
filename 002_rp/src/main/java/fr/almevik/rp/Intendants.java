package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Les institutions des villes : l'INTENDANT d'une bannière (recruté dans sa capitale) et le SECRÉTAIRE de MAIRIE
 * d'une ville.
 *
 * <p>Un <b>bureau</b> se recrute contre {@code INTENDANT_PRIX} capsules prises dans la caisse de la ville et coûte
 * {@code INTENDANT_FRAIS} capsules par jour. Faute de capsules, la ville <b>s'endette</b> ; au-delà de
 * {@code INTENDANT_DETTE_MAX}, le guichet <b>ferme</b>. Rien ne supprime le bureau : régler la dette le rouvre.
 *
 * <p>Chaque jour, chaque bureau confie à chaque joueur <b>quelques quêtes</b> ({@code INTENDANT_QUETES_PAR_JOUR})
 * <b>tirées au sort dans une table</b> de la config. Une quête se règle <b>en face</b> du pnj avec
 * {@code /rp intendant remettre <n>} : les objets sont <b>retirés de l'inventaire</b> puis <b>déposés à
 * l'entrepôt</b> de la ville.
 * <ul>
 * <li><b>Bannière avec rang</b> : la quête rapporte de la réputation auprès de sa faction, plafonnée par jour
 * ({@code INTENDANT_REPUTATION_MAX_QUETES_JOUR}).</li>
 * <li><b>Ville sans rang</b> : la quête rapporte une <b>prime</b> ({@code INTENDANT_MAIRIE_PRIME}) prise dans la
 * caisse de la ville.</li>
 * </ul>
 * Les <b>dons en capsules</b> (l'intendant seulement) donnent un point de réputation par
 * {@code INTENDANT_DON_CAPSULES_PAR_POINT} capsules, plafonnés par jour ({@code INTENDANT_DON_MAX_POINTS_JOUR}).
 *
 * <p>Tables des quêtes : des lignes {@code namespace:objet:min-max:réputation} dans la config, une table par
 * catégorie : {@code INTENDANT_TABLE_RNC}, {@code INTENDANT_TABLE_LEGION}, {@code INTENDANT_TABLE_PILLARDS},
 * {@code INTENDANT_TABLE_VILLES}.
 *
 * <p>Tirage déterministe : la graine dépend du joueur, du jour et du bureau — la même liste le jour même, une
 * autre le lendemain.
 *
 * <p>L'état du jour (quêtes tirées, quantités remises, réputation et dons du jour) vit dans {@code quetes.json}.
 */
@EventBusSubscriber(modid = "almevik")
public final class Intendants {

    public static final String FICHIER = "intendants.json";
    public static final String FICHIER_QUETES = "quetes.json";

    /** Un joueur debout à moins de 8 blocs du pnj : c'est à lui qu'on parle (et que les quêtes se remettent). */
    public static final int RAYON = 8;

    private Intendants() {}

    /**
     * Un bureau : quelle institution, dans quelle ville, depuis quand. {@code dette} : frais que la caisse n'a pas
     * pu payer (le guichet est fermé tant qu'elle dépasse {@code INTENDANT_DETTE_MAX}).
     */
    public record Bureau(Pnj.Role role, String ville, long ouvertLe, long dernierEntretien, long dette) {

        /**
         * Key format: ROLE:ville. Several methods build this same key by hand, and every copy must
         * stay identical.
         */
        String cle() {
            return role.name() + ":" + ville;
        }

        /** Le guichet est fermé : la ville s'est endettée trop profond, le bureau refuse de travailler. */
        boolean ferme() {
            // The comparison is strict: a debt exactly equal to INTENDANT_DETTE_MAX keeps the
            // counter open.
            return dette > ((Number) AlmeVikRp.Config.INTENDANT_DETTE_MAX.get()).intValue();
        }
    }

    /** Une ligne de la table : {@code objet} (id namespacé), tirage entre min et max, récompense en réputation. */
    public record Ligne(String objet, int min, int max, int reputation) {}

    /**
     * Une quête du jour : {@code remis} est la quantité DÉJÀ posée à l'entrepôt (un joueur ne ramène pas tout
     * d'un coup), {@code faite} la quête réglée — elle ne paie qu'une fois.
     */
    public record Quete(String objet, int quantite, int reputation, int remis, boolean faite) {}

    /**
     * LinkedHashMap keeps insertion order, so the save order stays stable.
     */
    private static final Map<String, Bureau> BUREAUX = new LinkedHashMap<>();
    /** joueur -> institution -> son état du jour. Persisté dans {@code quetes.json}. */
    private static final Map<UUID, Map<String, EtatDuJour>> QUETES = new LinkedHashMap<>();
    private static boolean charge = false;
    private static boolean quetesChargees = false;
    private static int ticks = 0;
    private static long dernierJour = 0L;

    /**
     * L'état d'un joueur auprès d'UN bureau pour UN jour. {@code reputationQuetes} compte la réputation gagnée par
     * les quêtes du jour (pour le plafond), {@code pointsDeDon} les points de dons du jour.
     */
    private static final class EtatDuJour {
        long jour;
        List<Quete> quetes = new ArrayList<>();
        int reputationQuetes;
        int pointsDeDon;
    }

    private static synchronized void assurerCharge() {
        if (!charge) {
            charger();
        }
    }

    public static synchronized void charger() {
        BUREAUX.clear();
        // The flag is set before reading, so an unreadable file is not retried on every access.
        // Bureaus read before the error stay in the map.
        charge = true;
        try {
            JsonObject racine = Fichiers.lire(FICHIER);
            for (Map.Entry<String, JsonElement> e : racine.entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                JsonObject o = e.getValue().getAsJsonObject();
                Pnj.Role role = Pnj.Role.parNom(o.get("role").getAsString());
                // An unknown role is skipped here and disappears from the file at the next sauver,
                // which rewrites it from BUREAUX.
                if (role == null) continue; // un rôle inconnu
                Bureau b = new Bureau(
                        role,
                        o.get("ville").getAsString(),
                        o.get("ouvert_le").getAsLong(),
                        o.get("dernier_entretien").getAsLong(),
                        o.has("dette") ? o.get("dette").getAsLong() : 0L);
                BUREAUX.put(b.cle(), b);
            }
        } catch (RuntimeException e) {
            AlmeVikRp.LOG.warn("intendants.json illisible — aucun bureau retenu", e);
        }
        // quetes.json is reread at the next access.
        quetesChargees = false; // les quêtes seront relues au prochain accès
    }

    private static synchronized void sauver() {
        JsonObject racine = new JsonObject();
        for (Bureau b : BUREAUX.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("role", b.role().name());
            o.addProperty("ville", b.ville());
            o.addProperty("ouvert_le", b.ouvertLe());
            o.addProperty("dernier_entretien", b.dernierEntretien());
            o.addProperty("dette", b.dette());
            racine.add(b.cle(), o);
        }
        Fichiers.ecrire(FICHIER, racine);
    }

    // ------------------------------------------------------------------
    // L'état des joueurs (quetes.json)
    // ------------------------------------------------------------------

    private static synchronized void assurerQuetes() {
        if (quetesChargees) return;
        // The flag is set before reading, so a broken file is not reread on every call. Players
        // read before the error are kept.
        quetesChargees = true;
        QUETES.clear();
        try {
            JsonObject racine = Fichiers.lire(FICHIER_QUETES);
            for (Map.Entry<String, JsonElement> j : racine.entrySet()) {
                UUID joueur = UUID.fromString(j.getKey());
                Map<String, EtatDuJour> parInstitution = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> i : j.getValue().getAsJsonObject().entrySet()) {
                    JsonObject o = i.getValue().getAsJsonObject();
                    EtatDuJour etat = new EtatDuJour();
                    etat.jour = o.get("jour").getAsLong();
                    etat.reputationQuetes = o.has("reputation") ? o.get("reputation").getAsInt() : 0;
                    etat.pointsDeDon = o.has("dons") ? o.get("dons").getAsInt() : 0;
                    for (JsonElement q : o.getAsJsonArray("quetes")) {
                        JsonObject qo = q.getAsJsonObject();
                        etat.quetes.add(new Quete(
                                qo.get("objet").getAsString(),
                                qo.get("quantite").getAsInt(),
                                qo.get("reputation").getAsInt(),
                                qo.has("remis") ? qo.get("remis").getAsInt() : 0,
                                qo.has("faite") && qo.get("faite").getAsBoolean()));
                    }
                    parInstitution.put(i.getKey(), etat);
                }
                QUETES.put(joueur, parInstitution);
            }
        } catch (RuntimeException e) {
            AlmeVikRp.LOG.warn("quetes.json illisible — quêtes du jour retirées", e);
        }
    }

    private static synchronized void sauverQuetes() {
        JsonObject racine = new JsonObject();
        for (Map.Entry<UUID, Map<String, EtatDuJour>> j : QUETES.entrySet()) {
            JsonObject parInstitution = new JsonObject();
            for (Map.Entry<String, EtatDuJour> i : j.getValue().entrySet()) {
                EtatDuJour etat = i.getValue();
                JsonObject o = new JsonObject();
                o.addProperty("jour", etat.jour);
                o.addProperty("reputation", etat.reputationQuetes);
                o.addProperty("dons", etat.pointsDeDon);
                JsonArray a = new JsonArray();
                for (Quete q : etat.quetes) {
                    JsonObject qo = new JsonObject();
                    qo.addProperty("objet", q.objet());
                    qo.addProperty("quantite", q.quantite());
                    qo.addProperty("reputation", q.reputation());
                    qo.addProperty("remis", q.remis());
                    qo.addProperty("faite", q.faite());
                    a.add(qo);
                }
                o.add("quetes", a);
                parInstitution.add(i.getKey(), o);
            }
            racine.add(j.getKey().toString(), parInstitution);
        }
        Fichiers.ecrire(FICHIER_QUETES, racine);
    }

    // ------------------------------------------------------------------
    // Les bureaux
    // ------------------------------------------------------------------

    /** Le bureau du {@code role} dans une ville, ou {@code null}. */
    public static synchronized Bureau de(Pnj.Role role, String ville) {
        assurerCharge();
        return BUREAUX.get(role.name() + ":" + ville);
    }

    public static synchronized List<Bureau> tous() {
        assurerCharge();
        return new ArrayList<>(BUREAUX.values());
    }

    /**
     * Recrute l'institution {@code role} pour le compte de {@code ville} (clan-ville), payée sur SA caisse.
     *
     * @return {@code null} si recruté, sinon la raison du refus (les capsules, elles, ne partent qu'au succès)
     */
    public static synchronized String recruter(Pnj.Role role, Clan ville, ServerPlayer recruteur) {
        assurerCharge();
        if (role == Pnj.Role.INTENDANT) {
            if (!Confederation.estCapitale(ville)) {
                return "l'intendant d'une bannière se recrute dans sa capitale";
            }
            // L'intendant de bannière : seul le chef de faction le recrute.
            if (!recruteur.getUUID().equals(Confederation.chefDeFaction(ville.faction()))) {
                return "seul le chef de faction recrute l'intendant";
            }
        } else if (ville.rang(recruteur.getUUID()) != Clan.Rang.CHEF) {
            return "seul le chef de la ville recrute un secrétaire de mairie";
        }
        // Only one bureau is allowed per role and per city.
        if (BUREAUX.containsKey(role.name() + ":" + ville.id())) {
            return "cette ville a déjà son " + role.nom.toLowerCase(Locale.ROOT);
        }
        if (!ville.id().equals(Territoire.proprietaire(Territoire.chunkDe(recruteur)))) {
            return "il faut se tenir sur le territoire de la ville";
        }
        int prix = ((Number) AlmeVikRp.Config.INTENDANT_PRIX.get()).intValue();
        // The treasury is checked here, but Pnj.recruter can still refuse afterwards.
        if (ville.tresor() < prix) {
            return "il faut " + prix + " capsules pour recruter — la caisse en a " + ville.tresor();
        }
        // The NPC is placed before any capsule is taken. If Pnj.recruter refuses, the treasury
        // stays untouched.
        String refus = Pnj.recruter(role, ville.id(), recruteur);
        if (refus != null) return refus;
        Clans.enregistrer(ville.avecTresor(ville.tresor() - prix));
        BUREAUX.put(role.name() + ":" + ville.id(), new Bureau(role, ville.id(), System.currentTimeMillis(), Economie.aujourdHui(), 0L));
        sauver();
        JournalClan.noter(ville.id(), "—", role.nom.toLowerCase(Locale.ROOT), JournalClan.Categorie.TRESOR, role.nom + " recruté", -prix);
        return null;
    }

    /** Renvoie le gérant d'un bureau. */
    public static synchronized String renvoyer(MinecraftServer serveur, Pnj.Role role, Clan ville) {
        assurerCharge();
        // Dismissal drops any unpaid debt along with the bureau, and no capsules are refunded.
        if (BUREAUX.remove(role.name() + ":" + ville.id()) == null) {
            return "cette ville n'a pas de " + role.nom.toLowerCase(Locale.ROOT);
        }
        Pnj.renvoyer(serveur, role, ville.id());
        sauver();
        JournalClan.noter(ville.id(), "—", role.nom.toLowerCase(Locale.ROOT), JournalClan.Categorie.TRESOR, role.nom + " renvoyé", 0L);
        return null;
    }

    /**
     * Règle, sur la caisse de la ville, la dette du bureau (les frais non payés), autant que la caisse le permet.
     * Rouvre le guichet quand la dette repasse sous le plafond.
     *
     * @return {@code null} si réglé, sinon la raison
     */
    public static synchronized String regler(Pnj.Role role, Clan ville) {
        assurerCharge();
        Bureau b = BUREAUX.get(role.name() + ":" + ville.id());
        if (b == null) return "cette ville n'a pas de " + role.nom.toLowerCase(Locale.ROOT);
        if (b.dette() <= 0) return "rien à régler";
        // Payment can be partial. For example, with a debt of 40 and a treasury of 25, the city
        // pays 25 and 15 remains owed.
        long paye = Math.min(b.dette(), ville.tresor());
        if (paye <= 0) return "la caisse est vide";
        Clans.enregistrer(ville.avecTresor(ville.tresor() - paye));
        // The bureau reopens through ferme() as soon as the remaining debt is no longer above the
        // cap.
        BUREAUX.put(b.cle(), new Bureau(b.role(), b.ville(), b.ouvertLe(), b.dernierEntretien(), b.dette() - paye));
        sauver();
        JournalClan.noter(ville.id(), "—", role.nom.toLowerCase(Locale.ROOT), JournalClan.Categorie.TRESOR,
                "arriéré de l'" + role.nom.toLowerCase(Locale.ROOT), -paye);
        return null;
    }

    /** Appelé quand une ville disparaît : ses bureaux ferment avec elle. */
    public static synchronized void oublierClan(MinecraftServer serveur, String ville) {
        assurerCharge();
        boolean change = false;
        // Iterating over a copy allows removal from BUREAUX during the loop.
        for (Bureau b : new ArrayList<>(BUREAUX.values())) {
            if (b.ville().equals(ville)) {
                BUREAUX.remove(b.cle());
                Pnj.renvoyer(serveur, b.role(), ville);
                change = true;
            }
        }
        if (change) sauver();
    }

    /** Un clan change de nom : ses bureaux le suivent (la clé sur disque suit l'identifiant du clan). */
    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        boolean change = false;
        for (Bureau b : new ArrayList<>(BUREAUX.values())) {
            if (b.ville().equals(ancien)) {
                BUREAUX.remove(b.cle());
                BUREAUX.put(b.role().name() + ":" + nouveau,
                        new Bureau(b.role(), nouveau, b.ouvertLe(), b.dernierEntretien(), b.dette()));
                change = true;
            }
        }
        if (change) sauver();
        // The NPCs are renamed even when no bureau belonged to the old name.
        Pnj.renommer(ancien, nouveau);
    }

    /**
     * Les frais du jour, une fois par jour : chaque bureau est payé sur la caisse de sa ville. <b>Faute de
     * capsules, la ville s'endette</b> (la dette s'accumule) et <b>le guichet ferme</b> quand elle dépasse le
     * plafond ; rien n'est supprimé, et régler la dette rouvre le guichet.
     */
    @SubscribeEvent
    public static void aChaqueTick(ServerTickEvent.Post event) {
        // At 20 ticks per second, 1200 ticks is one minute. dernierJour starts at 0, so the first
        // check after startup always runs the fee pass. Bureaus already paid today are skipped
        // through dernierEntretien.
        if (++ticks < 1200) return; // une minute, ça suffit pour voir changer de jour
        ticks = 0;
        long aujourdHui = Economie.aujourdHui();
        if (aujourdHui == dernierJour) return;
        dernierJour = aujourdHui;
        percevoirLesFrais();
    }

    /** Paie les frais du jour ({@link #aChaqueTick} l'appelle). */
    static synchronized void percevoirLesFrais() {
        assurerCharge();
        int frais = ((Number) AlmeVikRp.Config.INTENDANT_FRAIS.get()).intValue();
        // When fees are 0 or less, nothing is charged and dernierEntretien does not advance.
        if (frais <= 0) return;
        long aujourdHui = Economie.aujourdHui();
        boolean change = false;
        for (Map.Entry<String, Bureau> e : BUREAUX.entrySet()) {
            Bureau b = e.getValue();
            // Recruiting sets dernierEntretien to today, so the first fee is due the next day.
            // Each pass charges a single day's fee, however many days have gone by since
            // dernierEntretien.
            if (b.dernierEntretien() >= aujourdHui) continue; // déjà payé aujourd'hui
            Clan ville = Clans.de(b.ville());
            if (ville == null) continue; // la ville n'existe plus
            long paye = Math.min(frais, ville.tresor());
            Clans.enregistrer(ville.avecTresor(ville.tresor() - paye));
            // Only today's fee is charged here; older debt is paid only through regler. For
            // example, with frais 50, tresor 30 and dette 20, the city pays 30 and the debt
            // becomes 20 + 50 − 30 = 40.
            long dette = b.dette() + frais - paye;
            e.setValue(new Bureau(b.role(), b.ville(), b.ouvertLe(), aujourdHui, dette));
            change = true;
            JournalClan.noter(b.ville(), "—", b.role().nom.toLowerCase(Locale.ROOT), JournalClan.Categorie.TRESOR,
                    dette > 0
                            ? "frais de l'" + b.role().nom.toLowerCase(Locale.ROOT) + " : " + dette + " dus"
                            : "frais de l'" + b.role().nom.toLowerCase(Locale.ROOT),
                    -paye);
        }
        if (change) sauver();
    }

    // ------------------------------------------------------------------
    // Les quêtes
    // ------------------------------------------------------------------

    /**
     * Lit une table de config : des {@code namespace:objet:min-max:réputation}. Une ligne vaut tout ou rien, une
     * qui s'abîme saute sans emporter les autres.
     */
    public static List<Ligne> table(List<? extends String> brut) {
        List<Ligne> lignes = new ArrayList<>();
        for (String s : brut) {
            try {
                String[] parts = s.trim().split(":");
                // For example, "nukacraft:scrap:2-5:3" splits into four parts. A line without a
                // namespace has only three parts and is skipped, and segments beyond the fourth
                // are ignored.
                if (parts.length < 4) continue; // le namespace prend le premier segment
                String objet = parts[0] + ":" + parts[1];
                String[] bornes = parts[2].split("-");
                int min = Integer.parseInt(bornes[0].trim());
                // A single number, such as "4", sets min = max = 4.
                int max = bornes.length > 1 ? Integer.parseInt(bornes[1].trim()) : min;
                int rep = Integer.parseInt(parts[3].trim());
                // min must be at least 1; a reward of 0 is allowed.
                if (min <= 0 || max < min || rep < 0) continue;
                lignes.add(new Ligne(objet, min, max, rep));
            } catch (RuntimeException ignore) {
                // une ligne fausse saute, jamais le fichier
            }
        }
        return lignes;
    }

    /** La table brute de la config qui correspond à une faction (par le début de son nom). */
    private static List<? extends String> tableBrute(String faction) {
        // A null faction becomes "", which falls to the cities table.
        String f = faction == null ? "" : faction.toLowerCase(Locale.ROOT);
        if (f.startsWith("rnc")) return (List<? extends String>) AlmeVikRp.Config.INTENDANT_TABLE_RNC.get();
        if (f.startsWith("l")) return (List<? extends String>) AlmeVikRp.Config.INTENDANT_TABLE_LEGION.get();
        if (f.startsWith("pil")) return (List<? extends String>) AlmeVikRp.Config.INTENDANT_TABLE_PILLARDS.get();
        // Toute autre faction : la table générale des villes.
        return (List<? extends String>) AlmeVikRp.Config.INTENDANT_TABLE_VILLES.get();
    }

    /**
     * Tire jusqu'à {@code combien} lignes distinctes d'une table — même graine, même liste.
     */
    public static List<Quete> tirer(List<Ligne> table, long graine, int combien) {
        List<Quete> sortie = new ArrayList<>();
        // An empty table or a count of 0 or less gives an empty list, which is shown as no quests
        // today.
        if (table.isEmpty() || combien <= 0) return sortie;
        Random r = new Random(graine);
        List<Ligne> reste = new ArrayList<>(table);
        while (!reste.isEmpty() && sortie.size() < combien) {
            // Removing each drawn line keeps the lines distinct. Both nextInt calls consume the
            // same sequence, so reordering the table or the calls changes the whole draw for a
            // given seed.
            Ligne l = reste.remove(r.nextInt(reste.size()));
            // The quantity is drawn between min and max inclusive. For example, with min 3 and max
            // 7, nextInt(5) returns 0 to 4, which gives 3 to 7.
            int q = l.min() + (l.max() > l.min() ? r.nextInt(l.max() - l.min() + 1) : 0);
            sortie.add(new Quete(l.objet(), q, l.reputation(), 0, false));
        }
        return sortie;
    }

    /** Graine d'un tirage : le joueur, le jour, l'institution. */
    public static long graine(UUID joueur, long jour, String institution) {
        // Long multiplication wraps on overflow, which is harmless for a seed. Changing this
        // formula changes the lists only for states drawn after the change.
        return joueur.getMostSignificantBits() * 31L + joueur.getLeastSignificantBits() * 17L
                + jour * 1000003L + institution.hashCode();
    }

    /** Le bureau dont le pnj se trouve devant ce joueur, ou {@code null}. */
    public static Bureau ici(ServerPlayer joueur) {
        // INTENDANT is tried before MAIRE, and the first role with a bureau wins.
        for (Pnj.Role role : new Pnj.Role[] {Pnj.Role.INTENDANT, Pnj.Role.MAIRE}) {
            Pnj.Poste p = Pnj.procheDe(joueur, role, RAYON);
            if (p != null) {
                Bureau b = de(role, p.clan());
                if (b != null) return b;
            }
        }
        return null;
    }

    private static synchronized EtatDuJour etatDuJour(ServerPlayer joueur, Bureau b) {
        assurerQuetes();
        long jour = Economie.aujourdHui();
        Map<String, EtatDuJour> par = QUETES.computeIfAbsent(joueur.getUUID(), k -> new LinkedHashMap<>());
        EtatDuJour etat = par.get(b.cle());
        // A new day replaces the whole state, including the quests, the reputation counter and the
        // donation counter. Within a day, the stored list is reused, so changing the config tables
        // does not alter quests already drawn.
        if (etat == null || etat.jour != jour) {
            etat = new EtatDuJour();
            etat.jour = jour;
            Clan ville = Clans.de(b.ville());
            String faction = ville == null ? null : ville.faction();
            // Une mairie de ville sans rang tire dans la table des villes ; sinon, la table de la faction.
            etat.quetes = tirer(table(tableBrute(b.role() == Pnj.Role.MAIRE && (faction == null || Confederation.sansRang(faction)) ? "villes" : faction)),
                    graine(joueur.getUUID(), jour, b.cle()),
                    ((Number) AlmeVikRp.Config.INTENDANT_QUETES_PAR_JOUR.get()).intValue());
            par.put(b.cle(), etat);
            // The state is saved as soon as it is drawn, so the same list survives a restart later
            // that day.
            sauverQuetes();
        }
        return etat;
    }

    /** L'accueil du pnj : la bienvenue, les quêtes du jour et, chez l'intendant, les dons. */
    public static String accueil(ServerPlayer joueur, Pnj.Role role, String ville) {
        Bureau b = de(role, ville);
        if (b == null) return "« Le bureau est fermé. »";
        // A closed counter shows its debt and draws no quests.
        if (b.ferme()) {
            return "« Le guichet est fermé : la ville ne paie plus mes frais (" + b.dette()
                    + " capsules dus). »";
        }
        Clan clan = Clans.de(ville);
        String qui = clan == null ? ville : clan.nom();
        StringBuilder sb = new StringBuilder("« Bienvenue à " + qui + ". » ");
        sb.append(quetesLisibles(joueur, b));
        if (role == Pnj.Role.INTENDANT) {
            sb.append(" Un don : /rp intendant donner <capsules> (")
                    .append(AlmeVikRp.Config.INTENDANT_DON_CAPSULES_PAR_POINT.get())
                    .append(" capsules le point, ")
                    .append(AlmeVikRp.Config.INTENDANT_DON_MAX_POINTS_JOUR.get())
                    .append(" points par jour).");
        }
        return sb.toString();
    }

    /** Les quêtes du jour, l'état du joueur dedans, et la récompense — nommée en capsules ou en réputation. */
    public static String quetesLisibles(ServerPlayer joueur, Bureau b) {
        EtatDuJour etat = etatDuJour(joueur, b);
        if (etat.quetes.isEmpty()) return "Aucune quête aujourd'hui.";
        StringBuilder sb = new StringBuilder("Quêtes du jour :");
        int n = 0;
        for (Quete q : etat.quetes) {
            n++;
            sb.append(" [").append(n).append("] ")
                    .append(q.quantite()).append(" × ").append(nomLisible(q.objet()))
                    .append(q.faite() ? " ✓" : (q.remis() > 0 ? " (" + q.remis() + " remis)" : ""))
                    .append(" → ").append(recompenseLisible(b, q)).append(" ;");
        }
        sb.append(" /rp intendant remettre <n> devant moi, les objets dans ton inventaire.");
        return sb.toString();
    }

    /** La récompense, là où on la paie : réputation chez une bannière, ou prime de caisse chez une ville libre. */
    private static String recompenseLisible(Bureau b, Quete q) {
        Clan ville = Clans.de(b.ville());
        if (ville == null || Confederation.sansRang(ville.faction())) {
            // Une ville sans rang paie en CAPSULES : la prime, versée depuis sa caisse.
            return AlmeVikRp.Config.INTENDANT_MAIRIE_PRIME.get() + " capsules";
        }
        return "+" + q.reputation() + " réputation " + ville.faction();
    }

    /** Les noms français des objets connus ; le reste s'affiche par son id sans namespace. */
    static final Map<String, String> NOMS_FR = Map.ofEntries(
            Map.entry("nukacraft:scrap", "ferraille"),
            Map.entry("nukacraft:molded_plastic", "plastique moulé"),
            Map.entry("nukacraft:copperwires", "fils de cuivre"),
            Map.entry("nukacraft:loose_screws", "vis"),
            Map.entry("nukacraft:loose_gears", "engrenages"),
            Map.entry("nukacraft:loose_springs", "ressorts"),
            Map.entry("nukacraft:raw_molerat", "viande de rataupe crue"),
            Map.entry("nukacraft:wild_tato", "tato"),
            Map.entry("nukacraft:tato", "tato"),
            Map.entry("nukacraft:raw_cloth", "tissu brut"),
            Map.entry("minecraft:leather", "cuir"),
            Map.entry("minecraft:coal", "charbon"),
            Map.entry("nukacraft:leatherhard", "cuir durci"),
            Map.entry("nukacraft:waste_acid", "acide usé"),
            Map.entry("nukacraft:molerat_teeth", "dents de rataupe"),
            Map.entry("nukacraft:deadwood_log", "bois mort"),
            Map.entry("nukacraft:rusty_pipe", "tuyau rouillé"),
            Map.entry("nukacraft:waste_oil", "huile usée"),
            Map.entry("nukacraft:nuka_cola", "Nuka-Cola"),
            Map.entry("minecraft:gunpowder", "poudre à canon"),
            Map.entry("nukacraft:nukamelon_piece", "tranche de melon de Megaton"),
            Map.entry("nukacraft:raw_radroach_meat", "viande de radcafard crue"),
            Map.entry("nukacraft:raw_brahmin_meat", "viande de brahmine crue"),
            Map.entry("nukacraft:cooked_brahmin_meat", "viande de brahmine cuite"),
            Map.entry("minecraft:bone", "os"),
            Map.entry("minecraft:string", "ficelle"));

    public static String nomLisible(String id) {
        // The lookup is case-insensitive. For example, an unknown id "minecraft:iron_ingot" is
        // shown as "iron ingot".
        String fr = NOMS_FR.get(id.toLowerCase(Locale.ROOT));
        if (fr != null) return fr;
        int i = id.indexOf(':');
        return (i >= 0 ? id.substring(i + 1) : id).replace('_', ' ');
    }

    /**
     * Règle la quête numéro {@code numero} du jour DEVANT le joueur : les objets quittent SON INVENTAIRE et vont
     * <b>droit à l'entrepôt</b> de la ville.
     *
     * @return {@code null} si des objets ont été remis, sinon la raison (sans rien retirer)
     */
    public static synchronized String remettre(ServerPlayer joueur, Bureau b, int numero) {
        // A closed counter refuses before any state is drawn.
        if (b.ferme()) return "le guichet est fermé : la ville ne paie plus les frais";
        EtatDuJour etat = etatDuJour(joueur, b);
        // Quest numbers are 1-based, as displayed by quetesLisibles.
        if (numero < 1 || numero > etat.quetes.size()) return "il n'y a pas de quête " + numero;
        Quete q = etat.quetes.get(numero - 1);
        if (q.faite()) return "cette quête est déjà faite";
        Clan ville = Clans.de(b.ville());
        if (ville == null) return "cette ville n'existe plus";
        // Sans entrepôt désigné, rien ne peut être reçu : aucun objet ne doit quitter l'inventaire pour rien.
        Zone entrepot = Entrepots.zone(ville.id());
        if (entrepot == null) {
            return ville.nom() + " n'a pas désigné d'entrepôt (/clan entrepot ici) : rien ne peut être reçu";
        }
        Item item = BuiltInRegistries.ITEM
                .getOptional(ResourceLocation.parse(q.objet()))
                .orElse(null);
        if (item == null) return "l'objet « " + q.objet() + " » n'existe pas dans ce jeu — la table est à corriger";
        int manque = q.quantite() - q.remis();
        int enPoche = 0;
        // Only the main inventory is counted here; armour and offhand slots are not.
        for (ItemStack pile : joueur.getInventory().items) {
            if (pile.is(item)) enPoche += pile.getCount();
        }
        if (enPoche <= 0) return "tu n'as pas de " + nomLisible(q.objet()) + " sur toi";
        int aDeposer = Math.min(manque, enPoche);
        // La caisse doit pouvoir payer la prime avant de recevoir les objets qui achèvent la quête.
        if (Confederation.sansRang(ville.faction()) && q.remis() + aDeposer >= q.quantite()) {
            int prime = ((Number) AlmeVikRp.Config.INTENDANT_MAIRIE_PRIME.get()).intValue();
            if (prime > 0 && ville.tresor() < prime) {
                return "la caisse de " + ville.nom() + " n'a pas les " + prime
                        + " capsules de la prime : reviens quand elle les aura";
            }
        }
        // Deposit comes first and removal follows, so only what the warehouse accepted is taken
        // from the player. For example, with manque 12, enPoche 8 and entre 5, five items leave
        // the inventory and remis rises by 5.
        int entre = Entrepots.deposer(joueur.serverLevel(), entrepot, new ItemStack(item), aDeposer);
        if (entre <= 0) return "l'entrepôt de " + ville.nom() + " est plein";
        // Seul ce qui est entré à l'entrepôt quitte l'inventaire.
        int aRetirer = entre;
        for (ItemStack pile : joueur.getInventory().items) {
            if (aRetirer <= 0) break;
            if (pile.is(item)) {
                int pris = Math.min(aRetirer, pile.getCount());
                pile.shrink(pris);
                aRetirer -= pris;
            }
        }
        int remis = q.remis() + entre;
        boolean faite = remis >= q.quantite();
        etat.quetes.set(numero - 1, new Quete(q.objet(), q.quantite(), q.reputation(), remis, faite));
        String recompense = "";
        // The quest is marked done before the reward is computed. The check above rejects quests
        // already done, so a quest pays at most once.
        if (faite) {
            recompense = recompenser(joueur, b, ville, q, etat);
        }
        // The save comes after the reward, so the updated reputation counter is stored too.
        sauverQuetes();
        joueur.sendSystemMessage(Component.literal(
                        entre + " × " + nomLisible(q.objet()) + " remis à l'entrepôt de " + ville.nom()
                                + (faite
                                        ? ". Quête accomplie — " + recompense
                                        : ". Il en manque " + (q.quantite() - remis) + "."))
                .withStyle(ChatFormatting.AQUA));
        JournalClan.noter(ville.id(), joueur.getGameProfile().getName(), JournalClan.Categorie.TRESOR,
                "quête : " + entre + " × " + nomLisible(q.objet()) + " à l'entrepôt", 0L);
        return null;
    }

    /**
     * La récompense d'une quête réglée, selon la faction de la ville :
     * <ul>
     * <li><b>Faction avec rang</b> : <b>réputation</b> auprès de cette faction, dans la limite du plafond
     * quotidien ({@code INTENDANT_REPUTATION_MAX_QUETES_JOUR}, aucun plafond s'il vaut 0 ou moins).</li>
     * <li><b>Faction sans rang</b> : <b>prime en capsules</b> ({@code INTENDANT_MAIRIE_PRIME}), prise dans la
     * caisse de la ville.</li>
     * </ul>
     */
    private static String recompenser(ServerPlayer joueur, Bureau b, Clan ville, Quete q, EtatDuJour etat) {
        if (!Confederation.sansRang(ville.faction())) {
            int plafond = ((Number) AlmeVikRp.Config.INTENDANT_REPUTATION_MAX_QUETES_JOUR.get()).intValue();
            // A cap of 0 or less means no cap. For example, with a cap of 10, 7 already earned
            // today and a quest worth 5, reste is 3, so only 3 is granted.
            int reste = plafond <= 0 ? q.reputation() : Math.max(0, plafond - etat.reputationQuetes);
            int accorde = Math.min(q.reputation(), reste);
            // Reputation.ajuster gives the new standing: what it applied is the difference.
            int avant = joueur.getData(AlmeVikRp.IDENTITE).reputation(ville.faction());
            int applique = accorde > 0 ? Reputation.ajuster(joueur, ville.faction(), accorde) - avant : 0;
            // Only the reputation that Reputation.ajuster actually applied counts toward the daily
            // cap. A negative value never lowers the counter.
            etat.reputationQuetes += Math.max(0, applique);
            return applique > 0
                    ? ("+" + applique + " réputation " + ville.faction())
                    : "le plafond du jour est atteint, rien de plus aujourd'hui";
        } else {
            // Ville sans rang : prime en capsules depuis la caisse, relue au moment de payer.
            int prime = ((Number) AlmeVikRp.Config.INTENDANT_MAIRIE_PRIME.get()).intValue();
            Clan courant = Clans.de(ville.id());
            // The treasury can drop below the bonus between the check above and this payment. In
            // that case the quest stays done and the bonus is never paid later.
            if (prime > 0 && courant != null && courant.tresor() >= prime) {
                Clans.enregistrer(courant.avecTresor(courant.tresor() - prime));
                Capsules.verser(joueur, prime, Capsules.Raison.PRIME);
                JournalClan.noter(ville.id(), joueur.getGameProfile().getName(), JournalClan.Categorie.TRESOR,
                        "prime de quête", -prime);
                return prime + " capsules de la caisse";
            }
            return "la caisse de la mairie ne peut pas payer la prime";
        }
    }

    /**
     * Un don en capsules à la bannière : un point de réputation auprès de sa faction par
     * {@code INTENDANT_DON_CAPSULES_PAR_POINT} capsules, plafonné par jour. Les capsules vont à la caisse de la
     * ville.
     *
     * @return {@code null} si le don est versé, sinon la raison
     */
    public static synchronized String donner(ServerPlayer joueur, Bureau b, int capsules) {
        if (b.role() != Pnj.Role.INTENDANT) {
            return "une mairie ne reçoit pas de dons, elle ne donne que des quêtes";
        }
        if (b.ferme()) return "le guichet est fermé : la ville ne paie plus les frais";
        // Forcing a minimum of 1 keeps the division below from ever dividing by zero.
        int parPoint = Math.max(1,
                ((Number) AlmeVikRp.Config.INTENDANT_DON_CAPSULES_PAR_POINT.get()).intValue());
        int maxJour = ((Number) AlmeVikRp.Config.INTENDANT_DON_MAX_POINTS_JOUR.get()).intValue();
        Clan ville = Clans.de(b.ville());
        if (ville == null || Confederation.sansRang(ville.faction())) {
            return "cette bannière n'a pas de rang : un don n'y vaut rien";
        }
        if (capsules < parPoint) {
            return "un don commence à " + parPoint + " capsules (un point de réputation)";
        }
        EtatDuJour etat = etatDuJour(joueur, b);
        int points = capsules / parPoint;
        // A maxJour of 0 or less means donations have no daily cap.
        int reste = maxJour <= 0 ? points : Math.max(0, maxJour - etat.pointsDeDon);
        if (reste <= 0) return "tu as atteint le plafond de dons du jour (" + maxJour + " points)";
        points = Math.min(points, reste);
        // For example, with parPoint 10, 47 capsules offered, maxJour 5 and 3 points already given
        // today: points is 4, reste is 2, so 2 points and 20 capsules are taken and 27 stay with
        // the player.
        int verse = points * parPoint; // le surplus reste dans la poche
        // The player's capsules are taken before the treasury is credited. If the withdrawal
        // fails, nothing has changed.
        if (!Capsules.retirer(joueur, verse, Capsules.Raison.TAXE)) {
            return "il faut " + verse + " capsules, tu en as " + Capsules.compter(joueur);
        }
        // Le don va dans la caisse de la ville.
        Clans.encaisser(ville, verse, "don à la bannière");
        // Un don à la faction d'honneur ne vaut que DON_FACTEUR_HONNEUR pour cent de ses points.
        if (ville.faction().equalsIgnoreCase((String) AlmeVikRp.Config.FACTION_HONNEUR.get())) {
            int pct = ((Number) AlmeVikRp.Config.DON_FACTEUR_HONNEUR.get()).intValue();
            // The long cast keeps the product from overflowing, and the division truncates. For
            // example, 3 points at 50 % give 1.
            points = (int) ((long) points * pct / 100L);
        }
        int avant = joueur.getData(AlmeVikRp.IDENTITE).reputation(ville.faction());
        int applique = points > 0 ? Reputation.ajuster(joueur, ville.faction(), points) - avant : 0;
        etat.pointsDeDon += points; // le plafond compte les points accordés, pas la réputation appliquée
        sauverQuetes();
        joueur.sendSystemMessage(Component.literal(verse + " capsules données à " + ville.faction()
                        + " — +" + applique + " réputation"
                        + (applique < points ? " (plafond du jour de la réputation)" : "") + ".")
                .withStyle(ChatFormatting.AQUA));
        JournalClan.noter(ville.id(), joueur.getGameProfile().getName(), JournalClan.Categorie.TRESOR,
                "don à la bannière", verse);
        return null;
    }
}
