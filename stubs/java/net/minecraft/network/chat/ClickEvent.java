// Stand-in de net.minecraft.network.chat.ClickEvent (Minecraft 1.21.1) : action au clic sur un texte du chat.
package net.minecraft.network.chat;

/**
 * Only SUGGEST_COMMAND here; Minecraft also has RUN_COMMAND, OPEN_URL and more.
 */
public record ClickEvent(Action action, String value) {

    public enum Action {
        SUGGEST_COMMAND
    }
}
