package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Les revendications : une bannière déclare une revendication sur une ville
 * d'une autre bannière.
 *
 * <p>Après {@code REVENDICATION_JOURS} jours s'ouvre une fenêtre de
 * {@code REVENDICATION_FENETRE} heures pendant laquelle l'assaillant peut y
 * frapper et y prendre des chunks, et la ville les reprendre. À la clôture, les
 * chunks encore tenus par l'assaillant sont rendus à la ville ; si les prises
 * atteignent le seuil, la ville est mise à sac ({@link #mettreASac}), sinon la
 * revendication est repoussée ({@link #repousser}).</p>
 */
public final class Revendications {
    private Revendications() {}

    /** Une revendication en cours. */
    public record Revendication(String ville, String banniere, UUID auteur,
                                long declareeLe, long ouvreLe, long clotLe,
                                int pris, List<Long> prises, int taille) {

        /**
         * The window runs from ouvreLe included to clotLe excluded, so ouverte and finie are never
         * both true for the same instant.
         */
        public boolean ouverte(long maintenant) { return maintenant >= ouvreLe && maintenant < clotLe; }

        public boolean finie(long maintenant) { return maintenant >= clotLe; }

        /** Une prise de plus. Un même chunk ne compte qu'une fois. */
        public Revendication avecPrise(long cle) {
            List<Long> p = new ArrayList<>(prises);
            if (!p.contains(cle)) p.add(cle);
            // pris is always rebuilt as the size of prises, so the two cannot drift apart, and
            // taking the same chunk twice leaves the count unchanged.
            return new Revendication(ville, banniere, auteur, declareeLe, ouvreLe, clotLe, p.size(), List.copyOf(p), taille);
        }

        /** Le coup en retour : la parcelle n'est plus à l'envahisseur, donc ne compte plus. */
        public Revendication avecReprise(long cle) {
            List<Long> p = new ArrayList<>(prises);
            // Because cle is a long, this removes the element equal to cle and not the element at
            // an index. A chunk that was never taken leaves the list unchanged.
            p.remove(cle);
            return new Revendication(ville, banniere, auteur, declareeLe, ouvreLe, clotLe, p.size(), List.copyOf(p), taille);
        }

        /**
         * Le nombre de chunks qu'il faudra prendre pour mettre la ville à sac,
         * d'après le réglage et la taille de la ville à la déclaration.
         */
        public int seuil() {
            // The setting is read on every call, so changing REVENDICATION_CHUNKS also changes
            // claims already under way. The size stays the one frozen at declaration.
            return fr.almevik.rp.Revendications.seuil(AlmeVikRp.Config.REVENDICATION_CHUNKS.get(), taille);
        }
    }

    /**
     * Ce qu'il faut prendre pour avoir l'objet, étant donné ce qu'il pèse.
     * Jamais moins d'un ; quand la taille est connue, jamais plus que la taille
     * moins un. Un objet d'un seul élément se prend d'un coup.
     */
    public static int seuil(int reglage, int taille) {
        // A size of 0 or less means unknown, so the setting applies alone. A setting of 0 still
        // yields 1.
        if (taille <= 0) return Math.max(1, reglage);
        // For example, setting 5 and size 3 gives min(5, 2) = 2. Size 1 gives min(5, 0) = 0, which
        // is raised to 1.
        return Math.max(1, Math.min(reglage, taille - 1));
    }

    /**
     * Keyed by town id, so a town carries at most one claim. Insertion order is kept, which sets
     * the order in which claims are closed and saved.
     */
    private static final Map<String, Revendication> EN_COURS = new LinkedHashMap<>();

    /** Chargé à la première lecture, via {@link #charger}. */
    private static boolean charge = false;

    // ------------------------------------------------- question

    public static synchronized Revendication de(String ville) {
        assurerCharge();
        return EN_COURS.get(ville);
    }

    /** Toutes les revendications en cours. */
    public static synchronized List<Revendication> toutes() {
        assurerCharge();
        // The list is a copy, so callers cannot change the map through it.
        return new ArrayList<>(EN_COURS.values());
    }

    /**
     * La faction assaillante, si une revendication est <i>ouverte</i> sur cette
     * ville.
     */
    public static synchronized String assaillant(String ville) {
        Revendication r = de(ville);
        // This is null both before the window opens and after it closes, even while a finished
        // claim still waits for aChaqueTour to remove it.
        return r != null && r.ouverte(System.currentTimeMillis()) ? r.banniere() : null;
    }

    /** Si cette faction est, en ce moment, l'assaillante sur cette ville. */
    public static synchronized boolean assiege(String ville, String faction) {
        if (ville == null || faction == null) return false;
        String a = assaillant(ville);
        return a != null && a.equalsIgnoreCase(faction);
    }

    /**
     * Si cette ville peut reprendre ce chunk : une revendication de
     * {@code factionTenante} est ouverte sur elle, et le chunk fait partie des
     * prises.
     */
    public static synchronized boolean peutReprendre(String ville, String factionTenante, long cle) {
        Revendication r = de(ville);
        return r != null && r.ouverte(System.currentTimeMillis())
                && r.banniere().equalsIgnoreCase(factionTenante)
                && r.prises().contains(cle);
    }

    /** Si ces deux factions sont aux prises sur cette ville, dans un sens ou dans l'autre. */
    public static synchronized boolean entreParties(Clan ville, String factionA, String factionB) {
        if (ville == null || factionA == null || factionB == null) return false;
        String assaillant = assaillant(ville.id());
        if (assaillant == null) return false;
        String defense = ville.faction();
        // The defence is the town's faction at the moment of the call, not a value stored in the
        // claim.
        return (assaillant.equalsIgnoreCase(factionA) && defense.equalsIgnoreCase(factionB))
                || (assaillant.equalsIgnoreCase(factionB) && defense.equalsIgnoreCase(factionA));
    }

    // ------------------------------------------------- décision

    /**
     * Déclare une revendication.
     *
     * @return {@code null} si c'est déclaré, sinon la raison du refus.
     */
    public static synchronized String declarer(MinecraftServer serveur, Clan ville, String banniere,
                                               UUID auteur, String nom) {
        assurerCharge();
        // A second claim on the same town is refused, whichever banner makes it.
        if (EN_COURS.containsKey(ville.id())) {
            return "une revendication court déjà sur " + ville.nom();
        }
        if (ville.faction().equalsIgnoreCase(banniere)) {
            return "on ne revendique pas une ville de sa propre bannière — cela s'appelle gouverner";
        }
        if (Confederation.sansRang(ville.faction())) {
            return "une communauté n'est jamais un champ de bataille — elle ne se revendique pas";
        }
        if (Confederation.estCapitale(ville)) {
            return "une capitale ne se revendique pas : elle se conquiert en guerre";
        }
        if (!Renommee.estRevendicable(ville.id(), banniere)) {
            return ville.nom() + " n'a rien fait contre " + banniere
                    + " qui justifie cela — il faut qu'elle soit au moins « "
                    + Renommee.palierRevendication().libelle + " » à vos yeux";
        }

        long maintenant = System.currentTimeMillis();
        // Multiplying by a long literal keeps the product in long. For example, 3 days gives
        // 259,200,000 ms.
        long ouvre = maintenant + AlmeVikRp.Config.REVENDICATION_JOURS.get() * 86_400_000L;
        // For example, a 2-hour window gives 7,200,000 ms after the opening.
        long clot = ouvre + AlmeVikRp.Config.REVENDICATION_FENETRE.get() * 3_600_000L;
        EN_COURS.put(ville.id(), new Revendication(
                ville.id(), banniere, auteur, maintenant, ouvre, clot, 0, List.of(), ville.territoire().size()));
        // The claim is saved before any announcement, so it is kept even if a notification fails.
        sauver();

        int jours = AlmeVikRp.Config.REVENDICATION_JOURS.get();
        annoncer(serveur, ville, banniere + " revendique " + ville.nom()
                + " : dans " + jours + " jours, ses hommes pourront y frapper et y prendre du terrain"
                + " pendant " + AlmeVikRp.Config.REVENDICATION_FENETRE.get() + " heures."
                + " Il leur faut " + AlmeVikRp.Config.REVENDICATION_CHUNKS.get() + " chunk(s)"
                + " pour vous mettre à sac.");
        // On prévient aussi le chef de la faction de la ville, où qu'il soit.
        prevenir(serveur, Confederation.chefDeFaction(ville.faction()), banniere
                + " revendique " + ville.nom() + ", une de tes villes. Elle perdra son sanctuaire dans " + jours + " jours.");
        JournalClan.noter(ville.id(), nom, "revendication", JournalClan.Categorie.TERRITOIRE,
                "revendiquée par " + banniere, 0);
        return null;
    }

    /**
     * Enregistre le passage d'un chunk : prise de l'assaillant, ou reprise par
     * la ville assiégée.
     */
    public static synchronized void noterMouvement(Clan preneur, Clan perdant, long cle) {
        if (preneur == null || perdant == null) return;
        // A take is tested first. de() cannot be null here, because assiege only answers true when
        // a claim exists.
        if (assiege(perdant.id(), preneur.faction())) {
            EN_COURS.put(perdant.id(), de(perdant.id()).avecPrise(cle));
            sauver();
            return;
        }
        // A retake counts only for a chunk already in prises, and only while the window is open.
        if (peutReprendre(preneur.id(), perdant.faction(), cle)) {
            EN_COURS.put(preneur.id(), de(preneur.id()).avecReprise(cle));
            sauver();
        }
    }

    /** Si ce passage de chunk est une reprise par la ville assiégée. */
    public static synchronized boolean estUneReprise(Clan preneur, Clan perdant, long cle) {
        // This only reads the state. Once noterMouvement has recorded the retake, the chunk has
        // left prises and this returns false.
        return preneur != null && perdant != null && peutReprendre(preneur.id(), perdant.faction(), cle);
    }

    // ------------------------------------------------- clôture

    /** À chaque tour d'horloge : on referme les revendications échues. */
    static synchronized void aChaqueTour(MinecraftServer serveur) {
        assurerCharge();
        long maintenant = System.currentTimeMillis();
        // The loop walks a copy because it removes entries from the map as it goes.
        for (Revendication r : new ArrayList<>(EN_COURS.values())) {
            if (!r.finie(maintenant)) continue;
            EN_COURS.remove(r.ville());
            // The claim is removed and saved before the outcome is applied, so a failure during
            // the outcome never replays it. A dissolved town simply loses its claim.
            sauver();
            Clan ville = Clans.de(r.ville());
            if (ville == null) continue; // la ville s'est dissoute dans l'intervalle

            // Taken chunks are returned before the outcome, and the outcome then works on the
            // updated town.
            ville = rendreLesPrises(ville, r);

            // The decision uses the count held at closing, even though those chunks were just
            // handed back.
            if (r.pris() >= r.seuil()) {
                mettreASac(serveur, ville, r);
            } else {
                repousser(serveur, ville, r);
            }
        }
    }

    /**
     * Rend à la ville chaque chunk pris qu'un clan de la bannière assaillante
     * tenait encore à la clôture.
     */
    private static Clan rendreLesPrises(Clan ville, Revendication r) {
        Clan aJour = ville;
        for (long cle : r.prises()) {
            String tenu = Territoire.proprietaire(cle);
            // A chunk no longer owned, or already back with the town, is skipped.
            if (tenu == null || tenu.equalsIgnoreCase(ville.id())) continue;
            Clan tenant = Clans.de(tenu);
            // A chunk now held by a clan of a third faction stays where it is.
            if (tenant == null || !tenant.faction().equalsIgnoreCase(r.banniere())) continue;
            Clans.enregistrer(tenant.avecChunk(cle, false));
            aJour = aJour.avecChunk(cle, true);
            // The town is saved after each chunk so that aJour builds on every chunk returned
            // before it.
            Clans.enregistrer(aJour);
            JournalClan.noter(tenu, "—", "revendication", JournalClan.Categorie.TERRITOIRE,
                    Territoire.lisible(cle) + " rendu à " + ville.nom() + " à la clôture", 0);
        }
        return aJour;
    }

    /**
     * Mise à sac, et non conquête : la ville garde sa bannière. Son trésor part
     * à la capitale de la bannière assaillante, s'il y en a une, et son
     * gouvernement (chef et officiers) est destitué.
     */
    private static void mettreASac(MinecraftServer serveur, Clan ville, Revendication r) {
        String cap = Confederation.capitale(r.banniere());
        Clan preneur = cap == null ? null : Clans.de(cap);
        // If the attacking banner has no capital, the loot is 0 and the treasury stays with the
        // town.
        long butin = preneur == null ? 0 : ville.tresor();

        Clan depouillee = preneur == null ? ville : ville.avecTresor(0);
        // The loop walks a copy of the officers, and each pass builds on the previous result.
        for (UUID o : new ArrayList<>(ville.officiers())) {
            depouillee = depouillee.avecOfficier(o, false);
        }
        // La ville reste, sans chef.
        Clans.enregistrer(depouillee.avecChef(null));

        if (butin > 0 && preneur != null) {
            Clans.enregistrer(preneur.avecTresor(preneur.tresor() + butin));
            JournalClan.noter(cap, "—", "revendication", JournalClan.Categorie.TRESOR,
                    "mise à sac de " + ville.nom(), butin);
        }
        JournalClan.noter(ville.id(), "—", "revendication", JournalClan.Categorie.TERRITOIRE,
                "mise à sac par " + r.banniere() + " — trésor pillé, gouvernement destitué", -butin);

        String issue = ville.nom() + " est mise à sac par " + r.banniere() + " : "
                + butin + " capsules emportées, et le gouvernement destitué."
                + " La ville reste — il lui faut de nouveaux chefs.";
        annoncer(serveur, ville, issue);
        prevenir(serveur, r.auteur(), ville.nom() + " est tombée : " + butin + " capsules pour " + r.banniere()
                + ", et son gouvernement destitué. Elle garde sa bannière.");
    }

    /**
     * La revendication a échoué. La sécession s'ouvre à la ville si elle avait
     * au moins un chunk prenable.
     */
    private static void repousser(MinecraftServer serveur, Clan ville, Revendication r) {
        // Un chunk est prenable s'il n'est couvert par aucune zone.
        long prenables = ville.territoire().stream().filter(cle -> !Zones.quelqueChoseDans(cle)).count();
        // The count uses the territory at closing, after the taken chunks have been returned.
        boolean meritee = prenables > 0;

        if (meritee) Secessions.autoriser(ville.id());
        JournalClan.noter(ville.id(), "—", "revendication", JournalClan.Categorie.TERRITOIRE,
                "revendication de " + r.banniere() + " repoussée" + (meritee ? "" : " — rien n'était prenable"), 0);

        String issue = ville.nom() + " a repoussé " + r.banniere()
                + (meritee ? ". Vous vous êtes défendus seuls : la sécession vous est ouverte — /clan secession."
                           : ". Rien n'était à prendre chez vous : pas de sécession pour autant.");
        annoncer(serveur, ville, issue);
        prevenir(serveur, Confederation.chefDeFaction(ville.faction()),
                ville.nom() + " a repoussé " + r.banniere() + " sans toi." + (meritee ? " Elle peut maintenant faire sécession." : ""));
    }

    // ------------------------------------------------- annonces

    /** Notifie tous les membres de la ville, et l'affiche en chat à ceux qui sont connectés. */
    private static void annoncer(MinecraftServer serveur, Clan ville, String texte) {
        // Without a server, nothing is sent.
        if (serveur == null) return;
        for (UUID u : ville.tousLesMembres()) {
            Notifications.a(serveur, u, Notifications.Genre.GUERRE, texte);
            // Offline members get only the notification.
            ServerPlayer j = serveur.getPlayerList().getPlayer(u);
            if (j != null) j.sendSystemMessage(Component.literal(texte).withStyle(ChatFormatting.RED));
        }
    }

    /** Notifie un seul joueur. */
    private static void prevenir(MinecraftServer serveur, UUID qui, String texte) {
        if (serveur == null || qui == null) return;
        Notifications.a(serveur, qui, Notifications.Genre.GUERRE, texte);
    }

    // ------------------------------------------------- persistance

    public static final String FICHIER = "revendications.json";

    private static void assurerCharge() { if (!charge) charger(); }

    public static synchronized void charger() {
        EN_COURS.clear();
        // The flag is set before reading, so a failed read is not retried on every call. charger()
        // can still be called directly to reload, and it empties the map first.
        charge = true;
        JsonObject racine = Fichiers.lire(FICHIER);
        for (Map.Entry<String, JsonElement> e : racine.entrySet()) {
            try {
                JsonObject o = e.getValue().getAsJsonObject();
                EN_COURS.put(e.getKey(), new Revendication(
                        e.getKey(),
                        o.get("banniere").getAsString(),
                        UUID.fromString(o.get("auteur").getAsString()),
                        o.get("declaree_le").getAsLong(),
                        o.get("ouvre_le").getAsLong(),
                        o.get("clot_le").getAsLong(),
                        o.has("pris") ? o.get("pris").getAsInt() : 0,
                        lirePrises(o),
                        // 0 = taille inconnue : le seuil retombe sur le réglage.
                        o.has("taille") ? o.get("taille").getAsInt() : 0));
            } catch (RuntimeException ignore) {
                // Une entrée lue à moitié ne doit pas emporter les autres.
            }
        }
    }

    private static List<Long> lirePrises(JsonObject o) {
        List<Long> p = new ArrayList<>();
        if (o.has("prises") && o.get("prises").isJsonArray()) {
            // A single non-numeric element throws and drops the whole entry through the caller's
            // catch.
            for (JsonElement e : o.getAsJsonArray("prises")) p.add(e.getAsLong());
        }
        return List.copyOf(p);
    }

    private static synchronized void sauver() {
        JsonObject racine = new JsonObject();
        // The whole map is rewritten each time. The town field is not written, because the key
        // carries it.
        EN_COURS.forEach((ville, r) -> {
            JsonObject o = new JsonObject();
            o.addProperty("banniere", r.banniere());
            o.addProperty("auteur", r.auteur().toString());
            o.addProperty("declaree_le", r.declareeLe());
            o.addProperty("ouvre_le", r.ouvreLe());
            o.addProperty("clot_le", r.clotLe());
            o.addProperty("pris", r.pris());
            JsonArray prises = new JsonArray();
            r.prises().forEach(prises::add);
            o.add("prises", prises);
            o.addProperty("taille", r.taille());
            racine.add(ville, o);
        });
        Fichiers.ecrire(FICHIER, racine);
    }

    /** Suit le changement d'id d'une ville. Cf. {@link Secessions#renommer}. */
    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        Revendication r = EN_COURS.remove(ancien);
        if (r != null) {
            // The town field is rebuilt under the new key so that it keeps matching the key.
            EN_COURS.put(nouveau, new Revendication(nouveau, r.banniere(), r.auteur(),
                    r.declareeLe(), r.ouvreLe(), r.clotLe(), r.pris(), r.prises(), r.taille()));
            sauver();
        }
    }

    /** La ville est dissoute : sa revendication disparaît avec elle. */
    public static synchronized void dissoudre(String ville) {
        assurerCharge();
        // The file is written only if a claim was actually removed.
        if (EN_COURS.remove(ville) != null) sauver();
    }
}
