/*
 * Drives the options screen end to end. A config written before boot sets a custom position and
 * one excluded builder, and the gear opens the screen. Every control is then clicked once, and the
 * rendered labels are checked. Done is clicked last and the JSON file is read back. Checking the
 * file between those steps shows that changes stay in memory until Done.
 */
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

/** L'écran d'options ouvert par l'engrenage : basculeurs, curseurs, position, builders exclus ; Terminé enregistre. */
class OptionsScreenTest {

    @Test
    void gearOpensOptionsAndDoneSavesThem(@TempDir Path gameDir) throws Exception {
        // HUD déplacé en haut à gauche et un builder exclu, écrits avant le démarrage.
        Path config = gameDir.resolve("config/galvenia.json");
        Files.createDirectories(config.getParent());
        // A custom position and one excluded builder give the Reset and Clear buttons something to
        // act on, so both start white.
        Files.writeString(config, "{\"useCustomPos\": true, \"posX\": 10, \"posY\": 20, \"excludedBuilders\": [\"Alice Mason\"]}");
        Game.boot(gameDir, "/options-world.json");

        String frame = Game.run("login", "tick 210", "screen chat", "tick 1", "render");
        assertTrue(frame.contains("drawString \"⚙\" [170,26 .. 179,35]"), frame);
        // The click lands inside the gear's drawn bounds from the previous frame.
        frame = Game.run("click 174 30", "tick 1", "render");
        assertTrue(frame.contains("drawString \"GalveNia options\""), frame);
        assertTrue(frame.contains("drawString \"Reset position\" [524,228 .. 594,237] #FFFFFFFF"), frame);
        assertTrue(frame.contains("drawString \"Clear excluded builders (1)\" [331,300 .. 472,309] #FFFFFFFF"), frame);

        // Deux basculeurs, JEI, position, puis chaque curseur cliqué en son milieu (Lignes à gauche : 0).
        frame = Game.run("click 400 208", "click 560 208", "click 400 232", "click 560 232",
                "click 401 256", "click 559 256", "click 401 280", "click 488 280", "click 400 304", "render");
        assertTrue(frame.contains("drawString \"HUD visible: OFF\""), frame);
        assertTrue(frame.contains("drawString \"Hide complete: ON\""), frame);
        assertTrue(frame.contains("drawString \"Sync with JEI: ON\""), frame);
        // Reset position was white before the click and is grey afterwards, and the saved file
        // then has useCustomPos false and a position of 0, 0.
        assertTrue(frame.contains("drawString \"Reset position\" [524,228 .. 594,237] #FFA0A0A0"), frame);
        assertTrue(frame.contains("drawString \"Size: 1.25x\""), frame);
        // Opacity is shown as a share of 255: the saved bgOpacity of 136 gives 136 / 255 ≈ 0.533,
        // which is shown as 53%.
        assertTrue(frame.contains("drawString \"Opacity: 53%\""), frame);
        assertTrue(frame.contains("drawString \"Width: 260 px\""), frame);
        assertTrue(frame.contains("drawString \"Rows: Unlimited\""), frame);
        assertTrue(frame.contains("drawString \"Clear excluded builders (0)\" [331,300 .. 472,309] #FFA0A0A0"), frame);
        // Rien n'est encore écrit.
        assertTrue(Files.readString(config).contains("Alice Mason"));

        // Terminé enregistre tout dans galvenia.json.
        Game.run("click 480 332", "tick 1");
        JsonObject saved = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
        assertFalse(saved.get("visible").getAsBoolean());
        assertTrue(saved.get("hideComplete").getAsBoolean());
        assertTrue(saved.get("syncWithJEI").getAsBoolean());
        assertFalse(saved.get("useCustomPos").getAsBoolean());
        assertEquals(0, saved.get("posX").getAsInt());
        assertEquals(0, saved.get("posY").getAsInt());
        // The saved scale is the 1.25x shown on the Size label.
        assertEquals(1.25f, saved.get("scale").getAsFloat());
        assertEquals(136, saved.get("bgOpacity").getAsInt());
        assertEquals(260, saved.get("hudWidth").getAsInt());
        // Unlimited rows are stored as maxRows 0.
        assertEquals(0, saved.get("maxRows").getAsInt());
        assertEquals(0, saved.getAsJsonArray("excludedBuilders").size());
    }
}
