// Stand-in de com.ldtteam.blockui.BOScreen (BlockUI 1.21.1) : l'écran Minecraft qui affiche une fenêtre BlockUI.
package com.ldtteam.blockui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BOScreen extends Screen {

    /** La fenêtre BlockUI affichée, par exemple une WindowResourceList. */
    protected final Object window;

    public BOScreen(Object window) {
        super(Component.literal("Blockui window"));
        this.window = window;
    }
}
