package com.galvenia;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;

// ════════════════════════════════════════════════════════════════════════════════
// GalveNiaRecipeDB — Base de données persistante des recettes (par monde / serveur)
//
// Format JSON (galvenia_recipes_<contexte>.json) :
//   { "version": 1, "recipes": ["minecraft:stick", "minecraft:torch", ...] }
//
// Logique :
//   • load()        — appelé au login, remplit craftableByColony depuis le disque
//   • mergeAndSave() — fusionne un scan frais et persiste uniquement si nouveaux items
//   • reset()       — vide la session
// ════════════════════════════════════════════════════════════════════════════════
public class GalveNiaRecipeDB {

    /**
     * Written into every file; load() does not read it back.
     */
    private static final int  VERSION = 1;
    private static final Gson GSON    = new Gson();

    // Contenu en mémoire (miroir du fichier)
    private static final java.util.Set<String> persisted = new java.util.HashSet<>();

    // Guards async
    private static volatile int     sessionCode  = 0;
    private static volatile boolean saving       = false;
    private static volatile boolean pendingSave  = false;

    // ── API publique ──────────────────────────────────────────────────────────

    /** Charge le fichier JSON du contexte courant et remplit craftableByColony. */
    public static void load() {
        // Cleared even when no file exists, so recipes from the previous context never stay in
        // persisted.
        persisted.clear();
        File f = dbFile();

        // Nom legacy, migré vers le fichier du contexte
        boolean migrating = false;
        // The legacy file is read only when the context file is missing, so whichever context
        // loads first adopts its recipes.
        if (!f.exists()) {
            File legacy = new File(Minecraft.getInstance().gameDirectory,
                "config/galvenia_crafters.json");
            if (legacy.exists()) {
                f = legacy;
                migrating = true;
                GalveNia.LOGGER.info("GalveNia RecipeDB : migration depuis galvenia_crafters.json → {}", dbFile().getName());
            }
        }

        if (!f.exists()) return;

        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            JsonObject root = GSON.fromJson(r, JsonObject.class);
            if (root == null) return;
            JsonArray arr = root.getAsJsonArray("recipes");
            if (arr == null) return;
            arr.forEach(e -> persisted.add(e.getAsString()));
            GalveNia.LOGGER.info("GalveNia RecipeDB : {} recette(s) chargée(s)", persisted.size());
        } catch (Exception e) {
            GalveNia.LOGGER.warn("GalveNia RecipeDB : lecture échouée — {}", e.getMessage());
        }

        // Adds to craftableByColony without clearing it. This is also reached after a read
        // failure, carrying whatever was read before the error.
        GalveNiaData.craftableByColony.addAll(persisted);
        // Only a non-empty set marks the crafter scan as done.
        if (!persisted.isEmpty()) GalveNiaData.crafterScanDone = true;
        GalveNiaData.rebuildDoMaterials();

        // Migration : écrire le fichier sous le nom contexte au premier chargement depuis legacy
        if (migrating && !persisted.isEmpty()) {
            // The copy is written under the context name before the legacy file is renamed to
            // .migrated, so later loads stop falling back to it. A reset() before the thread
            // starts skips both steps.
            int      capturedSession = sessionCode;
            File     targetFile      = dbFile();
            File     legacyFile      = f;
            Set<String> snapshot     = new HashSet<>(persisted);
            Thread t = new Thread(() -> {
                if (capturedSession != sessionCode) return;
                saveSnapshot(snapshot, targetFile);
                legacyFile.renameTo(new File(legacyFile.getPath() + ".migrated")); // migré une seule fois
            }, "galvenia-db-migrate");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    }

    /**
     * Fusionne le scan courant avec les données persistées.
     * Écriture sur disque déclenchée uniquement si de nouveaux items ont été trouvés.
     */
    public static void mergeAndSave(java.util.Set<String> scanned) {
        // Only entries not yet in persisted trigger a write. While a write runs, the request waits
        // in pendingSave and is flushed afterwards by calling this again with an empty set on the
        // client thread.
        boolean hasNew = false;
        for (String entry : scanned) {
            if (persisted.add(entry)) hasNew = true;
        }
        if (hasNew) pendingSave = true;
        if (!pendingSave || saving) return;
        pendingSave = false;

        int      capturedSession = sessionCode;
        File     targetFile      = dbFile();
        // The worker writes this copy, so later additions to persisted do not alter the file being
        // written.
        Set<String> snapshot     = new HashSet<>(persisted);
        saving = true;
        Thread t = new Thread(() -> {
            try {
                // After a reset() the write is skipped, but the finally block still clears saving.
                if (capturedSession == sessionCode) saveSnapshot(snapshot, targetFile);
            } finally {
                saving = false;
                if (pendingSave) Minecraft.getInstance().execute(() -> mergeAndSave(Set.of()));
            }
        }, "galvenia-db-save");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /** Vide la session courante. Le fichier n'est pas supprimé. */
    public static void reset() {
        // Clearing pendingSave keeps a deferred flush from writing into the next context's file.
        persisted.clear();
        pendingSave = false;
        sessionCode++;
    }

    // ── Helpers privés ────────────────────────────────────────────────────────

    private static String sanitize(String s) {
        // For example, "sp_New World" becomes "sp_new_world".
        return s.replaceAll("[^a-zA-Z0-9._-]", "_").toLowerCase();
    }

    /** Écrit un snapshot de recettes dans le fichier donné. Appelé depuis le thread daemon. */
    private static void saveSnapshot(Set<String> snapshot, File f) {
        try {
            f.getParentFile().mkdirs();
            JsonObject root = new JsonObject();
            root.addProperty("version", VERSION);
            JsonArray arr = new JsonArray();
            // The whole set is rewritten each time, and entry order follows the HashSet, so it is
            // not stable between saves.
            snapshot.forEach(arr::add);
            root.add("recipes", arr);
            try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
                GSON.toJson(root, w);
            }
            GalveNia.LOGGER.info("GalveNia RecipeDB : {} recette(s) sauvegardées", snapshot.size());
        } catch (Exception e) {
            GalveNia.LOGGER.warn("GalveNia RecipeDB : sauvegarde échouée — {}", e.getMessage());
        }
    }

    /** Fichier JSON propre au contexte courant (monde ou serveur). */
    private static File dbFile() {
        String suffix = sanitize(GalveNiaData.sessionContext);
        return new File(Minecraft.getInstance().gameDirectory,
            "config/galvenia_recipes_" + suffix + ".json");
    }
}
