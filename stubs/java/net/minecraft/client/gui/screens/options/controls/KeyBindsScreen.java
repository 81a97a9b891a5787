// Stand-in de net.minecraft.client.gui.screens.options.controls.KeyBindsScreen (Minecraft 1.21.1) :
// l'écran des raccourcis, ici un écran vide qui revient à l'écran précédent.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class KeyBindsScreen extends Screen {

    protected final Screen lastScreen;

    /**
     * The options argument is ignored here.
     */
    public KeyBindsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("controls.keybinds.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
