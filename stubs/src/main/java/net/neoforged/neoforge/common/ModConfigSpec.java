// Stand-in for NeoForge's ModConfigSpec: a mod's settings, each with its path, default, range, comment and set
// value. The host loads it at server start from a TOML file (written back whole, as NeoForge does); save() writes it.
package net.neoforged.neoforge.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec {
    private static final Gson TOML = new GsonBuilder().disableHtmlEscaping().create();

    private final List<ConfigValue<?>> valeurs;
    private Path fichier;
    private boolean charge;

    private ModConfigSpec(List<ConfigValue<?>> valeurs) {
        this.valeurs = valeurs;
        valeurs.forEach(v -> v.proprio = this);
    }

    /** Host side: loads the settings in memory, all at their defaults. */
    public void charger() { charger(null); }

    /**
     * Host side: loads the settings from the TOML file (a missing or invalid value takes its default), then
     * writes the file back whole. Until then get() throws.
     */
    public synchronized void charger(Path fichier) {
        this.fichier = fichier;
        valeurs.forEach(v -> v.valeur = null);
        charge = true;
        if (fichier != null && Files.exists(fichier)) lire(fichier);
        save();
    }

    private void lire(Path fichier) {
        Map<String, ConfigValue<?>> parCle = new LinkedHashMap<>();
        valeurs.forEach(v -> parCle.put(String.join(".", v.chemin), v));
        String table = "";
        try {
            for (String ligne : Files.readAllLines(fichier)) {
                ligne = ligne.trim();
                if (ligne.startsWith("[")) table = ligne.substring(1, ligne.indexOf(']')).trim() + ".";
                int egal = ligne.indexOf('=');
                // A value must sit on its key's line: a TOML array spread over several lines fails
                // to parse here and keeps its default, though TOML and NeoForge's reader accept
                // it.
                if (ligne.startsWith("#") || egal < 0) continue;
                ConfigValue<?> v = parCle.get(table + ligne.substring(0, egal).trim());
                if (v == null) continue;
                try {
                    Object lu = convertir(JsonParser.parseString(ligne.substring(egal + 1).trim()), v.getDefault());
                    if (v.spec.test(lu)) v.valeur = lu;
                } catch (RuntimeException illisible) {
                    // La valeur garde son défaut, comme NeoForge corrige un réglage invalide.
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Object convertir(JsonElement e, Object modele) {
        if (modele instanceof Boolean) return e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : null;
        // Gson's getAsInt truncates, so 1.5 gives 1 and 4294967301 gives 5, which may then pass
        // the range test; a TOML reader sees a float and a long there.
        if (modele instanceof Integer) return e.getAsInt();
        if (modele instanceof Double) return e.getAsDouble();
        if (modele instanceof List) {
            List<String> l = new ArrayList<>();
            e.getAsJsonArray().forEach(x -> l.add(x.getAsString()));
            return l;
        }
        return e.getAsString();
    }

    /** Writes every setting to the TOML file, section by section, with its comment. */
    public synchronized void save() {
        if (fichier == null || !charge) return;
        Map<String, StringBuilder> sections = new LinkedHashMap<>();
        for (ConfigValue<?> v : valeurs) {
            StringBuilder s = sections.computeIfAbsent(String.join(".", v.chemin.subList(0, v.chemin.size() - 1)),
                    k -> new StringBuilder());
            if (v.spec.getComment() != null) v.spec.getComment().lines().forEach(l -> s.append("\t#").append(l).append('\n'));
            if (v.spec.getRange() != null) s.append("\t#Range: ").append(v.spec.getRange()).append('\n');
            s.append('\t').append(v.chemin.get(v.chemin.size() - 1)).append(" = ").append(TOML.toJson(v.get())).append("\n\n");
        }
        StringBuilder toml = new StringBuilder();
        sections.forEach((nom, s) -> toml.append(nom.isEmpty() ? "" : "[" + nom + "]\n").append(s));
        try {
            if (fichier.getParent() != null) Files.createDirectories(fichier.getParent());
            Files.writeString(fichier, toml);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One setting. */
    public static class ConfigValue<T> {
        private final List<String> chemin;
        private final ValueSpec spec;
        private ModConfigSpec proprio;
        private Object valeur;

        ConfigValue(String chemin, ValueSpec spec) {
            this.chemin = List.of(chemin.split("\\."));
            this.spec = spec;
        }

        public List<String> getPath() { return chemin; }

        public ValueSpec getSpec() { return spec; }

        @SuppressWarnings("unchecked")
        public T getDefault() { return (T) spec.getDefault(); }

        /** The set value, or the default; NeoForge refuses to read a config that is not loaded yet. */
        @SuppressWarnings("unchecked")
        public T get() {
            if (proprio == null || !proprio.charge)
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", chemin));
            return valeur != null ? (T) valeur : getDefault();
        }

        public void set(T v) {
            get();
            valeur = v;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String chemin, ValueSpec spec) { super(chemin, spec); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String chemin, ValueSpec spec) { super(chemin, spec); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String chemin, ValueSpec spec) { super(chemin, spec); }
    }

    /** What a setting accepts: its comment, default, range, and the test a new value must pass. */
    public static class ValueSpec {
        private final String commentaire;
        private final Object defaut;
        private final Range<?> bornes;
        private final Predicate<Object> test;

        ValueSpec(String commentaire, Object defaut, Range<?> bornes, Predicate<Object> test) {
            this.commentaire = commentaire;
            this.defaut = defaut;
            this.bornes = bornes;
            this.test = test;
        }

        public String getComment() { return commentaire; }

        public Object getDefault() { return defaut; }

        public Range<?> getRange() { return bornes; }

        public boolean test(Object valeur) { return test.test(valeur); }
    }

    public static class Range<V extends Comparable<? super V>> {
        private final Class<V> classe;
        private final V min, max;

        Range(Class<V> classe, V min, V max) {
            this.classe = classe;
            this.min = min;
            this.max = max;
        }

        public V getMin() { return min; }

        public V getMax() { return max; }

        public boolean test(Object o) {
            return classe.isInstance(o) && min.compareTo(classe.cast(o)) <= 0 && max.compareTo(classe.cast(o)) >= 0;
        }

        @Override
        public String toString() { return min + " ~ " + max; }
    }

    public static class Builder {
        private final List<ConfigValue<?>> valeurs = new ArrayList<>();
        private String commentaire;

        /** The comment of the next setting defined, one argument per line. */
        public Builder comment(String... lignes) {
            commentaire = String.join("\n", lignes);
            return this;
        }

        private <V extends ConfigValue<?>> V ajouter(V v) {
            valeurs.add(v);
            commentaire = null;
            return v;
        }

        private ValueSpec spec(Object defaut, Range<?> bornes, Predicate<Object> test) {
            return new ValueSpec(commentaire, defaut, bornes, test);
        }

        public <T> ConfigValue<T> define(String chemin, T defaut) {
            return ajouter(new ConfigValue<>(chemin, spec(defaut, null, o -> defaut.getClass().isInstance(o))));
        }

        public BooleanValue define(String chemin, boolean defaut) {
            return ajouter(new BooleanValue(chemin, spec(defaut, null, o -> o instanceof Boolean)));
        }

        public IntValue defineInRange(String chemin, int defaut, int min, int max) {
            Range<Integer> r = new Range<>(Integer.class, min, max);
            return ajouter(new IntValue(chemin, spec(defaut, r, r::test)));
        }

        public DoubleValue defineInRange(String chemin, double defaut, double min, double max) {
            Range<Double> r = new Range<>(Double.class, min, max);
            return ajouter(new DoubleValue(chemin, spec(defaut, r, r::test)));
        }

        /** A list whose every element passes the test; it may be empty. */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String chemin, List<? extends T> defaut,
                Supplier<T> nouvelElement, Predicate<Object> test) {
            // The new-element supplier is ignored; NeoForge keeps it for adding an element to the
            // list from its config screen.
            return ajouter(new ConfigValue<>(chemin, spec(defaut, null, o -> o instanceof List<?> l && l.stream().allMatch(test))));
        }

        public ModConfigSpec build() { return new ModConfigSpec(List.copyOf(valeurs)); }
    }
}
