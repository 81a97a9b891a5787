// Stand-in de net.neoforged.neoforge.network.handling.IPayloadHandler (NeoForge 21.1) : traitement d'un paquet reçu.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {

    void handle(T payload, IPayloadContext context);
}
