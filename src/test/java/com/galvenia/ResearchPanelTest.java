package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Onglet Recherches : en cours avec le temps restant, disponibles avec leurs coûts ; un clic lance la recherche
 * sur le serveur, refusé sans MANAGE_HUTS (colonie 2) ou sans université (colonie 3).
 */
class ResearchPanelTest {

    @Test
    void researchTabListsAndStartsResearches(@TempDir Path gameDir) throws Exception {
        // HUD large : les libellés tiennent sans être tronqués.
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/galvenia.json"), "{\"hudWidth\": 400}");
        Game.boot(gameDir, "/research-start-world.json");
        Game.run("login", "tick 210");

        // U ouvre le panneau ; Hitting Iron (profondeur 2 : 120 min, 30 faites) est en cours.
        String frame = Game.run("key U", "tick 45", "render");
        assertTrue(frame.contains("drawString \"Research\" [816,82 .. 864,91] #FFFFAA00"), frame);
        assertTrue(frame.contains("drawString \"Technology — Hitting Iron\" [556,41 .. 686,50]"), frame);
        // 120 - 30 = 90 minutes, which is 1.5 h, shown as "2h left".
        assertTrue(frame.contains("drawString \"2h left\" [910,41 .. 944,50]"), frame);
        assertTrue(frame.contains("drawString \"▸ Technology — Stone Cake  (64x Cobblestone)\" [560,71 .. 803,80]"), frame);

        // Un clic sur Stone Cake la lance : en cours au scan suivant, plus rien de disponible.
        frame = Game.run("screen chat", "tick 1", "click 600 75", "tick 45", "render");
        // Stone Cake now sits in the second in-progress row, under Hitting Iron.
        assertTrue(frame.contains("drawString \"Technology — Stone Cake\" [556,61 .. 685,70]"), frame);
        assertTrue(frame.contains("drawString \"No research available\""), frame);

        // Colonie 2 (rang FRIEND, sans MANAGE_HUTS, avec université) : le clic est refusé.
        frame = Game.run("tp 1004 64 6", "tick 45", "render");
        assertTrue(frame.contains("drawString \"▸ Technology — Bookworm  (3x Book)\" [560,61 .. 751,70]"), frame);
        frame = Game.run("click 600 65", "tick 45", "render");
        // Once the click is refused, nothing is in progress and Bookworm is still offered.
        assertTrue(frame.contains("drawString \"No research in progress\""), frame);
        assertTrue(frame.contains("drawString \"▸ Technology — Bookworm  (3x Book)\""), frame);

        // Colonie 3 (MANAGE_HUTS, sans université) : refusé aussi.
        frame = Game.run("tp -996 64 6", "tick 45", "render");
        // The rows sit at the same place as in colony 2, so the click at 600,65 hits Bookworm
        // again.
        assertTrue(frame.contains("drawString \"▸ Technology — Bookworm  (3x Book)\" [560,61 .. 751,70]"), frame);
        frame = Game.run("click 600 65", "tick 45", "render");
        assertTrue(frame.contains("drawString \"No research in progress\""), frame);
        assertTrue(frame.contains("drawString \"▸ Technology — Bookworm  (3x Book)\""), frame);
    }
}
