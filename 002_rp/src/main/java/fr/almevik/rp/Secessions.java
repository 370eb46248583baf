package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * La sécession : une ville quitte sa bannière pour devenir indépendante.
 *
 * <p>Elle y a droit si elle a repoussé seule une revendication, ou si sa
 * bannière l'a abandonnée ({@link Renommee#abandonnee}). Partir coûte de la
 * Renommée envers l'ancienne bannière.</p>
 */
public final class Secessions {
    private Secessions() {}

    // ------------------------------------------------- mémoire

    public static final String FICHIER = "secessions.json";

    /** Les villes qui ont gagné le droit de partir en repoussant une revendication. */
    private static final Set<String> MERITEES = new LinkedHashSet<>();

    /**
     * Pourquoi cette ville ne peut pas faire sécession, ou {@code null} si elle
     * le peut.
     */
    public static synchronized String refusDePartir(Clan ville) {
        assurerCharge();

        // Sans capitale, il n'y a rien dont se détacher.
        String cap = Confederation.capitale(ville.faction());
        if (cap == null) return ville.faction() + " n'a pas de capitale : il n'y a rien dont se détacher";
        // A town that is its banner's own capital can never secede.
        if (cap.equals(ville.id())) return "une capitale ne fait pas sécession d'elle-même";

        // On ne change pas de drapeau pendant une revendication.
        if (Revendications.de(ville.id()) != null) {
            return "une revendication court sur " + ville.nom()
                    + " — on ne change pas de drapeau au milieu d'un siège";
        }

        // Le droit gagné, puis l'abandon par la bannière.
        if (MERITEES.contains(ville.id())) return null;
        if (Renommee.abandonnee(ville)) return null;

        long derive = Renommee.joursDeDerive(ville);
        int delai = AlmeVikRp.Config.ABANDON_JOURS.get();
        if (derive >= 0) {
            // For example, a 14-day delay with 10 days of drift gives "4 jour(s)".
            return "il reste " + (delai - derive) + " jour(s) à " + ville.faction()
                    + " pour redresser la relation — la sécession ne s'ouvrira qu'après";
        }
        return "on ne quitte pas une bannière qui tient ses villes. Il faut soit qu'elle vous laisse tomber, soit que vous repoussiez seuls une revendication";
    }

    /**
     * Fait sécession. Retourne le nouvel id, ou {@code null} si {@link
     * #refusDePartir} refuse ou si l'annexion échoue.
     */
    public static synchronized String faire(MinecraftServer serveur, Clan ville, String nom) {
        // The refusal is checked again here, so callers cannot skip it.
        if (refusDePartir(ville) != null) return null;
        String ancienne = ville.faction();

        // La ville passe à la faction indépendante, sous sa forme canonique si elle existe.
        String libre = AlmeVikRp.Config.canonique("Indépendant");
        if (libre == null) libre = "Indépendant";
        // Annexation can change the town's id. Everything after this line uses the returned id.
        String neuf = Clans.annexer(ville.id(), libre, ville.chef());
        if (neuf == null) return null;
        // Vous gardez tout : annexer ne garde que le chef, la ville reprend ses gens.
        Clans.enregistrer(ville.renommee(neuf));

        // annexer moved the right to the new id: it is removed there, so it is used up by this secession.
        MERITEES.remove(neuf);
        sauver();

        // Le départ coûte de la Renommée envers l'ancienne bannière.
        int perte = AlmeVikRp.Config.RENOMMEE_CHUNK_PRIS.get() * 3;
        // The loss is applied under the new id, against the former banner.
        Renommee.ajuster(neuf, ancienne, -perte);

        JournalClan.noter(neuf, nom, "sécession", JournalClan.Categorie.TERRITOIRE,
                "sécession : " + ville.nom() + " quitte " + ancienne, 0);

        if (serveur != null) {
            // The members come from the snapshot taken before annexation.
            for (UUID u : ville.tousLesMembres()) {
                Notifications.a(serveur, u, Notifications.Genre.CLAN,
                        ville.nom() + " a quitté " + ancienne + " : vous êtes une communauté libre.");
            }
            // Le chef de l'ancienne faction.
            Notifications.a(serveur, Confederation.chefDeFaction(ancienne), Notifications.Genre.CLAN,
                    ville.nom() + " a fait sécession. " + ancienne + " la perd.");
        }
        return neuf;
    }

    /** La ville a repoussé seule une revendication : elle gagne le droit de partir. */
    public static synchronized void autoriser(String ville) {
        assurerCharge();
        if (MERITEES.add(ville)) sauver();
    }

    // ------------------------------------------------- persistance

    private static void assurerCharge() { if (!charge) charger(); }

    private static boolean charge = false;

    public static synchronized void charger() {
        MERITEES.clear();
        // The flag is set before reading, so a failed read is not retried on every call.
        charge = true;
        JsonObject racine = Fichiers.lire(FICHIER);
        if (racine.has("meritees") && racine.get("meritees").isJsonArray()) {
            for (JsonElement e : racine.getAsJsonArray("meritees")) {
                // A malformed entry is skipped on its own, without dropping the others.
                try { MERITEES.add(e.getAsString()); } catch (RuntimeException ignore) {}
            }
        }
    }

    private static synchronized void sauver() {
        JsonObject racine = new JsonObject();
        JsonArray a = new JsonArray();
        MERITEES.forEach(a::add);
        racine.add("meritees", a);
        Fichiers.ecrire(FICHIER, racine);
    }

    /** Suit le changement d'id d'une ville. */
    public static synchronized void renommer(String ancien, String nouveau) {
        assurerCharge();
        // A rewrite happens only if the old id held the right.
        if (MERITEES.remove(ancien)) {
            MERITEES.add(nouveau);
            sauver();
        }
    }

    /** La ville est dissoute : son droit de partir disparaît avec elle. */
    public static synchronized void dissoudre(String ville) {
        assurerCharge();
        if (MERITEES.remove(ville)) sauver();
    }
}
