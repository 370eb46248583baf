package fr.almevik.rp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * Le territoire des clans : quels chunks appartiennent à qui.
 *
 * On tient à part une table chunk→clan, reconstruite quand les clans
 * changent, pour répondre vite sans parcourir les clans à chaque question.
 *
 * Un chunk est identifié par sa clé (X, Z) en un long. Toute revendication
 * est vérifiée avant d'être payée.
 */
public final class Territoire {

    /** Les chunks qui se touchent par un CÔTÉ — pas les diagonales. */
    private static final int[][] COTES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private Territoire() {}

    /** Le pourquoi d'un refus, assez clair pour être lu tel quel. */
    public static final class Refus extends Exception {
        public Refus(String message) { super(message); }
    }

    /** Partagé sans verrou : chaque reconstruction remplace la table d'un coup, on ne la modifie jamais. */
    private static volatile Map<Long, String> index = Map.of();

    /** L'id du clan qui tient ce chunk, ou {@code null} si le chunk est libre. */
    public static String proprietaire(long cle) {
        return index.get(cle);
    }

    public static String proprietaire(ChunkPos pos) {
        return proprietaire(pos.toLong());
    }

    /**
     * Reconstruit la table à partir des clans. Si deux clans revendiquent le
     * même chunk, le premier rencontré le garde.
     */
    public static void reindexer(Map<String, Clan> clans) {
        Map<Long, String> neuf = new HashMap<>();
        for (Clan clan : clans.values()) {
            for (Long l : clan.territoire()) {
                long cle = l;
                // When two clans claim the same chunk, the winner depends on the iteration order
                // of the map passed in.
                String deja = neuf.putIfAbsent(cle, clan.id());
                if (deja != null) {
                    AlmeVikRp.LOG.warn("chunk {} revendique par {} ET {} — {} conserve",
                            new ChunkPos(cle), deja, clan.id(), deja);
                }
            }
        }
        // The table is published in a single volatile write. Readers see either the whole old
        // table or the whole new one.
        index = Map.copyOf(neuf);
        // Les champs suivent la même reconstruction.
        Agriculture.synchroniser(clans);
    }

    /**
     * Est-ce que le chunk touche le territoire déjà tenu ? Vrai si le clan n'a rien du tout : on fait toujours son premier pas.
     */
    public static boolean contigu(Clan clan, ChunkPos pos) {
        // An empty territory makes any chunk contiguous, however far away it is.
        if (clan.territoire().isEmpty()) return true;
        for (int[] c : COTES) {
            // For chunk (5,7), this checks (6,7), (4,7), (5,8) and (5,6).
            if (clan.territoire().contains(new ChunkPos(pos.x + c[0], pos.z + c[1]).toLong())) return true;
        }
        return false;
    }

    /**
     * Combien ça coûte de prendre ce chunk-là — exactement ce que la
     * revendication prélèvera. Un chunk tenu par un autre clan coûte le prix
     * de conquête ; sinon, le prix de {@link #cout}.
     */
    public static int coutDe(Clan clan, int membresActifs, long cle) {
        String tenu = proprietaire(cle);
        // The clan's own chunk falls through to the normal price. verifier refuses it anyway.
        if (tenu != null && !tenu.equals(clan.id())) {
            return AlmeVikRp.Config.COUT_CONQUETE.get();
        }
        return cout(clan, membresActifs);
    }

    /**
     * Le prix suit ce qu'on possède déjà : au-delà de ce que les membres
     * actifs peuvent tenir, chaque chunk en plus fait monter le prix.
     */
    public static int cout(Clan clan, int membresActifs) {
        int base = AlmeVikRp.Config.COUT_CHUNK.get();
        double facteur = AlmeVikRp.Config.COUT_CROISSANCE.get();
        int quota = AlmeVikRp.Config.CHUNKS_PAR_MEMBRE.get();
        // Les champs ne comptent pas dans le territoire constructible.
        int constructibles = clan.territoire().size() - Agriculture.nombreDeChamps(clan);
        // Here is a worked example. With base 100, factor 0.25, quota 4, 3 active members and 15
        // buildable chunks, the overshoot is 3, so the price is 100 × 1.75 = 175. The price is
        // computed from the chunks already held, before the new one is added.
        int depassement = Math.max(0, constructibles - membresActifs * quota);
        return (int) Math.round(base * (1.0 + depassement * facteur));
    }

    /** Débite le joueur — ou refuse s'il n'a pas assez de capsules. */
    private static void payer(ServerPlayer joueur, int montant) throws Refus {
        if (!Capsules.retirer(joueur, montant, Capsules.Raison.TERRITOIRE)) {
            // The count is read after the failed withdrawal.
            throw new Refus("il faut " + montant + " capsules, tu en as " + Capsules.compter(joueur));
        }
    }

    /**
     * Vérifie le chunk où se tient le joueur, le fait payer, et rend la clé du chunk.
     */
    public static long revendiquer(ServerPlayer joueur, Clan clan, int membresActifs) throws Refus {
        // Every check runs before payment, so a refusal never charges anything.
        long cle = verifier(joueur, clan);
        payer(joueur, coutDe(clan, membresActifs, cle));
        return cle;
    }

    /**
     * Vérifie le chunk où se tient le joueur, SANS rien prélever.
     */
    public static long revendiquerSansPayer(ServerPlayer joueur, Clan clan) throws Refus {
        return verifier(joueur, clan);
    }

    /**
     * Revendique un chunk désigné par sa clé — pas forcément celui où l'on se
     * tient. Les mêmes vérifications que {@link #verifier}, le même coût.
     *
     * @param parLeTresor si vrai, rien n'est prélevé sur le joueur ; sinon il
     *                    paie de ses capsules
     */
    public static long revendiquerCle(ServerPlayer joueur, Clan clan, long cle, boolean parLeTresor)
            throws Refus {
        long v = verifier(joueur, clan, cle);
        // Here the active members are counted on the spot, whereas revendiquer receives them from
        // the caller.
        if (!parLeTresor) payer(joueur, coutDe(clan, Clans.membresActifs(clan), cle));
        return v;
    }

    /** Les vérifications communes — droit, place libre, contiguïté, plafond — sur le chunk sous les pieds. */
    private static long verifier(ServerPlayer joueur, Clan clan) throws Refus {
        return verifier(joueur, clan, joueur.chunkPosition().toLong());
    }

    /** Idem, mais sur un chunk désigné plutôt que sous les pieds. */
    private static long verifier(ServerPlayer joueur, Clan clan, long cleVisee) throws Refus {
        UUID id = joueur.getUUID();
        // peutAdmettre serves as the chief-or-officer gate for claims.
        if (!clan.peutAdmettre(id)) {
            throw new Refus("seuls le chef et les officiers revendiquent du territoire");
        }
        ChunkPos pos = new ChunkPos(cleVisee);
        long cle = cleVisee;
        String tenu = proprietaire(cle);
        if (tenu != null) {
            // Le chunk est déjà pris : il ne se gagne qu'en défi, en guerre,
            // ou par la voie de la revendication (assaut ou reprise).
            if (tenu.equals(clan.id())) throw new Refus("ce chunk est deja a vous");
            boolean defi = Confederation.enGuerre(clan.id(), tenu);
            boolean guerre = Guerres.clansEnGuerre(clan.id(), tenu);
            Clan tenantDuChunk = Clans.de(tenu);
            boolean assaut = Revendications.assiege(tenu, clan.faction());
            boolean reprise = tenantDuChunk != null
                    && Revendications.peutReprendre(clan.id(), tenantDuChunk.faction(), cle);
            boolean revendication = assaut || reprise;
            if (!defi && !guerre && !revendication) {
                throw new Refus("ce chunk appartient a " + tenu);
            }
            // Un assaut ne prend pas le dernier chunk d'un clan.
            if (assaut && tenantDuChunk != null && tenantDuChunk.territoire().size() <= 1) {
                throw new Refus("c'est le dernier chunk de " + tenantDuChunk.nom()
                        + " — une revendication pille, elle ne raye pas une ville");
            }
            // En guerre, on ne prend un chunk que si la conquête est permise.
            if (guerre && !Guerres.conquetePermise()) {
                throw new Refus("cette guerre n'est pas une guerre de conquete — les deux camps ne l'ont pas voulu. Pillez, ne prenez pas");
            }
            // La capitale d'une faction ne se prend pas, sauf en reprise.
            Clan vise = Clans.de(tenu);
            if (vise != null && Confederation.estCapitale(vise) && !reprise) {
                throw new Refus("c'est la capitale de " + vise.faction()
                        + " — on ne la prend pas");
            }
            // Même en guerre, on ne touche pas à un chunk qui contient une parcelle ou une concession.
            if (Zones.quelqueChoseDans(cle)) {
                throw new Refus("ce chunk contient une parcelle ou une concession — meme en guerre, on n'y touche pas");
            }
            // Changer un chunk de main n'agrandit rien : pas de plafond ici.
            return cle;
        } else if (Zones.quelqueChoseDans(cle)) {
            throw new Refus("ce chunk contient une parcelle ou une concession — la terre deja occupee n'est pas a prendre");
        } else if (!contigu(clan, pos)) {
            throw new Refus("ce chunk ne touche pas votre territoire — il faut s'etendre de proche en proche");
        }
        // Le plafond s'applique à la CROISSANCE, pas à la prise d'une terre déjà tenue.
        int plafond = AlmeVikRp.Config.CHUNKS_MAX.get();
        // A ceiling of 0 or less disables the limit. The check uses the current size, so with a
        // ceiling of 20, a clan holding 19 may take one more.
        if (plafond > 0 && clan.territoire().size() >= plafond) {
            throw new Refus("votre clan tient deja " + plafond + " chunks, le maximum autorise");
        }
        return cle;
    }

    /** La clé du chunk où l'on se tient. */
    public static long chunkDe(ServerPlayer joueur) {
        return joueur.chunkPosition().toLong();
    }

    /** Le chunk en clair, pour les messages. */
    public static String lisible(long cle) {
        ChunkPos p = new ChunkPos(cle);
        // For example, chunk (2, -1) covers blocks 32,-16 to 47,-1.
        return "chunk " + p.x + ", " + p.z + " (blocs " + p.getMinBlockX() + "," + p.getMinBlockZ()
                + " a " + p.getMaxBlockX() + "," + p.getMaxBlockZ() + ")";
    }
}
