// Stand-in de net.minecraft.network.chat.Style (Minecraft 1.21.1) : style immuable d'un composant.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

public final class Style {

    public static final Style EMPTY = new Style(null, false, false, null, null, null);

    private final Integer color;
    private final boolean italic;
    private final boolean underlined;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final ResourceLocation font;

    private Style(Integer color, boolean italic, boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent, ResourceLocation font) {
        this.color = color;
        this.italic = italic;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.font = font;
    }

    public Style withColor(ChatFormatting format) {
        return new Style(format.getColor(), italic, underlined, clickEvent, hoverEvent, font);
    }

    public Style withUnderlined(boolean underlined) {
        return new Style(color, italic, underlined, clickEvent, hoverEvent, font);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, italic, underlined, clickEvent, hoverEvent, font);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(color, italic, underlined, clickEvent, hoverEvent, font);
    }

    public Style withFont(ResourceLocation font) {
        return new Style(color, italic, underlined, clickEvent, hoverEvent, font);
    }

    /** Applique couleurs et styles dans l'ordre, comme MC. */
    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        for (ChatFormatting format : formats) {
            // Only ITALIC is kept as a flag; any other format goes to withColor, whereas Minecraft
            // also applies bold, underline and reset.
            style = format == ChatFormatting.ITALIC
                    ? new Style(style.color, true, style.underlined, style.clickEvent, style.hoverEvent, style.font)
                    : style.withColor(format);
        }
        return style;
    }

    @Override public String toString() {
        return "Style{color=" + (color == null ? "null" : String.format("#%06X", color)) + ", italic=" + italic
                + ", underlined=" + underlined + ", clickEvent=" + clickEvent + ", hoverEvent=" + hoverEvent + ", font=" + font + "}";
    }
}
