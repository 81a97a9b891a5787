/*
 * Gathers material counts and build progress from MineColonies colonies on the server, and merges
 * the results into client-side state. Every MineColonies object is reached by reflection through
 * GalveNiaReflect.findMethod, trying several method names in turn, so a missing accessor only
 * skips that source. Colonies come from coloniesFor, which keeps only those where the player holds
 * a permission. The scanners then read from those colonies: warehouse racks, the builder hut with
 * its racks and builder citizen, deliverymen inventories, and work-order progress. Each scanner
 * sums counts into a map keyed by the lowercase tracked name. On the client, applyResults writes
 * those maps into the shared lastWarehouseStock cache and into the GalveNiaData entries;
 * resetCache clears the cache and its done flag.
 */
package com.galvenia;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Cache of last-known warehouse counts and helpers for the entrepôt/builder
 * scans.
 */
public class GalveNiaWarehouse {

    /**
     * Keyed by lowercase entry name, as produced by the scanners' name.toLowerCase() keys. A
     * ConcurrentHashMap rejects null keys and values, so every count written here must be
     * non-null.
     */
    public static final ConcurrentHashMap<String, Integer> lastWarehouseStock = new ConcurrentHashMap<>();
    /**
     * Becomes true on the first applyResults call, even when that response is then ignored for the
     * HUD, and goes back to false only in resetCache.
     */
    public static volatile boolean warehouseScanDone = false;

    /**
     * After this call the cache is empty and the flag is false until the next applyResults.
     */
    public static void resetCache() {
        lastWarehouseStock.clear();
        warehouseScanDone = false;
    }

    /**
     * Applies data received from the server for a specific builder.
     * The response is ignored if the server scanned a different builder than the
     * one currently active on the client.
     *
     * @param coveredNames names of entries included in this scan — don't replace
     *                     the others
     */
    public static void applyResults(
            Map<String, Integer> counts,
            Map<String, Integer> transit,
            Map<String, Integer> builderCounts,
            float buildProgress,
            String responseBuilderName,
            List<String> coveredNames) {
        // Entry names are compared in lowercase against this set, so coveredNames must hold
        // lowercase names for an entry to be refreshed. Duplicates in the list collapse here.
        Set<String> covered = new HashSet<>(coveredNames);

        // --- lastWarehouseStock : update only covered entries ---
        // Note: lastWarehouseStock is builder-agnostic (global warehouse stock),
        // so it is always updated regardless of which builder triggered the request.
        for (String name : covered)
            lastWarehouseStock.remove(name);
        // Removing the covered names before putAll means a covered name that is absent from counts
        // drops out of the cache, while uncovered names keep their earlier values. Example: cache
        // {a=5, b=3}, covered {a}, counts {} gives {b=3}. Names in counts that are outside covered
        // are still added.
        lastWarehouseStock.putAll(counts);
        warehouseScanDone = true;

        // --- HUD : apply only if this response belongs to the builder currently active on
        // client ---
        // If the player switched builders between the request and the response,
        // responseBuilderName won't match GalveNiaData.builderName — ignore.
        // Empty string = always apply.
        if (!responseBuilderName.isEmpty()
                && !responseBuilderName.equals(GalveNiaData.builderName)) {
            // A mismatched response still updated lastWarehouseStock above; only the per-entry
            // fields, snapshot and progress are skipped.
            GalveNia.LOGGER.debug(
                    "GalveNia [CLIENT] Stock response ignoré (builder '{}' ≠ actif '{}')",
                    responseBuilderName, GalveNiaData.builderName);
        } else {
            // Only non-MANUAL entries whose lowercase name is in covered get their three counters
            // replaced.
            for (GalveNiaData.ResourceEntry e : GalveNiaData.entries) {
                // Never overwrite MANUAL entries — they are not driven by server stock scans
                if (e.status == GalveNiaData.Status.MANUAL)
                    continue;
                String key = e.name.toLowerCase();
                if (!covered.contains(key))
                    continue; // not concerned by this scan
                Integer c = counts.get(key);
                // A covered name with no count is set to 0 rather than left stale. For example, if
                // "stone" was covered but no stone was found, inStorage becomes 0.
                e.inStorage = c != null ? c : 0;
                Integer b = builderCounts.get(key);
                // The builder hut and builder citizen counts follow the same rule: absent means 0.
                e.inBuilderInventory = b != null ? b : 0;
                // The absence of a key means nothing in transit.
                Integer t = transit.get(key);
                e.inTransit = t != null ? t : 0;
            }
            // Update the stored snapshot for this builder
            for (GalveNiaData.BuilderSnapshot snap : GalveNiaData.builders) {
                // Only the first snapshot whose name equals the active builder exactly is
                // refreshed. addAll stores the same entry objects, so later changes to those
                // entries are visible through the snapshot too.
                if (snap.builderName.equals(GalveNiaData.builderName)) {
                    snap.entries.clear();
                    snap.entries.addAll(GalveNiaData.entries);
                    break;
                }
            }
            // The value is stored as received, including -1 when the server could not read
            // progress. refreshStatuses runs after the counters and progress are written, so
            // statuses are computed from the new values.
            GalveNiaData.buildProgress = buildProgress;
            GalveNiaData.refreshStatuses();
        }
    }

    // =========================================================================
    // Build progress
    // =========================================================================

    /**
     * Returns current build progress [0.0–1.0] for the MineColonies work order of
     * the builder citizen named {@code builderName}, or -1 if unavailable.
     */
    static float scanBuildProgress(List<?> colonies, String builderName) {
        // Any exception escaping the loops ends the scan with -1, the same value as finding
        // nothing.
        try {
            if (colonies.isEmpty())
                return -1f;
            for (Object colony : colonies) {
                if (colony == null)
                    continue;
                // getBuildingMap returns null once every accessor fallback has failed, and that
                // colony is skipped.
                Map<?, ?> buildings = getBuildingMap(colony);
                if (buildings == null)
                    continue;
                for (Object building : buildings.values()) {
                    if (building == null || !isBuilderHut(building))
                        continue;
                    // If a specific builderName is configured, only use this hut if it has
                    // that worker. This prevents another builder hut's work order from
                    // contaminating the progress bar of the selected builder.
                    if (!builderName.isEmpty()) {
                        // An empty worker name means the worker could not be resolved, and such a
                        // hut is still accepted. Example: with builderName "Bob", a hut with
                        // worker "" is used, while a hut with worker "Alice" is skipped.
                        String workerName = getAssignedWorkerName(building, colony);
                        if (!workerName.isEmpty() && !workerName.equalsIgnoreCase(builderName))
                            continue;
                    }
                    // The first matching hut with readable progress wins, scanning colonies in
                    // list order and buildings in the map's iteration order.
                    float progress = extractWorkOrderProgress(building, colony);
                    if (progress >= 0f) {
                        GalveNia.LOGGER.debug("GalveNia BuildProgress : {}",
                                (int) (progress * 100) + "%");
                        return progress;
                    }
                }
            }
        } catch (Exception e) {
            GalveNia.LOGGER.debug("GalveNia build progress scan error: {}", e.getMessage());
        }
        return -1f;
    }

    /** Tries multiple strategies to find the active work order on a builder hut. */
    private static float extractWorkOrderProgress(Object building, Object colony) {
        // Strategy 1: building.getCurrentWorkOrder() / .getWorkOrder() / .getTask()
        for (String mn : new String[] { "getCurrentWorkOrder", "getWorkOrder", "getMainWorkOrder", "getTask" }) {
            try {
                // A missing method makes findMethod throw, and the catch moves on to the next
                // name. A work order whose steps cannot be read also moves on.
                Object wo = GalveNiaReflect.findMethod(building.getClass(), mn).invoke(building);
                if (wo == null)
                    continue;
                float p = calcWorkOrderProgress(wo);
                if (p >= 0f)
                    return p;
            } catch (Exception ignored) {
            }
        }
        // Strategy 2: get work order ID from building, then resolve it in the colony
        for (String mn : new String[] { "getCurrentWorkOrderId", "getWorkOrderId", "getMainWorkOrderId" }) {
            try {
                Object id = GalveNiaReflect.findMethod(building.getClass(), mn).invoke(building);
                // Only a positive Integer counts as an order id; 0 or a negative value means there
                // is no order.
                if (!(id instanceof Integer woid) || woid <= 0)
                    continue;
                Object wm = GalveNiaReflect.findMethod(colony.getClass(), "getWorkManager").invoke(colony);
                // The work-order map is looked up with the boxed Integer id. If the result is not
                // a Map, the cast fails, the exception is caught, and the next id accessor is
                // tried.
                Map<?, ?> orders = (Map<?, ?>) GalveNiaReflect.findMethod(wm.getClass(), "getWorkOrders")
                        .invoke(wm);
                Object wo = orders.get(woid);
                if (wo == null)
                    continue;
                float p = calcWorkOrderProgress(wo);
                if (p >= 0f)
                    return p;
            } catch (Exception ignored) {
            }
        }
        // Neither strategy produced a value in [0, 1].
        return -1f;
    }

    /**
     * Reads the completed and total step counts of a work order by reflection,
     * without referencing any minecolonies class explicitly.
     * Returns -1 if the methods aren't found.
     */
    private static float calcWorkOrderProgress(Object workOrder) {
        // Both start at -1 as "not found" markers, which the final check tests.
        int completed = -1;
        int total = -1;

        for (String mn : new String[] { "getAmountOfStepsCompleted", "getProgressCompleted", "getStepsDone" }) {
            try {
                Object r = GalveNiaReflect.findMethod(workOrder.getClass(), mn).invoke(workOrder);
                // Zero completed steps is valid here, whereas the total below must be strictly
                // positive, which also keeps the division defined.
                if (r instanceof Integer i && i >= 0) {
                    completed = i;
                    break;
                }
            } catch (Exception ignored) {
            }
        }
        for (String mn : new String[] { "getAmountOfSteps", "getTotalSteps", "getProgressMax", "getStepsTotal" }) {
            try {
                Object r = GalveNiaReflect.findMethod(workOrder.getClass(), mn).invoke(workOrder);
                if (r instanceof Integer i && i > 0) {
                    total = i;
                    break;
                }
            } catch (Exception ignored) {
            }
        }

        // Example: 3 of 12 steps gives 0.25, and 15 of 12 is clamped to 1.0.
        if (completed >= 0 && total > 0)
            return Math.min(1f, Math.max(0f, (float) completed / total));
        return -1f;
    }

    /**
     * Scans warehouse containers in all colonies.
     *
     * @return map of lowercase name to count found in warehouses.
     */
    static Map<String, Integer> scanAllWarehouses(MinecraftServer server, List<?> colonies, List<String> names) {
        // One map is shared across colonies, so counts of the same name add up across all of them.
        // An exception stops the remaining colonies but still returns the partial sums.
        Map<String, Integer> result = new HashMap<>();
        try {
            for (Object colony : colonies) {
                if (colony == null)
                    continue;
                scanColony(server, colony, names, result);
            }
        } catch (Exception e) {
            GalveNia.LOGGER.warn("GalveNia Warehouse : scan entrepôts impossible — {}", e.getMessage());
        }
        return result;
    }

    /**
     * Returns the colonies in which the given player holds the permission
     * {@code action} (a constant name of MineColonies' permission Action enum).
     *
     * The permission APIs are held by reflection, like every other
     * MineColonies surface in this class. On failure nothing is considered
     * permitted — fail closed — and the failure is warned once with the root
     * cause.
     */
    static List<?> coloniesFor(MinecraftServer server, Player player, String action) {
        // Starts empty and stays empty on any failure, so callers then scan nothing.
        List<Object> out = new ArrayList<>();
        try {
            // Class.forName throws when MineColonies is not loaded; the catch then returns the
            // empty list.
            Class<?> mgrClass = Class.forName("com.minecolonies.api.colony.IColonyManager");
            Object mgr = GalveNiaReflect.findMethod(mgrClass, "getInstance").invoke(null);
            // getColonies returns null when neither the global accessors nor the per-level ones
            // gave colonies.
            List<?> all = getColonies(mgr, server);
            if (all == null)
                return out;
            for (Object colony : all) {
                if (colony != null && hasColonyPermission(colony, player, action))
                    out.add(colony);
            }
        } catch (Exception e) {
            GalveNia.LOGGER.debug("GalveNia : colonies du joueur introuvables — {}", e.getMessage());
        }
        return out;
    }

    /**
     * Plain static flag, so only the first permission failure is warned; later failures return
     * false silently.
     */
    private static boolean permissionApiWarned = false;

    static boolean hasColonyPermission(Object colony, Player player, String action) {
        try {
            Object perms = GalveNiaReflect.findMethod(colony.getClass(), "getPermissions").invoke(colony);
            Class<?> actionClass = Class.forName("com.minecolonies.api.colony.permissions.Action");
            // Action is an enum: each constant is exposed as a static field.
            Object act = actionClass.getField(action).get(null);
            Method has = GalveNiaReflect.findMethod(perms.getClass(), "hasPermission", Player.class, actionClass);
            // A null or non-Boolean result is read as no permission.
            return Boolean.TRUE.equals(has.invoke(perms, player, act));
        } catch (Exception e) {
            if (!permissionApiWarned) {
                permissionApiWarned = true;
                GalveNia.LOGGER.warn(
                        "GalveNia : API de permissions MineColonies inaccessible ({})"
                                + " — aucune colonie ne sera scannée", e.toString());
            }
            return false;
        }
    }

    /** Stable identity of a colony set: its sorted colony IDs. */
    static String colonyKey(List<?> colonies) {
        // A colony whose getID fails, returns a non-Integer, or is null is silently left out of
        // the key.
        List<Integer> ids = new ArrayList<>();
        for (Object c : colonies) {
            try {
                if (GalveNiaReflect.findMethod(c.getClass(), "getID").invoke(c) instanceof Integer i)
                    ids.add(i);
            } catch (Exception ignored) {
            }
        }
        // Sorting makes the key independent of list order: colonies with IDs 7 and 2 give "[2, 7]"
        // in either order.
        Collections.sort(ids);
        return ids.toString();
    }

    /**
     * Sums deliverymen counts across all colonies into one map; any exception returns what was
     * gathered so far.
     */
    static Map<String, Integer> scanDeliverymen(List<?> colonies, List<String> names) {
        Map<String, Integer> result = new HashMap<>();
        try {
            for (Object colony : colonies) {
                if (colony == null)
                    continue;
                scanColonyDeliverymen(colony, names, result);
            }
        } catch (Exception e) {
            GalveNia.LOGGER.debug("GalveNia deliveryman scan error: {}", e.getMessage());
        }
        return result;
    }

    private static void scanColonyDeliverymen(Object colony, List<String> names, Map<String, Integer> result) {
        Object citizenMgr = null;
        // The first accessor that returns a non-null manager is used.
        for (String mn : new String[] { "getServerCitizenManager", "getCitizenManager", "getCommonCitizenManager" }) {
            try {
                citizenMgr = GalveNiaReflect.findMethod(colony.getClass(), mn).invoke(colony);
                if (citizenMgr != null)
                    break;
            } catch (Exception ignored) {
            }
        }
        if (citizenMgr == null) {
            GalveNia.LOGGER.debug("GalveNia Deliveryman : citizen manager introuvable");
            return;
        }

        Object citizens = null;
        for (String mn : new String[] { "getCitizens", "getAllCitizens" }) {
            try {
                citizens = GalveNiaReflect.findMethod(citizenMgr.getClass(), mn).invoke(citizenMgr);
                if (citizens != null)
                    break;
            } catch (Exception ignored) {
            }
        }
        // The pattern test also rejects a non-null result that is not a Collection.
        if (!(citizens instanceof Collection<?> col)) {
            GalveNia.LOGGER.debug("GalveNia Deliveryman : getCitizens() introuvable ou vide");
            return;
        }

        for (Object citizen : col) {
            if (citizen == null)
                continue;
            try {
                Object job = null;
                try {
                    job = GalveNiaReflect.findMethod(citizen.getClass(), "getJob").invoke(citizen);
                } catch (Exception ignored) {
                }
                if (job == null)
                    continue;
                // Deliverymen are recognised only by the job's class name: after lowercasing, it
                // must contain "deliver" or "courier".
                String jobClass = job.getClass().getName().toLowerCase();
                if (!jobClass.contains("deliver") && !jobClass.contains("courier"))
                    continue;

                // The citizen inventory is read through its slot API
                Object inv = null;
                try {
                    inv = GalveNiaReflect.findMethod(citizen.getClass(), "getInventory").invoke(citizen);
                } catch (Exception ignored) {
                }
                if (inv == null)
                    continue;

                // Every matching citizen's inventory adds into the same result map.
                scanInventoryForItems(inv, names, result);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Counts items from an item handler matching the tracked names.
     * Slot methods are resolved by reflection via GalveNiaReflect.findMethod().
     */
    private static void scanInventoryForItems(Object inv, List<String> names, Map<String, Integer> result) {
        try {
            // Slot methods are looked up on each inventory's own class, and getSlots must return
            // an Integer for the unboxing cast to succeed.
            Method getSlots = GalveNiaReflect.findMethod(inv.getClass(), "getSlots");
            Method getStackInSlot = GalveNiaReflect.findMethod(inv.getClass(), "getStackInSlot", int.class);
            int slots = (Integer) getSlots.invoke(inv);
            for (int i = 0; i < slots; i++) {
                Object raw = getStackInSlot.invoke(inv, i);
                if (!(raw instanceof ItemStack stack) || stack.isEmpty())
                    continue;
                // The hover name is the displayed name, so a stack with a custom name is matched
                // by that name.
                String stackName = stack.getHoverName().getString();
                for (String name : names) {
                    // One stack can match several tracked names, and it is then counted under each
                    // of them.
                    if (namesMatch(stackName, name))
                        result.merge(name.toLowerCase(), stack.getCount(), Integer::sum);
                }
            }
        } catch (Exception e) {
            GalveNia.LOGGER.debug("GalveNia Deliveryman : erreur lecture inventaire — {}", e.getMessage());
        }
    }

    /**
     * Counts materials in the builder hut's containers and assigned builder
     * citizen's inventory. The check verifies that the builder hut holds the
     * specific builderName.
     */
    static Map<String, Integer> scanBuilderSources(MinecraftServer server, List<?> colonies,
            List<String> names, String builderName) {
        // Counts from the hut's containers and from the builder citizen's inventory add into the
        // same map.
        Map<String, Integer> result = new HashMap<>();
        try {
            for (Object colony : colonies) {
                if (colony == null)
                    continue;
                scanBuilderHutInColony(server, colony, names, builderName, result);
                scanBuilderCitizenInColony(colony, names, builderName, result);
            }
        } catch (Exception e) {
            GalveNia.LOGGER.debug("GalveNia builder scan error: {}", e.getMessage());
        }
        return result;
    }

    private static void scanBuilderHutInColony(MinecraftServer server, Object colony,
            List<String> names, String builderName, Map<String, Integer> result) {
        Map<?, ?> buildings = getBuildingMap(colony);
        if (buildings == null)
            return;
        // pickLevel prefers the colony's own dimension and otherwise takes the first loaded level.
        ServerLevel level = pickLevel(server, colony);
        if (level == null)
            return;

        for (Map.Entry<?, ?> bEntry : buildings.entrySet()) {
            Object building = bEntry.getValue();
            if (building == null || !isBuilderHut(building))
                continue;

            // Check that this builder hut is assigned to the same worker as builderName
            if (!builderName.isEmpty()) {
                // Same rule as in scanBuildProgress: a hut whose worker is unknown is still
                // scanned.
                String workerName = getAssignedWorkerName(building, colony);
                if (!workerName.isEmpty() && !workerName.equalsIgnoreCase(builderName))
                    continue;
            }

            // Rack containers
            List<?> containers = getContainers(building);
            if (containers != null) {
                for (Object pos : containers) {
                    if (!(pos instanceof BlockPos bp))
                        continue;
                    // Positions in unloaded chunks are skipped, so their contents are not counted.
                    if (!level.hasChunkAt(bp))
                        continue;
                    try {
                        BlockEntity be = level.getBlockEntity(bp);
                        // Only block entities whose class name contains "rack" are read.
                        if (be == null || !be.getClass().getName().toLowerCase().contains("rack"))
                            continue;
                        countItemsInRack(be, names, result);
                    } catch (Exception ignored) {
                    }
                }
            }

            // Item handler capability of the hut block itself, tried without a side
            // and then from each side until one yields matching items.
            BlockPos buildingPos = getBuilderHutPos(building);
            if (buildingPos != null && level.hasChunkAt(buildingPos)) {
                try {
                    // The side-less query comes first. Stopping at the first handler that yields a
                    // match means an inventory reachable from several sides is counted once; when
                    // nothing matches, every side is tried.
                    for (Direction dir : new Direction[] { null, Direction.UP, Direction.DOWN,
                            Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST }) {
                        IItemHandler handler = level.getCapability(
                                Capabilities.ItemHandler.BLOCK, buildingPos, dir);
                        if (handler != null) {
                            boolean found = false;
                            // The slot count is read from the handler on each loop test.
                            for (int i = 0; i < handler.getSlots(); i++) {
                                ItemStack stack = handler.getStackInSlot(i);
                                if (!stack.isEmpty()) {
                                    String stackName = stack.getHoverName().getString();
                                    for (String name : names) {
                                        if (namesMatch(stackName, name)) {
                                            result.merge(name.toLowerCase(), stack.getCount(), Integer::sum);
                                            found = true;
                                        }
                                    }
                                }
                            }
                            if (found)
                                break;
                        }
                    }
                } catch (Exception e) {
                    GalveNia.LOGGER.debug("GalveNia builder hut BE scan: {}", e.getMessage());
                }
            }
        }
    }

    private static BlockPos getBuilderHutPos(Object building) {
        // The first accessor that returns a BlockPos wins; results of other types, such as a
        // numeric id, are skipped.
        for (String mn : new String[] { "getPosition", "getID", "getBuildingPos", "getLocation" }) {
            try {
                Object r = GalveNiaReflect.findMethod(building.getClass(), mn).invoke(building);
                if (r instanceof BlockPos bp)
                    return bp;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private static void scanBuilderCitizenInColony(Object colony, List<String> names,
            String builderName, Map<String, Integer> result) {
        Object citizenMgr = null;
        // Same manager fallback chain as for deliverymen.
        for (String mn : new String[] { "getServerCitizenManager", "getCitizenManager", "getCommonCitizenManager" }) {
            try {
                citizenMgr = GalveNiaReflect.findMethod(colony.getClass(), mn).invoke(colony);
                if (citizenMgr != null)
                    break;
            } catch (Exception ignored) {
            }
        }
        if (citizenMgr == null)
            return;

        Object citizens = null;
        for (String mn : new String[] { "getCitizens", "getAllCitizens" }) {
            try {
                citizens = GalveNiaReflect.findMethod(citizenMgr.getClass(), mn).invoke(citizenMgr);
                if (citizens != null)
                    break;
            } catch (Exception ignored) {
            }
        }
        if (!(citizens instanceof Collection<?> col))
            return;

        for (Object citizen : col) {
            if (citizen == null)
                continue;
            try {
                Object job = null;
                try {
                    job = GalveNiaReflect.findMethod(citizen.getClass(), "getJob").invoke(citizen);
                } catch (Exception ignored) {
                }
                if (job == null)
                    continue;
                String jobClass = job.getClass().getName().toLowerCase();
                // Builder citizens are recognised by their job's class name containing "builder".
                if (!jobClass.contains("builder") && !jobClass.contains("structurebuilder"))
                    continue;

                // Filter by the desired builder name
                if (!builderName.isEmpty()) {
                    Object citizenName = null;
                    try {
                        citizenName = GalveNiaReflect.findMethod(citizen.getClass(), "getName").invoke(citizen);
                    } catch (Exception ignored) {
                    }
                    // If the name cannot be read or is not a String, the citizen is kept. Only a
                    // readable name that differs from builderName (ignoring case) excludes it.
                    if (citizenName instanceof String cn && !cn.equalsIgnoreCase(builderName))
                        continue;
                }

                Object inv = null;
                try {
                    inv = GalveNiaReflect.findMethod(citizen.getClass(), "getInventory").invoke(citizen);
                } catch (Exception ignored) {
                }
                if (inv == null)
                    continue;

                scanInventoryForItems(inv, names, result);
            } catch (Exception ignored) {
            }
        }
    }

    private static boolean isBuilderHut(Object building) {
        // Walks the class and its superclasses, matching case-sensitive substrings of the class
        // names.
        for (Class<?> c = building.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            String n = c.getName();
            if (n.contains("BuildingBuilder") || n.contains("StructureBuilder")
                    || n.contains("AbstractBuildingBuilder"))
                return true;
        }
        return false;
    }

    /**
     * Returns "" whenever the worker cannot be resolved; callers treat "" as not excluding the
     * hut.
     */
    private static String getAssignedWorkerName(Object building, Object colony) {
        try {
            Object citizenMgr = null;
            for (String mn : new String[] { "getServerCitizenManager", "getCitizenManager", "getCommonCitizenManager" }) {
                try {
                    citizenMgr = GalveNiaReflect.findMethod(colony.getClass(), mn).invoke(colony);
                    if (citizenMgr != null)
                        break;
                } catch (Exception ignored) {
                }
            }
            if (citizenMgr == null)
                return "";

            // Try getMainCitizenId / getFirstCitizenId — resolve the citizen from the
            // colony manager
            int citizenId = -1;
            for (String mn : new String[] { "getMainCitizenId", "getFirstCitizenId" }) {
                try {
                    Object r = GalveNiaReflect.findMethod(building.getClass(), mn).invoke(building);
                    // Only a positive id is taken from these accessors.
                    if (r instanceof Integer i && i > 0) {
                        citizenId = i;
                        break;
                    }
                } catch (Exception ignored) {
                }
            }
            // Fallback to the assigned-citizens collection: its first element is used, either as
            // an Integer id or as a citizen object with getName.
            if (citizenId < 0) {
                for (String mn : new String[] { "getAllAssignedCitizen", "getAssignedCitizenIds",
                        "getAllAssignedCitizens" }) {
                    try {
                        Object r = GalveNiaReflect.findMethod(building.getClass(), mn).invoke(building);
                        if (r instanceof Collection<?> col && !col.isEmpty()) {
                            Object first = col.iterator().next();
                            if (first instanceof Integer i) {
                                citizenId = i;
                                break;
                            }
                            // If the first element has no getName method, the exception is caught
                            // and the next collection accessor is tried.
                            Object name = GalveNiaReflect.findMethod(first.getClass(), "getName").invoke(first);
                            if (name instanceof String str && !str.isEmpty())
                                return str;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            // Also covers the case where no accessor gave an id, leaving the initial -1.
            if (citizenId <= 0)
                return "";

            // The id is resolved through the citizen manager's getCitizen(int).
            Method getCitizen = GalveNiaReflect.findMethod(citizenMgr.getClass(), "getCitizen", int.class);
            Object citizen = getCitizen.invoke(citizenMgr, citizenId);
            if (citizen == null)
                return "";

            Object name = GalveNiaReflect.findMethod(citizen.getClass(), "getName").invoke(citizen);
            // A non-String name gives "" rather than its toString.
            return name instanceof String s ? s : "";
        } catch (Exception ignored) {
        }
        return "";
    }

    // =========================================================================
    // Reflection helpers
    // =========================================================================

    private static List<?> getColonies(Object mgr, MinecraftServer server) {
        // The first no-argument accessor that returns a List is used as is, even when empty; in
        // that case the per-level fallback below is not reached.
        for (String mn : new String[] { "getColonies", "getAllColonies" }) {
            try {
                Method m = GalveNiaReflect.findMethod(mgr.getClass(), mn);
                Object r = m.invoke(mgr);
                if (!(r instanceof List<?> l))
                    continue;
                return l;
            } catch (Exception ignored) {
            }
        }
        // The per-level fallback gathers the colonies of every server level into one list.
        List<Object> all = new ArrayList<>(); // colonies of every level
        for (ServerLevel level : server.getAllLevels()) {
            // Use getMethods() (public, includes inherited) + setAccessible so public
            // methods of non-public implementation classes can be invoked.
            for (Method m : mgr.getClass().getMethods()) {
                // Only one-argument getColonies overloads that accept this level are tried; the
                // first to return a non-empty list is used, then the break moves on to the next
                // level.
                if (!m.getName().equals("getColonies") || m.getParameterCount() != 1
                        || !m.getParameterTypes()[0].isInstance(level))
                    continue;
                try {
                    // setAccessible lets public methods declared on non-public implementation
                    // classes be invoked.
                    m.setAccessible(true);
                    Object r = m.invoke(mgr, level);
                    if (!(r instanceof List<?> l) || l.isEmpty())
                        continue;
                    GalveNia.LOGGER.debug(
                            "GalveNia Warehouse : colonies via getColonies(level) → {} colonies",
                            l.size());
                    all.addAll(l);
                    break;
                } catch (Exception ignored) {
                }
            }
        }
        // Returns null instead of an empty list; coloniesFor turns null into no colonies.
        return all.isEmpty() ? null : all;
    }

    private static void scanColony(MinecraftServer server, Object colony, List<String> names,
            Map<String, Integer> result) {
        // A colony whose buildings cannot be read is logged at warn and contributes nothing.
        Map<?, ?> buildings = getBuildingMap(colony);
        if (buildings == null) {
            GalveNia.LOGGER.warn(
                    "GalveNia Warehouse : impossible d'obtenir la map des bâtiments pour {}",
                    colony.getClass().getSimpleName());
            return;
        }

        ServerLevel level = pickLevel(server, colony);
        if (level == null) {
            GalveNia.LOGGER.warn("GalveNia Warehouse : impossible de déterminer le level");
            return;
        }

        for (Map.Entry<?, ?> bEntry : buildings.entrySet()) {
            Object building = bEntry.getValue();
            if (building == null)
                continue;
            // The class name is kept for the diagnostic log below.
            String bClassName = building.getClass().getName();
            if (!isWarehouse(building))
                continue;
            List<?> containers = getContainers(building);
            // When no container accessor works, the matching method names are logged to help find
            // the right accessor.
            if (containers == null) {
                GalveNia.LOGGER.warn(
                        "GalveNia Warehouse : getContainers() null pour {}", bClassName);
                logAvailableMethods(building, "getContainer|getRack|getTile|getInv|getPos");
                continue;
            }

            for (Object pos : containers) {
                if (!(pos instanceof BlockPos bp)) {
                    GalveNia.LOGGER.debug(
                            "GalveNia Warehouse : pos n'est pas BlockPos → {}",
                            pos == null ? "null" : pos.getClass().getName());
                    continue;
                }
                // Racks in unloaded chunks are skipped, as in the builder hut scan.
                if (!level.hasChunkAt(bp))
                    continue;
                try {
                    // The same "rack" class-name filter as for the builder hut.
                    BlockEntity be = level.getBlockEntity(bp);
                    if (be == null || !be.getClass().getName().toLowerCase().contains("rack"))
                        continue;
                    countItemsInRack(be, names, result);
                } catch (Exception e) {
                    GalveNia.LOGGER.debug(
                            "GalveNia Warehouse : erreur accès rack @ {} — {}", pos, e.getMessage());
                }
            }
        }
    }

    /**
     * Each accessor's manager must itself have getBuildings returning a Map. A non-Map result is
     * logged, and the next accessor is tried.
     */
    static Map<?, ?> getBuildingMap(Object colony) {
        // Fallback chain of building-manager accessors, each followed by getBuildings().
        for (String mn : new String[] {
                "getServerBuildingManager",
                "getCommonBuildingManager",
                "getBuildingManager",
                "getBuildingsManager" }) {
            try {
                // A null manager makes bm.getClass() throw; that is caught by the generic handler
                // and logged at warn.
                Object bm = GalveNiaReflect.findMethod(colony.getClass(), mn).invoke(colony);
                Object b = GalveNiaReflect.findMethod(bm.getClass(), "getBuildings").invoke(bm);
                if (b instanceof Map<?, ?> m)
                    return m;
                GalveNia.LOGGER.warn(
                        "GalveNia Warehouse : {}.getBuildings() retourne {} (pas Map)",
                        mn, b == null ? "null" : b.getClass().getName());
                logAvailableMethods(bm, "build|get");
            } catch (NoSuchMethodException e) {
                // A missing accessor is logged only at debug, while other failures are logged at
                // warn.
                GalveNia.LOGGER.debug(
                        "GalveNia Warehouse : {}() introuvable sur {}",
                        mn, colony.getClass().getSimpleName());
            } catch (Exception e) {
                GalveNia.LOGGER.warn(
                        "GalveNia Warehouse : erreur {}() — {}", mn, e.getMessage());
            }
        }
        // Fallback : colony.getBuildings() directly
        try {
            // Tried only after every manager accessor has failed.
            Object b = GalveNiaReflect.findMethod(colony.getClass(), "getBuildings").invoke(colony);
            if (b instanceof Map<?, ?> m) {
                GalveNia.LOGGER.debug(
                        "GalveNia Warehouse : buildings via getBuildings() direct → {} entries", m.size());
                return m;
            }
            GalveNia.LOGGER.warn(
                    "GalveNia Warehouse : getBuildings() direct retourne {} (pas Map)",
                    b == null ? "null" : b.getClass().getName());
        } catch (NoSuchMethodException e) {
            GalveNia.LOGGER.debug(
                    "GalveNia Warehouse : getBuildings() introuvable directement sur colony");
        } catch (Exception e) {
            GalveNia.LOGGER.warn(
                    "GalveNia Warehouse : erreur getBuildings() direct — {}", e.getMessage());
        }

        // Reached only when no route produced a Map; candidate method names are logged before
        // returning null.
        GalveNia.LOGGER.warn(
                "GalveNia Warehouse : ÉCHEC getBuildingMap — méthodes disponibles sur Colony :");
        logAvailableMethods(colony, "build|manager|storage|warehouse");
        return null;
    }

    private static boolean isWarehouse(Object building) {
        // Check the full class hierarchy so subclasses are recognized too
        for (Class<?> c = building.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            // Unlike isBuilderHut, this test is case-insensitive because the class name is
            // lowercased.
            String n = c.getName().toLowerCase();
            if (n.contains("warehouse") || n.contains("storehouse"))
                return true;
        }
        return false;
    }

    private static List<?> getContainers(Object building) {
        // The container list accessor is tried under several possible names
        for (String mn : new String[] {
                "getContainers",
                "getRackPositions",
                "getContainerList",
                "getTileEntities",
                "getContainerPosses" }) {
            try {
                // The first accessor returning a List wins; a non-List result or a missing method
                // moves on to the next name.
                Object c = GalveNiaReflect.findMethod(building.getClass(), mn).invoke(building);
                if (!(c instanceof List<?> l))
                    continue;
                return l;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private static void countItemsInRack(BlockEntity rack, List<String> names,
            Map<String, Integer> result) {
        // Get the inventory through the rack — the method name is tried under several names
        Object inv = null;
        // The first accessor that returns a non-null object is used as the inventory. Each name is
        // called with no arguments.
        for (String mn : new String[] {
                "getInventory",
                "getRackInventory",
                "getItemHandler",
                "getItemHandlerCap",
                "getCapability" }) {
            try {
                inv = GalveNiaReflect.findMethod(rack.getClass(), mn).invoke(rack);
                if (inv != null)
                    break;
            } catch (Exception ignored) {
            }
        }
        // Without an inventory the rack adds nothing; the candidate method names are logged for
        // diagnosis.
        if (inv == null) {
            GalveNia.LOGGER.warn(
                    "GalveNia Warehouse : aucune méthode d'inventaire sur {}",
                    rack.getClass().getSimpleName());
            logAvailableMethods(rack, "get|inv|item|slot|stack|handler");
            return;
        }

        try {
            // The same slot walk as scanInventoryForItems, except that failures are logged at warn
            // and a missing slot method also lists the available names.
            Method getSlots = GalveNiaReflect.findMethod(inv.getClass(), "getSlots");
            Method getStackInSlot = GalveNiaReflect.findMethod(inv.getClass(), "getStackInSlot", int.class);
            int slots = (Integer) getSlots.invoke(inv);
            for (int i = 0; i < slots; i++) {
                Object raw = getStackInSlot.invoke(inv, i);
                if (!(raw instanceof ItemStack stack) || stack.isEmpty())
                    continue;
                String stackName = stack.getHoverName().getString();
                for (String name : names) {
                    if (namesMatch(stackName, name))
                        result.merge(name.toLowerCase(), stack.getCount(), Integer::sum);
                }
            }
        } catch (NoSuchMethodException e) {
            GalveNia.LOGGER.warn(
                    "GalveNia Warehouse : erreur lecture slots — {} — méthodes dispo :",
                    e.getMessage());
            logAvailableMethods(inv, "get|slot|stack|item");
        } catch (Exception e) {
            GalveNia.LOGGER.warn(
                    "GalveNia Warehouse : erreur lecture slots — {}", e.getMessage());
        }
    }

    /**
     * Diagnostic helper — logs the declared method names across the object's class
     * hierarchy that match any alternative of the '|'-separated pattern.
     */
    private static void logAvailableMethods(Object obj, String pattern) {
        // A null object logs nothing.
        if (obj == null)
            return;
        StringBuilder sb = new StringBuilder();
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The pattern is inserted into a regex group, so '|' works as alternation.
                // Example: "get|slot" becomes ".*(get|slot).*", tested against the lowercased
                // method name. Declared methods of every class in the hierarchy are checked,
                // including private ones and overloads.
                if (m.getName().toLowerCase().matches(".*(" + pattern.toLowerCase() + ").*")) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(m.getName()).append("(").append(m.getParameterCount()).append(")");
                }
            }
        }
        // Logged at warn even when nothing matched; the list then shows "aucune".
        GalveNia.LOGGER.warn(
                "GalveNia Warehouse : méthodes disponibles sur {} → [{}]",
                obj.getClass().getSimpleName(),
                sb.length() > 0 ? sb : "aucune");
    }

    private static ServerLevel pickLevel(MinecraftServer server, Object colony) {
        try {
            // getDimension is expected to return a ResourceKey; any other result falls through to
            // the fallback.
            Object dim = GalveNiaReflect.findMethod(colony.getClass(), "getDimension").invoke(colony);
            if (dim instanceof ResourceKey<?> rk) {
                @SuppressWarnings("unchecked")
                ResourceKey<Level> lk = (ResourceKey<Level>) rk;
                // server.getLevel returns null for a dimension key that is not loaded, which also
                // falls through.
                ServerLevel sl = server.getLevel(lk);
                if (sl != null)
                    return sl;
            }
        } catch (Exception ignored) {
        }
        // Fall back to the first loaded level
        for (ServerLevel sl : server.getAllLevels())
            return sl;
        // Reached only when the server has no levels at all.
        return null;
    }

    /** Compares a Minecraft item display name with a tracked entry name. */
    static boolean namesMatch(String stackName, String entryName) {
        // Case-insensitive, and accepts a plain "s" or "es" plural in either direction. Examples:
        // "Brick" matches "Bricks", and "Torch" matches "Torches", but "Berry" does not match
        // "Berries".
        if (stackName.equalsIgnoreCase(entryName))
            return true;
        if ((entryName + "s").equalsIgnoreCase(stackName))
            return true;
        if ((stackName + "s").equalsIgnoreCase(entryName))
            return true;
        if ((entryName + "es").equalsIgnoreCase(stackName))
            return true;
        if ((stackName + "es").equalsIgnoreCase(entryName))
            return true;
        return false;
    }

    /**
     * Delegates to GalveNiaReflect.findMethod with the same arguments, so lookup rules and
     * exceptions are those of that method.
     */
    private static Method findMethod(Class<?> clazz, String name, Class<?>... params)
            throws NoSuchMethodException {
        return GalveNiaReflect.findMethod(clazz, name, params);
    }
}
