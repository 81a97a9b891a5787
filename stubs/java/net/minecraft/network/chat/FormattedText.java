// Stand-in de net.minecraft.network.chat.FormattedText (Minecraft 1.21.1) : texte mesurable et lisible.
package net.minecraft.network.chat;

public interface FormattedText {

    String getString();
}
