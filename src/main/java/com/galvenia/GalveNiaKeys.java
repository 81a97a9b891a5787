package com.galvenia;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * Déclaration des keybindings mod-spécifiques.
 * Enregistrement via RegisterKeyMappingsEvent (IModBusEvent, émis sur le bus mod NeoForge).
 *
 * Touches (modifiables dans controls — défauts) :
 *   H — afficher/masquer le HUD
 *   K — limite lignes
 *   L — taille
 *   C — masquer les ressources complètes
 *   O — opacité fond
 *   U — panel Research
 */
public class GalveNiaKeys {

    /**
     * Translation key for the Controls category that groups these mappings.
     */
    public static final String CATEGORY = "key.categories.galvenia";

    /**
     * These keys are only defaults; players can rebind them in Controls, so input must be checked
     * through each KeyMapping and not through a raw key code.
     */
    public static final KeyMapping TOGGLE_VISIBLE    = new KeyMapping("key.galvenia.toggle",
        InputConstants.Type.KEYSYM, InputConstants.KEY_H, CATEGORY);

    public static final KeyMapping CYCLE_LIMIT       = new KeyMapping("key.galvenia.limit",
        InputConstants.Type.KEYSYM, InputConstants.KEY_K, CATEGORY);

    public static final KeyMapping CYCLE_SCALE       = new KeyMapping("key.galvenia.scale",
        InputConstants.Type.KEYSYM, InputConstants.KEY_L, CATEGORY);

    public static final KeyMapping TOGGLE_HIDE_COMPLETE = new KeyMapping("key.galvenia.hidecomplete",
        InputConstants.Type.KEYSYM, InputConstants.KEY_C, CATEGORY);

    public static final KeyMapping CYCLE_OPACITY     = new KeyMapping("key.galvenia.opacity",
        InputConstants.Type.KEYSYM, InputConstants.KEY_O, CATEGORY);

    public static final KeyMapping TOGGLE_RESEARCH   = new KeyMapping("key.galvenia.research",
        InputConstants.Type.KEYSYM, InputConstants.KEY_U, CATEGORY);

    /**
     * Mappings must be registered during this mod-bus event to appear in Controls and to keep
     * player bindings. Each one is registered exactly once.
     */
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE_VISIBLE);
        event.register(CYCLE_LIMIT);
        event.register(CYCLE_SCALE);
        event.register(TOGGLE_HIDE_COMPLETE);
        event.register(CYCLE_OPACITY);
        event.register(TOGGLE_RESEARCH);
    }
}
