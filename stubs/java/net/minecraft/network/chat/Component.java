// Stand-in de net.minecraft.network.chat.Component (Minecraft 1.21.1) : texte littéral ou traduit, stylé, avec enfants.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends FormattedText {

    Style getStyle();

    static MutableComponent literal(String text) {
        return MutableComponent.create(() -> text);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent empty() {
        return literal("");
    }
}
