// Stand-in de net.minecraft.client.gui.Font (Minecraft 1.21.1) : mesure du texte selon une table de largeurs
// par caractère (avance de la police par défaut, espacement compris) ; lignes de 9 px.
package net.minecraft.client.gui;

import net.minecraft.network.chat.FormattedText;

public class Font {

    public final int lineHeight = 9;

    public int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++; // code de formatage § : sans largeur
                continue;
            }
            width += advance(c);
        }
        return width;
    }

    public int width(FormattedText text) {
        // Styles are dropped here; Minecraft adds one pixel per bold character.
        return width(text.getString());
    }

    // Largeurs de la police par défaut de MC ; symboles hors latin (police unifont) : 9 px.
    private static int advance(char c) {
        if ("!',.:;i|".indexOf(c) >= 0) return 2;
        if ("`l".indexOf(c) >= 0) return 3;
        if (" It[]".indexOf(c) >= 0) return 4;
        if ("\"()*<>fk{}".indexOf(c) >= 0) return 5;
        if ("@~".indexOf(c) >= 0) return 7;
        return c < 0x0250 ? 6 : 9;
    }
}
