package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Le parchemin de ressources d'un constructeur remplit le HUD et s'écrit dans le fichier du monde. */
class ResourceScrollTest {

    @Test
    void scrollFillsHudAndSavesWorldFile(@TempDir Path gameDir) throws Exception {
        Game.boot(gameDir, "/scroll-world.json");
        // Un tick avec le parchemin ouvert, avant toute lecture de la colonie (200 ticks).
        String frame = Game.run("login", "screen scroll Bob Builder", "tick 1", "screen none", "render");
        // The builder and task come from the scroll alone, since the colony is not read until tick
        // 200.
        assertTrue(HudFrame.draws(frame, "Bob Builder"), frame);
        assertTrue(HudFrame.draws(frame, "Tavern"), frame);
        // Planches : 24 dans la colonie + 10 sur le joueur.
        assertEquals("⊕ ~ 34 / 64 Oak Planks", HudFrame.row(frame, "Oak Planks"));
        assertEquals("✘ 0 / 12 Glass Pane", HudFrame.row(frame, "Glass Pane"));
        assertTrue(HudFrame.draws(frame, "Construction: 40%"), frame);

        // Écrit par un fil « galvenia-… » ; « sp_ » + nom du monde, caractères hors [a-zA-Z0-9._-] remplacés par _, en minuscules.
        Path file = gameDir.resolve("config").resolve("galvenia_data_sp_bob_s_tavern__1.json");
        // Waits up to 2 s on each "galvenia" thread for the file write to finish.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("galvenia")) thread.join(2000);
        }
        JsonObject bob = JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                .getAsJsonArray("builders").get(0).getAsJsonObject();
        assertEquals("Bob Builder", bob.get("builderName").getAsString());
        assertEquals("Tavern", bob.get("taskName").getAsString());
        // Construction 40% is stored as the fraction 0.4.
        assertEquals(0.4f, bob.get("buildProgress").getAsFloat(), 1e-6);
        JsonObject planks = bob.getAsJsonArray("entries").get(0).getAsJsonObject();
        assertEquals("Oak Planks", planks.get("name").getAsString());
        assertEquals(64, planks.get("needed").getAsInt());
        assertEquals(10, planks.get("inInventory").getAsInt());
        // The stored counts are kept apart: 24 in storage and 10 in inventory. The HUD adds them
        // to 34.
        assertEquals(24, planks.get("inStorage").getAsInt());
        assertEquals("PARTIAL", planks.get("status").getAsString());
        // There are only two entries, planks and glass panes, with planks first.
        assertEquals(2, bob.getAsJsonArray("entries").size());
    }
}
