package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Démarre le mod par le lanceur (stand-in de Minecraft et NeoForge) et vérifie ce que son code y a inscrit. */
class LaunchTest {

    @Test
    void bootRegistersPayloadsKeysAndReadsConfig(@TempDir Path gameDir) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // Written before boot so the client reads maxRows 7 at startup.
        Files.writeString(gameDir.resolve("config").resolve("galvenia.json"), "{\"maxRows\": 7}");
        Path world = Path.of(LaunchTest.class.getResource("/launch-world.json").toURI());

        Main.boot("--gameDir", gameDir.toString(), "--world", world.toString());

        // Les trois paquets, chacun dans son sens, avec son codec.
        assertSame(GalveNiaNetwork.StockRequestPayload.STREAM_CODEC,
                NetworkRegistry.get(true, GalveNiaNetwork.StockRequestPayload.TYPE).codec());
        assertSame(GalveNiaNetwork.StartResearchPayload.STREAM_CODEC,
                NetworkRegistry.get(true, GalveNiaNetwork.StartResearchPayload.TYPE).codec());
        assertSame(GalveNiaNetwork.StockResponsePayload.STREAM_CODEC,
                NetworkRegistry.get(false, GalveNiaNetwork.StockResponsePayload.TYPE).codec());

        // Les six raccourcis du mod.
        List<String> keys = Arrays.stream(Minecraft.getInstance().options.keyMappings).map(KeyMapping::getName).toList();
        // Exactly six mappings, all prefixed "key.galvenia.".
        assertEquals(6, keys.size());
        assertTrue(keys.stream().allMatch(name -> name.startsWith("key.galvenia.")), keys::toString);

        // La configuration lue au démarrage du client, puis la touche K lue au tick suivant (7 -> 5).
        assertEquals(7, GalveNiaConfig.maxRows);
        // The key takes effect only on the next tick: 7 becomes 5.
        Main.run("key K");
        Main.run("tick 1");
        assertEquals(5, GalveNiaConfig.maxRows);
    }
}
