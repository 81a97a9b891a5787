package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tâche 14 : sur un serveur, la connexion charge les bâtisseurs du fichier mp_<adresse>. */
class ServerFilesTest {

    @Test
    void loginLoadsTheServerFile(@TempDir Path gameDir) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // The mp_ file is written before boot, so the login reads it.
        Files.writeString(gameDir.resolve("config/galvenia_data_mp_play.example.org.json"), """
                {"builders": [{"builderName": "Alice Mason", "taskName": "Farm",
                  "entries": [{"name": "Oak Planks", "needed": 30, "inStorage": 6, "status": "PARTIAL"}]}]}""");
        Game.boot(gameDir, "/server-files-world.json");

        // Sans colonie dans ce monde, les données lues sont gelées (❄) dès la première lecture (tick 10).
        String frame = Game.run("login", "tick 10", "render");
        // ❄ marks frozen data: no colony in this world can refresh it.
        assertEquals("❄ [Overworld] Alice Mason ⚙", HudFrame.row(frame, "❄ [Overworld] Alice Mason"));
        // 6 of 30 comes from inStorage alone and is shown as ⊕.
        assertEquals("⊕ ~ 6 / 30 Oak Planks", HudFrame.row(frame, "Oak Planks"));
    }
}
