// Stand-in de net.minecraft.network.chat.HoverEvent (Minecraft 1.21.1) : info-bulle au survol d'un texte du chat.
package net.minecraft.network.chat;

/**
 * Lacks the game's value-based equals, so two events with the same action and value compare by
 * identity here.
 */
public final class HoverEvent {

    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    @Override public String toString() { return "HoverEvent{action=" + action + ", value='" + value + "'}"; }

    public static final class Action<T> {

        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");

        private final String name;

        private Action(String name) { this.name = name; }

        @Override public String toString() { return "<action " + name + ">"; }
    }
}
