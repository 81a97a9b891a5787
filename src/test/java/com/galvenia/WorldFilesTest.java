package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tâche 14 : en solo, la connexion charge les bâtisseurs et les recettes du monde (sp_<monde>) ; la déconnexion vide tout. */
class WorldFilesTest {

    @Test
    void loginLoadsTheWorldFilesLogoutClears(@TempDir Path gameDir) throws Exception {
        Path config = Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(config.resolve("galvenia_data_sp_world_files_test.json"), """
                {"activeIndex": 0, "builders": [{"builderName": "Bob Builder", "taskName": "Tavern", "buildProgress": 0.4,
                  "entries": [{"name": "Glass Pane", "needed": 12, "status": "MISSING"},
                              {"name": "Oak Door", "needed": 2, "status": "MISSING"},
                              {"name": "Stone Bricks", "needed": 20, "inStorage": 10, "status": "PARTIAL"}]}]}""");
        Files.writeString(config.resolve("galvenia_recipes_sp_world_files_test.json"),
                "{\"version\": 1, \"recipes\": [\"glass pane\", \"minecraft:glass_pane\"]}");
        Game.boot(gameDir, "/world-files-world.json");

        // Le monde n'a pas de colonie (données gelées ❄) : tout vient des fichiers ; « ? » seulement sur ce qu'aucune
        // recette connue ne fait.
        String frame = Game.run("login", "tick 1", "render");
        assertEquals("❄ [Overworld] Bob Builder ⚙", HudFrame.row(frame, "❄ [Overworld] Bob Builder"));
        assertEquals("Tavern", HudFrame.row(frame, "Tavern"));
        assertEquals("✘ 0 / 12 Glass Pane", HudFrame.row(frame, "Glass Pane"));
        assertEquals("? ✘ 0 / 2 Oak Door", HudFrame.row(frame, "Oak Door"));
        assertEquals("⊕ ~ 10 / 20 Stone Bricks", HudFrame.row(frame, "Stone Bricks"));
        assertEquals("Construction: 40%", HudFrame.row(frame, "Construction: 40%"));

        // Déconnecté : plus aucun bâtisseur, le HUD ne dessine plus rien.
        assertEquals("", Game.run("logout", "tick 1", "render"));
    }
}
