// Stand-in de net.minecraft.ChatFormatting (Minecraft 1.21.1) : codes de couleur et de style du texte.
package net.minecraft;

public enum ChatFormatting {
    /**
     * This enum has fewer codes than Minecraft's, so ordinals differ.
     */
    DARK_GRAY('8', 0x555555),
    GRAY('7', 0xAAAAAA),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    YELLOW('e', 0xFFFF55),
    GOLD('6', 0xFFAA00),
    WHITE('f', 0xFFFFFF),
    ITALIC('o', null);

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    public Integer getColor() { return color; }

    @Override public String toString() { return "\u00a7" + code; }
}
