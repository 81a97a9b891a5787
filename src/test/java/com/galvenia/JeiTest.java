package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Liens JEI : clic droit sur une ligne Builder -> recettes ; le bouton ⇄JEI pousse la recherche dans le filtre de JEI. */
class JeiTest {

    @Test
    void rightClickShowsRecipesAndToggleSyncsTheFilter(@TempDir Path gameDir) throws Exception {
        Game.boot(gameDir, "/jei-world.json");
        String frame = Game.run("login", "tick 210", "screen chat", "tick 1", "render");
        // At the default width the HUD sits further right than in HudMouseTest.
        assertTrue(frame.contains("drawString \"Oak Planks\" [803,42 .. 856,51]"), frame);

        // Clic droit sur la ligne Oak Planks : JEI montre ses recettes.
        assertEquals("[JEI] recipes: minecraft:oak_planks (OUTPUT)\n", Game.run("click 820 47 1"));

        // Onglet Recipe (moitié droite de la barre ◄ ►) : ⇄JEI éteint, la saisie reste dans le HUD.
        frame = Game.run("click 900 94", "tick 15", "render");
        // Grey #FF555555 means sync is off; cyan #FF55FFFF means it is on.
        assertTrue(frame.contains("drawString \"⇄JEI\" [917,41 .. 942,50] #FF555555"), frame);
        // With sync off, nothing typed reaches JEI.
        assertFalse(Game.run("mouse 800 70", "type s").contains("[JEI]"));

        // ⇄JEI allumé (et enregistré) : chaque frappe passe dans le filtre de JEI.
        frame = Game.run("click 930 45", "tick 1", "render");
        assertTrue(frame.contains("drawString \"⇄JEI\" [917,41 .. 942,50] #FF55FFFF"), frame);
        assertTrue(Files.readString(gameDir.resolve("config/galvenia.json")).contains("\"syncWithJEI\": true"));
        // The "s" typed earlier is still in the field; each keystroke pushes the whole text, so
        // BACKSPACE sends "so" again.
        assertEquals("[JEI] filter: so\n[JEI] filter: sod\n[JEI] filter: so\n",
                Game.run("mouse 800 70", "type od", "key BACKSPACE"));

        // ⇄JEI éteint : le filtre de JEI est vidé, puis la saisie n'y va plus.
        assertEquals("[JEI] filter: \n", Game.run("click 930 45"));
        assertFalse(Game.run("mouse 800 70", "type x").contains("[JEI]"));
    }
}
