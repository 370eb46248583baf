// Stand-in for NeoForge's AttachmentType: a kind of data attached to entities, with its default, its codec and
// whether it survives death. The per-entity storage lives on Entity.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

public final class AttachmentType<T> {
    private final Supplier<T> defaut;
    private final Codec<T> codec;
    private final boolean copieALaMort;

    private AttachmentType(Builder<T> b) {
        defaut = b.defaut;
        codec = b.codec;
        copieALaMort = b.copieALaMort;
    }

    public static <T> Builder<T> builder(Supplier<T> defaut) { return new Builder<>(defaut); }

    /** A fresh default value, for an entity that has none yet. */
    public T defaultValue() { return defaut.get(); }

    /** True if the value is carried over to the respawned player. */
    public boolean copyOnDeath() { return copieALaMort; }

    public static final class Builder<T> {
        private final Supplier<T> defaut;
        private Codec<T> codec;
        private boolean copieALaMort;

        private Builder(Supplier<T> defaut) { this.defaut = defaut; }

        public Builder<T> serialize(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> copyOnDeath() {
            copieALaMort = true;
            return this;
        }

        public AttachmentType<T> build() { return new AttachmentType<>(this); }
    }
}
