// Stand-in de net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent (NeoForge 21.1) : inscription des raccourcis (bus du mod).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {

    private final List<KeyMapping> keyMappings = new ArrayList<>();

    /**
     * Only collects the key here; NeoForge adds it to the game options.
     */
    public void register(KeyMapping key) { keyMappings.add(key); }

    /** Les raccourcis inscrits (pour le lanceur). */
    public List<KeyMapping> getKeyMappings() { return keyMappings; }
}
