package fr.almevik.rp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Verrou facultatif : un joueur n'est autorisé que depuis une adresse IP
 * approuvée.
 *
 * - Activé par la config (FILTRE_IP).
 * - Approbations lues dans acces.json :
 *   {
 *     "uuid-du-joueur": { "ips": ["203.0.113.7"] }
 *   }
 * - Adresse jamais approuvée : enregistrée dans ips-en-attente.json
 *   (pseudo, adresses, date) en attendant une approbation.
 */
public final class ControleAcces {

    private ControleAcces() {}

    public enum Verdict { AUTORISE, ADRESSE_INCONNUE, DESACTIVE }

    /** Extrait l'adresse IP brute, sans le port ni le slash initial. */
    public static String adresse(ServerPlayer joueur) {
        String brut = joueur.getIpAddress();
        if (brut == null) return "";
        // The raw form is "/host:port". The leading slash goes, and a bracketed IPv6 keeps its
        // brackets but loses the port after ']'. A single colon is taken as an IPv4 port. Several
        // colons without brackets mean a bare IPv6, which stays whole.
        String s = brut.startsWith("/") ? brut.substring(1) : brut;
        int crochet = s.lastIndexOf(']');
        if (crochet >= 0) {
            s = s.substring(0, crochet + 1);
        } else {
            int deuxPoints = s.lastIndexOf(':');
            if (deuxPoints > 0 && s.indexOf(':') == deuxPoints) s = s.substring(0, deuxPoints);
        }
        return s;
    }

    /** Verdict d'accès pour ce joueur (DESACTIVE si le filtre est coupé). */
    public static Verdict verifier(ServerPlayer joueur) {
        if (!AlmeVikRp.Config.FILTRE_IP.get()) return Verdict.DESACTIVE;
        String ip = adresse(joueur);
        UUID uuid = joueur.getUUID();
        JsonObject acces = Fichiers.lire("acces.json");
        JsonElement entree = acces.get(uuid.toString());
        if (entree != null && entree.isJsonObject()) {
            JsonElement ips = entree.getAsJsonObject().get("ips");
            if (ips != null && ips.isJsonArray()) {
                for (JsonElement e : ips.getAsJsonArray()) {
                    // The match is on exact text, so approved entries must be written in the form
                    // adresse() returns.
                    if (e.isJsonPrimitive() && ip.equals(e.getAsString())) return Verdict.AUTORISE;
                }
            }
        }
        // Every refused check records the address before answering.
        signaler(joueur, ip);
        return Verdict.ADRESSE_INCONNUE;
    }

    /** Ajoute l'IP au fichier "en attente" pour validation admin. */
    private static void signaler(ServerPlayer joueur, String ip) {
        JsonObject attente = Fichiers.lire("ips-en-attente.json");
        String cle = joueur.getUUID().toString();
        JsonObject entree = attente.has(cle) && attente.get(cle).isJsonObject()
                ? attente.getAsJsonObject(cle) : new JsonObject();
        JsonArray ips = entree.has("ips") && entree.get("ips").isJsonArray()
                ? entree.getAsJsonArray("ips") : new JsonArray();
        // Dédupliquer
        for (JsonElement e : ips) {
            // An address already pending returns here, so the file, pseudo and vue_le are not
            // rewritten.
            if (e.isJsonPrimitive() && ip.equals(e.getAsString())) return;
        }
        ips.add(ip);
        entree.addProperty("pseudo", joueur.getGameProfile().getName());
        entree.add("ips", ips);
        entree.addProperty("vue_le", System.currentTimeMillis());
        attente.add(cle, entree);
        Fichiers.ecrire("ips-en-attente.json", attente);
        AlmeVikRp.LOG.info("Adresse inconnue pour {} : {} — mise en attente d'approbation",
                joueur.getGameProfile().getName(), ip);
    }
}
