// Stand-in de net.minecraft.client.KeyMapping (Minecraft 1.21.1) : raccourci clavier nommé, compteur de clics.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeyMapping {

    // Tous les raccourcis créés, comme ALL / MAP de MC.
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        ALL.add(this);
    }

    /** Touche pressée (sans écran ouvert, comme MC) : un clic de plus pour chaque raccourci lié. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL) {
            // Every mapping on this key is clicked; Minecraft clicks only one mapping per key.
            if (mapping.key == key) mapping.clickCount++;
        }
    }

    /** Touche enfoncée ou relâchée. */
    public static void set(InputConstants.Key key, boolean held) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key) mapping.isDown = held;
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() { return isDown; }

    public String getName() { return name; }

    public InputConstants.Key getKey() { return key; }
}
