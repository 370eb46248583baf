/*
 * Immutable record of experience points per job name, encoded with a codec where a missing field
 * decodes to an empty map.
 */
package fr.almevik.rp;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * L'expérience acquise dans chaque métier d'un personnage.
 */
public record Competences(Map<String, Integer> experience) {

    public static final Competences VIDE = new Competences(Map.of());

    public static final Codec<Competences> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.INT)
                    .optionalFieldOf("experience", Map.of()).forGetter(Competences::experience)
    ).apply(i, Competences::new));

    /**
     * An unknown job yields 0.
     */
    public int experience(String metier) {
        return experience.getOrDefault(metier, 0);
    }

    /**
     * Returns a new record and leaves this one unchanged. For example, {mine=5} plus ("mine", 3)
     * gives mine=8. A negative gain subtracts.
     */
    public Competences avecExperience(String metier, int gagne) {
        Map<String, Integer> total = new LinkedHashMap<>(experience);
        total.merge(metier, gagne, Integer::sum);
        return new Competences(Map.copyOf(total));
    }
}
