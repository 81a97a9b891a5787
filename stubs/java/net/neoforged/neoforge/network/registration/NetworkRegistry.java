// Stand-in de net.neoforged.neoforge.network.registration.NetworkRegistry (NeoForge 21.1) : codec et traitement
// de chaque type de paquet, par sens (vers le serveur / vers le client), lus par PacketDistributor.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {

    /** Un type de paquet inscrit : son codec et son traitement. */
    public record PayloadRegistration<T extends CustomPacketPayload>(
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    private static final Map<ResourceLocation, PayloadRegistration<?>> TO_SERVER = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, PayloadRegistration<?>> TO_CLIENT = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    /**
     * Registering the same type and direction again replaces the first entry; NeoForge rejects
     * duplicate payload ids.
     */
    static <T extends CustomPacketPayload> void register(boolean toServer, CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        (toServer ? TO_SERVER : TO_CLIENT).put(type.id(), new PayloadRegistration<>(codec, handler));
    }

    /** L'inscription du type pour ce sens, ou null si aucune (canal optionnel). */
    public static PayloadRegistration<?> get(boolean toServer, CustomPacketPayload.Type<?> type) {
        return (toServer ? TO_SERVER : TO_CLIENT).get(type.id());
    }
}
