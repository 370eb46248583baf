package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Les réglages qu'on peut changer depuis le site, sans toucher au serveur.
 *
 * Flux :
 *   le catalogue (reglages.json) décrit chaque réglage du SPEC, publié au démarrage et après chaque changement ;
 *   le dépôt (reglages-actions.json) apporte les changements demandés, lus régulièrement, vérifiés contre les bornes
 *   du SPEC, appliqués puis enregistrés dans le .toml.
 */
@EventBusSubscriber(modid = "almevik")
public final class Reglages {
    public static final String CATALOGUE = "reglages.json";
    public static final String DEPOT = "reglages-actions.json";

    /**
     * 5 seconds is 20 × 5 = 100 ticks at the standard 20 ticks per second.
     */
    private static final int PERIODE = 5; // secondes entre deux lectures du dépôt

    private static int ticks = 0;

    private Reglages() {
    }

    // --- sortir : on parcourt le SPEC et on publie ---

    /** Le catalogue se publie à chaque démarrage. */
    @SubscribeEvent
    public static void auDemarrage(ServerStartedEvent event) {
        publier();
    }

    @SubscribeEvent
    public static void aChaqueTick(ServerTickEvent.Post event) {
        if (++ticks < 20 * PERIODE) return;
        ticks = 0;
        consommer(event.getServer());
    }

    /**
     * Le catalogue : un objet par réglage, lu dans le SPEC lui-même.
     *
     * La section et les bornes viennent du modèle, donc ajouter une valeur dans Config la fait apparaître ici sans qu'on
     * y touche. Le commentaire de chaque réglage est repris tel quel.
     */
    public static synchronized void publier() {
        JsonObject racine = new JsonObject();
        JsonArray liste = new JsonArray();
        // Reading with f.get(null) means only static fields of Config are read. The type test on
        // the declared type also takes subtypes of ConfigValue.
        for (Field f : AlmeVikRp.Config.class.getDeclaredFields()) {
            if (!ModConfigSpec.ConfigValue.class.isAssignableFrom(f.getType())) continue;
            try {
                f.setAccessible(true);
                Object brut = f.get(null);
                if (brut instanceof ModConfigSpec.ConfigValue<?> v) liste.add(decrire(f.getName(), v));
            } catch (ReflectiveOperationException | RuntimeException e) {
                AlmeVikRp.LOG.warn("reglage {} illisible : {}", f.getName(), e.toString());
            }
        }
        racine.add("reglages", liste);
        racine.addProperty("publie_le", System.currentTimeMillis());
        Fichiers.ecrire(CATALOGUE, racine);
    }

    /**
     * A quoi sert ce reglage dans l'economie de la ville.
     *
     * On classe chaque cle a la main plutot que de deviner a partir de la section :
     * l'ecran regroupe ainsi par ce qu'un clan subit, prelevement, entretien, bornes,
     * et pas par un decoupage technique. Null si le reglage ne pese sur rien de
     * palpable, et il restera dans son groupe technique.
     */
    private static String roleEconomique(String cle) {
        // Keys must match the full dotted path exactly. A setting not listed here gets no role and
        // is grouped only by its section.
        return switch (cle) {
            case "karma.gain_vol",
                    "capsules.prime_decouverte", "capsules.prime_palier", "votes.recompense", "votes.prime",
                    "votes.palier_prime", "clans.indemnite_max", "banque.indemnite",
                    "marchands.quota_faction", "marchands.quota_faction_max", "marchands.quota_itinerant",
                    "marchands.periode_minutes", "marchands.quotas", "marchands.bourse_plancher",
                    "travaux.reputation_par_capsules" -> "creation";
            case "capitale.taxe_defaut", "capitale.taxe_max", "clans.appartenance_max", "clans.impot_max",
                    "villes.entretien_par_chunk", "villes.entretien_couverture", "villes.dime_indolore",
                    "banque.loyer_base", "banque.loyer_pourcent_semaine", "eglise.taxe_defaut", "eglise.taxe_max",
                    "lois.amende_max", "lois.majoration_pourcent_jour", "lois.majoration_max_pourcent",
                    "lois.part_max_pourcent", "douane.prix_max", "eglise.prix_base", "commerce.marge",
                    "zones.concession_taxe_jour" -> "prelevement";
            case "eglise.prix_pretre", "douane.garde_prix", "banque.ville_prix_banquier",
                    "confederation.cout_fondation", "confederation.cout_conquete",
                    "territoire.cout_base", "territoire.cout_croissance",
                    "zones.concession_prix_bloc" -> "institutions";
            case "eglise.frais_par_jour", "eglise.dette_max", "douane.gage", "douane.dette_max",
                    "banque.dette_max", "banque.ville_frais_par_jour", "banque.ville_dette_max",
                    "zones.dette_max", "zones.arriere_max_jours" -> "entretien";
            case "capsules.perte_mort_pourcent", "capsules.perte_mort_max",
                    "banque.bourse_plafond",
                    "douane.karma_minimum_plafond", "lois.amende_max_plafond",
                    "territoire.chunks_max", "zones.cote_min", "zones.cote_max" -> "bornes";
            case "banque.taux_pret", "banque.part_interets_defaut", "banque.part_interets_max",
                    "banque.interet_part_deposants", "banque.pret_neutre_defaut",
                    "banque.defaut_jours_avant_perte", "banque.compte_dormant_jours",
                    "banque.compte_dormant_preavis", "banque.virement_frais_pourcent",
                    "banque.virement_part_faction", "banque.sieges", "banque.mandat_jours" -> "credit";
            default -> null;
        };
    }

    private static JsonObject decrire(String champ, ModConfigSpec.ConfigValue<?> v) {
        JsonObject o = new JsonObject();
        // The path is joined with dots: a path of ["banque", "taux_pret"] gives the key
        // "banque.taux_pret" and the section "banque".
        String chemin = String.join(".", v.getPath());
        o.addProperty("cle", chemin);
        o.addProperty("champ", champ);
        o.addProperty("section", v.getPath().isEmpty() ? "" : v.getPath().get(0));
        String role = roleEconomique(chemin);
        if (role != null) o.addProperty("role_economique", role);
        ModConfigSpec.ValueSpec spec = v.getSpec();
        o.addProperty("commentaire", spec.getComment() == null ? "" : spec.getComment());

        Object valeur = v.get();
        // The type is taken from the current value, not the default. Integer and Long both become
        // "entier". Enums and strings fall through to "texte".
        o.addProperty("type", type(valeur));
        poser(o, "valeur", valeur);
        poser(o, "defaut", spec.getDefault());
        try {
            // When a setting has no range, min and max are left out of the catalogue.
            ModConfigSpec.Range<?> r = spec.getRange();
            if (r != null) {
                poser(o, "min", r.getMin());
                poser(o, "max", r.getMax());
            }
        } catch (RuntimeException ignore) {
            // Bornes illisibles : on publie le réglage sans elles.
        }
        return o;
    }

    private static String type(Object valeur) {
        if (valeur instanceof Boolean) return "bool";
        if (valeur instanceof Integer || valeur instanceof Long) return "entier";
        if (valeur instanceof Double || valeur instanceof Float) return "decimal";
        if (valeur instanceof List) return "liste";
        return "texte";
    }

    private static void poser(JsonObject o, String cle, Object valeur) {
        if (valeur instanceof Boolean b) o.addProperty(cle, b);
        else if (valeur instanceof Number n) o.addProperty(cle, n);
        else if (valeur instanceof List<?> l) {
            JsonArray a = new JsonArray();
            // List elements are written as strings, matching how convertir reads lists back.
            for (Object e : l) a.add(String.valueOf(e));
            o.add(cle, a);
        } else if (valeur != null) o.addProperty(cle, String.valueOf(valeur));
    }

    // --- rentrer : l'action voyage vers le .toml, qui fait foi ---

    public static synchronized void consommer(MinecraftServer serveur) {
        JsonObject depot = Fichiers.prendre(DEPOT);
        JsonElement liste = depot.get("reglages");
        // A missing, non-array or empty list means nothing is applied and nothing is saved or
        // republished.
        if (liste == null || !liste.isJsonArray() || liste.getAsJsonArray().isEmpty()) return;

        int faits = 0;
        for (JsonElement e : liste.getAsJsonArray()) {
            if (!e.isJsonObject()) continue;
            JsonObject a = e.getAsJsonObject();
            String cle = a.has("cle") && a.get("cle").isJsonPrimitive() ? a.get("cle").getAsString() : "";
            // A missing author is logged as "?".
            String auteur = a.has("auteur") && a.get("auteur").isJsonPrimitive() ? a.get("auteur").getAsString() : "?";

            ModConfigSpec.ConfigValue<?> v = parCle(cle);
            if (v == null) {
                AlmeVikRp.LOG.warn("réglage inconnu refusé : {}", cle);
                continue;
            }
            Object valeur;
            try {
                // The received value is converted to the type of the current value. A conversion
                // failure skips only this entry.
                valeur = convertir(a.get("valeur"), v.get());
            } catch (RuntimeException ex) {
                AlmeVikRp.LOG.warn("réglage {} : valeur illisible ({})", cle, ex.toString());
                continue;
            }
            // On demande sa borne au SPEC : le site ne connaît pas les bornes.
            if (!v.getSpec().test(valeur)) {
                AlmeVikRp.LOG.warn("réglage {} refusé : {} hors bornes", cle, valeur);
                continue;
            }
            Object avant = v.get();
            try {
                // Le joker ? interdit set() : on passe par le type brut.
                //noinspection unchecked
                ((ModConfigSpec.ConfigValue) v).set(valeur);
                faits++;
                AlmeVikRp.LOG.info("réglage {} : {} -> {} (par {})", cle, avant, valeur, auteur);
            } catch (RuntimeException ex) {
                AlmeVikRp.LOG.warn("réglage {} : impossible ({})", cle, ex.toString());
            }
        }
        // The file is saved once per batch, and only if at least one setting changed.
        if (faits > 0) {
            // save() écrit les nouvelles valeurs dans le .toml.
            AlmeVikRp.Config.SPEC.save();
            // Le catalogue repart avec les valeurs neuves.
            publier();
            AlmeVikRp.LOG.info("{} réglage(s) appliqué(s) depuis le site", faits);
        }
    }

    /**
     * Fields are scanned on every call, and the first field whose dotted path equals the key wins.
     */
    private static ModConfigSpec.ConfigValue<?> parCle(String cle) {
        for (Field f : AlmeVikRp.Config.class.getDeclaredFields()) {
            if (!ModConfigSpec.ConfigValue.class.isAssignableFrom(f.getType())) continue;
            try {
                f.setAccessible(true);
                Object brut = f.get(null);
                if (!(brut instanceof ModConfigSpec.ConfigValue<?> v)) continue;
                if (String.join(".", v.getPath()).equals(cle)) return v;
            } catch (ReflectiveOperationException | RuntimeException ignore) {
                // Un champ illisible n'est pas un réglage qu'on peut régler : on l'ignore, les autres comptent encore.
            }
        }
        return null;
    }

    /**
     * On convertit vers le type actuel du réglage. Les listes arrivent en tableau JSON et repartent en liste de textes
     * non vides.
     */
    private static Object convertir(JsonElement recu, Object modele) {
        // A missing value throws. consommer catches this, logs it and skips the entry.
        if (recu == null) throw new IllegalArgumentException("valeur absente");
        if (modele instanceof Boolean) return recu.getAsBoolean();
        if (modele instanceof Integer) return recu.getAsInt();
        if (modele instanceof Long) return recu.getAsLong();
        if (modele instanceof Double) return recu.getAsDouble();
        if (modele instanceof List) {
            List<String> sortie = new ArrayList<>();
            // A non-array value throws here. Entries are trimmed and blanks dropped, so [" a ",
            // "", "b"] becomes ["a", "b"].
            for (JsonElement e : recu.getAsJsonArray()) {
                String t = e.getAsString().trim();
                if (!t.isEmpty()) sortie.add(t);
            }
            return sortie;
        }
        // Any other current type is set from the JSON value read as a string.
        return recu.getAsString();
    }
}
