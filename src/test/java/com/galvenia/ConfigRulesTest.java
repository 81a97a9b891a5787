package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Lecture de config/galvenia.json : bornes des réglages, clés absentes, fichier cassé. */
class ConfigRulesTest {

    private static void load(Path file, String json) throws Exception {
        Files.writeString(file, json);
        // Loads build on each other: any key missing from the file keeps the value from the
        // previous load.
        GalveNiaConfig.load();
    }

    private static void assertSettings(int bgOpacity, int maxRows, float scale, int hudWidth) {
        assertEquals(bgOpacity, GalveNiaConfig.bgOpacity);
        assertEquals(maxRows, GalveNiaConfig.maxRows);
        // The float is compared exactly.
        assertEquals(scale, GalveNiaConfig.scale);
        assertEquals(hudWidth, GalveNiaConfig.hudWidth);
    }

    @Test
    void loadBoundsKeepsMissingKeysAndSurvivesABrokenFile(@TempDir Path gameDir) throws Exception {
        Game.boot(gameDir, "/config-rules-world.json");
        Path file = Files.createDirectories(gameDir.resolve("config")).resolve("galvenia.json");

        // Valeurs limites acceptées telles quelles.
        load(file, "{\"bgOpacity\": 1, \"maxRows\": 0, \"scale\": 4.0, \"hudWidth\": 1,"
                + " \"hideComplete\": true, \"posX\": 30, \"excludedBuilders\": [\"Alice Mason\"]}");
        // Lowest accepted values: bgOpacity 1, maxRows 0, hudWidth 1; scale 4.0 is accepted at the
        // top.
        assertSettings(1, 0, 4.0f, 1);

        // Hors bornes : valeurs par défaut.
        load(file, "{\"bgOpacity\": 0, \"maxRows\": -1, \"scale\": 0.05, \"hudWidth\": 0}");
        // Defaults: 187 (0xBB, the #BB fill alpha), 10 rows, scale 1.0, width 175.
        assertSettings(187, 10, 1.0f, 175);
        // Juste au-dessus de la borne basse de scale : gardé.
        load(file, "{\"bgOpacity\": 2, \"maxRows\": 3, \"scale\": 0.06, \"hudWidth\": 2}");
        // 0.06 is kept while 0.05 was refused, so the lower bound of scale lies between them.
        assertSettings(2, 3, 0.06f, 2);
        // Négatifs et scale au-delà de 4 : valeurs par défaut ; maxRows absent garde 3.
        load(file, "{\"bgOpacity\": -4, \"scale\": 4.01, \"hudWidth\": -9}");
        // maxRows is absent here, so it keeps the 3 from the previous load.
        assertSettings(187, 3, 1.0f, 175);

        // Clés absentes : la valeur courante reste.
        load(file, "{\"maxRows\": 6}");
        // hideComplete, posX and excludedBuilders are still those from the first load.
        assertSettings(187, 6, 1.0f, 175);
        assertTrue(GalveNiaConfig.hideComplete);
        assertEquals(30, GalveNiaConfig.posX);
        assertEquals(Set.of("Alice Mason"), GalveNiaConfig.excludedBuilders);

        // Fichier cassé : rien ne bouge.
        load(file, "{\"maxRows\": 2, \"scale\": ");
        assertSettings(187, 6, 1.0f, 175);
        assertTrue(GalveNiaConfig.hideComplete);
        assertEquals(Set.of("Alice Mason"), GalveNiaConfig.excludedBuilders);
    }
}
