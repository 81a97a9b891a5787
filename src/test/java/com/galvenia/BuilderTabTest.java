package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;
import com.minecolonies.core.colony.workorders.WorkOrderBuilding;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Onglet Builder rempli par la colonie, sans parchemin : lecture complète, lecture rapide de la progression,
 * inventaire du joueur, puis départ dans le Nether. Le joueur n'a pas ACCESS_HUTS : le serveur ne répond pas,
 * tout vient du lecteur de colonie.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BuilderTabTest {

    @TempDir
    static Path gameDir;

    @BeforeAll
    static void boot() throws Exception {
        // Booted once, so each test relies on the state left by the lower @Order tests.
        Game.boot(gameDir, "/builder-tab-world.json");
    }

    @Test
    @Order(1)
    void fullReadFillsRowsTagsAndBars() throws Exception {
        String frame = Game.run("login", "tick 201", "render");
        assertTrue(HudFrame.draws(frame, "Bob Builder (Working)"), frame);
        assertTrue(HudFrame.draws(frame, "Tavern"), frame);
        // Étiquettes : ⊕ stock, ↑ livraison, ! demande ouverte, ⚒ fabrication au Sawmill, ⊙ pierres dans le hut.
        assertEquals("⊕ ↑16 !16 ~ 24 / 64 Oak Planks", HudFrame.row(frame, "Oak Planks"));
        assertEquals("⚒8 ✘ 0 / 8 Oak Stairs", HudFrame.row(frame, "Oak Stairs"));
        assertEquals("⊙ ~ 10 / 20 Stone Bricks", HudFrame.row(frame, "Stone Bricks"));
        assertEquals("⊕ ✔ 32 / 32 Cobblestone", HudFrame.row(frame, "Cobblestone"));
        // (24 + 32 + 10) / 136 livrés ; 4 étapes sur 10.
        assertTrue(HudFrame.draws(frame, "Delivered: 48%"), frame);
        assertTrue(HudFrame.draws(frame, "Construction: 40%"), frame);
    }

    @Test
    @Order(2)
    void progressShowsWithinTenTicks() throws Exception {
        // L'ordre de construction avance dans le monde : 7 étapes sur 10.
        ((Colony) ColonyManager.INSTANCE.getColonyView(1)).addWorkOrder(5, new WorkOrderBuilding("Tavern", 10, 7));
        // Only 10 ticks pass here, far fewer than the 201 ticks before the first full read.
        String frame = Game.run("tick 10", "render");
        assertTrue(HudFrame.draws(frame, "Construction: 70%"), frame);
    }

    @Test
    @Order(3)
    void playerInventoryCountsIntoRow() throws Exception {
        // No glass panes are held yet, so the row shows 0 / 12 with the ? tag.
        assertEquals("? ✘ 0 / 12 Glass Pane", HudFrame.row(Game.run("render"), "Glass Pane"));
        String partial = Game.run("give minecraft:glass_pane 5", "tick 20", "render");
        // Once the player holds panes, the ? tag is no longer drawn.
        assertEquals("~ 5 / 12 Glass Pane", HudFrame.row(partial, "Glass Pane"));
        String complete = Game.run("give minecraft:glass_pane 7", "tick 20", "render");
        assertEquals("✔ 12 / 12 Glass Pane", HudFrame.row(complete, "Glass Pane"));
    }

    @Test
    @Order(4)
    void awayInNetherKeepsDataMarkedFrozen() throws Exception {
        String frame = Game.run("tp 0 64 0 minecraft:the_nether", "tick 40", "render");
        // Only a prefix is checked; the header carries the ❄ mark and the dimension before the
        // name.
        assertTrue(frame.contains("drawString \"❄ [Nether] Bob Builder"), frame);
        assertEquals("⊕ ↑16 !16 ~ 24 / 64 Oak Planks", HudFrame.row(frame, "Oak Planks"));
        // The 70% value comes from test 2 and must survive the trip to the Nether.
        assertTrue(HudFrame.draws(frame, "Construction: 70%"), frame);
    }
}
