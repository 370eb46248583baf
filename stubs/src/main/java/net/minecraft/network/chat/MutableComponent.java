// Stand-in for Minecraft's MutableComponent: a literal text with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {

    private final String texte;
    private final List<Component> enfants = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(String texte) { this.texte = texte; }

    public MutableComponent append(Component c) {
        enfants.add(c);
        return this;
    }

    public MutableComponent append(String texte) { return append(Component.literal(texte)); }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) style = style.applyFormat(f);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> modif) {
        style = modif.apply(style);
        return this;
    }

    /**
     * Replaces the whole style, unlike Minecraft, whose withStyle(Style) merges the given style
     * over the current one.
     */
    public MutableComponent withStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent setStyle(Style style) { return withStyle(style); }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(texte).withStyle(style);
        c.enfants.addAll(enfants);
        return c;
    }

    @Override public Style getStyle() { return style; }

    @Override public List<Component> getSiblings() { return enfants; }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(texte);
        for (Component c : enfants) sb.append(c.getString());
        return sb.toString();
    }

    /**
     * Plain text here; Minecraft's toString shows contents, siblings and style.
     */
    @Override public String toString() { return getString(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && texte.equals(c.texte) && style.equals(c.style) && enfants.equals(c.enfants);
    }

    @Override public int hashCode() { return java.util.Objects.hash(texte, style, enfants); }
}
