/*
 * Defines three custom packets and wires them to their handlers. The client sends a stock request
 * (names, builder name, session code) or a start-research request to the server, and the server
 * sends back a stock response. Each codec's encoder writes fields in a fixed order, and its
 * decoder must read them in exactly that order. Decoders check every list or map count with
 * checkedSize before allocating. On the client, a response whose session code differs from
 * GalveNiaData.networkSessionCode is dropped before it reaches the warehouse.
 */
package com.galvenia;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class GalveNiaNetwork {

    /**
     * Caps both the request's names and the response's coveredNames, so a decoded count of 513 is
     * rejected.
     */
    static final int MAX_NAMES = 512;
    // Plafond du nombre d'entrées de chaque map décodée.
    private static final int MAX_MAP_ENTRIES = 4096;

    // Rejette un compte négatif ou trop grand avant toute allocation.
    private static int checkedSize(int n, int max, String what) {
        // Examples: n = -1 or n = 513 with max 512 throw a DecoderException that names the field.
        // A negative count would otherwise reach the ArrayList or HashMap constructor, which
        // throws IllegalArgumentException.
        if (n < 0 || n > max) {
            throw new DecoderException("GalveNia: taille de " + what + " invalide (" + n + ", max " + max + ")");
        }
        return n;
    }

    // ── Packets ────────────────────────────────────────────────────────────

    public record StockRequestPayload(List<String> names, String builderName, int sessionCode) implements CustomPacketPayload {
        /**
         * Identifies the packet as galvenia:stock_request; register pairs this id with the codec
         * and the server handler.
         */
        public static final Type<StockRequestPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("galvenia", "stock_request"));

        public static final StreamCodec<FriendlyByteBuf, StockRequestPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    // Wire layout is an int count, each name, the builder name, then the session
                    // code; the decoder below mirrors this order.
                    buf.writeInt(p.names().size());
                    p.names().forEach(buf::writeUtf);
                    buf.writeUtf(p.builderName());
                    buf.writeInt(p.sessionCode());
                },
                buf -> {
                    // The count is validated before it is used as the ArrayList capacity.
                    int n = checkedSize(buf.readInt(), MAX_NAMES, "names");
                    List<String> list = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) list.add(buf.readUtf());
                    // Java evaluates arguments left to right, so the builder name is read before
                    // the session code, matching the write order.
                    return new StockRequestPayload(list, buf.readUtf(), buf.readInt());
                }
        );

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record StockResponsePayload(
            Map<String, Integer> stocks,
            int sessionCode,
            Map<String, Integer> transit,
            Map<String, Integer> builderCounts,
            float buildProgress,
            String builderName,
            List<String> coveredNames
    ) implements CustomPacketPayload {
        public static final Type<StockResponsePayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("galvenia", "stock_response"));

        // Maps et liste sérialisées à plat pour pouvoir plafonner chaque taille avant d'allouer.
        public static final StreamCodec<FriendlyByteBuf, StockResponsePayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    // Each map is flattened as an int count followed by key/value pairs, in the
                    // order stocks, transit, builderCounts. Map iteration order does not matter
                    // because the decoder rebuilds HashMaps.
                    buf.writeInt(p.stocks().size());
                    p.stocks().forEach((k, v) -> { buf.writeUtf(k); buf.writeInt(v); });
                    buf.writeInt(p.transit().size());
                    p.transit().forEach((k, v) -> { buf.writeUtf(k); buf.writeInt(v); });
                    buf.writeInt(p.builderCounts().size());
                    p.builderCounts().forEach((k, v) -> { buf.writeUtf(k); buf.writeInt(v); });
                    buf.writeInt(p.sessionCode());
                    buf.writeFloat(p.buildProgress());
                    buf.writeUtf(p.builderName());
                    buf.writeInt(p.coveredNames().size());
                    p.coveredNames().forEach(buf::writeUtf);
                },
                buf -> {
                    int size = checkedSize(buf.readInt(), MAX_MAP_ENTRIES, "stocks");
                    Map<String, Integer> stocks = new HashMap<>(size);
                    // The key is read before the value because of left-to-right argument
                    // evaluation. A repeated key overwrites the earlier entry, so the map can end
                    // up with fewer than size entries.
                    for (int i = 0; i < size; i++) stocks.put(buf.readUtf(), buf.readInt());
                    int tSize = checkedSize(buf.readInt(), MAX_MAP_ENTRIES, "transit");
                    Map<String, Integer> transit = new HashMap<>(tSize);
                    for (int i = 0; i < tSize; i++) transit.put(buf.readUtf(), buf.readInt());
                    int bSize = checkedSize(buf.readInt(), MAX_MAP_ENTRIES, "builderCounts");
                    Map<String, Integer> builderCounts = new HashMap<>(bSize);
                    for (int i = 0; i < bSize; i++) builderCounts.put(buf.readUtf(), buf.readInt());
                    // The scalars come after the three maps, in the encoder's order: session code,
                    // progress, builder name.
                    int sessionCode = buf.readInt();
                    float buildProgress = buf.readFloat();
                    String builderName = buf.readUtf();
                    // Covered names use the smaller MAX_NAMES cap, the same limit as the request's
                    // names.
                    int cSize = checkedSize(buf.readInt(), MAX_NAMES, "coveredNames");
                    List<String> coveredNames = new ArrayList<>(cSize);
                    for (int i = 0; i < cSize; i++) coveredNames.add(buf.readUtf());
                    // The constructor order differs from the wire order; reading into locals first
                    // keeps the two independent.
                    return new StockResponsePayload(stocks, sessionCode, transit, builderCounts, buildProgress, builderName, coveredNames);
                }
        );

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // Identifiant de recherche + identifiant de branche.
    public record StartResearchPayload(String researchId, String branchId, int sessionCode) implements CustomPacketPayload {
        public static final Type<StartResearchPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("galvenia", "start_research"));

        public static final StreamCodec<FriendlyByteBuf, StartResearchPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeUtf(p.researchId());
                    buf.writeUtf(p.branchId());
                    buf.writeInt(p.sessionCode());
                },
                buf -> new StartResearchPayload(buf.readUtf(), buf.readUtf(), buf.readInt())
        );

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ── Enregistrement ─────────────────────────────────────────────────────

    public static void register(RegisterPayloadHandlersEvent event) {
        // optional() : l'échange n'est pas exigé de l'autre côté de la connexion.
        PayloadRegistrar registrar = event.registrar("3").optional();

        // playToServer registers client-to-server packets: the stock request and the research
        // start. The stock response goes the other way through playToClient.
        registrar.playToServer(StockRequestPayload.TYPE, StockRequestPayload.STREAM_CODEC,
                GalveNiaNetwork::onServerReceiveRequest);

        registrar.playToServer(StartResearchPayload.TYPE, StartResearchPayload.STREAM_CODEC,
                GalveNiaNetwork::onServerReceiveStartResearch);

        registrar.playToClient(StockResponsePayload.TYPE, StockResponsePayload.STREAM_CODEC,
                GalveNiaNetwork::onClientReceiveResponse);
    }

    // ── Serveur ────────────────────────────────────────────────────────────

    private static void onServerReceiveRequest(StockRequestPayload payload, IPayloadContext ctx) {
        GalveNia.LOGGER.debug("GalveNia [SERVER] Stock request reçu (session {}) — {} ressources",
                payload.sessionCode(), payload.names().size());
        // The scan receives the context so the server side can reply to the sender.
        GalveNiaServerScanner.scan(payload.names(), payload.builderName(), payload.sessionCode(), ctx);
    }

    private static void onServerReceiveStartResearch(StartResearchPayload payload, IPayloadContext ctx) {
        GalveNia.LOGGER.debug("GalveNia [SERVER] Start research reçu : {} (branche {})",
                payload.researchId(), payload.branchId());
        // Starting the research, including any checks, is delegated to GalveNiaResearchServer
        // together with the sender's context.
        GalveNiaResearchServer.tryStart(payload.researchId(), payload.branchId(), ctx);
    }

    // ── Client ─────────────────────────────────────────────────────────────

    private static void onClientReceiveResponse(StockResponsePayload payload, IPayloadContext ctx) {
        // Discards stale answers. If a request was sent under session 5 and the client has since
        // moved to 6, a late response tagged 5 is ignored so it cannot overwrite newer results.
        if (payload.sessionCode() != GalveNiaData.networkSessionCode) {
            GalveNia.LOGGER.debug("GalveNia [CLIENT] Stock response ignoré (session obsolète {} vs {})",
                    payload.sessionCode(), GalveNiaData.networkSessionCode);
            return;
        }
        GalveNia.LOGGER.debug("GalveNia [CLIENT] Stock response reçu (session {}) — {} items trouvés",
                payload.sessionCode(), payload.stocks().size());
        // All response fields are passed to the warehouse in a single call.
        GalveNiaWarehouse.applyResults(payload.stocks(), payload.transit(), payload.builderCounts(),
                payload.buildProgress(), payload.builderName(), payload.coveredNames());
    }
}
