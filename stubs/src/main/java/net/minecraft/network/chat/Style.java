// Stand-in for Minecraft's Style: colour, formats and the click and hover events of a text.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public final class Style {

    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class), null, null);

    private final ChatFormatting color;
    private final Set<ChatFormatting> formats;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, Set<ChatFormatting> formats, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.formats = formats;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public Style withColor(ChatFormatting color) { return new Style(color, formats, clickEvent, hoverEvent); }

    public Style withUnderlined(boolean oui) { return avec(ChatFormatting.UNDERLINE, oui); }

    public Style withBold(boolean oui) { return avec(ChatFormatting.BOLD, oui); }

    public Style withClickEvent(ClickEvent e) { return new Style(color, formats, e, hoverEvent); }

    public Style withHoverEvent(HoverEvent e) { return new Style(color, formats, clickEvent, e); }

    /** A colour replaces the colour; a format is added. */
    public Style applyFormat(ChatFormatting f) {
        return f.ordinal() < ChatFormatting.BOLD.ordinal() ? withColor(f) : avec(f, true);
    }

    /**
     * Turning a format off removes it, so false equals unset here; Minecraft keeps an explicit
     * false, which differs from unset and overrides an inherited true.
     */
    private Style avec(ChatFormatting f, boolean oui) {
        Set<ChatFormatting> s = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        if (oui) s.add(f); else s.remove(f);
        return new Style(color, s, clickEvent, hoverEvent);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && color == s.color && formats.equals(s.formats)
                && java.util.Objects.equals(clickEvent, s.clickEvent) && java.util.Objects.equals(hoverEvent, s.hoverEvent);
    }

    @Override public int hashCode() { return java.util.Objects.hash(color, formats, clickEvent, hoverEvent); }

    /**
     * A ChatFormatting here; Minecraft's getColor returns a TextColor.
     */
    public ChatFormatting getColor() { return color; }

    public boolean isUnderlined() { return formats.contains(ChatFormatting.UNDERLINE); }

    public ClickEvent getClickEvent() { return clickEvent; }

    public HoverEvent getHoverEvent() { return hoverEvent; }
}
