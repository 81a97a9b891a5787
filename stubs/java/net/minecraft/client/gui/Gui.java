// Stand-in de net.minecraft.client.gui.Gui (Minecraft 1.21.1) : l'interface en jeu, ici réduite au chat.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

public class Gui {

    private final ChatComponent chat = new ChatComponent();

    public ChatComponent getChat() { return chat; }
}
