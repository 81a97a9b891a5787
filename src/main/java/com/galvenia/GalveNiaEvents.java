/*
 * Reads a builder's resource scroll out of another mod's screen objects, using reflection
 * throughout, and copies the result into the static state of GalveNiaData, GalveNiaInventory and
 * GalveNiaWarehouse. A caller tests a screen with isBOScreenClass and isWindowResourceScroll, then
 * calls readResources. readResources finds the WindowResourceList through a one-screen identity
 * cache, reads the builder's worker name, and tries a chain of strategies that name the current
 * task and measure its progress. It then turns each resource object into a ResourceEntry. Member
 * names are tried from candidate lists and most lookup failures are swallowed, so an absent member
 * usually leaves an empty string, zero or -1 instead of an error. isForeignGuiScreen is a separate
 * check that classifies screens by package prefix.
 */
package com.galvenia;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

public class GalveNiaEvents {
    // ─────────────────────────────────────────────────────────────────────────
    // Détection des GUIs étrangères.
    //
    // Un écran est considéré comme étranger si sa classe ou l'une de ses
    // superclasses appartient à l'un des packages listés ci-dessous.
    // ─────────────────────────────────────────────────────────────────────────

    /** Préfixes de packages des GUIs étrangères. */
    private static final String[] FOREIGN_GUI_PACKAGE_PREFIXES = {
            "it.hurts.sskirillss.relics.",   // Relics
            "dev.ftb.mods.",                 // FTB Quests / FTB Library / FTB Teams
    };

    /** Renvoie true si la classe de l'écran ou l'une de ses superclasses
     *  (Object exclu) appartient à un des packages étrangers. */
    static boolean isForeignGuiScreen(Object screen) {
        // Walks the runtime class and then each superclass, so a screen whose own package is
        // unrelated still counts as foreign when it extends a class from a listed package. The
        // match compares names only, so none of those classes has to be loadable here.
        Class<?> cls = screen.getClass();
        while (cls != null && cls != Object.class) {
            String name = cls.getName();
            for (String prefix : FOREIGN_GUI_PACKAGE_PREFIXES) {
                // Each prefix ends with a dot, so only whole package segments match:
                // "dev.ftb.mods." accepts "dev.ftb.mods.quests.X" but not "dev.ftb.modsextra.X".
                if (name.startsWith(prefix)) return true;
            }
            cls = cls.getSuperclass();
        }
        return false;
    }

    // ─────────────────────────────────────────────────────────────────────────
    static final String BOSCREEN_CLASS = "com.ldtteam.blockui.BOScreen";
    static final String WINDOW_CLASS   = "com.minecolonies.core.client.gui.WindowResourceList";
    /**
     * Unlike the two names above, this one is loaded with Class.forName in readResources, so that
     * getWorkerName is resolved on the view class itself and works for any subclass the builder
     * field holds.
     */
    private static final String BUILDER_CLASS =
            "com.minecolonies.core.colony.buildings.views.AbstractBuildingBuilderView";

    // ── Workflow ──────────────────────────────────────────────────────────────
    // 1. Scroll ouvert → isWindowResourceScroll() vérifie que le BOScreen
    //    contient un WindowResourceList.
    // 2. Données pas encore arrivées → resources peut être vide pendant le
    //    chargement async. On attend.
    // 3. Données reçues (resources non vides) → on parse et on affiche.
    // 4. Données redevenues vides APRÈS avoir eu des données → tâche terminée.

    // ─────────────────────────────────────────────────────────────────────────
    // Caches : évite de refaire la recherche de champs par réflexion à chaque appel
    // On détecte les changements de screen en comparant l'instance de BOScreen
    // ─────────────────────────────────────────────────────────────────────────
    private static Object cachedBOScreen = null;
    /**
     * A null here means two different things: nothing has been cached yet, or the cached screen
     * held no window. cachedBOScreen tells the two cases apart.
     */
    private static Object cachedWindow = null;
    /**
     * Static and never reset in this class, so the module-view dump in readResources is logged at
     * most once per run.
     */
    private static boolean moduleProgressDumped = false; // dump debug une seule fois au premier accès

    /** Vide le cache BOScreen / WindowResourceList. */
    static void clearScreenCache() {
        // After this call the next extractWindow rescans fields, even when it receives the same
        // screen instance as before.
        cachedBOScreen = null;
        cachedWindow = null;
    }

    /**
     * Retourne true si {@code screen} est instance de com.ldtteam.blockui.BOScreen.
     * Utilise la réflexion sur la chaîne de classes (getName())
     */
    static boolean isBOScreenClass(Object screen) {
        // Name comparison up the superclass chain acts like instanceof without loading BOScreen.
        // Object is skipped because its name can never match.
        Class<?> cls = screen.getClass();
        while (cls != null && cls != Object.class) {
            if (BOSCREEN_CLASS.equals(cls.getName())) return true;
            cls = cls.getSuperclass();
        }
        return false;
    }

    /** Retourne true si ce BOScreen contient bien un WindowResourceList.
     *  Utilise extractWindow() (cache). */
    static boolean isWindowResourceScroll(Object boScreen) {
        // For a screen that was already looked up, this costs one identity comparison. A screen
        // that held no window keeps returning false until clearScreenCache runs or a different
        // screen instance arrives.
        return extractWindow(boScreen) != null;
    }

    /** Cherche le champ du BOScreen dont le type est WindowResourceList.
     *  Met en cache window ET boScreen → évite de re-fouiller tous les champs
     *  à chaque appel (isWindowResourceScroll + readResources). */
    private static Object extractWindow(Object boScreen) {
        // The cache compares instances with ==, not equals, so every new screen object triggers a
        // fresh scan even when it shows the same builder.
        if (boScreen == cachedBOScreen) return cachedWindow;
        // The screen is recorded before the search. A search that fails therefore also caches its
        // null result, and later calls for that screen skip the scan.
        cachedBOScreen = boScreen;
        cachedWindow   = null;
        // Searches the subclass's declared fields first and then each superclass. The first
        // non-null field value whose class chain includes WindowResourceList wins.
        for (Class<?> c = boScreen.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                f.setAccessible(true);
                try {
                    // A field that cannot be read is ignored and the scan moves on to the next
                    // field.
                    Object v = f.get(boScreen);
                    if (v != null && isInstanceOfWindowClass(v)) {
                        cachedWindow = v;
                        break;
                    }
                } catch (Exception ignored) {}
            }
            // The inner break only leaves the field loop of one class; this break also stops the
            // walk up the superclass chain.
            if (cachedWindow != null) break;
        }
        if (cachedWindow == null)
            GalveNia.LOGGER.debug("GalveNia : WindowResourceList introuvable dans {}", boScreen.getClass().getName());
        return cachedWindow;
    }

    /** Vérifie qu'un objet est instance de WindowResourceList via la chaîne de classes. */
    private static boolean isInstanceOfWindowClass(Object v) {
        Class<?> cls = v.getClass();
        while (cls != null && cls != Object.class) {
            if (WINDOW_CLASS.equals(cls.getName())) return true;
            cls = cls.getSuperclass();
        }
        return false;
    }

    // ─────────────────────────────────────────────────────────────────────────
    static void readResources(Object boScreen) throws Exception {
        // On n'utilise PAS resources.isEmpty() pour trouver la fenêtre : resources peut
        // être vide pendant le chargement async — on a besoin de la fenêtre malgré tout.
        Object window = extractWindow(boScreen); // utilise le cache (pas resources.isEmpty)
        // Only a missing window aborts with an exception. Later phases run in a fixed order:
        // builder name, task name, build progress, then resource entries. Only the resource phase
        // can return early, and the name and progress written before it remain in GalveNiaData
        // either way.
        if (window == null)
            throw new Exception("WindowResourceList introuvable dans le BOScreen");
        Class<?> windowClass = window.getClass();

        // ── Nom du builder du scroll courant, comparé au précédent pour détecter un changement
        GalveNiaData.buildProgress = -1f; // -1 = inconnu : remis à neutre à chaque appel
        // The previous name is kept before it is overwritten, so the builder-change check below
        // can compare old and new.
        String prevBuilderName = GalveNiaData.builderName;

        // Le builder est lu via le champ "builder" de la fenêtre
        GalveNiaData.taskName = "";
        // Every task strategy except the window sweep needs this object. If it stays null, those
        // strategies and the progress phase are skipped.
        Object builder = null; // réutilisé par la stratégie buildingType + progress
        try {
            // With no "builder" field, builderName becomes empty. If the field exists but holds
            // null, builderName keeps its previous value, so no change is detected. Only
            // NoSuchFieldException is caught here, so any other failure while reading the field
            // propagates out of readResources.
            Field builderField = getDeclaredField(windowClass, "builder");
            builderField.setAccessible(true);
            builder = builderField.get(window);
            if (builder != null) {
                try {
                    // The method is looked up on the builder view class rather than the runtime
                    // class. A null worker name, or any failure in the call, is stored as an empty
                    // string.
                    Class<?> builderViewClass = Class.forName(BUILDER_CLASS);
                    Method getWorkerName = builderViewClass.getMethod("getWorkerName");
                    String workerName = (String) getWorkerName.invoke(builder);
                    GalveNiaData.builderName = (workerName != null) ? workerName : "";
                } catch (Exception e) {
                    GalveNiaData.builderName = "";
                }
            }
        } catch (NoSuchFieldException e) {
            GalveNiaData.builderName = "";
        }

        // ── Changement de builder : on vide les entries et on met à jour activeIndex
        // pour que le renderer affiche les données du builder courant.
        if (!GalveNiaData.builderName.isEmpty()
                && !GalveNiaData.builderName.equals(prevBuilderName)) {
            // Clearing stops the previous builder's rows from appearing under the new name. The
            // builders list is searched by exact name; if nothing matches, activeIndex stays as it
            // was. dataVersion rises only when the index actually moves. Example: activeIndex 0
            // with a match at position 2 sets the index to 2 and bumps the version; a match at 0
            // changes nothing. An empty builderName skips this whole block.
            GalveNiaData.entries.clear();
            for (int i = 0; i < GalveNiaData.builders.size(); i++) {
                if (GalveNiaData.builders.get(i).builderName.equals(GalveNiaData.builderName)) {
                    if (GalveNiaData.activeIndex != i) {
                        GalveNiaData.activeIndex  = i;
                        GalveNiaData.dataVersion++;
                    }
                    break;
                }
            }
        }

        // ── Nom de la structure construite/en construction ────────────────────────────
        // Plusieurs stratégies successives, la première qui trouve une tâche l'emporte.
        boolean taskFound = false;

        // ── Stratégie builder.getWorkOrder() (prioritaire) → tryExtractTask
        //    Tente plusieurs noms de méthodes (getWorkOrder, getCurrentOrder, getOrder…).
        if (!taskFound && builder != null) {
            // Candidates are tried in order. A missing method, an exception, a null result or a
            // failed extraction all fall through to the next name. The first successful
            // tryExtractTask stops the loop; tryExtractTask writes taskName itself.
            for (String methodName : new String[]{"getWorkOrder", "getWorkOrderView",
                    "getCurrentOrder", "getActiveWorkOrder", "getOrder"}) {
                try {
                    Method mwo = getDeclaredMethod(builder.getClass(), methodName);
                    Object wo = mwo.invoke(builder);
                    if (wo != null) {
                        GalveNia.LOGGER.debug("GalveNia : WorkOrder via builder.{}() → {}", methodName, wo.getClass().getName());
                        if (tryExtractTask(wo)) { taskFound = true; break; }
                    }
                } catch (Exception ignored) {}
            }
        }

        // ── Stratégie moduleViews ─────────────────────────────────────────────────────
        //    Parcourir moduleViews et tenter tryExtractTask sur chaque vue non nulle
        if (!taskFound && builder != null) {
            // moduleViews is read as a field and used only when it is a Map. Its views are tried
            // in the map's own iteration order, and the first view from which tryExtractTask
            // succeeds ends the search.
            try {
                Field moduleViewsField = getDeclaredField(builder.getClass(), "moduleViews");
                moduleViewsField.setAccessible(true);
                Object moduleViewsValue = moduleViewsField.get(builder);
                if (moduleViewsValue instanceof Map<?, ?> moduleMap) {
                    for (Object moduleView : moduleMap.values()) {
                        if (moduleView == null) continue;
                        if (tryExtractTask(moduleView)) { taskFound = true; break; }
                    }
                }
            } catch (Exception ignored) {}
        }

        // ── Stratégie colony.workManager ──────────────────────────────────────────────
        //    On tente plusieurs méthodes pour trouver la liste de WorkOrders
        //    et on prend le premier WorkOrder exploitable, celui du builder quand son id est connu.
        if (!taskFound && builder != null) {
            try {
                Object colony = null;
                // Tries getColony first and then getColonyView. Each call's exception is swallowed
                // so that the second name still gets a chance.
                for (String methodName : new String[]{"getColony", "getColonyView"}) {
                    try {
                        colony = getDeclaredMethod(builder.getClass(), methodName).invoke(builder);
                        if (colony != null) break;
                    } catch (Exception ignored) {}
                }
                if (colony != null) {
                    GalveNia.LOGGER.debug("GalveNia : colony class = {}", colony.getClass().getName());
                    // When the colony has no usable getWorkManager, the work-order lists are
                    // looked up on the colony object itself.
                    Object workSrc = colony; // fallback
                    try {
                        workSrc = getDeclaredMethod(colony.getClass(), "getWorkManager").invoke(colony);
                    } catch (Exception ignored) {}
                    // Ordre du builder (id de son module de ressources) : les ordres des autres builders sont ignorés
                    int ownWoId = -1;
                    Object ownWo = null;
                    // Finds the id of this builder's own order through its resources module view,
                    // then finds the matching order object through GalveNiaColonyReader. Any
                    // failure leaves ownWoId at -1, and the filter below then lets every order
                    // through.
                    try {
                        Object resModule = GalveNiaReflect.findMethod(builder.getClass(), "getModuleViewByType", Class.class).invoke(builder,
                                Class.forName("com.minecolonies.core.colony.buildings.moduleviews.BuildingResourcesModuleView"));
                        ownWoId = (int) getDeclaredMethod(resModule.getClass(), "getWorkOrderId").invoke(resModule);
                        ownWo = GalveNiaColonyReader.findWorkOrder(colony, ownWoId);
                    } catch (Exception ignored) {}

                    // A Collection is iterated as it is and a Map through its values. Any other
                    // return type is ignored and the next method name is tried.
                    for (String methodName : new String[]{"getWorkOrders", "getOrderedList",
                            "getWorkOrderMap", "getOrders", "getAllWorkOrders"}) {
                        try {
                            Object wos = getDeclaredMethod(workSrc.getClass(), methodName).invoke(workSrc);
                            Iterable<?> iter = null;
                            if (wos instanceof Collection<?> col) iter = col;
                            else if (wos instanceof Map<?, ?> wmap) iter = wmap.values();
                            if (iter != null) {
                                for (Object wo : iter) {
                                    // When ownWoId is known, only the very object held in ownWo
                                    // (compared with ==) is tried, so a null ownWo makes every
                                    // entry skip. When ownWoId is -1, every non-null order is
                                    // tried in turn until one yields a task name.
                                    if (wo == null || (ownWoId >= 0 && wo != ownWo)) continue;
                                    if (tryExtractTask(wo)) { taskFound = true; break; }
                                }
                                if (taskFound) break;
                            }
                        } catch (Exception ignored) {}
                    }
                }
            } catch (Exception ignored) {}
        }

        // ── Stratégie workOrderId : BuildingResourcesModuleView → workOrderId → colony.workOrders ──
        // On cherche la première vue dont la classe contient "BuildingResourcesModuleView", puis :
        //   (a) workOrderId via méthode ou champ
        //   (b) colony via méthode ou champ du module (+ son workManager)
        //   (c) WorkOrder correspondant dans les champs / méthodes de colony / workManager
        if (!taskFound && builder != null) {
            // Handles only the first module view whose class chain has a name containing
            // BuildingResourcesModuleView. A missing colony and the break at the end of the body
            // both leave the loop after that view, so later resource views are never examined.
            try {
                Field viewsField = getDeclaredField(builder.getClass(), "moduleViews");
                viewsField.setAccessible(true);
                Object viewsValue = viewsField.get(builder);
                if (viewsValue instanceof java.util.Map<?,?> viewsMap) {
                    for (java.util.Map.Entry<?,?> viewEntry : viewsMap.entrySet()) {
                        Object moduleView = viewEntry.getValue();
                        if (moduleView == null) continue;
                        boolean isResModule = false;
                        for (Class<?> cls2 = moduleView.getClass(); cls2 != null && cls2 != Object.class;
                             cls2 = cls2.getSuperclass()) {
                            // Uses a substring test on each class name in the chain, so any class
                            // whose name contains that text also qualifies.
                            if (cls2.getName().contains("BuildingResourcesModuleView")) {
                                isResModule = true; break;
                            }
                        }
                        if (!isResModule) continue;
                        GalveNia.LOGGER.debug("GalveNia workOrderId : trouvé module {}", moduleView.getClass().getName());

                        // ── Chercher workOrderId (via méthode ou champ) ────────────────────
                        int woId = -1;
                        // The first candidate that returns an Integer sets woId. A method that
                        // returns something else, such as an order object, leaves woId at -1 and
                        // the loop continues.
                        for (String methodName : new String[]{"getWorkOrderId","getWorkOrder", "getWorkOrderID","workOrderId"}) {
                            try {
                                Method mwo = getDeclaredMethod(moduleView.getClass(), methodName);
                                Object r = mwo.invoke(moduleView);
                                if (r instanceof Integer i) { woId = i; break; }
                            } catch (Exception ignored) {}
                        }
                        // Field fallback. If the field is not an int, the cast fails, the
                        // exception is ignored and woId stays -1, which means "unknown" below.
                        if (woId < 0) {
                            try {
                                Field woIdField = getDeclaredField(moduleView.getClass(), "workOrderId");
                                woIdField.setAccessible(true);
                                woId = (int) woIdField.get(moduleView);
                            } catch (Exception ignored) {}
                        }
                        if (woId >= 0)
                            GalveNia.LOGGER.debug("GalveNia workOrderId : workOrderId = {}", woId);

                        // ── Chercher le colony (via méthode ou champ) ───────────────────────
                        Object colony = null;
                        // Method names come first, then field names. Each source stops at its
                        // first non-null colony.
                        for (String methodName : new String[]{"getColony", "getColonyView", "colony", "colonyView"}) {
                            try {
                                Method m = getDeclaredMethod(moduleView.getClass(), methodName);
                                colony = m.invoke(moduleView);
                                if (colony != null) break;
                            } catch (Exception ignored) {}
                        }
                        if (colony == null) {
                            for (String fieldName : new String[]{"colony", "colonyView", "iColony"}) {
                                try {
                                    Field f = getDeclaredField(moduleView.getClass(), fieldName);
                                    f.setAccessible(true);
                                    colony = f.get(moduleView);
                                    if (colony != null) break;
                                } catch (Exception ignored) {}
                            }
                        }
                        // Without a colony there is nowhere to search. This break ends the module
                        // loop instead of moving on to another view.
                        if (colony == null) break;
                        GalveNia.LOGGER.debug("GalveNia workOrderId : colony = {}", colony.getClass().getName());

                        // ── workManager si disponible ──────────────────────────────────────
                        Object workManager = null;
                        try {
                            workManager = getDeclaredMethod(colony.getClass(), "getWorkManager").invoke(colony);
                        } catch (Exception ignored) {}
                        // The colony is searched before its workManager. Within each source, field
                        // names are tried before method names.
                        List<Object> workSources = new ArrayList<>();
                        workSources.add(colony);
                        if (workManager != null) workSources.add(workManager);

                        // ── Chercher dans colony/workManager : champ ou méthode → WorkOrder ──
                        for (Object src : workSources) {
                            if (taskFound) break;
                            // Par champ d'abord
                            for (String fieldName : new String[]{"workOrders","workOrderMap",
                                    "orders","allWorkOrders","m_workOrders"}) {
                                try {
                                    Field f = getDeclaredField(src.getClass(), fieldName);
                                    f.setAccessible(true);
                                    Object wos = f.get(src);
                                    if (wos instanceof java.util.Map<?,?> woMap) {
                                        GalveNia.LOGGER.debug("GalveNia workOrderId : {} entrées via field '{}', cherche woId={}", woMap.size(), fieldName, woId);
                                        // Map.get boxes woId to an Integer, so a map keyed by
                                        // another numeric type misses. The loop below compares
                                        // intValue instead: a Long key 7 matches woId 7 there.
                                        Object wo = (woId >= 0) ? woMap.get(woId) : null;
                                        if (wo == null && woId >= 0) {
                                            for (java.util.Map.Entry<?,?> we : woMap.entrySet()) {
                                                if (we.getKey() instanceof Number n && n.intValue() == woId) {
                                                    wo = we.getValue(); break;
                                                }
                                            }
                                        }
                                        // When the id is unknown, the map's first value in
                                        // iteration order is used.
                                        if (wo == null && woId < 0 && !woMap.isEmpty())
                                            wo = woMap.values().iterator().next();
                                        if (wo != null) {
                                            GalveNia.LOGGER.debug("GalveNia workOrderId : work order (field) : {}", wo.getClass().getName());
                                            if (tryExtractTask(wo)) taskFound = true;
                                        }
                                        // The first field holding a Map ends the field search for
                                        // this source, whether or not an order was found or
                                        // extracted from it.
                                        break;
                                    }
                                } catch (Exception ignored) {}
                            }
                            if (taskFound) break;
                            // Par méthode getWorkOrders() / getWorkOrderMap()
                            for (String methodName : new String[]{"getWorkOrders", "getWorkOrderMap",
                                    "getOrderedList", "getOrders", "getAllWorkOrders", "getWorkOrderViews"}) {
                                try {
                                    Object wos = getDeclaredMethod(src.getClass(), methodName).invoke(src);
                                    java.util.Map<?,?> woMap = null;
                                    Collection<?> woCol = null;
                                    if (wos instanceof java.util.Map<?,?> m2) woMap = m2;
                                    else if (wos instanceof Collection<?> c2) woCol = c2;
                                    // Maps are handled as in the field path. A Collection has no
                                    // keys, so it is used only when the id is unknown, and then
                                    // its first non-null element is taken.
                                    if (woMap != null || woCol != null) {
                                        int size = woMap != null ? woMap.size() : (woCol != null ? woCol.size() : 0);
                                        GalveNia.LOGGER.debug("GalveNia workOrderId : {} entrées via {}(), cherche woId={}", size, methodName, woId);
                                        Object wo = null;
                                        if (woMap != null) {
                                            if (woId >= 0) {
                                                wo = woMap.get(woId);
                                                if (wo == null)
                                                    for (java.util.Map.Entry<?,?> we : woMap.entrySet()) {
                                                        if (we.getKey() instanceof Number n && n.intValue() == woId) {
                                                            wo = we.getValue(); break;
                                                        }
                                                    }
                                            }
                                            if (wo == null && woId < 0 && !woMap.isEmpty())
                                                wo = woMap.values().iterator().next();
                                        } else if (woCol != null && woId < 0) { // sans clé, un id connu ne peut être retrouvé
                                            for (Object w : woCol) {
                                                if (w != null) { wo = w; break; }
                                            }
                                        }
                                        if (wo != null) {
                                            GalveNia.LOGGER.debug("GalveNia workOrderId : work order (method) : {}", wo.getClass().getName());
                                            if (tryExtractTask(wo)) taskFound = true;
                                        }
                                        // As in the field path, the first method that returns a
                                        // Map or a Collection ends the method search for this
                                        // source.
                                        break;
                                    }
                                } catch (Exception ignored) {}
                            }
                        }
                        // Reached after the colony search, whether it succeeded or not, so only
                        // one resources module is ever processed.
                        break; // on traite le premier module de ressources trouvé
                    }
                }
            } catch (Exception ignored) {}
        }
        // ── Stratégie balayage : champs de la fenêtre puis du builder ─────────────────
        for (Object src : new Object[]{window, builder}) {
            if (src == null) continue;
            if (taskFound) break;
            outer: for (Class<?> sc = src.getClass(); sc != null && sc != Object.class; sc = sc.getSuperclass()) {
                for (Field f : sc.getDeclaredFields()) {
                    f.setAccessible(true);
                    try {
                        Object v = f.get(src);
                        if (v == null) continue;
                        // Type supposé : classe dont le nom contient "workorder"
                        boolean candidate = v.getClass().getName().toLowerCase().contains("workorder");
                        // Type inconnu : objet qui expose getTargetLevel()
                        if (!candidate) {
                            boolean hasTarget = false;
                            // The lookup only tests whether the method exists; the returned Method
                            // is discarded.
                            try { getDeclaredMethod(v.getClass(), "getTargetLevel"); hasTarget = true; }
                            catch (Exception ignored) {}
                            if (hasTarget) {
                                // L'objet expose aussi une méthode de nom / chemin de structure
                                for (String nm : new String[]{"getStructureName","getStructurePack",
                                        "getPath","getStructure","getStructurePath"}) {
                                    try { getDeclaredMethod(v.getClass(), nm); candidate = true; break; }
                                    catch (Exception ignored) {}
                                }
                            }
                        }
                        if (candidate) {
                            GalveNia.LOGGER.debug("GalveNia : WorkOrder candidat field='{}' type='{}'",
                                    f.getName(), v.getClass().getName());
                            // The labelled break leaves the superclass walk of the current source;
                            // the taskFound check at the top then stops the loop over sources.
                            if (tryExtractTask(v)) { taskFound = true; break outer; }
                        }
                    } catch (Exception ignored) {}
                }
            }
        }
        // ─────────────────────────────────────────────────────────────────────────

        // ── Stratégie buildingType : résoudre le nom depuis builder.getBuildingType() + niveaux ──
        // On utilise la translation key du type pour obtenir un nom localisé.
        if (!taskFound && builder != null) {
            try {
                Object buildingType = null;
                // The getter is tried first and the field is the fallback. When both fail,
                // buildingType stays null and nothing is written.
                try { buildingType = getDeclaredMethod(builder.getClass(), "getBuildingType").invoke(builder); }
                catch (Exception ignored) {}
                if (buildingType == null) {
                    // Pas de getter : accès direct au champ
                    try { Field f = getDeclaredField(builder.getClass(), "buildingType"); f.setAccessible(true); buildingType = f.get(builder); }
                    catch (Exception ignored) {}
                }
                // -1 means "unknown". A getter or field that is not an int makes the cast throw;
                // the exception is swallowed and the value stays -1.
                int fromLvl = -1, toLvl = -1;
                // Niveau actuel : getBuildingLevel() puis champ buildingLevel
                try { fromLvl = (int) getDeclaredMethod(builder.getClass(), "getBuildingLevel").invoke(builder); }
                catch (Exception ignored) {}
                if (fromLvl < 0) { try { Field f = getDeclaredField(builder.getClass(), "buildingLevel"); f.setAccessible(true); fromLvl = (int) f.get(builder); } catch (Exception ignored) {} }
                // Niveau cible : getCurrentWorkOrderLevel() puis champ workOrderLevel
                try { toLvl = (int) getDeclaredMethod(builder.getClass(), "getCurrentWorkOrderLevel").invoke(builder); }
                catch (Exception ignored) {}
                if (toLvl < 0) { try { Field f = getDeclaredField(builder.getClass(), "workOrderLevel"); f.setAccessible(true); toLvl = (int) f.get(builder); } catch (Exception ignored) {} }

                GalveNia.LOGGER.debug("GalveNia : stratégie buildingType — buildingType={} fromLvl={} toLvl={}", buildingType, fromLvl, toLvl);

                if (buildingType != null) {
                    String transKey = null;
                    try {
                        Method m = getDeclaredMethod(buildingType.getClass(), "getTranslationKey");
                        transKey = (String) m.invoke(buildingType);
                    } catch (Exception ignored) {}

                    String buildingName = null;
                    // I18n.get is expected to return the key itself when no translation exists, so
                    // a result equal to the key counts as untranslated and the fallback segment is
                    // used.
                    if (transKey != null && !transKey.isBlank()) {
                        // Traduire via I18n
                        try {
                            String translated = I18n.get(transKey);
                            if (!translated.equals(transKey)) buildingName = translated;
                        } catch (Exception ignored) {}
                        // Fallback : extraire le dernier segment de la clé et capitaliser
                        // ex: "block.minecolonies.tavern" → "Tavern"
                        if (buildingName == null) {
                            // The last segment is kept as written apart from its first letter:
                            // "x.y.town_hall" gives "Town_hall".
                            int dot = transKey.lastIndexOf('.');
                            String seg = (dot >= 0) ? transKey.substring(dot + 1) : transKey;
                            if (!seg.isBlank()) buildingName = Character.toUpperCase(seg.charAt(0)) + seg.substring(1);
                        }
                    }

                    if (buildingName != null && !buildingName.isBlank()) {
                        StringBuilder sb = new StringBuilder(buildingName);
                        // Suffix examples: from 2 and to 3 give "Name 2→3"; an unknown from with
                        // to 3 gives "Name →3"; to 0 or -1 with from 2 gives the translated level
                        // text placed right after the name, then 2.
                        if (toLvl > 0) {
                            if (fromLvl >= 0) sb.append(" ").append(fromLvl).append("→").append(toLvl);
                            else              sb.append(" →").append(toLvl);
                        } else if (fromLvl >= 0) {
                            sb.append(Component.translatable("galvenia.task.level")
                                    .getString()).append(fromLvl);
                        }
                        GalveNiaData.taskName = sb.toString();
                        taskFound = true;
                        GalveNia.LOGGER.debug("GalveNia : tâche via buildingType = '{}'", GalveNiaData.taskName);
                    }
                }
            } catch (Exception ignored) {}
        }

        // ── Dernier recours : chemin du .blueprint (getStructurePath depuis le builder) ──
        if (!taskFound && builder != null) {
            // Last resort when everything else failed. It writes taskName only if the path is
            // non-blank and never sets taskFound. The output is "pack | name" when a pack is
            // known, and a name that formats to empty shows as "?": the path ".blueprint" yields
            // "?".
            try {
                String path = (String) getDeclaredMethod(builder.getClass(), "getStructurePath").invoke(builder);
                String pack = "";
                try { pack = (String) getDeclaredMethod(builder.getClass(), "getStructurePack").invoke(builder); }
                catch (Exception ignored) {}
                if (path != null && !path.isBlank()) {
                    String fn = formatStructureName(path);
                    StringBuilder sb = new StringBuilder();
                    if (pack != null && !pack.isBlank()) sb.append(pack).append(" | ");
                    sb.append(fn.isEmpty() ? "?" : fn);
                    GalveNiaData.taskName = sb.toString();
                    GalveNia.LOGGER.debug("GalveNia : tâche fallback (hut path) = '{}'", GalveNiaData.taskName);
                }
            } catch (Exception ignored) {}
        }

        // ── Lecture de la progression de construction
        // Via BuildingResourcesModuleView dans moduleViews.
        // buildProgress : 0.0 = rien construit, 1.0 = terminé. -1 = inconnu.
        // Essais dans l'ordre : getProgress() → field progress (invers.) → blocs done/total.
        if (builder != null) {
            // Reads progress only from the first resources module view, and each source only while
            // buildProgress is still negative. A value already set by tryExtractProgress therefore
            // takes precedence.
            try {
                Field moduleViewsField = getDeclaredField(builder.getClass(), "moduleViews");
                moduleViewsField.setAccessible(true);
                Object moduleViewsValue = moduleViewsField.get(builder);
                if (moduleViewsValue instanceof Map<?, ?> moduleMap) {
                    for (Object moduleView : moduleMap.values()) {
                        if (moduleView == null) continue;
                        boolean isResModule = false;
                        for (Class<?> cls2 = moduleView.getClass(); cls2 != null && cls2 != Object.class;
                             cls2 = cls2.getSuperclass()) {
                            if (cls2.getName().contains("BuildingResourcesModuleView")) {
                                isResModule = true; break;
                            }
                        }
                        if (!isResModule) continue;

                        // Tentatives de lecture du progrès, par priorité décroissante :

                        // a) getProgress() : pourcentage entier 0–100
                        if (GalveNiaData.buildProgress < 0f) {
                            try {
                                Object r = getDeclaredMethod(moduleView.getClass(), "getProgress").invoke(moduleView);
                                // An Integer from 0 to 100 is treated as a percentage, so 40
                                // becomes 0.4. Values outside that range or of another type are
                                // ignored.
                                if (r instanceof Integer i && i >= 0 && i <= 100) {
                                    GalveNiaData.buildProgress = i / 100f;
                                    GalveNia.LOGGER.debug("GalveNia : buildProgress via getProgress() = {}%", i);
                                }
                            } catch (Exception ignored) {}
                        }
                        // b) champ progress (Double inversé : 1.0 - valeur), valeur attendue de 0.0 à 1.0
                        if (GalveNiaData.buildProgress < 0f) {
                            try {
                                Field fProg = getDeclaredField(moduleView.getClass(), "progress");
                                fProg.setAccessible(true);
                                Object val = fProg.get(moduleView);
                                if (val instanceof Double d && d >= 0.0 && d <= 1.0) {
                                    // The field is read as remaining work: a stored 0.25 yields a
                                    // progress of 0.75.
                                    GalveNiaData.buildProgress = 1f - (float) d.doubleValue(); // valeur inversée
                                    GalveNia.LOGGER.debug("GalveNia : buildProgress via field progress (inversé) = {}%", (int)(GalveNiaData.buildProgress * 100));
                                }
                            } catch (Exception ignored) {}
                        }
                        // c) blocs déjà posés / total
                        if (GalveNiaData.buildProgress < 0f) {
                            int blocksDone = -1, blocksTotal = -1;
                            for (String mn : new String[]{"getAmountOfBlocksDone","getDoneBlocks","getBlocksDone","getBuiltBlocks","getAmountDone","getBuiltBlockCount"}) {
                                // The cast to Integer turns any other return type into an
                                // exception. The first name that exists and returns an Integer
                                // sets the count, and the rest are skipped.
                                try { blocksDone  = (Integer) getDeclaredMethod(moduleView.getClass(), mn).invoke(moduleView); break; } catch (Exception ignored) {}
                            }
                            for (String mn : new String[]{"getAmountOfBlocksToBeBuilt","getTotalBlocks","getBlocksTotal","getAmountOfBlocks","getTotalBlockCount","getBlockCount","getNumberOfBlocks"}) {
                                try { blocksTotal = (Integer) getDeclaredMethod(moduleView.getClass(), mn).invoke(moduleView); break; } catch (Exception ignored) {}
                            }
                            // Example: 30 done out of 120 gives 0.25. A total of 0 or an unknown
                            // count leaves progress at -1 and leads to the diagnostic branch.
                            if (blocksDone >= 0 && blocksTotal > 0) {
                                GalveNiaData.buildProgress = blocksDone / (float) blocksTotal;
                                GalveNia.LOGGER.debug("GalveNia : buildProgress blocs {}/{} = {}%", blocksDone, blocksTotal, (int)(GalveNiaData.buildProgress*100));
                            } else {
                                // Aucune source de complétion trouvée → dump unique pour discovery
                                int stTotal = -1, stCur = -1;
                                try { stTotal = (Integer) getDeclaredMethod(moduleView.getClass(), "getTotalStages").invoke(moduleView); } catch (Exception ignored) {}
                                try { stCur   = (Integer) getDeclaredMethod(moduleView.getClass(), "getCurrentStage").invoke(moduleView); } catch (Exception ignored) {}
                                // The stage numbers are only logged and never used as progress.
                                // The dump invokes every zero-argument method returning float,
                                // double or int on the view, and reads every field of those types.
                                if (!moduleProgressDumped) {
                                    moduleProgressDumped = true;
                                    GalveNia.LOGGER.debug("GalveNia : moduleView debug {} (stages total={} cur={}) :", moduleView.getClass().getName(), stTotal, stCur);
                                    for (Class<?> c2 = moduleView.getClass(); c2 != null && c2 != Object.class; c2 = c2.getSuperclass()) {
                                        for (Method m : c2.getDeclaredMethods()) {
                                            Class<?> ret = m.getReturnType();
                                            if (m.getParameterCount() == 0 &&
                                                    (ret == float.class || ret == double.class || ret == int.class)) {
                                                try {
                                                    m.setAccessible(true);
                                                    GalveNia.LOGGER.debug("  [{}] {}() = {}", c2.getSimpleName(), m.getName(), m.invoke(moduleView));
                                                } catch (Exception ignored) {}
                                            }
                                        }
                                        for (Field f : c2.getDeclaredFields()) {
                                            Class<?> ft = f.getType();
                                            if (ft == float.class || ft == double.class || ft == int.class) {
                                                try {
                                                    f.setAccessible(true);
                                                    GalveNia.LOGGER.debug("  [{}] {} {} = {}", c2.getSimpleName(), ft.getSimpleName(), f.getName(), f.get(moduleView));
                                                } catch (Exception ignored) {}
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The loop ends after the first resources module, whatever the progress
                        // outcome.
                        break; // un seul module de ressources à traiter
                    }
                }
            } catch (Exception ignored) {}
        }

        // ── Ressources (WindowResourceList.resources → BuildingBuilderResource)
        Collection<?> resources = null;
        // Accepts a Collection directly or a Map's values; any other type leaves resources null.
        // Only a missing field is caught here, so an access failure propagates out of
        // readResources.
        try {
            Field f = getDeclaredField(windowClass, "resources");
            f.setAccessible(true);
            Object val = f.get(window);
            if (val instanceof Collection) resources = (Collection<?>) val;
            else if (val instanceof Map)   resources = ((Map<?, ?>) val).values();
        } catch (NoSuchFieldException ignored) {
            // Champ absent de cette version → on traite comme vide plus bas
        }

        // When the list is null or empty, the outcome depends on whether data was seen earlier in
        // this scroll opening: if it was, the rows are cleared and the task is marked completed;
        // if not, the method just waits. Both paths return before any entries are built, and the
        // task name and progress computed above stay in place.
        if (resources == null || resources.isEmpty()) {
            if (GalveNiaInventory.hadDataThisScrollOpen) {
                // On a eu des données → elles sont maintenant vides → tâche terminée
                GalveNia.LOGGER.info("GalveNia : ressources vides après données → tâche '{}' terminée",
                        GalveNiaData.taskName);
                GalveNiaData.entries.clear();
                GalveNiaData.taskCompleted = true;
            } else {
                // Premier chargement encore non reçu → on attend (ne pas écraser)
                GalveNia.LOGGER.debug("GalveNia : resources vide pour '{}' (chargement async en cours), état précédent conservé",
                        GalveNiaData.builderName);
            }
            return;
        }

        // On est dans la zone "resources non vides"
        GalveNiaInventory.hadDataThisScrollOpen      = true;
        GalveNiaData.taskCompleted = false;

        // If the class cannot be loaded, ClassNotFoundException propagates out of readResources.
        Class<?> resClass = Class.forName(
                "com.minecolonies.core.colony.buildings.utils.BuildingBuilderResource");

        Method getName           = null;
        Method getAmount         = null;
        Method getPlayerAmount   = null;
        // Each accessor is looked up on its own. A missing getPlayerAmount makes every inventory
        // count 0.
        try { getName         = getDeclaredMethod(resClass, "getName"); }         catch (Exception ignored) {}
        try { getAmount       = findMethod(resClass, "getAmount"); }              catch (Exception ignored) {}
        try { getPlayerAmount = getDeclaredMethod(resClass, "getPlayerAmount"); } catch (Exception ignored) {}

        // Stock disponible (= valeur du scroll) : ordre de priorité :
        //   1. méthode (getAvailableStock, getCountInStore, getAmountAvailable, getStock…) sur BuildingBuilderResource
        //   2. champ    (availableStock, countInStore, amountAvailable, stock, amountInStore)
        Method getStockMethod = null;
        // The first candidate method that exists wins. Its return type is not checked here; the
        // int cast for each resource checks it later.
        for (String stockName : new String[]{"getAvailableStock", "getCountInStore",
                "getAmountAvailable", "getStock", "getAmountInStore",
                "getAvailableToBuilder", "getCountAvailable"}) {
            try { getStockMethod = getDeclaredMethod(resClass, stockName); GalveNia.LOGGER.debug("GalveNia : stock via méthode {}()", stockName); break; }
            catch (Exception ignored) {}
        }
        Field stockField = null;
        // Fields are consulted only when no method matched.
        if (getStockMethod == null) {
            for (String fieldName : new String[]{"availableStock", "countInStore",
                    "amountAvailable", "stock", "amountInStore"}) {
                try { stockField = getDeclaredField(resClass, fieldName); stockField.setAccessible(true); GalveNia.LOGGER.debug("GalveNia : stock via champ '{}'", fieldName); break; }
                catch (Exception ignored) {}
            }
        }
        // Diagnostic dump at warn level. It repeats on every call that finds neither a stock
        // method nor a stock field, and scroll stock then counts as 0.
        if (getStockMethod == null && stockField == null) {
            GalveNia.LOGGER.warn("GalveNia : stock introuvable. Membres int de {} :", resClass.getSimpleName());
            // Dump tous les membres int pour identifier le bon nom
            for (Class<?> dc = resClass; dc != null && dc != Object.class; dc = dc.getSuperclass()) {
                for (Method m : dc.getDeclaredMethods())
                    if (m.getReturnType() == int.class)
                        GalveNia.LOGGER.warn("  méthode int {}()", m.getName());
                for (Field f : dc.getDeclaredFields())
                    if (f.getType() == int.class)
                        GalveNia.LOGGER.warn("  champ   int {}", f.getName());
            }
            // Dump méthodes sans paramètre (autres types) et champs enum
            GalveNia.LOGGER.warn("GalveNia : méthodes Object/enum de {} :", resClass.getSimpleName());
            for (Class<?> dc = resClass; dc != null && dc != Object.class; dc = dc.getSuperclass()) {
                for (Method m : dc.getDeclaredMethods()) {
                    Class<?> ret = m.getReturnType();
                    if (ret != void.class && ret != int.class && ret != boolean.class
                            && ret != String.class && m.getParameterCount() == 0)
                        GalveNia.LOGGER.warn("  méthode {} {}()", ret.getSimpleName(), m.getName());
                }
                for (Field f : dc.getDeclaredFields())
                    if (f.getType().isEnum())
                        GalveNia.LOGGER.warn("  champ enum {} {}", f.getType().getSimpleName(), f.getName());
            }
        }

        // On ne peut stocker que si on connaît le nom et la quantité demandée
        if (getName == null || getAmount == null) {
            // Returns before the clear below, so any existing rows stay as they are.
            GalveNia.LOGGER.warn("GalveNia : méthodes getName/getAmount introuvables dans {}",
                    resClass.getName());
            return;
        }

        // The rows are rebuilt from scratch only once both required accessors are known.
        GalveNiaData.entries.clear();
        for (Object res : resources) {
            if (res == null) continue;
            try {
                // A wrong return type from any accessor throws ClassCastException. The catch at
                // the end of the loop then logs the resource and drops it.
                String name  = (String) getName.invoke(res);
                int    needed = (int) getAmount.invoke(res);
                int inInv = getPlayerAmount != null ? (int) getPlayerAmount.invoke(res) : 0;
                // Stock disponible indiqué par le scroll
                int scrollAvailable = 0;
                if (getStockMethod != null) {
                    scrollAvailable = (int) getStockMethod.invoke(res);
                } else if (stockField != null) {
                    scrollAvailable = (int) stockField.get(res);
                }
                int inTransit = 0;
                try {
                    // Looked up again for every resource. A missing or failing getAmountInDelivery
                    // counts as 0 in delivery.
                    inTransit = (int) getDeclaredMethod(resClass, "getAmountInDelivery").invoke(res);
                } catch (Exception ignored) {}
                // Checked after all the reads, so a resource with no name or a quantity of zero or
                // less is skipped even though its other values were already read.
                if (name == null || needed <= 0) continue;

                GalveNiaData.ResourceEntry entry = new GalveNiaData.ResourceEntry(name, needed);
                entry.inInventory = inInv;
                entry.inTransit   = inTransit;
                // Découpage entrepôt / inventaire du builder.
                // inStorage    = quantité trouvée par le scan d'entrepôt
                // inBuilderInv = ce qu'il reste du stock du scroll une fois l'entrepôt déduit
                if (GalveNiaWarehouse.warehouseScanDone) {
                    // Warehouse stock is keyed by the lowercased resource name. Example: scroll
                    // stock 64 and warehouse 40 give storage 40 and builder inventory 24; with
                    // warehouse 80, builder inventory floors at 0 while storage stays 80.
                    int warehouse = GalveNiaWarehouse.lastWarehouseStock.getOrDefault(name.toLowerCase(), 0);
                    entry.inStorage         = warehouse;
                    entry.inBuilderInventory = Math.max(0, scrollAvailable - warehouse);
                } else {
                    // Pas encore scanné : on met tout en storage
                    entry.inStorage         = scrollAvailable;
                    entry.inBuilderInventory = 0;
                }

                // Récupération de l'ItemStack de la ressource pour le rendu dans l'overlay.
                // Deux formes possibles :
                //   - méthode/champ qui retourne un ItemStack directement
                //   - méthode/champ qui retourne un Item (nécessite new ItemStack(item))
                net.minecraft.world.item.ItemStack icon = net.minecraft.world.item.ItemStack.EMPTY;
                // The icon search runs in four passes: methods returning an ItemStack, methods
                // returning an Item, fields holding an ItemStack, and fields holding an Item. Each
                // pass runs only if the earlier ones left the icon empty, and empty stacks are
                // rejected.
                String[] stackMethods = {
                        "getItemStack", "getStack", "getDisplayStack", "getIcon", "getResource", "getIngredientStack",
                };
                for (String mn : stackMethods) {
                    if (!icon.isEmpty()) break;
                    try {
                        Method m = getDeclaredMethod(res.getClass(), mn);
                        Object r = m.invoke(res);
                        if (r instanceof net.minecraft.world.item.ItemStack is && !is.isEmpty()) {
                            icon = is;
                            GalveNia.LOGGER.debug("GalveNia : icône via {}()", mn);
                        }
                    } catch (Exception ignored) {}
                }
                if (icon.isEmpty()) {
                    for (String mn : new String[]{ "getItem", "getBaseItem","getIngredient" }) {
                        if (!icon.isEmpty()) break;
                        try {
                            Method m = getDeclaredMethod(res.getClass(), mn);
                            Object r = m.invoke(res);
                            if (r instanceof net.minecraft.world.item.Item item) {
                                icon = new net.minecraft.world.item.ItemStack(item);
                                GalveNia.LOGGER.debug("GalveNia : icône via {}() → Item", mn);
                            }
                        } catch (Exception ignored) {}
                    }
                }
                if (icon.isEmpty()) {
                    // This pass accepts only ItemStack values. Fields such as "item" that hold an
                    // Item are picked up by the next pass.
                    for (String fn : new String[]{ "itemStack", "stack", "displayStack", "item", "icon", "ingredient" }) {
                        if (!icon.isEmpty()) break;
                        try {
                            Field f = getDeclaredField(res.getClass(), fn);
                            f.setAccessible(true);
                            Object r = f.get(res);
                            if (r instanceof net.minecraft.world.item.ItemStack is && !is.isEmpty()) {
                                icon = is;
                                GalveNia.LOGGER.debug("GalveNia : icône via champ '{}'", fn);
                            }
                        } catch (Exception ignored) {}
                    }
                }
                if (icon.isEmpty()) {
                    for (String fn : new String[]{"item", "baseItem", "ingredient"}) {
                        if (!icon.isEmpty()) break;
                        try {
                            Field f = getDeclaredField(res.getClass(), fn);
                            f.setAccessible(true);
                            Object r = f.get(res);
                            if (r instanceof net.minecraft.world.item.Item item) {
                                icon = new net.minecraft.world.item.ItemStack(item);
                                GalveNia.LOGGER.debug("GalveNia : icône via champ '{}' → Item", fn);
                            }
                        } catch (Exception ignored) {}
                    }
                }
                // When no pass finds an icon, the member dump is logged for that resource on every
                // read. The entry is still added, with an empty stack.
                if (icon.isEmpty()) {
                    Class<?> dc = res.getClass();
                    GalveNia.LOGGER.warn("GalveNia : icône introuvable. Membres ItemStack/Item de {} :", dc.getSimpleName());
                    for (; dc != null && dc != Object.class; dc = dc.getSuperclass()) {
                        for (Method m : dc.getDeclaredMethods())
                            if (m.getParameterCount() == 0 && (m.getReturnType() == net.minecraft.world.item.ItemStack.class || m.getReturnType() == net.minecraft.world.item.Item.class))
                                GalveNia.LOGGER.warn("  [{}] méthode {} {}()", dc.getSimpleName(), m.getReturnType().getSimpleName(), m.getName());
                        for (Field f : dc.getDeclaredFields())
                            if (f.getType() == net.minecraft.world.item.ItemStack.class || f.getType() == net.minecraft.world.item.Item.class)
                                GalveNia.LOGGER.warn("  [{}] champ {} {}", dc.getSimpleName(), f.getType().getSimpleName(), f.getName());
                    }
                }
                entry.item  = icon;

                // ── Type de bloc (optionnel, best-effort) ──────────────────────────────
                // Cherche une méthode retournant la catégorie du bloc ; on garde le
                // toString() du premier résultat non-null.
                String blockType = "";
                // The first candidate method that exists and returns non-null supplies the text
                // through toString(); when none does, the type stays an empty string.
                for (String mn : new String[]{
                        "getBlockType", "getType", "getResourceType", "getRarity",
                        "getMaterialType", "getResourceCategory"
                }) {
                    try {
                        Method m = getDeclaredMethod(res.getClass(), mn);
                        Object r = m.invoke(res);
                        if (r != null) { blockType = r.toString(); break; }
                    } catch (Exception ignored) {}
                }
                entry.blockType = blockType;

                GalveNiaData.entries.add(entry);
            } catch (Exception ex) {
                GalveNia.LOGGER.warn("GalveNia : erreur parsing ressource — {}", ex.getMessage());
            }
        }

        // Calcule le statut de chaque entrée.
        GalveNiaData.refreshStatuses();

        // The count excludes resources that were skipped or that threw while being read.
        GalveNia.LOGGER.debug("GalveNia : {} ressources chargées pour builder '{}'",
                GalveNiaData.entries.size(), GalveNiaData.builderName);
    }

    // ─────────────────────────────────────────────────────────────────────────
    private static Field getDeclaredField(Class<?> clazz, String name)
            throws NoSuchFieldException {
        // Every reflective lookup in this class goes through these wrappers to GalveNiaReflect, so
        // changing how fields and methods are resolved affects every strategy at once.
        return GalveNiaReflect.getField(clazz, name);
    }

    private static Method getDeclaredMethod(Class<?> clazz, String name)
            throws NoSuchMethodException {
        return GalveNiaReflect.findMethodByName(clazz, name);
    }

    private static Method findMethod(Class<?> clazz, String name)
            throws NoSuchMethodException {
        // Same lookup as getDeclaredMethod; only the getAmount lookup goes through this name.
        return getDeclaredMethod(clazz, name);
    }

    /**
     * Transforme un chemin de blueprint en nom lisible.
     * ex: "instance_nexus1.blueprint" → "Instance_nexus"
     */
    private static String formatStructureName(String path) {
        // Example: "huts/tavern/tavern3.blueprint" becomes "tavern3.blueprint", then "tavern3",
        // then "tavern", then "Tavern". Both / and \ count as separators.
        String fn = path;
        // Retire le chemin relatif si présent
        int ls = Math.max(fn.lastIndexOf('/'), fn.lastIndexOf('\\'));
        if (ls >= 0) fn = fn.substring(ls + 1);
        // Retire l'extension .blueprint
        if (fn.endsWith(".blueprint")) fn = fn.substring(0, fn.length() - ".blueprint".length());
        // Retire les chiffres finaux (instance_nexus1 → instance_nexus)
        int i = fn.length() - 1;
        while (i >= 0 && Character.isDigit(fn.charAt(i))) i--;
        // A name made only of digits keeps them, because i ends at -1: "12.blueprint" gives "12".
        // An empty input comes back empty.
        if (i >= 0) fn = fn.substring(0, i + 1);
        // Première lettre en majuscule
        if (!fn.isEmpty()) fn = Character.toUpperCase(fn.charAt(0)) + fn.substring(1);
        return fn;
    }

    // ─────────────────────────────────────────────────────────────────────────
    /**
     * Tente d'extraire le nom de tâche depuis un objet (WorkOrder ou champ inconnu).
     *   getDisplayName() → objet texte dont on lit getString()
     *   sinon : niveaux from/to + nom (translation key ou chemin de structure)
     */
    private static boolean tryExtractTask(Object v) {
        // ── A. getDisplayName() → getString() ─────────────────────────────────────
        try {
            // Any object with a getDisplayName whose result has a getString method works here. A
            // blank string falls through to the level-and-name route.
            Object dn = getDeclaredMethod(v.getClass(), "getDisplayName").invoke(v);
            if (dn != null) {
                Method gs = getDeclaredMethod(dn.getClass(), "getString");
                String s = (String) gs.invoke(dn);
                if (s != null && !s.isBlank()) {
                    GalveNia.LOGGER.debug("GalveNia : tâche via getDisplayName = '{}'", s);
                    GalveNiaData.taskName = s;
                    // Tenter aussi de lire la progression sur cet objet directement
                    tryExtractProgress(v);
                    return true;
                }
            }
        } catch (Exception ignored) {}

        // ── B. from/to (pour objets qui exposent les deux niveaux)
        int fromLvl = -1, toLvl = -1;
        // getTargetLevel is the only source for the target level. For the current level, the first
        // candidate that returns an int wins, and a cast failure moves on to the next name.
        try { toLvl   = (int) getDeclaredMethod(v.getClass(), "getTargetLevel").invoke(v); }
        catch (Exception ignored) {}
        for (String mn : new String[]{"getCurrentLevel", "getFromLevel", "getBuildingLevel",
                "getSourceLevel", "getStartingLevel", "getBuildingLevelHandled"}) {
            try { fromLvl = (int) getDeclaredMethod(v.getClass(), mn).invoke(v); break; }
            catch (Exception ignored) {}
        }

        // ── C. Nom du bâtiment : translation key → formatStructureName ────────────
        String buildingName = null;
        // C1. Essaye getTranslationKey()
        try {
            // Translation follows the same rules as the buildingType strategy in readResources: a
            // result equal to the key counts as untranslated, and the last key segment with a
            // capital first letter is the fallback.
            Object r = getDeclaredMethod(v.getClass(), "getTranslationKey").invoke(v);
            if (r instanceof String tk && !tk.isBlank()) {
                // Résoudre la clé de traduction
                try {
                    String translated = I18n.get(tk);
                    if (!translated.equals(tk)) buildingName = translated;
                } catch (Exception ignored) {}
                // Fallback : prendre le dernier segment et capitaliser
                if (buildingName == null) {
                    int dot = tk.lastIndexOf('.');
                    String seg = (dot >= 0) ? tk.substring(dot + 1) : tk;
                    if (!seg.isBlank()) buildingName = Character.toUpperCase(seg.charAt(0)) + seg.substring(1);
                }
            }
        } catch (Exception ignored) {}
        // C2. Fallback : getStructureName/getStructurePath (autres types de WorkOrder)
        String structPath = "";
        // Structure names are used only when no name came from a translation key. The first
        // non-blank string wins, and since getName is a candidate, any object with a string
        // getName can supply a name here.
        if (buildingName == null) {
            for (String mn : new String[]{"getStructureName", "getStructurePath", "getPath",
                    "getStructure", "getFileName", "getBlueprintFileName", "getBlueprintPath", "getName"}) {
                try {
                    Object r = getDeclaredMethod(v.getClass(), mn).invoke(v);
                    if (r instanceof String s && !s.isBlank()) { structPath = s; break; }
                } catch (Exception ignored) {}
            }
            if (!structPath.isBlank()) buildingName = formatStructureName(structPath);
        }
        String structPack = "";
        // The pack appears only in the debug log below; it is not part of taskName.
        for (String mn : new String[]{"getStructurePack", "getPack", "getBlueprintPack", "getPackName"}) {
            try {
                Object r = getDeclaredMethod(v.getClass(), mn).invoke(v);
                if (r instanceof String s && !s.isBlank()) { structPack = s; break; }
            } catch (Exception ignored) {}
        }

        // Returns false only when neither a target level nor a name was found. A target level with
        // no name still succeeds and shows "?" as the name.
        if (toLvl < 0 && buildingName == null) return false; // aucune donnée exploitable

        GalveNia.LOGGER.debug("GalveNia : WorkOrder data name='{}' pack='{}' from={} to={}",
                buildingName != null ? buildingName : "?", structPack, fromLvl, toLvl);

        StringBuilder sb = new StringBuilder();
        // Préfixe action (construction ou amélioration) selon from/to
        if (toLvl >= 0) {
            String actionKey = (fromLvl > 0) ? "galvenia.task.upgrading" : "galvenia.task.building";
            sb.append(net.minecraft.network.chat.Component.translatable(actionKey).getString());
        }
        sb.append(buildingName != null && !buildingName.isBlank() ? buildingName : "?");
        if (toLvl >= 0) {
            if (fromLvl > 0) sb.append(" ").append(fromLvl).append("→").append(toLvl);
            else             sb.append(" →").append(toLvl);
        }
        GalveNiaData.taskName = sb.toString();
        // Progress is read after the name is set. If no source is found, buildProgress keeps the
        // -1 set at the start of readResources.
        tryExtractProgress(v);
        return true;
    }

    /** Lit la progression depuis un WorkOrder si disponible.
     * Stocke dans GalveNiaData.buildProgress (0.0–1.0, -1 si inconnu).
     * Essais multiples : pourcentage direct → ratio 0-1 → blocs done/total. */
    private static void tryExtractProgress(Object v) {
        // Méthodes retournant un pourcentage (0–100) ou un ratio (0.0–1.0)
        for (String mn : new String[]{"getPercentage", "getCompletionPercentage",
                "getProgressPercentage", "getBuildPercentage"}) {
            // Float and Double values above 1 are treated as percentages and divided by 100, so
            // 45.0 becomes 0.45 and 0.3 stays 0.3. An Integer is always divided by 100, so 45
            // becomes 0.45. Negative values and other types fall through to the next name.
            try {
                Object r = getDeclaredMethod(v.getClass(), mn).invoke(v);
                float val = -1f;
                if      (r instanceof Float  f) val = f;
                else if (r instanceof Double d) val = (float)(double) d;
                else if (r instanceof Integer i) val = i / 100f; // entier : toujours un pourcentage
                if (val >= 0) {
                    GalveNiaData.buildProgress = (val > 1f) ? val / 100f : val; // normalise 0-100 → 0-1
                    GalveNia.LOGGER.debug("GalveNia : buildProgress via {}() = {}", mn, GalveNiaData.buildProgress);
                    return;
                }
            } catch (Exception ignored) {}
        }
        // Méthodes retournant un ratio 0.0–1.0 directement
        for (String mn : new String[]{"getProgress", "getBuildProgress",
                "getWorkProgress", "getCompletionRatio"}) {
            try {
                Object r = getDeclaredMethod(v.getClass(), mn).invoke(v);
                float val = -1f;
                if      (r instanceof Float  f) val = f;
                else if (r instanceof Double d) val = (float)(double) d;
                // Only a Float or Double from 0 to 1 is accepted. Values outside that range try
                // the next name.
                if (val >= 0f && val <= 1f) {
                    GalveNiaData.buildProgress = val;
                    GalveNia.LOGGER.debug("GalveNia : buildProgress via {}() = {}", mn, val);
                    return;
                }
            } catch (Exception ignored) {}
        }
        // Blocs done / total
        int done = -1, total = -1;
        for (String mn : new String[]{"getAmountOfBlocksDone", "getDoneBlocks", "getBlocksDone",
                "getBuiltBlocks", "getAmountDone", "getBuiltBlockCount"}) {
            // The cast unboxes an Integer; any other return type throws, and the next name is
            // tried. The first count that reads successfully wins for each of done and total.
            try { done  = (int) getDeclaredMethod(v.getClass(), mn).invoke(v); break; } catch (Exception ignored) {}
        }
        for (String mn : new String[]{"getAmountOfBlocksToBeBuilt", "getTotalBlocks", "getBlocksTotal",
                "getAmountOfBlocks", "getTotalBlockCount", "getBlockCount", "getNumberOfBlocks"}) {
            try { total = (int) getDeclaredMethod(v.getClass(), mn).invoke(v); break; } catch (Exception ignored) {}
        }
        // Example: 50 done out of 200 gives 0.25. A total of 0 or an unknown count leaves
        // buildProgress as it was.
        if (done >= 0 && total > 0) {
            GalveNiaData.buildProgress = done / (float) total;
            GalveNia.LOGGER.debug("GalveNia : buildProgress via blocks {}/{} = {}", done, total, GalveNiaData.buildProgress);
        }
        // Aucune source trouvée → buildProgress reste inchangé
    }
}
