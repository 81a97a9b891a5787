/*
 * Checks that, when booted with --no-jei, the options screen shows the JEI sync toggle as OFF in
 * grey, that clicking it changes nothing, and that Done saves syncWithJEI as false.
 */
package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sans JEI : le bouton « Sync with JEI » de l'écran d'options est inactif, un clic n'y change rien. */
class NoJeiOptionsTest {

    @Test
    void syncWithJeiButtonIsInactive(@TempDir Path gameDir) throws Exception {
        Game.boot(gameDir, "/no-jei-world.json", "--no-jei");
        String frame = Game.run("login", "tick 210", "screen chat", "tick 1", "click 939 20", "tick 1", "render");
        assertTrue(frame.contains("drawString \"Sync with JEI: OFF\" [356,228 .. 446,237] #FFA0A0A0"), frame);

        // Clicking this point turns the toggle ON in the options-screen test, but here the label
        // and its grey colour must stay the same.
        frame = Game.run("click 400 232", "render");
        assertTrue(frame.contains("drawString \"Sync with JEI: OFF\" [356,228 .. 446,237] #FFA0A0A0"), frame);
        Game.run("click 480 332", "tick 1");
        assertTrue(Files.readString(gameDir.resolve("config/galvenia.json")).contains("\"syncWithJEI\": false"));
    }
}
