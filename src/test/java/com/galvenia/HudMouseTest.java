/*
 * One boot drives a client session through mouse and keyboard commands on the chat screen. The
 * tests assert on rendered frames, on the saved config and on a world entity. Order matters,
 * because each step starts from the page, builder, tab, search text and HUD position the previous
 * step left.
 */
package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * La souris sur le HUD, écran du chat ouvert : pages, molette, builders ◄ ►, glow, info-bulle, point de passage,
 * onglets et recherche, déplacement et redimensionnement. Un seul démarrage : les étapes se suivent.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HudMouseTest {

    @TempDir
    static Path gameDir;

    @BeforeAll
    static void boot() throws Exception {
        // 5 lignes par page (6 ressources : deux pages) ; 300 px, les cinq onglets s'écrivent en entier.
        Files.createDirectories(gameDir.resolve("config"));
        // The HUD spans x 650..950 from y 10, and every coordinate below relies on this. The
        // Tavern grab at 700,30 in the last test is 50,20 inside it.
        Files.writeString(gameDir.resolve("config/galvenia.json"), "{\"maxRows\": 5, \"hudWidth\": 300}");
        Game.boot(gameDir, "/hud-mouse-world.json");
        Game.run("login", "tick 210", "screen chat", "tick 1");
    }

    @Test
    @Order(1)
    void pageRowAndWheelTurnPages() throws Exception {
        // The label box 778..822 is centred on x 800. Clicking at 900 on the same row height
        // (119..128) lands right of it and moves to page 2. That page's single row, Torch, is the
        // sixth resource.
        assertTrue(Game.run("render").contains("drawString \"◄ 1/2 ►\" [778,119 .. 822,128]"));
        String frame = Game.run("click 900 124", "render");
        assertTrue(frame.contains("drawString \"◄ 2/2 ►\""), frame);
        assertTrue(frame.contains("drawString \"Torch\" [678,42 .. 708,51]"), frame);
        // One wheel step over the list brings page 1 back, with Oak Planks again in the top row at
        // y 42.
        frame = Game.run("scroll 800 60 1", "render");
        assertTrue(frame.contains("drawString \"◄ 1/2 ►\""), frame);
        assertTrue(frame.contains("drawString \"Oak Planks\" [678,42 .. 731,51]"), frame);
    }

    @Test
    @Order(2)
    void builderArrowsSwitchBuilder() throws Exception {
        // On the name row, x 927 is right of the name and x 660 is left of it. With two builders,
        // each click reaches the other builder, and the restored Bob is drawn orange.
        String frame = Game.run("click 927 20", "render");
        assertTrue(frame.contains("drawString \"Alice Mason (Idle)\""), frame);
        assertTrue(frame.contains("drawString \" (2/2)\""), frame);
        frame = Game.run("click 660 20", "render");
        assertTrue(frame.contains("drawString \"Bob Builder (Working)\" [724,16 .. 832,25] #FFFFAA00"), frame);
        assertTrue(frame.contains("drawString \" (1/2)\""), frame);
    }

    @Test
    @Order(3)
    void clickOnBuilderNameMakesHimGlow() throws Exception {
        assertFalse(Minecraft.getInstance().level.getEntity(101).hasGlowingTag());
        // x 780 falls inside Bob's name box (724..832). Entity 101 must glow, and the name is then
        // drawn white instead of orange.
        String frame = Game.run("click 780 20", "tick 1", "render");
        assertTrue(Minecraft.getInstance().level.getEntity(101).hasGlowingTag());
        assertTrue(frame.contains("drawString \"Bob Builder (Working)\" [724,16 .. 832,25] #FFFFFFFF"), frame);
    }

    @Test
    @Order(4)
    void craftingRowShowsTooltipAndGivesWaypoint() throws Exception {
        // y 56 is the second row, one 14 px step below the top row at 42. Hovering it shows the
        // crafting tooltip, and clicking it prints exactly one chat line with the Sawmill's
        // position.
        String frame = Game.run("mouse 700 56", "render");
        assertTrue(frame.contains("renderTooltip \"Oak Stairs | Crafting [Sawmill]: 8 (40%) | Click: waypoint in chat | Needed: 8\""), frame);
        assertEquals("[CHAT] §6[GalveNia]§r Sawmill: [-20, 64, -10]\n", Game.run("click 700 56"));
    }

    @Test
    @Order(5)
    void tabsAndSearch() throws Exception {
        // Onglet Recipe : la saisie filtre, Retour arrière efface une lettre, Échap vide sans fermer l'écran.
        String frame = Game.run("click 745 134", "tick 15", "mouse 800 80", "type oak", "render");
        assertTrue(frame.contains("drawString \"Recipe\" [730,130 .. 762,139] #FFFFAA00"), frame);
        // The character after the typed text may be '_' or a space, so the pattern accepts both.
        assertTrue(frame.matches("(?s).*drawString \"/ oak[_ ]\".*"), frame);
        assertTrue(frame.contains("drawString \"Oak slab\"") && !frame.contains("drawString \"Stick\""), frame);
        frame = Game.run("key BACKSPACE", "render");
        assertTrue(frame.matches("(?s).*drawString \"/ oa[_ ]\".*"), frame);
        // Escape only empties the search: the placeholder and Stick come back, and the chat screen
        // stays open.
        frame = Game.run("key ESCAPE", "render");
        assertTrue(frame.contains("drawString \"/ type to search\"") && frame.contains("drawString \"Stick\""), frame);
        assertNotNull(Minecraft.getInstance().screen);

        // Onglet Storage : la recherche filtre le contenu de l'entrepôt.
        frame = Game.run("click 790 134", "tick 15", "mouse 800 80", "type log", "render");
        assertTrue(frame.contains("drawString \"Storage\" [772,130 .. 812,139] #FFFFAA00"), frame);
        assertTrue(frame.contains("drawString \"Oak Log\" [668,56 .. 707,65]"), frame);
        assertFalse(frame.contains("drawString \"Stick\""), frame);
    }

    @Test
    @Order(6)
    void dragMovesAndCornerResizes() throws Exception {
        // Saisi par la ligne « Tavern » (50, 20 dans le HUD), posé en 400, 230.
        String frame = Game.run("click 700 30", "drag 400 230", "release 400 230", "render");
        assertTrue(frame.contains("fill [350,210 .. 650,351] #BB000000"), frame);
        JsonObject saved = JsonParser.parseString(Files.readString(gameDir.resolve("config/galvenia.json"))).getAsJsonObject();
        assertTrue(saved.get("useCustomPos").getAsBoolean());
        assertEquals(350, saved.get("posX").getAsInt());
        assertEquals(210, saved.get("posY").getAsInt());

        // Le coin bas-droit tiré de 50 px : 350 px de large.
        frame = Game.run("click 645 346", "drag 695 346", "release 695 346", "render");
        assertTrue(frame.contains("fill [350,210 .. 700,351] #BB000000"), frame);
        saved = JsonParser.parseString(Files.readString(gameDir.resolve("config/galvenia.json"))).getAsJsonObject();
        assertEquals(350, saved.get("hudWidth").getAsInt());
    }
}
