package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tâche 5 : sans ACCESS_HUTS dans la colonie, le serveur ne répond pas ; les lignes gardent les valeurs lues de la colonie. */
class StockRefusedTest {

    @Test
    void noAnswerWithoutAccessHuts(@TempDir Path gameDir) throws Exception {
        Game.boot(gameDir, "/stock-refused-world.json");

        // 28 disponibles selon la colonie, tout en ⊕ : ni les 20 du rack ni les 8 du citoyen (⊙) comptés à part.
        String frame = Game.run("login", "tick 201", "render");
        // With no answer, only the colony's total of 28 shows, all as ⊕, with no ⊙.
        assertEquals("⊕ ~ 28 / 32 Cobblestone", HudFrame.row(frame, "Cobblestone"));
        frame = Game.run("screen chat", "mouse " + HudFrame.centre(frame, "Cobblestone"), "render");
        // The tooltip gives a single "Available" figure in place of the warehouse and hut
        // breakdown.
        assertTrue(frame.contains("renderTooltip \"Cobblestone | Available: 28 | Needed: 32\""), frame);
    }
}
