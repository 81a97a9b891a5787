// Stand-in de net.neoforged.fml.event.IModBusEvent (FML, NeoForge 21.1) : marque les événements du bus du mod
// (BusBuilder.markerType(IModBusEvent.class) pour ce bus ; le bus de jeu les refuse).
package net.neoforged.fml.event;

public interface IModBusEvent {
}
