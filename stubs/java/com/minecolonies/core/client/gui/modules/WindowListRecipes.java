// Stand-in de com.minecolonies.core.client.gui.modules.WindowListRecipes (MineColonies 1.21.1) : la fenêtre des recettes d'un artisan,
// ici un écran Minecraft dont le nom de classe contient « recipe ».
package com.minecolonies.core.client.gui.modules;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class WindowListRecipes extends Screen {

    public WindowListRecipes() {
        super(Component.literal("Recipes"));
    }
}
