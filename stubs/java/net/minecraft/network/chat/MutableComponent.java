// Stand-in de net.minecraft.network.chat.MutableComponent (Minecraft 1.21.1) : composant modifiable (style, enfants).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {

    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    public static MutableComponent create(ComponentContents contents) {
        return new MutableComponent(contents);
    }

    @Override public Style getStyle() { return style; }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> modifier) {
        return withStyle(modifier.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return withStyle(style.applyFormats(formats));
    }

    /** Texte du contenu puis celui des enfants, sans les styles. */
    @Override public String getString() {
        StringBuilder text = new StringBuilder(contents.resolve());
        for (Component sibling : siblings) text.append(sibling.getString());
        return text.toString();
    }

    /**
     * Gives the plain text, unlike the game, whose toString shows the contents, siblings and style
     * for debugging.
     */
    @Override public String toString() { return getString(); }
}
