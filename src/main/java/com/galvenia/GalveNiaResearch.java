/*
 * Builds the research panel's two lists on the client, using the colony closest to the player:
 * research in progress, and research that could be started next. tick() allows one scan every
 * POLL_TICKS calls while the panel is open, and resolves every MineColonies method by reflection
 * on first use. doScan() then reads the local tree for progress and completion, and the global
 * tree for names, branch timing, child links and costs. Each successful scan replaces the contents
 * of the shared GalveNiaData lists and increments researchDataVersion. requestStart() sends a
 * start request to the server as a payload.
 */
package com.galvenia;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Collecte et expose les données de recherche MineColonies pour le panneau HUD.
 *
 * <p>Les recherches se lisent via {@code ILocalResearchTree} (en cours, terminées) croisé
 * avec {@code IGlobalResearchTree} (structure, noms, durée, coûts).</p>
 *
 * <p><b>Tous les appels {@code com.minecolonies.*} passent par la réflexion, initialisée à la
 * première utilisation.</b></p>
 */
final class GalveNiaResearch {
    /**
     * Private constructor; the class holds only static state and methods.
     */
    private GalveNiaResearch() {
    }

    /** Intervalle de scan en ticks (2 s). */
    private static final int POLL_TICKS = 40;

    // -------------------------------------------------------------------------
    // État du polling
    // -------------------------------------------------------------------------

    private static int tickCounter = 0;

    /**
     * reflectionInitialized is set before the lookups run, so initReflection runs at most once per
     * class lifetime. reflectionFailed then stops tick() for good, because neither flag is ever
     * reset.
     */
    private static boolean reflectionInitialized = false;
    private static boolean reflectionFailed = false;

    // ── IColonyManager ────────────────────────────────────────────────────────
    private static Method getColonyManagerInstance; // static getInstance()       : IColonyManager
    /**
     * This method is looked up by exact parameter types (Level, BlockPos) through getMethod, so a
     * signature change makes the whole initialisation fail.
     */
    private static Method getClosestColonyView;     // (Level, BlockPos)          : IColonyView

    // ── IColonyView ───────────────────────────────────────────────────────────
    // getResearchManager() : IResearchManager — résolu à la volée (cf. getResearchManagerFromView).

    // ── IResearchManager ──────────────────────────────────────────────────────
    private static Method getResearchTree;          // ()                         : ILocalResearchTree

    // ── ILocalResearchTree ────────────────────────────────────────────────────
    private static Method getResearchInProgress;    // ()                         : List<ILocalResearch>
    /**
     * In doScan this decides whether the walk of a branch descends into a research's children.
     */
    private static Method hasCompletedResearch;     // (ResourceLocation)         : boolean

    // ── ILocalResearch ────────────────────────────────────────────────────────
    private static Method localGetId;               // ()                         : ResourceLocation
    /**
     * The branch id selects the global branch data that supplies the display name and timing for
     * an in-progress entry.
     */
    private static Method localGetBranch;           // ()                         : ResourceLocation
    /**
     * Depth is passed unchanged to brGetBaseTime and brGetHoursTime to get the timing for that
     * tier.
     */
    private static Method localGetDepth;            // ()                         : int
    /**
     * Progress is divided by the branch base time for this depth to get the completion fraction.
     */
    private static Method localGetProgress;         // ()                         : int

    // ── IGlobalResearchTree ───────────────────────────────────────────────────
    private static Class<?>  globalTreeClass;
    /**
     * Invoked with a null receiver in doScan, so it must be static. The four fields below it are
     * filled by scanning getMethods() by name, not by full signature.
     */
    private static Method    globalTreeInstance;        // static getInstance()          : IGlobalResearchTree
    /**
     * Filtered to one parameter so that other getResearch overloads are skipped.
     */
    private static Method    globalGetResearchById;     // (ResourceLocation)            : IGlobalResearch
    private static Method    globalGetBranches;         // ()                            : List<ResourceLocation>
    private static Method    globalGetBranchData;       // (ResourceLocation)            : IGlobalResearchBranch
    /**
     * Returns the root ids of a branch, which seed the breadth-first walk.
     */
    private static Method    globalGetPrimaryResearch;  // (ResourceLocation)            : List<ResourceLocation>

    // ── IGlobalResearch ───────────────────────────────────────────────────────
    private static Method grGetName;                    // ()                            : Component (Translatable)
    private static Method grGetChildren;                // ()                            : List<ResourceLocation>
    private static Method grIsHidden;                   // ()                            : boolean
    /**
     * Each element of the returned list is handled as a SizedIngredient by resolveCosts.
     */
    private static Method grGetCostList;                // ()                            : List<SizedIngredient>

    // ── SizedIngredient (classe NeoForge, référencée par nom — jamais dans les signatures) ──
    private static Method siIngredient;                 // ()                            : Ingredient
    /**
     * These three fields belong to the optional cost lookup. Any of them can stay null, and
     * resolveCosts then returns an empty list.
     */
    private static Method siCount;                      // ()                            : int
    private static Method ingredientGetItems;           // ()                            : ItemStack[] (déclaré sur Ingredient)

    // ── IGlobalResearchBranch ─────────────────────────────────────────────────
    private static Method brGetName;                    // ()                            : Component (Translatable)
    /**
     * Both timing methods take the research depth. The base time is in the same units as local
     * progress, while the hours value is only scaled for display.
     */
    private static Method brGetBaseTime;                // (int depth)                   : int
    private static Method brGetHoursTime;               // (int depth)                   : double

    // ── IColonyView.getResearchManager() ──────────────────────────────────────
    private static Method researchManagerOnViewResolved;

    // -------------------------------------------------------------------------
    // Tick 
    // -------------------------------------------------------------------------

    /** Force un scan au prochain tick. */
    static void forceNextScan() { tickCounter = POLL_TICKS; }

    /**
     * Counts calls and scans only when the counter reaches POLL_TICKS while the panel is open.
     * forceNextScan stores 40, so the next increment gives 41, which is not below 40, and the scan
     * runs immediately. Normally the counter goes 39 to 40, the scan runs, and the counter resets
     * to 0.
     */
    static void tick() {
        // After a failed initialisation, every call returns here without touching the counter.
        if (reflectionFailed) return;
        // Inutile de scanner un panneau fermé.
        if (!GalveNiaData.researchPanelOpen) return;
        // The counter only moves while the panel is open, so closing the panel pauses the
        // countdown instead of restarting it.
        if (++tickCounter < POLL_TICKS) return;
        // The counter is reset before the world check. A tick with no level or player therefore
        // still uses up a full interval.
        tickCounter = 0;

        Minecraft mc = Minecraft.getInstance();
        // The closest colony is found from the player's position and level, so nothing can be
        // scanned without both.
        if (mc.level == null || mc.player == null) return;

        try {
            // Initialisation is lazy and happens on the first due scan, not at class load.
            if (!reflectionInitialized) initReflection();
            // Checked again because initReflection may have just set the flag.
            if (reflectionFailed) return;
            doScan(mc);
        } catch (Exception e) {
            // A failure anywhere in doScan is only logged. The GalveNiaData lists are written at
            // the very end of doScan, so they keep their previous contents until the next interval
            // retries.
            GalveNia.LOGGER.debug("GalveNia Research : erreur scan — {}", e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Initialisation réflexion
    // -------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static void initReflection() {
        // Marked first so that a throwing lookup is not retried on each later tick.
        reflectionInitialized = true;
        try {
            // IColonyManager
            Class<?> mgrClass = Class.forName("com.minecolonies.api.colony.IColonyManager");
            // getInstance is later invoked with a null receiver, so it has to be the static
            // accessor.
            getColonyManagerInstance = GalveNiaReflect.findMethod(mgrClass, "getInstance");
            getClosestColonyView     = mgrClass.getMethod("getClosestColonyView", Level.class, BlockPos.class);

            // IResearchManager
            Class<?> resManagerClass = Class.forName("com.minecolonies.api.research.IResearchManager");
            getResearchTree = GalveNiaReflect.findMethodByName(resManagerClass, "getResearchTree");

            // ILocalResearchTree
            Class<?> localTreeClass    = Class.forName("com.minecolonies.api.research.ILocalResearchTree");
            getResearchInProgress      = GalveNiaReflect.findMethodByName(localTreeClass, "getResearchInProgress");
            // The explicit ResourceLocation parameter type selects the overload that doScan calls
            // with an id.
            hasCompletedResearch       = GalveNiaReflect.findMethod(localTreeClass, "hasCompletedResearch", ResourceLocation.class);

            // ILocalResearch
            Class<?> localResearchClass = Class.forName("com.minecolonies.api.research.ILocalResearch");
            localGetId       = GalveNiaReflect.findMethodByName(localResearchClass, "getId");
            localGetBranch   = GalveNiaReflect.findMethodByName(localResearchClass, "getBranch");
            localGetDepth    = GalveNiaReflect.findMethodByName(localResearchClass, "getDepth");
            localGetProgress = GalveNiaReflect.findMethodByName(localResearchClass, "getProgress");

            // IGlobalResearchTree
            globalTreeClass = Class.forName("com.minecolonies.api.research.IGlobalResearchTree");
            // getMethod here requires a public no-argument getInstance, which doScan calls
            // statically.
            globalTreeInstance         = globalTreeClass.getMethod("getInstance");
            
            // There is no break, so for each name the last matching method returned by
            // getMethods() wins.
            for (Method m : globalTreeClass.getMethods()) {
                if (m.getName().equals("getResearch") && m.getParameterCount() == 1) globalGetResearchById    = m;
                if (m.getName().equals("getBranches"))      globalGetBranches         = m;
                if (m.getName().equals("getBranchData"))    globalGetBranchData       = m;
                if (m.getName().equals("getPrimaryResearch")) globalGetPrimaryResearch = m;
            }

            // IGlobalResearch
            Class<?> globalResearchClass = Class.forName("com.minecolonies.api.research.IGlobalResearch");
            grGetName     = GalveNiaReflect.findMethodByName(globalResearchClass, "getName");
            grGetChildren = GalveNiaReflect.findMethodByName(globalResearchClass, "getChildren");
            grIsHidden    = GalveNiaReflect.findMethodByName(globalResearchClass, "isHidden");
            grGetCostList = GalveNiaReflect.findMethodByName(globalResearchClass, "getCostList");

            // IGlobalResearchBranch
            Class<?> globalBranchClass = Class.forName("com.minecolonies.api.research.IGlobalResearchBranch");
            brGetName     = GalveNiaReflect.findMethodByName(globalBranchClass, "getName");
            // int.class matches a primitive int parameter; the boxed Integer type would not match
            // it.
            brGetBaseTime = GalveNiaReflect.findMethod(globalBranchClass, "getBaseTime", int.class);
            brGetHoursTime = GalveNiaReflect.findMethod(globalBranchClass, "getHoursTime", int.class);

            // Ces 4 méthodes sont trouvées par parcours de getMethods() : leur absence
            // doit désactiver le scan plutôt que de le laisser tourner à moitié.
            if (globalGetResearchById == null || globalGetBranches == null
                    || globalGetBranchData == null || globalGetPrimaryResearch == null) {
                // Thrown into the outer catch, which sets reflectionFailed, so no partial scan
                // ever runs.
                throw new NoSuchMethodException("IGlobalResearchTree: methode(s) introuvable(s)");
            }

            // SizedIngredient : réflexion distincte. Échec ici = colonne de coût
            // simplement absente du panneau, pas de scan global cassé.
            try {
                // If this block fails partway, earlier fields stay set and later ones stay null.
                // resolveCosts checks all of them before use.
                Class<?> sizedIngredientClass = Class.forName("net.neoforged.neoforge.common.crafting.SizedIngredient");
                siIngredient       = sizedIngredientClass.getMethod("ingredient");
                siCount            = sizedIngredientClass.getMethod("count");
                // getItems is resolved on the compile-time Ingredient class and later invoked on
                // the object returned by siIngredient.
                ingredientGetItems = Ingredient.class.getMethod("getItems");
            } catch (Throwable t) {
                GalveNia.LOGGER.debug("GalveNia Research : cout des recherches indisponible ({})", t.toString());
            }

            GalveNia.LOGGER.debug("GalveNia Research : reflexion MineColonies initialisee");
        } catch (Throwable t) {
            // Throwable, pas Exception : toute erreur de chargement ou de liaison
            // désactive aussi le scan.
            reflectionFailed = true;
            GalveNia.LOGGER.debug("GalveNia Research : MineColonies absent ou API incompatible ({})", t.toString());
        }
    }

    /**
     * Résout la méthode {@code getResearchManager()} sur la classe concrète de la vue,
     * et la résout à nouveau si la méthode en cache n'est pas déclarée par cette classe.
     */
    private static Object getResearchManagerFromView(Object colonyView) throws Exception {
        // The cached method is looked up again whenever its declaring class is not exactly the
        // runtime class of the view passed in. This covers a first call, a different view class,
        // or a method that was found on a parent type.
        if (researchManagerOnViewResolved == null
                || researchManagerOnViewResolved.getDeclaringClass() != colonyView.getClass()) {
            researchManagerOnViewResolved =
                    GalveNiaReflect.findMethodByName(colonyView.getClass(), "getResearchManager");
        }
        return researchManagerOnViewResolved.invoke(colonyView);
    }

    // -------------------------------------------------------------------------
    // Scan
    // -------------------------------------------------------------------------

    private static void doScan(Minecraft mc) throws Exception {
        // Null receiver, because getInstance is static.
        Object manager  = getColonyManagerInstance.invoke(null);
        // The closest colony view to the player's current block position is the only colony
        // scanned.
        Object colonyView = getClosestColonyView.invoke(manager, mc.level, mc.player.blockPosition());
        // With no colony in reach, the panel lists are emptied once, and the rest of the scan is
        // skipped.
        if (colonyView == null) { clearIfEmpty(); return; }

        Object researchManager = getResearchManagerFromView(colonyView);
        if (researchManager == null) { clearIfEmpty(); return; }

        Object localTree = getResearchTree.invoke(researchManager);
        if (localTree == null) { clearIfEmpty(); return; }

        // The global tree is a static singleton. It is not checked for null, so a null here would
        // surface as an exception in the first global call.
        Object globalTree = globalTreeInstance.invoke(null);

        List<GalveNiaData.ResearchEntry> inProgress = new ArrayList<>();
        // Ids of in-progress research are collected so that the available pass can exclude them.
        Set<ResourceLocation> inProgressIds = new HashSet<>();

        // ── Recherches en cours ───────────────────────────────────────────

        @SuppressWarnings("unchecked")
        List<Object> localInProgress = (List<Object>) getResearchInProgress.invoke(localTree);

        for (Object lr : localInProgress) {
            ResourceLocation id       = (ResourceLocation) localGetId.invoke(lr);
            ResourceLocation branch   = (ResourceLocation) localGetBranch.invoke(lr);
            // The casts unbox the Integer results of the reflective calls. A null return would
            // throw here, and the whole scan would be abandoned.
            int depth                 = (int) localGetDepth.invoke(lr);
            int progress              = (int) localGetProgress.invoke(lr);

            inProgressIds.add(id);

            GalveNiaData.ResearchEntry entry = new GalveNiaData.ResearchEntry(id, branch);
            entry.inProgress = true;

            // If the global tree does not know the id, the name falls back to the id's path, so
            // "ns:a/b" is shown as "a/b".
            Object globalResearch = globalGetResearchById.invoke(globalTree, id);
            if (globalResearch != null) {
                entry.name = translatable(grGetName.invoke(globalResearch));
            } else {
                entry.name = id.getPath();
            }

            // Branch data supplies the branch display name and the timing for this depth. Without
            // it, the entry keeps whatever ResearchEntry initialises those fields to.
            Object branchData = globalGetBranchData.invoke(globalTree, branch);
            if (branchData != null) {
                entry.branchName = translatable(brGetName.invoke(branchData));
                int baseTime    = (int) brGetBaseTime.invoke(branchData, depth);
                double hoursTotal = (double) brGetHoursTime.invoke(branchData, depth);
                // A base time of zero or less would make the division meaningless, so the fraction
                // and hours are left unset in that case.
                if (baseTime > 0) {
                    // Example: progress 30 with base time 120 gives 0.25, and a total of 4.0 hours
                    // leaves 3.0 hours remaining. Clamping turns progress above the base time into
                    // 1, which means 0 hours remaining.
                    float fraction = Math.min(1f, Math.max(0f, (float) progress / baseTime));
                    entry.progressFraction = fraction;
                    entry.hoursRemaining   = hoursTotal * (1.0 - fraction);
                }
            }

            inProgress.add(entry);
        }

        // ── Recherches disponibles ────────────────────────────────────────

        List<GalveNiaData.ResearchEntry> available = new ArrayList<>();

        @SuppressWarnings("unchecked")
        List<ResourceLocation> branches = (List<ResourceLocation>) globalGetBranches.invoke(globalTree);

        // Each global branch is walked on its own, with a fresh visited set.
        for (ResourceLocation branch : branches) {
            Object branchData    = globalGetBranchData.invoke(globalTree, branch);
            // If a branch has no data, its name falls back to the path of its id.
            String branchName    = branchData != null
                    ? translatable(brGetName.invoke(branchData))
                    : branch.getPath();

            @SuppressWarnings("unchecked")
            List<ResourceLocation> roots = (List<ResourceLocation>) globalGetPrimaryResearch.invoke(globalTree, branch);
            // A branch with no root list contributes nothing.
            if (roots == null) continue;

            // BFS
            Deque<ResourceLocation> queue   = new ArrayDeque<>(roots);
            Set<ResourceLocation>   visited = new HashSet<>();

            while (!queue.isEmpty()) {
                ResourceLocation id = queue.poll();
                // The visited set stops a research from being processed twice when several
                // completed parents list it or a list repeats an id.
                if (!visited.add(id)) continue;

                Object globalResearch = globalGetResearchById.invoke(globalTree, id);
                // Unknown ids are skipped, and nothing below them is explored.
                if (globalResearch == null) continue;

                boolean hidden   = (boolean) grIsHidden.invoke(globalResearch);
                // Ordre important : parcourir les enfants d'une recherche terminée même si
                // elle est cachée, mais n'afficher en "disponible" que les recherches
                // non cachées, non terminées, non en cours.
                boolean completed = (boolean) hasCompletedResearch.invoke(localTree, id);

                // Completed research is never listed. Its children are queued whether or not it is
                // hidden.
                if (completed) {
                    @SuppressWarnings("unchecked")
                    List<ResourceLocation> children = (List<ResourceLocation>) grGetChildren.invoke(globalResearch);
                    if (children != null) queue.addAll(children);
                    continue;
                }

                // Hidden or already-running research is neither listed nor descended into, because
                // it is not completed.
                if (hidden || inProgressIds.contains(id)) continue;

                GalveNiaData.ResearchEntry entry = new GalveNiaData.ResearchEntry(id, branch);
                entry.inProgress  = false;
                entry.name        = translatable(grGetName.invoke(globalResearch));
                entry.branchName  = branchName;
                // Costs are resolved only for available entries. In-progress entries never get a
                // cost list here.
                entry.costs       = resolveCosts(globalResearch);
                available.add(entry);
            }
        }

        // ── Mise à jour GalveNiaData ────────────────────────────────────

        GalveNiaData.researchInProgress.clear();
        // The shared lists are replaced only after both passes have finished, so a mid-scan
        // exception cannot leave them half updated.
        GalveNiaData.researchInProgress.addAll(inProgress);

        GalveNiaData.researchAvailable.clear();
        GalveNiaData.researchAvailable.addAll(available);

        // researchScanDone becomes true after the first full scan. The version is incremented on
        // every full scan, even when the contents are unchanged.
        GalveNiaData.researchScanDone = true;
        GalveNiaData.researchDataVersion++;
    }

    /**
     * Empties both lists when either one has entries, and increments the version only in that
     * case, so repeated scans with no colony cause no further version changes. researchScanDone is
     * not touched here.
     */
    private static void clearIfEmpty() {
        if (!GalveNiaData.researchInProgress.isEmpty() || !GalveNiaData.researchAvailable.isEmpty()) {
            GalveNiaData.researchInProgress.clear();
            GalveNiaData.researchAvailable.clear();
            GalveNiaData.researchDataVersion++;
        }
    }

    // -------------------------------------------------------------------------
    // Helpers texte + coût
    // -------------------------------------------------------------------------

    private static String translatable(Object translatableContentsObj) {
        // A TranslatableContents key is translated when the current client language defines it;
        // otherwise the raw key is shown. Any other object goes through String.valueOf, so a null
        // becomes "null".
        if (translatableContentsObj instanceof TranslatableContents tc) {
            String key = tc.getKey();
            return I18n.exists(key) ? I18n.get(key) : key;
        }
        return String.valueOf(translatableContentsObj);
    }

    private static List<String> resolveCosts(Object globalResearch) {
        // If any optional cost method was not resolved, the entry gets an empty cost list instead
        // of an error.
        if (grGetCostList == null || siIngredient == null || siCount == null || ingredientGetItems == null) return List.of();
        try {
            @SuppressWarnings("unchecked")
            List<Object> sizedIngredients = (List<Object>) grGetCostList.invoke(globalResearch);
            if (sizedIngredients == null || sizedIngredients.isEmpty()) return List.of();

            List<String> out = new ArrayList<>(sizedIngredients.size());
            for (Object si : sizedIngredients) {
                Object ingredient = siIngredient.invoke(si);
                int    count      = (int) siCount.invoke(si);
                Object itemsObj     = ingredientGetItems.invoke(ingredient);
                ItemStack[]   items        = (ItemStack[]) itemsObj;
                // Ingredients that match no items are skipped. Otherwise the first item names the
                // cost: count 16 with a first stack named "Iron Ingot" gives "16x Iron Ingot".
                if (items == null || items.length == 0) continue;
                String        name         = items[0].getHoverName().getString();
                out.add(count + "x " + name);
            }
            return out;
        } catch (Exception e) {
            return List.of();
        }
    }

    // -------------------------------------------------------------------------
    // Action lancer recherche (serveur, via payload)
    // -------------------------------------------------------------------------

    /**
     * Envoie la demande de lancement de recherche au serveur via payload.
     */
    static void requestStart(GalveNiaData.ResearchEntry entry) {
        // Both ids are sent as strings, together with the session code held in GalveNiaData. The
        // server side does the parsing and every check.
        PacketDistributor.sendToServer(new GalveNiaNetwork.StartResearchPayload(
                entry.id.toString(), entry.branch.toString(),
                GalveNiaData.networkSessionCode));
    }
}
