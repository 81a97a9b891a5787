package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tâche 5 : dès que les lignes d'un bâtisseur existent, le client demande le stock ; le serveur compte les racks de
 * l'entrepôt (⊕), le coursier (↑), le hut et le citoyen bâtisseur (⊙), et le HUD l'affiche ; la demande revient après 8 s.
 */
class StockAnswerTest {

    @Test
    void serverCountsShowOnTheRows(@TempDir Path gameDir) throws Exception {
        Game.boot(gameDir, "/stock-world.json");

        // Lecture de la colonie au tick 201 ; demande et réponse dans le même tick.
        String frame = Game.run("login", "tick 201", "render");
        assertEquals("⊕ ↑16 ~ 24 / 64 Oak Planks", HudFrame.row(frame, "Oak Planks"));
        // 20 in the warehouse plus 8 in the hut make 28, below 32, so the row shows ~.
        assertEquals("⊕ ⊙ ~ 28 / 32 Cobblestone", HudFrame.row(frame, "Cobblestone"));
        assertEquals("⊙ ~ 10 / 20 Stone Bricks", HudFrame.row(frame, "Stone Bricks"));
        // Chat frees the cursor so the tooltip can show.
        frame = Game.run("screen chat", "mouse " + HudFrame.centre(frame, "Cobblestone"), "render");
        assertTrue(frame.contains("renderTooltip \"Cobblestone | In the warehouse: 20 | In the builder's hut: 8 | Needed: 32\""), frame);

        // Quatre pavés de plus au rack : seule la demande suivante, 8 s après la première, les compte.
        IItemHandler rack = (IItemHandler) Minecraft.getInstance().level.getBlockEntity(new BlockPos(1, 64, 21));
        // The rack slot goes from 20 to 24.
        rack.getStackInSlot(1).setCount(24);
        // Tick 201 + 170 = 371, past the next request 160 ticks (8 s) after the first. 20 + 4 + 8
        // = 32, so the row turns ✔.
        frame = Game.run("tick 170", "render");
        assertEquals("⊕ ⊙ ✔ 32 / 32 Cobblestone", HudFrame.row(frame, "Cobblestone"));
    }
}
