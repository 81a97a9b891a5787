package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tâche 8 : l'onglet Missing groupe sous chaque bâtisseur ce qui lui manque encore, avec la ligne des totaux. */
class MissingTabTest {

    @Test
    void missingResourcesOfEveryBuilder(@TempDir Path gameDir) throws Exception {
        Game.boot(gameDir, "/missing-world.json");

        // Colonie lue au tick 201, inventaire du joueur (torches) compté 20 ticks après ; Builder → Research → Missing.
        String frame = Game.run("login", "tick 221", "screen chat", "render");
        // Each arrow click starts a tab fade, and "tick 8" lets it finish. The arrow's centre is
        // read again from the latest frame.
        frame = Game.run("click " + HudFrame.centre(frame, "◄"), "tick 8", "render");
        frame = Game.run("click " + HudFrame.centre(frame, "◄"), "tick 8", "render");
        // Two ◄ clicks from Builder go past Research to Missing.
        assertEquals("◄ Missing ►", HudFrame.row(frame, "Missing"));
        // Alice : 6 planches dans son hut et 6 à l'entrepôt (« available » 12), comptées une fois, avant la réponse du
        // stock de Bob, puis après la lecture complète suivante (tick 401), qui ne couvre pas les planches.
        assertEquals("-18 Oak Planks", HudFrame.row(frame, "Oak Planks"));
        // 30 needed minus 12 available gives -18. The value must stay the same after 200 more
        // ticks.
        assertEquals("-18 Oak Planks", HudFrame.row(frame = Game.run("tick 200", "render"), "Oak Planks"));
        // 12 planches sur 30 : en partie là, en jaune ; les vitres, absentes, en rouge.
        assertTrue(Pattern.compile("\"Oak Planks\" \\[.*\\] #FFFFFF55").matcher(frame).find(), frame);
        assertTrue(Pattern.compile("\"Glass Pane\" \\[.*\\] #FFFF5555").matcher(frame).find(), frame);
        // Les torches, toutes dans l'inventaire du joueur, ne manquent plus.
        assertFalse(frame.contains("\"Torch\""), frame);
        // Bob's section comes before Alice's. Within each builder, the largest shortage comes
        // first. The total is 12 + 4 + 18 + 4 = 38 missing, over 4 resource rows.
        assertTrue(Pattern.compile("\"— Bob Builder —\".*\"-12\".*\"Glass Pane\".*\"-4\".*\"Oak Slab\""
                + ".*\"— Alice Mason —\".*\"-18\".*\"Oak Planks\".*\"-4\".*\"Glass Pane\".*\"4 ressources · 38 manquants\"",
                Pattern.DOTALL).matcher(frame).find(), frame);
    }
}
