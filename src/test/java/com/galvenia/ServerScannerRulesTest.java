package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.minecolonies.core.tileentities.TileEntityRack;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Le scanner serveur : délai de 4 s par joueur, réponse en cache 6 s par colonies + bâtisseur. */
class ServerScannerRulesTest {

    /** Envoie une requête comme le client, puis rend ce que la réponse a laissé dans le stock du client. */
    private static Integer request() {
        // Cleared first, so that no answer reads as null rather than an older count.
        GalveNiaWarehouse.lastWarehouseStock.clear();
        PacketDistributor.sendToServer(new GalveNiaNetwork.StockRequestPayload(
                List.of("Oak Planks"), "Bob Builder", GalveNiaData.networkSessionCode));
        // The stock is keyed by the lower-case item name.
        return GalveNiaWarehouse.lastWarehouseStock.get("oak planks");
    }

    private static void sleepUntil(long time) throws InterruptedException {
        // The wait is clamped at 0, so a deadline already passed never gives Thread.sleep a
        // negative value, which it rejects.
        Thread.sleep(Math.max(0L, time - System.currentTimeMillis()));
    }

    @Test
    void cooldownThenCacheThenFreshScan(@TempDir Path gameDir) throws Exception {
        Game.boot(gameDir, "/scanner-rules-world.json");
        long start = System.currentTimeMillis();
        assertEquals(24, request());

        // Une deuxième requête dans les 4 s : pas de réponse.
        assertNull(request());

        // Le rack change ; passé le délai mais dans les 6 s, la réponse sort du cache.
        TileEntityRack rack = (TileEntityRack) Minecraft.getInstance().getSingleplayerServer()
                .getLevel(Level.OVERWORLD).getBlockEntity(new BlockPos(1, 64, 21));
        rack.getStackInSlot(0).setCount(50);
        // 4300 ms after the start is past the 4 s cooldown but still inside the 6 s cache.
        sleepUntil(start + 4300);
        long third = System.currentTimeMillis();
        // This is the cached 24, although the rack now holds 50.
        assertEquals(24, request());

        // Le cache expiré (et le délai passé depuis la dernière requête) : nouveau scan.
        sleepUntil(third + 4300);
        // 4.3 s after the third request, the 4 s cooldown is over. The first scan is about 8.6 s
        // old, past the 6 s cache.
        assertEquals(50, request());
    }
}
