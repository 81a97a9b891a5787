// Stand-in de net.minecraft.network.chat.contents.TranslatableContents (Minecraft 1.21.1) : clé de traduction + arguments.
package net.minecraft.network.chat.contents;

import java.util.IllegalFormatException;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;

public class TranslatableContents implements ComponentContents {

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }

    /** Texte des fichiers de langue (sinon le repli, sinon la clé), arguments %s / %1$s insérés. */
    @Override public String resolve() {
        String pattern = fallback != null ? Language.getInstance().getOrDefault(key, fallback) : Language.getInstance().getOrDefault(key);
        Object[] texts = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Arguments are flattened to plain strings here, so their styles are lost; the game
            // keeps component arguments as styled parts.
            texts[i] = args[i] instanceof FormattedText text ? text.getString() : String.valueOf(args[i]);
        }
        try {
            return String.format(pattern, texts);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    @Override public String toString() { return "translation{key='" + key + "'}"; }
}
