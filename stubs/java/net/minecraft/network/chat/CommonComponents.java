// Stand-in de net.minecraft.network.chat.CommonComponents (Minecraft 1.21.1) : composants d'interface courants.
package net.minecraft.network.chat;

public final class CommonComponents {

    public static final Component GUI_DONE = Component.translatable("gui.done");

    private CommonComponents() {}
}
