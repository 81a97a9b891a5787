// Stand-in de net.neoforged.fml.event.lifecycle.FMLClientSetupEvent (FML, NeoForge 21.1) : préparation du client.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
}
