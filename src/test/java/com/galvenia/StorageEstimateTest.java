package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tâche 6 : sans entrepôt lu, l'onglet Storage montre une estimation faite des comptes en stock des bâtisseurs. */
class StorageEstimateTest {

    @Test
    void estimateFromBuildersWithoutWarehouse(@TempDir Path gameDir) throws Exception {
        Game.boot(gameDir, "/storage-estimate-world.json");

        // Bâtisseurs lus au tick 201, stockage relu au tick 300 ; Builder → Recipe → Storage.
        String frame = Game.run("login", "tick 301", "screen chat", "render");
        // Each ► click starts a fade, which "tick 8" lets finish before the next click.
        frame = Game.run("click " + HudFrame.centre(frame, "►"), "tick 8", "render");
        frame = Game.run("click " + HudFrame.centre(frame, "►"), "tick 8", "render");
        // "Estimate" takes the place of the warehouse age, since no warehouse was read.
        assertTrue(frame.contains("drawString \"/ Estimate — type to search\""), frame);
        // Les comptes d'Alice (bâtisseur non affiché), le plus grand d'abord.
        assertEquals("30 Oak Planks", HudFrame.row(frame, "Oak Planks"));
        assertEquals("5 Stick", HudFrame.row(frame, "Stick"));
        // The counts are ordered largest first: 30 comes before 5.
        assertTrue(frame.indexOf("\"Oak Planks\"") < frame.indexOf("\"Stick\""), frame);
    }
}
