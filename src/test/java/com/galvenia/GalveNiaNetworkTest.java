/*
 * Checks GalveNiaNetwork's payload codecs over a plain Netty buffer. Each payload is encoded,
 * decoded from the same buffer and compared by record equality. Hand-written count prefixes that
 * are out of range must make decoding throw DecoderException.
 */
package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

/** Les trois payloads passent par leur STREAM_CODEC et reviennent égaux ; un compte hors bornes est refusé. */
class GalveNiaNetworkTest {

    private static <T> T roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T value) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        T back = codec.decode(buf);
        // Decoding must consume exactly the bytes that encoding wrote; a leftover byte means the
        // two sides disagree on the layout.
        assertEquals(0, buf.readableBytes());
        return back;
    }

    @Test
    void payloadsRoundTrip() {
        // The second name holds non-ASCII characters, so those must survive the round trip too.
        var req = new GalveNiaNetwork.StockRequestPayload(List.of("Oak Planks", "Étal ⚒"), "Bob", 42);
        assertEquals(req, roundTrip(GalveNiaNetwork.StockRequestPayload.STREAM_CODEC, req));

        var resp = new GalveNiaNetwork.StockResponsePayload(Map.of("Oak Planks", 12, "Stone", 3), 42,
                Map.of("Stone", 2), Map.of("Oak Planks", 1), 0.4f, "Bob", List.of("Oak Planks", "Stone"));
        assertEquals(resp, roundTrip(GalveNiaNetwork.StockResponsePayload.STREAM_CODEC, resp));

        var start = new GalveNiaNetwork.StartResearchPayload("minecolonies:technology/woodwork", "minecolonies:technology", 7);
        assertEquals(start, roundTrip(GalveNiaNetwork.StartResearchPayload.STREAM_CODEC, start));
    }

    @Test
    void badCountsAreRefused() {
        // Only the count is written, with nothing after it. The refusal must therefore come from
        // the count itself, and it must surface as DecoderException.
        for (int n : new int[]{-1, GalveNiaNetwork.MAX_NAMES + 1}) {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.writeInt(n);
            assertThrows(DecoderException.class, () -> GalveNiaNetwork.StockRequestPayload.STREAM_CODEC.decode(buf));
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The response codec must likewise refuse a leading count of 4097.
        buf.writeInt(4097);
        assertThrows(DecoderException.class, () -> GalveNiaNetwork.StockResponsePayload.STREAM_CODEC.decode(buf));
    }
}
