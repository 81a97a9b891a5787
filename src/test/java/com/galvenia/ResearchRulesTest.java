package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Le parcours des recherches : disponibles, cachées, en cours et temps restant. */
class ResearchRulesTest {

    @Test
    void availableAreRootsAndChildrenOfCompletedWithoutHiddenOrBusy(@TempDir Path gameDir) throws Exception {
        Game.boot(gameDir, "/research-rules-world.json");
        // Le panneau Recherches (touche U) lance le parcours.
        Game.run("login", "key U", "tick 20");

        // Racines non terminées et enfants des terminées (même cachées) ; ni cachées, ni en cours, ni plus loin.
        Set<String> available = GalveNiaData.researchAvailable.stream()
                .map(entry -> entry.id.toString()).collect(Collectors.toSet());
        // busy is left out because it is in progress. The other two are roots, and open_child and
        // behind_secret are children of completed researches.
        assertEquals(Set.of("minecolonies:technology/open_root", "minecolonies:technology/open_child",
                "minecolonies:technology/behind_secret", "minecolonies:combat/first"), available);

        // En cours, profondeur 2 : 60 min doublées = 120 min (2 h) ; 30 min faites -> 1,5 h restantes.
        assertEquals(1, GalveNiaData.researchInProgress.size());
        GalveNiaData.ResearchEntry busy = GalveNiaData.researchInProgress.get(0);
        assertEquals("minecolonies:technology/busy", busy.id.toString());
        assertEquals("Busy", busy.name);
        assertEquals("Technology", busy.branchName);
        // 30 of 120 minutes gives 0.25.
        assertEquals(0.25f, busy.progressFraction);
        // (120 - 30) / 60 = 1.5 h. The delta absorbs floating-point error.
        assertEquals(1.5, busy.hoursRemaining, 1e-9);
    }
}
