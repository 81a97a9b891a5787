// Stand-in de net.neoforged.neoforge.common.NeoForge (NeoForge 21.1) : le bus de jeu (vrai bus net.neoforged:bus).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {

    /**
     * Unlike NeoForge's bus, this one is not built shut down, so it accepts posts at once.
     */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().classChecker(eventType -> {
        if (IModBusEvent.class.isAssignableFrom(eventType)) {
            throw new IllegalArgumentException(eventType + " must be registered on the mod event bus, not the game bus");
        }
    }).build();

    private NeoForge() {}
}
