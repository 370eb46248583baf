// Stand-in for Minecraft's Component: a chat text, whose getString() gives the plain text.
package net.minecraft.network.chat;

public interface Component {

    static MutableComponent literal(String texte) { return new MutableComponent(texte); }

    static MutableComponent empty() { return new MutableComponent(""); }

    /** The plain text, with the siblings' text appended. */
    String getString();

    Style getStyle();

    java.util.List<Component> getSiblings();

    MutableComponent copy();
}
