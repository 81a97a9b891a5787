package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tâche 14 : en solo, la connexion charge les bâtisseurs et les recettes du monde (sp_<monde>) ; la déconnexion vide tout ;
 * un nouveau démarrage retrouve le fichier du monde.
 */
class WorldFilesTest {

    @Test
    void loginLoadsTheWorldFilesLogoutClears(@TempDir Path gameDir) throws Exception {
        Path config = Files.createDirectories(gameDir.resolve("config"));
        // The suffix after sp_ must be the world's name for login to read these files.
        Files.writeString(config.resolve("galvenia_data_sp_world_files_test.json"), """
                {"activeIndex": 0, "builders": [{"builderName": "Bob Builder", "taskName": "Tavern", "buildProgress": 0.4,
                  "entries": [{"name": "Glass Pane", "needed": 12, "status": "MISSING"},
                              {"name": "Oak Door", "needed": 2, "status": "MISSING"},
                              {"name": "Stone Bricks", "needed": 20, "inStorage": 10, "status": "PARTIAL"}]}]}""");
        Files.writeString(config.resolve("galvenia_recipes_sp_world_files_test.json"),
                "{\"version\": 1, \"recipes\": [\"glass pane\", \"minecraft:glass_pane\"]}");
        Game.boot(gameDir, "/world-files-world.json");

        // Le monde n'a pas de colonie (données gelées ❄ dès la lecture du tick 10) : tout vient des fichiers ; « ? »
        // seulement sur ce qu'aucune recette connue ne fait.
        String frame = Game.run("login", "tick 10", "render");
        assertEquals("❄ [Overworld] Bob Builder ⚙", HudFrame.row(frame, "❄ [Overworld] Bob Builder"));
        assertEquals("Tavern", HudFrame.row(frame, "Tavern"));
        // No "?" here, because the recipes file lists glass pane.
        assertEquals("✘ 0 / 12 Glass Pane", HudFrame.row(frame, "Glass Pane"));
        // Oak Door appears in no recipe, hence the "?".
        assertEquals("? ✘ 0 / 2 Oak Door", HudFrame.row(frame, "Oak Door"));
        // 10 / 20 is inStorage over needed, taken from the file.
        assertEquals("⊕ ~ 10 / 20 Stone Bricks", HudFrame.row(frame, "Stone Bricks"));
        // buildProgress 0.4 shows as 40%.
        assertEquals("Construction: 40%", HudFrame.row(frame, "Construction: 40%"));

        // Déconnecté : plus aucun bâtisseur, le HUD ne dessine plus rien.
        assertEquals("", Game.run("logout", "tick 1", "render"));
    }

    @Test
    void restartKeepsHutCountAndReadsSavedColony(@TempDir Path gameDir) throws Exception {
        // 1er démarrage : stock du hut (⊙) lu par la colonie et la réponse du serveur, écrit à la fermeture du parchemin.
        String frame = Game.start(gameDir, "/restart-world.json",
                "login", "tick 201", "screen scroll Bob Builder", "tick 2", "screen none", "tick 1", "render");
        // All three starts use the same gameDir, so the file saved here is what the later starts
        // read.
        assertEquals("⊙ ✔ 16 / 16 Oak Log", HudFrame.row(frame, "Oak Log"));

        // 2e démarrage, la colonie hors d'atteinte (même monde, sans colonie) : la ligne rechargée garde le compte du hut.
        frame = Game.start(gameDir, "/restart-away-world.json", "login", "tick 40", "render");
        // There is no colony now, so the 16 can only come from the saved file.
        assertEquals("⊙ ✔ 16 / 16 Oak Log", HudFrame.row(frame, "Oak Log"));

        // 3e démarrage, loin de la colonie dans l'Overworld : la colonie du fichier est lue en direct (pas de ❄).
        frame = Game.start(gameDir, "/restart-world.json", "tp 500 64 500", "login", "tick 10", "render");
        // The player is teleported before login, far from the colony, yet the status is live, so
        // the colony comes from the file.
        assertEquals("Bob Builder (Working) ⚙", HudFrame.row(frame, "Bob Builder (Working)"));
    }
}
