package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;
import com.minecolonies.core.colony.buildings.moduleviews.BuildingResourcesModuleView;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tâche terminée : « Construction done » et son compte à rebours, puis après 7 s le constructeur suivant non terminé,
 * ou le HUD caché s'il n'en reste aucun. Alice finit par la colonie, Bob par son parchemin.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TaskDoneTest {

    /** Bord droit de la barre verte du compte à rebours, sous « Construction done ». */
    private static final Pattern COUNTDOWN = Pattern.compile("\"Construction done\" .*\nfill \\[\\d+,\\d+ \\.\\. (\\d+),\\d+\\] #FF55FF55");

    /**
     * Static, so both ordered tests share one game directory and one boot; test 2 starts from the
     * state test 1 leaves.
     */
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void boot() throws Exception {
        Game.boot(gameDir, "/task-done-world.json");
    }

    /**
     * X of the bar's right edge; a smaller value later means the countdown is running. Fails with
     * the whole frame when no bar is drawn.
     */
    private static int countdownEnd(String frame) {
        Matcher bar = COUNTDOWN.matcher(frame);
        assertTrue(bar.find(), frame);
        return Integer.parseInt(bar.group(1));
    }

    @Test
    @Order(1)
    void colonyDoneCountsDownThenSwitchesToUnfinished() throws Exception {
        // Alice : un ordre de construction, plus aucune ressource.
        String done = Game.run("login", "tick 201", "render");
        assertTrue(HudFrame.draws(done, "Alice Mason (Idle)"), done);
        String later = Game.run("tick 70", "render");
        assertTrue(countdownEnd(later) < countdownEnd(done), later);

        // The bar was already up at the first frame, so 70 + 80 = 150 ticks later is past the 7 s
        // (140 ticks at 20 per second).
        String next = Game.run("tick 80", "render");
        assertFalse(next.contains("Construction done"), next);
        assertTrue(next.contains("drawString \"Bob Builder"), next);
        assertEquals("⊕ ~ 24 / 64 Oak Planks", HudFrame.row(next, "Oak Planks"));
    }

    @Test
    @Order(2)
    void scrollEmptiedCountsDownThenHidesWhenNoneLeft() throws Exception {
        Game.run("screen scroll Bob Builder", "tick 1");
        // Bob a tout reçu : la liste de son hut se vide pendant que le parchemin est ouvert.
        ((Colony) ColonyManager.INSTANCE.getColonyView(1)).getClientBuildingManager().getBuilding(new BlockPos(10, 64, 0))
                .getModuleViewByType(BuildingResourcesModuleView.class).getResources().clear();
        String done = Game.run("tick 20", "screen none", "render");
        assertTrue(done.contains("drawString \"Bob Builder"), done);
        // Called for its check only: the bar must still be drawn after the scroll closes.
        countdownEnd(done);
        // Alice est finie aussi : le HUD se cache (puis son fondu s'achève).
        assertEquals("", Game.run("tick 160", "render"));
    }
}
