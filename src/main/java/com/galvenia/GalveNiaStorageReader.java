package com.galvenia;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Scan item par item des racks des entrepôts de la colonie, côté client.
 *
 * Cache par entrepôt : seuls les racks actuellement chargés sont relus ; un entrepôt
 * dont aucun rack n'est lisible conserve son instantané précédent.
 *
 * - Fallback : getColonyView(lastColonyId) quand getClosestColonyView ne trouve rien
 * - Sans entrepôt lu : estimation depuis les BuilderSnapshots
 */
public class GalveNiaStorageReader {

    /**
     * tick() scans on every 100th call. The counter restarts before the level and player check, so
     * a call with no world still uses up that slot.
     */
    static final int POLL_TICKS = 100;
    private static int tickCounter = 0;
    private static boolean initialized  = false;
    private static boolean initFailed   = false;

    private static Method getInstanceMethod       = null;
    private static Method getClosestColonyView    = null;

    // Cache par entrepôt : position du hutch -> items lus lors du dernier scan où un rack était chargé.
    private static final Map<net.minecraft.core.BlockPos, Map<String, GalveNiaData.StorageEntry>>
            perWarehouseCache = new HashMap<>();

    static void tick() {
        // Nothing in this class clears this flag, not even reset(), so one failed init turns the
        // reader off for good.
        if (initFailed) return;
        tickCounter++;
        if (tickCounter < POLL_TICKS) return;
        tickCounter = 0;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        try {
            if (!initialized) init();
            if (initFailed) return;
            doScan(mc);
        } catch (Exception e) {
            GalveNia.LOGGER.debug("GalveNia StorageReader : erreur — {}", e.getMessage());
        }
    }

    /**
     * Force un rescan au prochain tick.
     */
    static void resetCounter() { tickCounter = POLL_TICKS; }

    /**
     * Reset total : vide la liste, les drapeaux de scan et le cache par entrepôt.
     */
    static void reset() {
        // Unlike resetCounter(), this sets the counter to 0, so the next scan waits a full
        // POLL_TICKS calls.
        GalveNiaData.warehouseList  = new java.util.ArrayList<>();
        GalveNiaData.storageScanDone  = false;
        GalveNiaData.storageIsWarehouse = false;
        tickCounter = 0;
        perWarehouseCache.clear();
    }

    // ── Init ─────────────────────────────────────────────────────────────────

    /**
     * Init lazy par réflexion de IColonyManager, appelée depuis tick() au premier scan.
     * En cas d'échec, le lecteur est désactivé.
     */
    private static void init() {
        try {
            Class<?> cmClass = Class.forName("com.minecolonies.api.colony.IColonyManager");
            getInstanceMethod    = cmClass.getMethod("getInstance");
            getClosestColonyView = cmClass.getMethod("getClosestColonyView", Level.class, BlockPos.class);
            initialized = true;
        } catch (Exception e) {
            initFailed = true;
            GalveNia.LOGGER.warn("GalveNia StorageReader : IColonyManager introuvable — {}", e.getMessage());
        }
    }

    // ── Scan ──────────────────────────────────────────────────────────────────

    private static void doScan(Minecraft mc) throws Exception {
        Object manager = getInstanceMethod.invoke(null);
        if (manager == null) return;

        Object colony = getClosestColonyView.invoke(manager, mc.level, mc.player.blockPosition());

        // Fallback dans l'overworld : getColonyView(lastColonyId, dimension), puis getColonyView(lastColonyId)
        if (colony == null && mc.level.dimension() == Level.OVERWORLD
                && GalveNiaColonyReader.lastColonyId != -1) {
            // The lookup with a dimension is tried first, then the int-only one. Both run only in
            // the overworld and only when lastColonyId is set.
            try {
                colony = GalveNiaReflect.findMethod(
                    manager.getClass(), "getColonyView", int.class, ResourceKey.class
                ).invoke(manager, GalveNiaColonyReader.lastColonyId, mc.level.dimension());
            } catch (Exception ignored) {}
            if (colony == null) {
                try {
                    colony = findMethodWithInt(
                        manager.getClass(), "getColonyView"
                    ).invoke(manager, GalveNiaColonyReader.lastColonyId);
                } catch (Exception ignored) {}
            }
        }
        if (colony == null) return;

        // When a colony id is remembered and the colony found reports a different one, the scan
        // stops and the previous list stays. If no getter returns an Integer, the id stays -1 and
        // the scan goes on.
        if (GalveNiaColonyReader.lastColonyId != -1) {
            int colonyId = -1;
            for (String mn : new String[]{"getID", "getId", "getColonyId"}) {
                try {
                    Object r = invoke(colony, mn);
                    if (r instanceof Integer i) { colonyId = i; break; }
                } catch (Exception ignored) {}
            }
            if (colonyId != -1 && colonyId != GalveNiaColonyReader.lastColonyId) return;
        }

        Object buildMgr = invoke(colony, "getClientBuildingManager");
        if (buildMgr == null) return;

        Object buildingsObj = invoke(buildMgr, "getBuildings");
        if (!(buildingsObj instanceof Map<?, ?> buildings)) return;

        int warehouseCount = 0;
        int racksRead      = 0;
        boolean anyChunkLoaded = false;
        // Positions des entrepôts vus lors de ce scan : sert à purger le cache des
        // entrepôts qui n'existent plus.
        Set<BlockPos> seenWarehouses = new HashSet<>();

        // After this loop, cache entries for warehouses not met here are dropped. An early return
        // above skips that purge, and an empty building map clears the whole cache.
        for (Map.Entry<?, ?> entry : buildings.entrySet()) {
            Object building = entry.getValue();
            if (building == null) continue;
            if (!isWarehouseView(building)) continue;
            warehouseCount++;

            // Position du hutch (clé de cache) : clé de la map, sinon getPosition()/getPos().
            // Sans position, les racks sont lus mais l'entrepôt n'est pas mis en cache.
            net.minecraft.core.BlockPos bPos = null;
            // A warehouse with no position still counts in warehouseCount and has its racks read.
            // It is neither cached nor added to seenWarehouses, so its items never reach the list.
            if (entry.getKey() instanceof net.minecraft.core.BlockPos bp) {
                bPos = bp;
            } else {
                for (String mn : new String[]{"getPosition", "getPos"}) {
                    try {
                        Object r = invoke(building, mn);
                        if (r instanceof net.minecraft.core.BlockPos bp) { bPos = bp; break; }
                    } catch (Exception ignored) {}
                }
            }
            if (bPos != null) seenWarehouses.add(bPos);

            List<BlockPos> positions = getRackPositions(building);
            Map<String, GalveNiaData.StorageEntry> buildingItems = new LinkedHashMap<>();
            boolean thisWarehouseLoaded = false;
            for (BlockPos pos : positions) {
                if (!mc.level.hasChunkAt(pos)) continue; // rack hors chunk chargé : cache conservé
                BlockEntity be = mc.level.getBlockEntity(pos);
                if (be == null) continue;
                // Only block entities whose class name contains "rack" are read. Anything else at
                // a listed position is skipped.
                if (!be.getClass().getName().toLowerCase().contains("rack")) continue;
                if (readRack(be, buildingItems)) { racksRead++; thisWarehouseLoaded = true; }
            }
            // Au moins un rack lu -> on remplace l'instantané de cet entrepôt.
            // Rien de lu -> on garde l'ancien.
            if (thisWarehouseLoaded && bPos != null) {
                // The snapshot is replaced by the loaded racks only. With one of three racks
                // loaded, this warehouse then shows that one rack's items.
                perWarehouseCache.put(bPos, buildingItems);
                anyChunkLoaded = true;
            }
        }

        // Purge les entrepôts qui n'ont pas été vus lors de ce scan.
        perWarehouseCache.keySet().retainAll(seenWarehouses);

        // La liste globale = somme du cache par entrepôt, pas seulement des racks chargés.
        if (warehouseCount > 0 && !perWarehouseCache.isEmpty()) {
            // If warehouses exist but nothing is cached yet, the list is rebuilt from builders
            // only when it did not already come from warehouses. Otherwise the previous list
            // stays.
            Map<String, GalveNiaData.StorageEntry> aggregated = new LinkedHashMap<>();
            for (Map<String, GalveNiaData.StorageEntry> whMap : perWarehouseCache.values()) {
                for (Map.Entry<String, GalveNiaData.StorageEntry> e : whMap.entrySet()) {
                    GalveNiaData.StorageEntry existing = aggregated.get(e.getKey());
                    if (existing == null) {
                        // The first entry is copied so that adding later counts does not change
                        // the cached snapshot itself.
                        GalveNiaData.StorageEntry copy = new GalveNiaData.StorageEntry(e.getValue().name, e.getValue().item.copy());
                        copy.count = e.getValue().count;
                        aggregated.put(e.getKey(), copy);
                    } else {
                        existing.count += e.getValue().count;
                    }
                }
            }
            List<GalveNiaData.StorageEntry> sorted = new java.util.ArrayList<>(aggregated.values());
            // Sorted by descending count. List.sort is stable, so equal counts keep their
            // aggregation order.
            sorted.sort((a, b) -> Integer.compare(b.count, a.count));
            GalveNiaData.warehouseList      = sorted;
            GalveNiaData.storageIsWarehouse = true;
            // Horodatage seulement si un rack a vraiment été lu pendant ce scan.
            if (anyChunkLoaded) GalveNiaData.lastStorageScanTime = System.currentTimeMillis();
            GalveNia.LOGGER.debug("GalveNia Storage : {} entrepôt(s) ({} en cache), {} racks, {} types d'items",
                warehouseCount, perWarehouseCache.size(), racksRead, sorted.size());
        } else if (!GalveNiaData.storageIsWarehouse || warehouseCount == 0) {
            // Aucun entrepôt en cache et liste pas encore issue des entrepôts, ou plus aucun entrepôt -> estimation builders.
            fallbackFromBuilders();
        }

        if (warehouseCount > 0 && racksRead == 0) {
            GalveNia.LOGGER.debug("GalveNia Storage : {} entrepôt(s) — aucun rack chargé, cache conservé", warehouseCount);
        }

        // This is set even when no warehouse was found or the old list was kept. The early returns
        // above leave it unchanged.
        GalveNiaData.storageScanDone = true;
    }

    // ── Helpers cache par entrepôt ───────────────────────────────────────────

    /** Le building est-il un entrepôt (classe ou superclasse contenant "warehouse"/"storehouse") ? */
    private static boolean isWarehouseView(Object building) {
        // Superclass names are matched too, so subclasses of a warehouse class also count.
        for (Class<?> c = building.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            String n = c.getName().toLowerCase();
            if (n.contains("warehouse") || n.contains("storehouse")) return true;
        }
        return false;
    }

    /** Positions des racks (BlockPos) d'un building : méthodes du building, puis ses moduleViews. */
    private static List<BlockPos> getRackPositions(Object building) {
        List<BlockPos> positions = new ArrayList<>();
        // The first method returning a collection with at least one BlockPos wins. An empty
        // collection, or one with no BlockPos elements, moves on to the next name.
        for (String mn : new String[]{"getContainers", "getRackPositions", "getContainerList",
                                       "getContainerPosses", "getContainerSet", "getTileEntities"}) {
            try {
                Object r = invoke(building, mn);
                if (!(r instanceof Collection<?> col)) continue;
                for (Object o : col) if (o instanceof BlockPos bp) positions.add(bp);
                if (!positions.isEmpty()) return positions;
            } catch (Exception ignored) {}
        }
        try {
            // moduleViews is tried only for module classes whose name has "container", "storage"
            // or "rack". The first module yielding positions ends the search. An empty result
            // leaves the warehouse counted with no racks read.
            Field mvf = getField(building.getClass(), "moduleViews");
            Object mm = mvf.get(building);
            if (mm instanceof Map<?, ?> mmap) {
                for (Object mv : mmap.values()) {
                    if (mv == null) continue;
                    String cn = mv.getClass().getName().toLowerCase();
                    if (!cn.contains("container") && !cn.contains("storage") && !cn.contains("rack")) continue;
                    for (String mn2 : new String[]{"getContainers", "getPositions",
                                                    "getPosses", "getContainerList", "getRackPositions"}) {
                        try {
                            Object r = invoke(mv, mn2);
                            if (r instanceof Collection<?> col) {
                                for (Object o : col) if (o instanceof BlockPos bp) positions.add(bp);
                                if (!positions.isEmpty()) break;
                            }
                        } catch (Exception ignored) {}
                    }
                    if (!positions.isEmpty()) break;
                }
            }
        } catch (Exception ignored) {}
        return positions;
    }

    /**
     * Lit l'inventaire d'un rack et ajoute ses items dans {@code result} (count += stack, clé = nom
     * lowercase). Retourne true si l'inventaire a été lisible.
     */
    private static boolean readRack(BlockEntity rack, Map<String, GalveNiaData.StorageEntry> result) {
        Object inv = null;
        // The first method that returns a non-null inventory is used.
        for (String mn : new String[]{"getInventory", "getRackInventory", "getItemHandler"}) {
            try {
                Method m = findMethodNoParam(rack.getClass(), mn);
                inv = m.invoke(rack);
                if (inv != null) break;
            } catch (Exception ignored) {}
        }
        if (inv == null) return false;
        try {
            Method getSlots     = findMethodNoParam(inv.getClass(), "getSlots");
            Method getStack     = findMethodWithInt(inv.getClass(), "getStackInSlot");
            int slots = (int) getSlots.invoke(inv);
            for (int i = 0; i < slots; i++) {
                Object raw = getStack.invoke(inv, i);
                if (!(raw instanceof ItemStack stack) || stack.isEmpty()) continue;
                // The key is the lowercased display name, so different items sharing a name are
                // merged. The entry keeps the first stack's name and copy.
                String name = stack.getHoverName().getString();
                String key  = name.toLowerCase();
                GalveNiaData.StorageEntry entry = result.get(key);
                if (entry == null) {
                    entry = new GalveNiaData.StorageEntry(name, stack.copy());
                    result.put(key, entry);
                }
                entry.count += stack.getCount();
            }
        } catch (Exception e) {
            // A failure part-way returns false, but counts already added to result stay there.
            return false;
        }
        // An empty but readable rack returns true and counts as loaded, replacing the warehouse
        // snapshot.
        return true;
    }

    // ── Fallback : estimation depuis BuilderSnapshots ────────────────────────

    /**
     * Estimation de secours à partir des BuilderSnapshots quand aucun entrepôt n'a été lu :
     * pour chaque item, le plus grand inStorage vu chez les builders.
     */
    private static void fallbackFromBuilders() {
        Map<String, GalveNiaData.StorageEntry> temp = new LinkedHashMap<>();
        for (GalveNiaData.BuilderSnapshot snap : GalveNiaData.builders) {
            for (GalveNiaData.ResourceEntry entry : snap.entries) {
                if (entry.inStorage <= 0) continue;
                String key = entry.name.toLowerCase();
                GalveNiaData.StorageEntry existing = temp.get(key);
                if (existing == null) {
                    existing = new GalveNiaData.StorageEntry(entry.name, entry.item.isEmpty()
                        ? net.minecraft.world.item.ItemStack.EMPTY : entry.item.copy());
                    temp.put(key, existing);
                }
                // Builder counts are combined by max, not sum: builders reporting 12 and 30 of an
                // item give 30.
                existing.count = Math.max(existing.count, entry.inStorage);
                // The first non-empty stack seen supplies the entry's item.
                if (existing.item.isEmpty() && !entry.item.isEmpty())
                    existing.item = entry.item.copy();
            }
        }
        List<GalveNiaData.StorageEntry> sorted = new java.util.ArrayList<>(temp.values());
        sorted.sort((a, b) -> Integer.compare(b.count, a.count));
        GalveNiaData.warehouseList      = sorted;
        GalveNiaData.storageIsWarehouse = false;
    }

    // ── Utilitaires réflexion (délégués à GalveNiaReflect) ─────────────────

    /** Voir {@link GalveNiaReflect#invoke}. Laisse remonter, l'appelant catche. */
    private static Object invoke(Object obj, String name) throws Exception {
        return GalveNiaReflect.invoke(obj, name);
    }

    /** Voir {@link GalveNiaReflect#findMethod}. */
    private static Method findMethodNoParam(Class<?> clazz, String name) throws NoSuchMethodException {
        return GalveNiaReflect.findMethod(clazz, name);
    }

    /** Voir {@link GalveNiaReflect#findMethodWithInt}. */
    private static Method findMethodWithInt(Class<?> clazz, String name) throws NoSuchMethodException {
        return GalveNiaReflect.findMethodWithInt(clazz, name);
    }

    /** Voir {@link GalveNiaReflect#getField}. */
    private static Field getField(Class<?> clazz, String name) throws NoSuchFieldException {
        return GalveNiaReflect.getField(clazz, name);
    }
}
