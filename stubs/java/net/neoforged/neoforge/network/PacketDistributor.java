// Stand-in de net.neoforged.neoforge.network.PacketDistributor (NeoForge 21.1) : envoi d'un paquet à l'autre côté,
// dans le même processus : encodé avec le codec inscrit dans un vrai ByteBuf Netty, décodé, puis traité par le
// handler de ce sens, avec pour player() le joueur du côté qui reçoit. Sans inscription pour ce sens : rien.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {

    /** Le joueur connecté côté serveur, qui reçoit les paquets du client ; fixé par le lanceur. */
    public static ServerPlayer serverPlayer;

    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        deliver(true, payload, serverPlayer);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // The player argument is ignored and the local client player always receives; NeoForge
        // sends to that player.
        deliver(false, payload, Minecraft.getInstance().player);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(boolean toServer, CustomPacketPayload payload, Player receiver) {
        NetworkRegistry.PayloadRegistration<T> registration =
                (NetworkRegistry.PayloadRegistration<T>) NetworkRegistry.get(toServer, payload.type());
        if (registration == null) return;
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        T received;
        try {
            registration.codec().encode(buffer, (T) payload);
            received = registration.codec().decode(buffer);
            if (buffer.readableBytes() > 0) {
                throw new DecoderException("Packet " + payload.type().id() + " was larger than I expected, found "
                        + buffer.readableBytes() + " bytes extra whilst reading packet");
            }
        } finally {
            buffer.release();
        }
        // Handled at once, inside the send call.
        registration.handler().handle(received, () -> receiver);
    }
}
