/*
 * Holds the HUD settings as mutable static fields and moves them to and from config/galvenia.json
 * with Gson. load() reads the file, checks each numeric setting against its default and rebuilds
 * the excluded builder set. save() snapshots every field into a Data copy and writes it as
 * pretty-printed JSON. Both methods log and swallow failures, so a missing or unreadable file
 * leaves the current values in place.
 */
package com.galvenia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;

/**
 * Sauvegarde les réglages du HUD dans config/galvenia.json.
 */
public class GalveNiaConfig {

    public static boolean visible          = true;
    public static boolean hideComplete     = false;
    public static int     bgOpacity        = 187;    // 0-255 (alpha du fond)
    public static int     maxRows          = 10;
    public static float   scale            = 1.0f;
    public static int     hudWidth         = 175;
    public static boolean useCustomPos     = false;  // false = position auto
    public static int     posX             = 0;      // position personnalisée (coin haut-gauche du HUD, px écran)
    public static int     posY             = 0;
    public static final Set<String> excludedBuilders = new HashSet<>();
    public static boolean syncWithJEI       = false;  // liste HUD synchronisée avec le filtre JEI

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * The path is resolved from the Minecraft client instance on each call, so load() and save()
     * need that instance to exist.
     */
    private static Path configFile() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config").resolve("galvenia.json");
    }

    // ── Chargement ────────────────────────────────────────────────────────────

    public static void load() {
        try {
            Path p = configFile();
            // Without a file the in-code defaults stay; save() creates the file later.
            if (!Files.exists(p)) return;
            Data d = GSON.fromJson(Files.readString(p), Data.class);
            // Gson returns null for empty content, so an empty file changes nothing.
            if (d == null) return;

            // Valider les valeurs chargées
            visible       = d.visible;
            hideComplete  = d.hideComplete;
            // Only a positive opacity is kept; 0 or below reverts to 187.
            bgOpacity     = d.bgOpacity > 0 ? d.bgOpacity : 187;
            // Zero rows is accepted; only negative values revert to 10.
            maxRows       = d.maxRows >= 0 ? d.maxRows : 10;
            // Scale must lie in (0.05, 4.0]; for example 0.05 or 5.0 both reset to 1.0.
            scale         = d.scale > 0.05f && d.scale <= 4.0f ? d.scale : 1.0f;
            // A width of 0 or less reverts to 175.
            hudWidth      = d.hudWidth > 0 ? d.hudWidth : 175;
            useCustomPos  = d.useCustomPos;
            posX          = d.posX;
            posY          = d.posY;

            // Clearing first drops builders that were removed from the file; a null list in the
            // JSON leaves the set empty.
            excludedBuilders.clear();
            if (d.excludedBuilders != null) {
                excludedBuilders.addAll(d.excludedBuilders);
            }
            syncWithJEI   = d.syncWithJEI;
        } catch (Exception e) {
            GalveNia.LOGGER.warn("Impossible de charger galvenia.json : {}", e.getMessage());
        }
    }

    // ── Sauvegarde ────────────────────────────────────────────────────────────

    public static void save() {
        try {
            Path p = configFile();
            // Creates the config folder when it is absent and does nothing when it exists.
            Files.createDirectories(p.getParent());
            // new Data() copies every static field at this moment, so the live settings are what
            // gets written.
            Files.writeString(p, GSON.toJson(new Data()));
        } catch (Exception e) {
            GalveNia.LOGGER.warn("Impossible de sauvegarder galvenia.json : {}", e.getMessage());
        }
    }

    // ── Format JSON ───────────────────────────────────────────────────────────

    /** Copie des réglages courants ; les champs absents du fichier gardent la valeur actuelle. */
    private static class Data {
        boolean      visible          = GalveNiaConfig.visible;
        boolean      hideComplete     = GalveNiaConfig.hideComplete;
        int          bgOpacity        = GalveNiaConfig.bgOpacity;
        int          maxRows          = GalveNiaConfig.maxRows;
        float        scale            = GalveNiaConfig.scale;
        int          hudWidth         = GalveNiaConfig.hudWidth;
        boolean      useCustomPos     = GalveNiaConfig.useCustomPos;
        int          posX             = GalveNiaConfig.posX;
        int          posY             = GalveNiaConfig.posY;
        /**
         * The set is copied into a list so it is written as a JSON array, in the set's iteration
         * order.
         */
        List<String> excludedBuilders = new ArrayList<>(GalveNiaConfig.excludedBuilders);
        boolean      syncWithJEI      = GalveNiaConfig.syncWithJEI;
    }
}
