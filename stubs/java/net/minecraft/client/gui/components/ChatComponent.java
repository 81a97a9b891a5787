// Stand-in de net.minecraft.client.gui.components.ChatComponent (Minecraft 1.21.1) : le chat, écrit sur la sortie standard.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class ChatComponent {

    public void addMessage(Component message) {
        System.out.println("[CHAT] " + message.getString());
    }
}
