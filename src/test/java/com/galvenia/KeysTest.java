package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Les touches H K L C O U : ce que chacune change à l'écran et enregistre dans config/galvenia.json. */
class KeysTest {

    @Test
    void eachKeyChangesTheHudAndSavesIt(@TempDir Path gameDir) throws Exception {
        Game.boot(gameDir, "/keys-world.json");
        String frame = Game.run("login", "tick 210", "render");
        // Default box: 175 px wide (775..950), 141 px tall, alpha 0xBB.
        assertTrue(frame.contains("fill [775,10 .. 950,151] #BB000000"), frame);
        assertTrue(frame.contains("drawString \"Torch\""), frame);
        assertFalse(frame.contains("◄ 1/2 ►"), frame);
        // The config file is written only once a key changes something.
        assertFalse(Files.exists(gameDir.resolve("config/galvenia.json")));

        // K : 10 -> 15 -> 0 -> 5 -> 10 ; à 5 lignes, les six ressources tiennent sur deux pages.
        Game.run("key K", "tick 1");
        assertEquals(15, saved(gameDir).get("maxRows").getAsInt());
        Game.run("key K", "tick 1");
        assertEquals(0, saved(gameDir).get("maxRows").getAsInt());
        frame = Game.run("key K", "tick 1", "render");
        assertEquals(5, saved(gameDir).get("maxRows").getAsInt());
        // At 5 rows the six resources need a page bar.
        assertTrue(frame.contains("drawString \"◄ 1/2 ►\""), frame);
        Game.run("key K", "tick 1");
        assertEquals(10, saved(gameDir).get("maxRows").getAsInt());

        // L : taille 1.0 -> 1.25, le fond grandit d'autant (175 px -> 218 px) ; puis un tour complet.
        frame = Game.run("key L", "tick 1", "render");
        assertEquals(1.25f, saved(gameDir).get("scale").getAsFloat());
        // The box grows left and down from its right edge: left 775 to 732, bottom 151 to 186.
        assertTrue(frame.contains("fill [732,10 .. 951,186] #BB000000"), frame);
        // The cycle ends back at 1.25, where the loop started.
        for (float scale : new float[] {1.5f, 0.5f, 0.66f, 0.75f, 0.87f, 1.0f, 1.25f}) {
            Game.run("key L", "tick 1");
            assertEquals(scale, saved(gameDir).get("scale").getAsFloat());
        }

        // C : les ressources complètes (Torch 6/6) disparaissent.
        frame = Game.run("key C", "tick 1", "render");
        assertTrue(saved(gameDir).get("hideComplete").getAsBoolean());
        assertFalse(frame.contains("drawString \"Torch\""), frame);

        // O : opacité du fond 0xBB -> 0x99 ; puis un tour complet.
        frame = Game.run("key O", "tick 1", "render");
        assertEquals(0x99, saved(gameDir).get("bgOpacity").getAsInt());
        assertTrue(frame.contains("fill [732,10 .. 951,174] #99000000"), frame);
        // The cycle ends back at 0x99.
        for (int opacity : new int[] {0x77, 0x55, 0xFF, 0xBB, 0x99}) {
            Game.run("key O", "tick 1");
            assertEquals(opacity, saved(gameDir).get("bgOpacity").getAsInt());
        }

        // U : l'onglet Recherches, en orange, après le fondu.
        frame = Game.run("key U", "tick 20", "render");
        assertTrue(saved(gameDir).get("visible").getAsBoolean());
        assertTrue(frame.contains("drawString \"Research\" [811,148 .. 871,159] #FFFFAA00"), frame);
        assertTrue(frame.contains("drawString \"No research available\""), frame);

        // H : le HUD s'efface (fondu de 10 ticks), plus rien n'est dessiné.
        frame = Game.run("key H", "tick 12", "render");
        assertFalse(saved(gameDir).get("visible").getAsBoolean());
        assertEquals("", frame);
    }

    private static JsonObject saved(Path gameDir) throws Exception {
        return JsonParser.parseString(Files.readString(gameDir.resolve("config/galvenia.json"))).getAsJsonObject();
    }
}
