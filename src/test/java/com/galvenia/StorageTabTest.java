package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tâche 6 : l'onglet Storage liste les objets des racks des entrepôts, le plus grand nombre d'abord, et filtre la recherche tapée. */
class StorageTabTest {

    @Test
    void warehouseItemsLargestFirstAndSearch(@TempDir Path gameDir) throws Exception {
        Game.boot(gameDir, "/storage-world.json");

        // Builder → Recipe → Storage par la flèche ► de la barre d'onglets (compacte), un fondu entre deux.
        String frame = Game.run("login", "tick 201", "screen chat", "render");
        // "tick 8" lets each fade finish, and the arrow is found again in the new frame.
        frame = Game.run("click " + HudFrame.centre(frame, "►"), "tick 8", "render");
        frame = Game.run("click " + HudFrame.centre(frame, "►"), "tick 8", "render");
        assertEquals("◄ Storage ►", HudFrame.row(frame, "Storage"));
        // "just now" appears because the stock is read at tick 201 and rendered in the same tick.
        assertTrue(frame.contains("drawString \"/ Warehouse (just now) — type to search\""), frame);
        // Les planches des deux racks additionnées (24 + 40), puis par nombre décroissant.
        assertTrue(Pattern.compile("\"64\".*\"Oak Planks\".*\"30\".*\"Stick\".*\"20\".*\"Cobblestone\".*\"12\".*\"Oak Log\"",
                Pattern.DOTALL).matcher(frame).find(), frame);

        // Recherche tapée, le curseur sur le HUD.
        frame = Game.run("mouse " + HudFrame.centre(frame, "Stick"), "type oak", "render");
        // The filter keeps the rows containing "oak" and leaves their totals as they were: 24 + 40
        // = 64.
        assertEquals("64 Oak Planks", HudFrame.row(frame, "Oak Planks"));
        assertEquals("12 Oak Log", HudFrame.row(frame, "Oak Log"));
        // Rows without "oak" are dropped.
        assertFalse(frame.contains("\"Stick\"") || frame.contains("\"Cobblestone\""), frame);
    }
}
