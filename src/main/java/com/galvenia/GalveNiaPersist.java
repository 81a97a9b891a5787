/*
 * Saves and restores per-world or per-server builder resource snapshots as pretty-printed JSON in
 * the game's config folder. On login the client builds a context key (sp_ plus world name, or mp_
 * plus server address) into GalveNiaData.sessionContext. It then loads the recipe database, resets
 * colony state, and reads the snapshot file only when no builders are already in memory. save
 * copies live builder data into the Gson-only SaveData, BuilderSave and EntrySave classes on the
 * calling thread, then writes the file on a low-priority daemon thread. savingInProgress and
 * pendingSave merge requests that arrive while a write is running, and sessionCode lets reset
 * cancel a write captured for an earlier session.
 */
package com.galvenia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

@EventBusSubscriber(modid = "galvenia", value = Dist.CLIENT)
// ════════════════════════════════════════════════════════════════════════════════
// GalveNiaPersist — Persistance sur disque (par monde / serveur)
// ════════════════════════════════════════════════════════════════════════════════
public class GalveNiaPersist {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Only reset changes this; each write thread compares it with the value captured when save
     * ran.
     */
    private static volatile int sessionCode = 0;
    /**
     * Both flags are read and written only under the class lock, in save and in the write thread's
     * finally block.
     */
    private static volatile boolean savingInProgress = false;
    private static volatile boolean pendingSave      = false;

    /**
     * Characters outside letters, digits, dot, underscore and dash become underscores, then the
     * result is lowercased, so "sp_My World!" maps to galvenia_data_sp_my_world_.json.
     */
    private static Path dataFile() {
        String suffix = GalveNiaData.sessionContext
            .replaceAll("[^a-zA-Z0-9._-]", "_").toLowerCase();
        return Minecraft.getInstance().gameDirectory.toPath()
            .resolve("config")
            .resolve("galvenia_data_" + suffix + ".json");
    }

    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        Minecraft mc = Minecraft.getInstance();
        String contextKey;
        if (mc.hasSingleplayerServer()) {
            IntegratedServer srv = mc.getSingleplayerServer();
            String worldName = srv != null ? srv.getWorldData().getLevelName() : "solo";
            contextKey = "sp_" + worldName;
        } else {
            ServerData sd = mc.getCurrentServer();
            contextKey = "mp_" + (sd != null ? sd.ip : "server");
        }
        // Must be set before GalveNiaRecipeDB.load and load run, because both build their file
        // names from this context.
        GalveNiaData.sessionContext = contextKey;
        GalveNiaRecipeDB.load();
        GalveNiaColonyReader.resetColonyState();
        // Ne pas recharger si les données sont déjà en mémoire
        if (!GalveNiaData.builders.isEmpty()) return;
        load();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Nothing is saved here, so only data already written by save survives a logout.
        GalveNiaData.reset();
    }

    public static void reset() { sessionCode++; }

    public static synchronized void save() {
        // A call made during a write only sets the flag, so any number of calls during one write
        // lead to a single follow-up save.
        if (savingInProgress) { pendingSave = true; return; }
        try {
            // The snapshot is built on the caller's thread, so the background thread never touches
            // the live builder lists.
            SaveData sdCopy = new SaveData();
            sdCopy.activeIndex = GalveNiaData.activeIndex;
            sdCopy.colonyId    = GalveNiaColonyReader.lastColonyId;

            for (GalveNiaData.BuilderSnapshot snap : GalveNiaData.builders) {
                BuilderSave bs = new BuilderSave();
                bs.builderName  = snap.builderName;
                bs.taskName     = snap.taskName;
                bs.buildProgress = snap.buildProgress;
                // Iterates over a copy so changes to snap.entries during the loop cannot break the
                // iteration.
                List<GalveNiaData.ResourceEntry> entriesCopy = new ArrayList<>(snap.entries);
                for (GalveNiaData.ResourceEntry e : entriesCopy) {
                    EntrySave es       = new EntrySave();
                    es.name            = e.name;
                    es.needed          = e.needed;
                    es.inInventory     = e.inInventory;
                    es.inStorage       = e.inStorage;
                    es.inBuilderInventory = e.inBuilderInventory;
                    // The enum is stored by name and parsed back with valueOf in load.
                    es.status          = e.status.name();
                    es.blockType       = e.blockType;
                    bs.entries.add(es);
                }
                sdCopy.builders.add(bs);
            }

            final int  capturedSession = sessionCode;
            final Path path            = dataFile();

            // Set before the thread starts and cleared only in its finally block, so the flag also
            // drops after a skipped or failed write.
            savingInProgress = true;
            Thread t = new Thread(() -> {
                try {
                    // If reset ran after this save captured its code, the stale data is dropped
                    // without being written.
                    if (capturedSession != sessionCode) return;
                    Files.createDirectories(path.getParent());
                    Files.writeString(path, GSON.toJson(sdCopy));
                } catch (Exception e) {
                    GalveNia.LOGGER.warn("GalveNia : Sauvegarde async échouée : {}", e.getMessage());
                } finally {
                    synchronized (GalveNiaPersist.class) { // même verrou que save() : une demande n'est pas perdue
                        savingInProgress = false;
                        if (pendingSave) {
                            pendingSave = false;
                            // The retry is queued on the client thread, so it snapshots whatever
                            // data is current when it runs.
                            Minecraft.getInstance().execute(GalveNiaPersist::save);
                        }
                    }
                }
            }, "galvenia-data-save");
            // As a daemon thread it does not keep the JVM alive, so a write still running at
            // shutdown may not finish.
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();

        } catch (Exception e) {
            GalveNia.LOGGER.warn("GalveNia : Impossible de sauvegarder les données : {}", e.getMessage());
        }
    }

    public static void load() {
        try {
            Path path = dataFile();
            // Clearing first means a missing or unreadable file leaves no builders from the
            // previous context.
            GalveNiaData.builders.clear();
            if (!Files.exists(path)) return;
            SaveData sd = GSON.fromJson(Files.readString(path), SaveData.class);
            if (sd == null) return;
            // Réappliquer l'ID de colonie sauvegardé
            if (sd.colonyId > 0) {
                GalveNiaColonyReader.lastColonyId = sd.colonyId;
                GalveNia.LOGGER.info("GalveNia : colonie restaurée depuis le disque (id={})", sd.colonyId);
            }
            if (sd.builders == null || sd.builders.isEmpty()) return;
            for (BuilderSave bs : sd.builders) {
                // Ignorer les builders exclus de l'affichage
                if (GalveNiaConfig.excludedBuilders.contains(bs.builderName)) continue;
                GalveNiaData.BuilderSnapshot snap = new GalveNiaData.BuilderSnapshot(
                        bs.builderName, bs.taskName != null ? bs.taskName : "");
                // Null means no progress was saved, which is stored as -1.
                snap.buildProgress = bs.buildProgress != null ? bs.buildProgress : -1f;
                if (bs.entries != null) {
                    for (EntrySave es : bs.entries) {
                        GalveNiaData.ResourceEntry e = new GalveNiaData.ResourceEntry(es.name, es.needed);
                        e.inInventory = es.inInventory;
                        e.inStorage   = es.inStorage;
                        e.inBuilderInventory = es.inBuilderInventory;
                        e.blockType   = es.blockType != null ? es.blockType : "";
                        // An unknown or null status name keeps whatever status the constructor
                        // set.
                        try { e.status = GalveNiaData.Status.valueOf(es.status); } catch (Exception ignored) {}
                        snap.entries.add(e);
                    }
                }
                GalveNiaData.builders.add(snap);
            }
            // If excluded builders shrink the list, for example a saved index of 2 with only two
            // builders loaded, the index falls back to 0.
            int idx = (sd.activeIndex >= 0 && sd.activeIndex < GalveNiaData.builders.size())
                      ? sd.activeIndex : 0;
            GalveNiaData.switchBuilder(idx);
            GalveNia.LOGGER.info("GalveNia : {} builder(s) chargé(s) depuis le disque", GalveNiaData.builders.size());
        } catch (Exception e) {
            GalveNia.LOGGER.warn("GalveNia : Impossible de charger les données : {}", e.getMessage());
        }
    }

    // ── Classes internes Gson ─────────────────────────────────────────────────
    private static class SaveData {
        /**
         * Field initializers act as defaults for keys missing from the JSON; colonyId -1 means no
         * colony.
         */
        int           activeIndex = 0;
        int           colonyId    = -1;
        List<BuilderSave> builders = new ArrayList<>();
    }
    private static class BuilderSave {
        String   builderName  = "";
        String   taskName     = "";
        /**
         * Boxed so that a missing value can be told apart from a real progress of 0.
         */
        Float    buildProgress = null;
        List<EntrySave> entries = new ArrayList<>();
    }
    private static class EntrySave {
        String name = "";
        int needed = 0, inInventory = 0, inStorage = 0, inBuilderInventory = 0;
        String status = "MISSING";
        String blockType = "";
    }

}
