/*
 * Holds a player's roleplay sheet as an immutable record, with a codec that reads and writes each
 * field under an optional key with a default, so partial data still decodes. Each avec… method
 * returns a new copy with one field replaced, and existe() treats a sheet as present only when its
 * name is non-blank, which makes VIDE read as absent.
 */
package fr.almevik.rp;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * La fiche RP d'un joueur.
 *
 * {@code reputations} : {faction → score}.
 */
public record Identite(
        String nom,
        int age,
        String origine,
        String histoire,
        String faction,
        Map<String, Integer> reputations,
        boolean specialAttribue,
        long creeLe,
        int karma
) {

    /** Sentinelle retournée quand un joueur n'a pas (encore) de fiche. */
    public static final Identite VIDE = new Identite("", 0, "", "", "", Map.of(), false, 0L, 0);

    /**
     * Every key is optional with a default equal to VIDE's value, so an empty object decodes to
     * the same values as VIDE.
     */
    public static final Codec<Identite> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("nom", "").forGetter(Identite::nom),
            Codec.INT.optionalFieldOf("age", 0).forGetter(Identite::age),
            Codec.STRING.optionalFieldOf("origine", "").forGetter(Identite::origine),
            Codec.STRING.optionalFieldOf("histoire", "").forGetter(Identite::histoire),
            Codec.STRING.optionalFieldOf("faction", "").forGetter(Identite::faction),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("reputations", Map.of())
                    .forGetter(Identite::reputations),
            Codec.BOOL.optionalFieldOf("special_attribue", false).forGetter(Identite::specialAttribue),
            Codec.LONG.optionalFieldOf("cree_le", 0L).forGetter(Identite::creeLe),
            Codec.INT.optionalFieldOf("karma", 0).forGetter(Identite::karma)
    ).apply(i, Identite::new));

    public boolean existe() {
        // A name made only of spaces counts as no sheet.
        return !nom.isBlank();
    }

    public Identite avecKarma(int v) {
        return new Identite(nom, age, origine, histoire, faction,
                reputations, specialAttribue, creeLe, v);
    }

    public int reputation(String faction) {
        // A faction with no entry scores 0; the key lookup is case-sensitive.
        return reputations.getOrDefault(faction, 0);
    }

    public Identite avecNom(String v) {
        // The creation time is stamped only on the first naming, when creeLe is still 0; a later
        // rename keeps the original date.
        return new Identite(v, age, origine, histoire, faction, reputations, specialAttribue, creeLe == 0 ? System.currentTimeMillis() : creeLe, karma);
    }

    public Identite avecAge(int v) {
        return new Identite(nom, v, origine, histoire, faction, reputations, specialAttribue, creeLe, karma);
    }

    public Identite avecOrigine(String v) {
        return new Identite(nom, age, v, histoire, faction, reputations, specialAttribue, creeLe, karma);
    }

    public Identite avecHistoire(String v) {
        return new Identite(nom, age, origine, v, faction, reputations, specialAttribue, creeLe, karma);
    }

    public Identite avecFaction(String v) {
        return new Identite(nom, age, origine, histoire, v, reputations, specialAttribue, creeLe, karma);
    }

    public Identite avecSpecialAttribue(boolean v) {
        return new Identite(nom, age, origine, histoire, faction, reputations, v, creeLe, karma);
    }

    public Identite avecCreeLe(long v) {
        return new Identite(nom, age, origine, histoire, faction, reputations, specialAttribue, v, karma);
    }

    public Identite avecReputation(String faction, int valeur) {
        // The map is copied first because the record's own map may be immutable, for example the
        // Map.of() of VIDE.
        Map<String, Integer> copie = new HashMap<>(reputations);
        copie.put(faction, valeur);
        // The parameter named faction shadows the field, so this.faction keeps the sheet's own
        // faction while the parameter only serves as the reputation key.
        return new Identite(nom, age, origine, histoire, this.faction,
                Collections.unmodifiableMap(copie), specialAttribue, creeLe, karma);
    }
}
