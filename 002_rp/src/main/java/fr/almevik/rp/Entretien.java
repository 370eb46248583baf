package fr.almevik.rp;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * L'entretien quotidien du territoire des clans.
 *
 *   facture = max(0, territoire − membres actifs × couverture − chunks exemptés)
 *
 *   - l'argent vient de la caisse du clan ; ce qui manque devient un arriéré.
 *   - un territoire que personne ne visite plus est libéré après un préavis.
 *   - les prêts de la banque restés en défaut trop longtemps passent en perte.
 */
@EventBusSubscriber(modid = "almevik")
public final class Entretien {


    private static final int PERIODE = 60;

    private static int ticks = 0;

    @SubscribeEvent
    public static void aChaqueTick(ServerTickEvent.Post event) {
        // 1,200 ticks is one minute at the server's normal 20 ticks per second, so the date is
        // checked once a minute.
        if (++ticks < 1_200) return;
        ticks = 0;
        // Le signal est le jour civil : tous les passages quotidiens tombent sur la même date.
        long aujourdHui = Economie.aujourdHui();
        long precedent = dernierJour();
        // Does not run if the day has not moved on, including when the civil clock goes backwards.
        if (aujourdHui <= precedent) return;
        // On note le jour AVANT de le faire : une exception dans la percée ne doit pas
        // refaire la facture au prochain tour.
        noterLeJour(aujourdHui);

        Banque.faireCourirLesInterets();
        // Runs before percevoir, so a clan whose territory is freed today is billed on its emptied
        // territory, with its maintenance arrears already cleared.
        libererLesVillesMortes(event.getServer());
        percevoir(event.getServer());
        constaterLesDefauts(event.getServer());
        Comptes.balayerDormants(event.getServer());
        Amendes.majorer(event.getServer());
        Lois.balayerPerimes(event.getServer());
        Douanes.percevoirLesGages(event.getServer());
        MarchandsDeBande.percevoirLesFrais(event.getServer());
        Verrous.facturerLesBandes(event.getServer());
        Dime.percevoir(event.getServer());
        Renommee.aChaqueJour(event.getServer());
        // Les recherches sont purgées ici, une fois par jour, avec les autres ménages.
        Recherches.purger(System.currentTimeMillis());
    }

    /**
     * Passe en perte les prêts de la banque restés en défaut au-delà du délai, puis prévient
     * les exposés du financement, les administrateurs et le clan débiteur.
     */
    static synchronized void constaterLesDefauts(MinecraftServer serveur) {
        int delai = AlmeVikRp.Config.DEFAUT_JOURS_AVANT_PERTE.get();
        for (Prets.Pret p : Prets.tous()) {
            if (!"Banque".equalsIgnoreCase(p.creancier())) continue;
            if (!Prets.enDefaut(p)) continue;
            // Write-off starts at 7 days without a payment plus the configured delay. Example: a
            // delay of 14 means 21 days.
            if (Prets.joursSansVersement(p) < 7L + delai) continue;

            // Relevés avant de passer le prêt en perte.
            Set<UUID> exposes = Financements.exposes(p.id());
            long du = Prets.passerEnPerte(p.id());
            String detail = Financements.perdre(p.id(), du);
            String qui = nomDuDebiteur(p);
            // Those exposed are only told when the financing reported a loss. The administrators
            // are told in every case.
            if (detail != null) {
                for (UUID u : exposes)
                    Notifications.a(serveur, u,
                            Notifications.Genre.ARGENT,
                            "Le prêt de la banque à " + qui + " est passé en perte : " + du
                                    + " capsules que plus personne ne rembourse. Ta part de la réserve "
                                    + "a été ponctionnée — c'est ce que coûte un crédit mal accordé. "
                                    + "Le conseil qui l'a voté se représente aux prochaines élections.");
            }

            for (UUID admin : Conseil.administrateurs().keySet()) {
                Notifications.a(serveur, admin,
                        Notifications.Genre.ARGENT,
                        "Prêt à " + qui + " passé en perte : " + du + " capsules. "
                                + (detail == null ? "" : detail));
            }

            // A player who owes money gets no clan message.
            if (p.debiteurEstJoueur()) continue;
            Clan c = Clans.de(p.debiteur());
            if (c == null) continue;
            prevenir(serveur, c,
                    "La banque a renoncé à se faire rembourser : " + du + " capsules passées en perte. "
                            + "La dette est effacée, la réputation non — plus personne n'a de raison "
                            + "de vous prêter.");
        }
    }

    /** Le nom lisible du débiteur, joueur comme clan. */
    private static String nomDuDebiteur(Prets.Pret p) {
        if (p.debiteurEstJoueur()) return p.debiteur();
        Clan c = Clans.de(p.debiteur());
        if (c != null) return c.nom();
        String brut = p.debiteur();
        // Keeps whatever follows the first colon, for example "x:Nom" gives "Nom". Without a colon
        // the raw identifier is shown.
        int deuxPoints = brut.indexOf(':');
        return deuxPoints < 0 ? brut : brut.substring(deuxPoints + 1);
    }

    /* --- le calcul --- */

    /** La facture du prochain passage, en capsules. Zéro si le contrat est désactivé. */
    public static long du(Clan clan) {
        int cout = AlmeVikRp.Config.ENTRETIEN_PAR_CHUNK.get();
        int couverture = AlmeVikRp.Config.ENTRETIEN_COUVERTURE.get();
        // A cost of zero or less switches off the whole contract, farmland charge included.
        if (cout <= 0 || clan == null) return 0;
        int exemptes = Confederation.estCapitale(clan)
                ? AlmeVikRp.Config.CAPITALE_CHUNKS.get()
                : 0;
        return Agriculture.entretien(
                clan.territoire().size(),
                Agriculture.nombreDeChamps(clan),
                Clans.membresActifs(clan),
                couverture,
                exemptes,
                cout,
                AlmeVikRp.Config.AGRI_ENTRETIEN_PAR_CHUNK.get());
    }

    /**
     * Le nombre de chunks facturés : ceux qui dépassent la couverture des membres actifs
     * et les chunks exemptés. Jamais négatif.
     */
    public static int factures(int chunks, int actifs, int couverture, int exemptes) {
        // Coverage is floored at 1, so each active member always frees at least one chunk, and
        // negative exemptions count as zero. Example: 20 chunks, 3 active members, coverage 4 and
        // 5 exempt gives 17 free and 3 billed.
        int gratuits = actifs * Math.max(1, couverture) + Math.max(0, exemptes);
        return Math.max(0, chunks - gratuits);
    }

    /* --- la quittance --- */

    /**
     * Prélève la facture de chaque clan sur sa caisse. Ce qui ne peut pas être payé
     * devient l'arriéré d'entretien du clan.
     */
    static synchronized void percevoir(MinecraftServer serveur) {
        for (Clan clan : Clans.tous()) {
            long du = du(clan);
            long ancien = arriere(clan);
            if (du <= 0 && ancien <= 0) continue;

            // La facture du jour et l'arriéré d'hier partent ensemble.

            long aPayer = du + ancien;
            // Pays whatever the treasury can cover. The remainder replaces the old arrears, which
            // are already counted in aPayer. Example: due 50, arrears 30, treasury 60 gives 60
            // paid and 20 owed.
            long paye = Math.min(aPayer, clan.tresor());
            long impaye = aPayer - paye;
            Clan apres = clan.avecTresor(clan.tresor() - paye)
                    .avecArriere(ENTRETIEN, impaye);
            Clans.enregistrer(apres);

            // Nothing was paid, no new bill and the arrears have not moved, so the clan gets no
            // journal entry and no repeated warning.
            if (paye <= 0 && impaye == ancien && du <= 0) continue;
            JournalClan.noter(clan.id(), "—", "entretien",
                    JournalClan.Categorie.TRESOR,
                    impaye > 0 ? "entretien : " + paye + " payé, " + impaye + " dû"
                            : ancien > 0 ? "entretien du territoire, arriéré soldé"
                            : "entretien du territoire",
                    -paye);

            if (impaye > 0) {
                prevenir(serveur, clan,
                        "L'entretien de " + clan.nom() + " n'est plus couvert : " + impaye + " capsules "
                                + "dues. Il faut du monde, ou moins de terrain.");
            }
        }
    }

    /* ================================================================== */
    /*  La déchéance : le terrain revient quand personne n'y vient         */
    /* ================================================================== */

    /** Le dernier jour traité et les préavis en cours. */
    private static final String FICHIER = "entretien.json";

    /**
     * -1 means the file has not been read yet. dernierJour() then reloads it.
     */
    private static long    dernierJour = -1;

    /** Recharge le dernier jour et les préavis ; les entrées illisibles sont ignorées. */
    private static synchronized void relire() {
        JsonObject o = Fichiers.lire(FICHIER);
        // A missing key gives 0, so the first pass runs on any positive day.
        dernierJour = o.has("dernier_jour") ? o.get("dernier_jour").getAsLong() : 0L;
        PREAVIS.clear();
        if (o.has("preavis") && o.get("preavis").isJsonObject()) {
            for (var e : o.getAsJsonObject("preavis").entrySet()) {
                // An unreadable entry is skipped on its own without losing the others.
                try { PREAVIS.put(e.getKey(), e.getValue().getAsLong()); } catch (RuntimeException ignore) {}
            }
        }
    }

    private static synchronized long dernierJour() {
        if (dernierJour < 0) relire();
        return dernierJour;
    }

    /** Le jour noté AVANT le passage : une exception dans la percée ne refait pas la facture. */
    private static synchronized void noterLeJour(long jour) {
        dernierJour = jour;
        sauver();
    }

    private static synchronized void sauver() {
        JsonObject o = new JsonObject();
        o.addProperty("dernier_jour", dernierJour);
        JsonObject p = new JsonObject();
        PREAVIS.forEach(p::addProperty);
        o.add("preavis", p);
        Fichiers.ecrire(FICHIER, o);
    }

    /** Moment (en millisecondes) où chaque clan a reçu son préavis, par identifiant de clan. */
    private static final Map<String, Long> PREAVIS = new LinkedHashMap<>();

    /**
     * Libère le territoire des clans que personne n'a visités depuis trop longtemps,
     * après un préavis. Le clan et sa caisse restent.
     */
    static synchronized void libererLesVillesMortes(MinecraftServer serveur) {
        int delai = AlmeVikRp.Config.JOURS_INACTIF.get();
        if (delai <= 0) return; // période 0 : plus de péremption
        // Loads the notices from the file if that has not happened yet, so that PREAVIS is filled
        // before it is read or rewritten.
        dernierJour();
        // The notice lasts a quarter of the delay, rounded down, and at least one day. Example:
        // delay 30 gives 7, so the notice goes out from day 23.
        long preavis = Math.max(1, delai / 4);
        long maintenant = System.currentTimeMillis();

        boolean bouge = false;
        for (Clan clan : Clans.tous()) {
            // A clan with no territory or no members has nothing to free and no one to warn.
            if (clan.territoire().isEmpty() || clan.tousLesMembres().isEmpty()) continue;
            // Whole days since the last visit, rounded down.
            long jours = (maintenant - clan.dernierePresence()) / 86_400_000L;

            // Quelqu'un est venu : tout est annulé, le préavis compris.
            if (jours < delai - preavis) {
                // The file only needs rewriting if a notice was actually withdrawn.
                bouge |= PREAVIS.remove(clan.id()) != null;
                continue;
            }

            Long depose = PREAVIS.get(clan.id());
            if (depose == null) {
                PREAVIS.put(clan.id(), maintenant);
                bouge = true;
                prevenirDuPreavis(serveur, clan, preavis);
                continue;
            }

            long depuisLePreavis = (maintenant - depose) / 86_400_000L;
            // Both conditions are needed. The notice period is counted from when the notice was
            // sent, so the release can come after the delay itself.
            if (!clan.perime(delai) || depuisLePreavis < preavis) continue;

            PREAVIS.remove(clan.id());
            bouge = true;
            liberer(serveur, clan, jours);
        }
        // Writes the file only when a notice has been added or removed.
        if (bouge) sauver();
    }

    private static void liberer(MinecraftServer serveur, Clan clan, long jours) {
        int chunks = clan.territoire().size();
        // Without territory there is nothing left to maintain, so the arrears go too.
        Clan apres = clan.sansTerritoire()
                .avecArriere(ENTRETIEN, 0); // l'arriéré d'entretien est effacé

        Clans.enregistrer(apres);
        // The check uses the record from before the release, which still has its territory.
        if (Confederation.estCapitale(clan)) {
            Confederation.sansCapitale(clan.faction());
        }

        JournalClan.noter(clan.id(), "—", "entretien",
                JournalClan.Categorie.TERRITOIRE,
                "territoire libéré : " + jours + " jours sans personne, " + chunks + " chunk(s) rendus", 0);

        for (UUID u : clan.tousLesMembres()) {
            Notifications.a(serveur, u,
                    Notifications.Genre.CLAN,
                    clan.nom() + " n'a vu personne pendant " + jours + " jours : "
                            + "ses " + chunks + " chunk(s) sont redevenus libres. "
                            + "Le clan, sa caisse et vos constructions sont intacts — "
                            + "il faut revendiquer à nouveau.");
        }
        AlmeVikRp.LOG.info("territoire libéré : {} ({} chunks, {} jours)", clan.id(), chunks, jours);
    }

    /** Un quart de la date limite d'avance, pour que personne ne soit pris de court. */
    private static void prevenirDuPreavis(MinecraftServer serveur, Clan clan,
                                          long reste) {
        for (UUID u : clan.tousLesMembres()) {
            Notifications.a(serveur, u,
                    Notifications.Genre.CLAN,
                    clan.nom() + " n'a vu personne depuis longtemps : dans " + reste + " jour(s), "
                            + "ses " + clan.territoire().size() + " chunk(s) redeviendront libres. "
                            + "Une seule connexion remet le compteur à zéro.");
        }
    }


    /** La clé de l'arriéré d'entretien parmi les arriérés du clan. */
    public static final UUID ENTRETIEN = new UUID(0, 0);

    /** L'arriéré d'entretien du clan ; zéro s'il n'est pas en retard. */
    public static long arriere(Clan clan) {
        Long v = clan.arrieres().get(ENTRETIEN);
        return v == null ? 0 : v;
    }

    private static void prevenir(MinecraftServer serveur, Clan clan, String texte) {
        for (UUID u : clan.tousLesMembres()) {
            Notifications.a(serveur, u,
                    Notifications.Genre.ARGENT, texte);
        }
    }
}
