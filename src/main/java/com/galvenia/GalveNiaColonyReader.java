package com.galvenia;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Lecture directe des ressources des builders de la colonie via ColonyView,
 * stocke une entrée par builder dans {@link GalveNiaData#builders},
 * puis copie le builder actif dans les champs plats.
 *
 * Appelé à chaque tick via {@link #tick()} : lecture complète toutes les 200 ticks,
 * lecture légère toutes les 10 ticks.
 */
public class GalveNiaColonyReader {

    /** Intervalle de lecture en ticks (200 = 10 secondes) — scan lourd */
    static final int POLL_TICKS = 200;
    /** Intervalle de lecture progression uniquement — scan léger */
    private static final int FAST_POLL_TICKS = 10;

    private static int tickCounter = 0;
    private static boolean reflectionInitialized = false;
    private static boolean reflectionFailed = false;

    // Cache de reflection — initialisé dans scanCrafterRecipes()
    private static Class<?> craftingModuleViewClass = null;

    // -----------------------------------------------------------------------
    // Tick dispatcher
    // -----------------------------------------------------------------------

    private static int currentSessionCode = -1; // Initialiser a -1 pour detecter la première connexion
    /**
     * -1 means no colony is locked yet.
     */
    static int lastColonyId = -1;

    static void tick() {
        // Once initReflection fails, this returns for the rest of the run, so the counter, glow
        // handling and reads all stop.
        if (reflectionFailed) return;
        // The counter advances before the world check. Ticks without a level still count toward
        // the next read.
        tickCounter++;
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        // Réinitialise l'état local si la session a changé
        if (currentSessionCode != GalveNiaData.networkSessionCode) {
            currentSessionCode = GalveNiaData.networkSessionCode;
            resetColonyState();
        }

        try {
            // Glow runs on every tick, independent of the poll counter and before reflection is
            // initialised.
            handleGlowEffect(mc);

            if (!reflectionInitialized) initReflection();
            if (reflectionFailed) return;

            // A multiple of POLL_TICKS is also a multiple of FAST_POLL_TICKS. The else branch
            // keeps the light read from running on the same tick as the full one.
            if (tickCounter >= POLL_TICKS) {
                tickCounter = 0;
                doRead(mc, false); // Scan complet
            } else if (tickCounter % FAST_POLL_TICKS == 0) {
                doRead(mc, true);  // Scan léger (progression uniquement)
            }
        } catch (Exception e) {
            GalveNia.LOGGER.warn("GalveNia ColonyReader : erreur — {}", e.getMessage());
        }
    }

    /** Gère l'effet de Glow de manière centralisée et sécurisée */
    private static void handleGlowEffect(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null) return;

        long now = System.currentTimeMillis();

        // Détermine l'ID cible (-1 = aucun)
        int targetId = (GalveNiaData.glowUntil > now) ? GalveNiaData.citizenId : -1;

        // Si l'entité change ou si le glow s'est désactivé
        if (GalveNiaData.lastGlowedEntityId != targetId) {

            // On retire le glow de l'ancienne entité si elle existe encore
            if (GalveNiaData.lastGlowedEntityId != -1) {
                Entity old = level.getEntity(GalveNiaData.lastGlowedEntityId);
                if (old != null) old.setGlowingTag(false);
            }

            // On l'ajoute à la nouvelle entité si elle existe
            if (targetId != -1) {
                Entity next = level.getEntity(targetId);
                if (next != null) next.setGlowingTag(true);
            }

            // The new id is recorded even when neither entity was found, so the change is
            // attempted once rather than on every tick.
            GalveNiaData.lastGlowedEntityId = targetId;
        }
    }

    /** Force une lecture complète au prochain tick. */
    static void resetCounter() {
        // The next tick increments the counter to 201, which is at least POLL_TICKS, so a full
        // read runs at once.
        tickCounter = POLL_TICKS;
    }

    /**
     * Force la re-lecture immédiate des recettes de tous les crafteurs de la colonie,
     * pour que {@code craftableByColony} soit à jour.
     */
    static void forceCrafterScan() {
        // At the next full read, the pre-increment reaches 7, which is at least
        // CRAFTER_SCAN_INTERVAL. forcedRetries already forces the scan anyway.
        crafterScanTick = CRAFTER_SCAN_INTERVAL; // force le scan à la prochaine lecture
        resetCounter();                           // saute les POLL_TICKS restants
        // Plusieurs lectures complètes consécutives avec scan forcé
        forcedRetries = 24;
    }

    // Compteur pour scanner les crafteurs seulement toutes les N lectures complètes
    private static int crafterScanTick = 0;
    /**
     * 6 full reads × 200 ticks = 1200 ticks, about 60 s.
     */
    private static final int CRAFTER_SCAN_INTERVAL = 6;
    // Scans forcés restants après forceCrafterScan() : décrémenté à chaque lecture complète
    private static int forcedRetries = 0;

    /** Réinitialise l'état géré par le lecteur lors d'un changement de colonie (ex: logout). */
    static void resetColonyState() {
        lastColonyId = -1;
        tickCounter = 0;
        crafterScanTick = 0;
        forcedRetries = 0;
        // waitingLogCount/deliveryDumped: reset so investigation logs fire again on reconnect
        waitingLogCount = 0;
        deliveryDumped = false;
        hutInventoryCache.clear();
        // Syncing the session code here means a call from outside tick does not trigger a second
        // reset on the next tick.
        currentSessionCode = GalveNiaData.networkSessionCode;
        GalveNia.LOGGER.info("GalveNia ColonyReader : état colonie réinitialisé (logout/changement monde)");
    }

    // -----------------------------------------------------------------------
    // Reflection
    // -----------------------------------------------------------------------

    private static Method getInstanceMethod      = null;
    private static Method getClosestColonyView   = null;

    private static Class<?> resModuleViewClass  = null;
    private static Class<?> builderResClass     = null;

    /**
     * Any missing class sets reflectionFailed for good. Only a complete set of lookups marks the
     * reader as initialised.
     */
    private static void initReflection() {
        try {
            Class<?> mgrClass = Class.forName("com.minecolonies.api.colony.IColonyManager");
            getInstanceMethod    = mgrClass.getMethod("getInstance");
            getClosestColonyView = mgrClass.getMethod("getClosestColonyView", Level.class, BlockPos.class);

            resModuleViewClass = Class.forName("com.minecolonies.core.colony.buildings.moduleviews.BuildingResourcesModuleView");
            builderResClass    = Class.forName("com.minecolonies.core.colony.buildings.utils.BuildingBuilderResource");

            reflectionInitialized = true;
            GalveNia.LOGGER.info("GalveNia ColonyReader : initialisé — lecture directe ColonyView active");
        } catch (Exception e) {
            reflectionFailed = true;
            GalveNia.LOGGER.warn("GalveNia ColonyReader : IColonyManager introuvable — lecture manuelle uniquement ({})",
                e.getMessage());
        }
    }

    // -----------------------------------------------------------------------
    // Lecture
    // -----------------------------------------------------------------------

    private static void doRead(Minecraft mc, boolean fastMode) throws Exception {
        if (mc.player == null || mc.level == null) return;

        // getInstance is static, so the receiver is null.
        Object manager = getInstanceMethod.invoke(null);
        if (manager == null) return;

        // 1. Détection de la colonie actuelle
        Object colony = getClosestColonyView.invoke(manager, mc.level, mc.player.blockPosition());

        // Dans l'Overworld, repli sur la dernière colonie verrouillée si aucune n'est proche.
        if (colony == null && mc.level.dimension() == Level.OVERWORLD && lastColonyId != -1) {
            try {
                colony = manager.getClass().getMethod("getColonyView", int.class).invoke(manager, lastColonyId);
            } catch (Exception ignored) {}
        }

        // Gel des données hors colonie, avec le nom de la dimension
        if (GalveNiaData.isDataFrozen != (colony == null)) GalveNiaData.dataVersion++; // en-tête ❄ redessiné
        GalveNiaData.isDataFrozen = (colony == null);
        if (colony == null) {
            String dimPath = mc.level.dimension().location().getPath(); // ex. "overworld" ou "the_nether"

            // On retire "the_" et on capitalise proprement -> "Overworld" ou "Nether"
            String dimName = dimPath.replace("the_", "");
            if (!dimName.isEmpty()) {
                dimName = dimName.substring(0, 1).toUpperCase() + dimName.substring(1);
            }

            GalveNiaData.frozenDimension = dimName;
            return; // Garde les données actuelles à l'écran sans crasher
        }

        // -------------------------------------------------------------------
        // --- VERROUILLAGE COLONIE ---
        // -------------------------------------------------------------------
        int currentColonyId = -1;
        // Names are tried in order, and the first Integer result wins.
        for (String mn : new String[]{"getID", "getId", "getColonyId"}) {
            try {
                Object r = invoke(colony, mn);
                if (r instanceof Integer i) { currentColonyId = i; break; }
            } catch (Exception ignored) {}
        }

        // Three outcomes. With nothing locked, lock the first identified colony the player belongs
        // to. A different identified colony is skipped. An unidentifiable colony while locked is
        // also skipped. With no lock and no id, the read goes on unfiltered.
        if (lastColonyId == -1 && currentColonyId != -1) {
            // Verifier que le joueur est membre de cette colonie avant de verrouiller.
            // Evite de traquer une colonie PvP a laquelle le joueur n'appartient pas.
            if (!isPlayerMember(colony, mc.player.getUUID())) return;
            lastColonyId = currentColonyId;
            GalveNia.LOGGER.info("GalveNia ColonyReader : colonie initiale verrouillée (id={})", currentColonyId);
            // The lock is persisted as soon as it is set.
            GalveNiaPersist.save();
        } else if (currentColonyId != -1 && currentColonyId != lastColonyId) {
            // On a identifié la colonie, et ce n'est pas la bonne.
            return;
        } else if (currentColonyId == -1 && lastColonyId != -1) {
            // On n'arrive pas à identifier la colonie cible :
            // on ignore cette lecture pour ne pas fusionner des données.
            return;
        }
        // -------------------------------------------------------------------

        Object buildMgr = invoke(colony, "getClientBuildingManager");
        if (buildMgr == null) return;

        Object buildingsObj = invoke(buildMgr, "getBuildings");
        if (!(buildingsObj instanceof Map<?,?> buildings)) return;

        // Captured before processBuilder can add snapshots; it decides between initial selection
        // and the copy below.
        boolean wasEmpty   = GalveNiaData.builders.isEmpty();
        boolean anyUpdate  = false;
        Set<String> seenNames = new HashSet<>();

        for (Object building : buildings.values()) {
            if (building == null || !isBuilderView(building)) continue;
            try {
                // One failing builder is logged at debug level and does not stop the others.
                if (processBuilder(colony, building, seenNames, fastMode)) anyUpdate = true;
            } catch (Exception e) {
                GalveNia.LOGGER.debug("GalveNia ColonyReader : builder ignoré — {}", e.getMessage());
            }
        }

        // Mode léger : copie la progression du builder actif et sort
        if (fastMode) {
            if (!GalveNiaData.builders.isEmpty()) {
                // activeIndex can be past the end after builders were removed, so it is clamped to
                // the last snapshot.
                int idx = Math.min(GalveNiaData.activeIndex, GalveNiaData.builders.size() - 1);
                GalveNiaData.BuilderSnapshot active = GalveNiaData.builders.get(idx);
                // The 0.0001 tolerance keeps float noise from bumping dataVersion and forcing a
                // redraw every 10 ticks.
                if (Math.abs(active.buildProgress - GalveNiaData.buildProgress) > 0.0001f
                        || !active.citizenStatus.equals(GalveNiaData.citizenStatus)
                        || active.citizenId != GalveNiaData.citizenId) {
                    GalveNiaData.buildProgress  = active.buildProgress;
                    GalveNiaData.citizenStatus  = active.citizenStatus;
                    GalveNiaData.citizenId      = active.citizenId;
                    GalveNiaData.dataVersion++;
                }
            }
            return;
        }

        // Retire les builders qui ne sont plus vus : ne supprime que si seenNames n'est pas vide
        if (!seenNames.isEmpty()) {
            // Memorise le nom du builder actuellement affiche avant tout prune
            String activeName = GalveNiaData.activeIndex < GalveNiaData.builders.size()
                ? GalveNiaData.builders.get(GalveNiaData.activeIndex).builderName : null;
            boolean pruned = GalveNiaData.builders.removeIf(b -> {
                if (!seenNames.contains(b.builderName)) {
                    GalveNia.LOGGER.info("GalveNia ColonyReader : builder '{}' retiré (plus assigné)", b.builderName);
                    return true;
                }
                return false;
            });
            if (pruned) {
                anyUpdate = true;
                // Remet l'indice sur le meme builder qu'avant ; si disparu, index 0
                int newIdx = 0;
                if (activeName != null) {
                    for (int i = 0; i < GalveNiaData.builders.size(); i++) {
                        if (GalveNiaData.builders.get(i).builderName.equals(activeName)) { newIdx = i; break; }
                    }
                }
                if (!GalveNiaData.builders.isEmpty()) GalveNiaData.switchBuilder(newIdx);
            }
        }

        // Scan périodique des recettes des crafteurs
        boolean runScan = !GalveNiaData.crafterScanDone
            || (++crafterScanTick >= CRAFTER_SCAN_INTERVAL)
            || forcedRetries > 0;
        if (runScan) {
            if (forcedRetries > 0) forcedRetries--;
            crafterScanTick = 0;
            scanCrafterRecipes(buildings);
        }

        if (!anyUpdate) return;

        // The first time builders appear, switchBuilder(0) selects the first one. Otherwise the
        // clamped active snapshot is copied into the flat fields.
        if (wasEmpty && !GalveNiaData.builders.isEmpty()) {
            GalveNiaData.switchBuilder(0);
            GalveNia.LOGGER.info("GalveNia ColonyReader : {} builder(s) chargé(s) sans scroll", GalveNiaData.builders.size());
        } else if (!GalveNiaData.builders.isEmpty()) {
            int idx = Math.min(GalveNiaData.activeIndex, GalveNiaData.builders.size() - 1);
            GalveNiaData.BuilderSnapshot active = GalveNiaData.builders.get(idx);

            // inInventory of the flat entries is kept across the copy. For a name present before
            // and after, the previous flat value replaces the one from the snapshot.
            Map<String, Integer> savedInv = new HashMap<>();
            for (var e : GalveNiaData.entries) savedInv.put(e.name, e.inInventory);

            GalveNiaData.builderName     = active.builderName;
            GalveNiaData.taskName        = active.taskName;
            GalveNiaData.citizenStatus   = active.citizenStatus;
            GalveNiaData.citizenId       = active.citizenId;
            GalveNiaData.buildProgress   = active.buildProgress;
            GalveNiaData.taskCompleted   = active.taskCompleted;
            GalveNiaData.entries.clear();
            GalveNiaData.entries.addAll(active.entries);
            for (var e : GalveNiaData.entries) {
                Integer saved = savedInv.get(e.name);
                if (saved != null) e.inInventory = saved;
            }
            GalveNiaData.refreshStatuses();
        }
    }

    // -----------------------------------------------------------------------
    // Vérification membre colonie (rang joueur)
    // -----------------------------------------------------------------------

    // Cache de la méthode getRank(UUID) trouvée sur les permissions
    private static Method getRankMethod = null;
    private static boolean isPlayerMember(Object colony, UUID playerUUID) {
        try {
            Object perms = invoke(colony, "getPermissions");
            // Every undeterminable case (no permissions, no getRank, null rank, exception) counts
            // as a member.
            if (perms == null) return true; // autorise si non déterminable

            // Scan toute la hiérarchie de classes : on prend la première méthode getRank(UUID) trouvée.
            if (getRankMethod == null) {
                // The first getRank taking a UUID-compatible parameter is cached from the first
                // permissions class seen and reused for every later colony. Declared methods are
                // scanned, so non-public ones are found too, hence setAccessible.
                for (Class<?> c = perms.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Method m : c.getDeclaredMethods()) {
                        if (m.getName().equals("getRank") && m.getParameterCount() == 1
                                && m.getParameterTypes()[0].isAssignableFrom(UUID.class)) {
                            m.setAccessible(true);
                            getRankMethod = m;
                            break;
                        }
                    }
                    if (getRankMethod != null) break;
                }
            }

            if (getRankMethod == null) return true; // autorise si non déterminable

            Object rank = getRankMethod.invoke(perms, playerUUID);
            if (rank == null) return true; // autorise si non déterminable

            String r = rank.toString().toUpperCase();
            // Only NEUTRAL, HOSTILE and NONE exclude the player. Any other rank name, known or
            // not, counts as membership.
            boolean member = !r.equals("NEUTRAL") && !r.equals("HOSTILE") && !r.equals("NONE");
            if (!member) GalveNia.LOGGER.info("GalveNia ColonyReader : colonie ignorée (joueur rang={} → pas membre)", r);
            return member;
        } catch (Exception e) {
            GalveNia.LOGGER.debug("GalveNia ColonyReader : échec vérification membre — {}", e.getMessage());
            return true; // autorise en cas d'erreur inattendue
        }
    }

    // -----------------------------------------------------------------------
    // Traitement d'un builder individuel
    // -----------------------------------------------------------------------

    // Cache par classe — évite de hardcoder le nom de la classe ColonyView
    private static final Map<Class<?>, Boolean> IS_BUILDER_CACHE = new ConcurrentHashMap<>();

    private static boolean isBuilderView(Object building) {
        // Cached per runtime class. A view is a builder when any class on its chain has a fully
        // qualified name containing "BuildingBuilder".
        return IS_BUILDER_CACHE.computeIfAbsent(building.getClass(), cls -> {
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                if (c.getName().contains("BuildingBuilder")) return true;
            }
            return false;
        });
    }

    /**
     * Lit UN builder et l'insère dans {@link GalveNiaData#builders} par identité (builderName).
     * Tous les builders actifs sont conservés quelle que soit leur progression.
     * @return true si le builder a été mis à jour
     */
    private static boolean processBuilder(Object colony, Object building, Set<String> seenNames, boolean fastMode) throws Exception {
        // ── Filtre colonie ─────────────────────────────────────────────────────
        if (lastColonyId != -1) {
            try {
                int buildingColonyId = -1;
                for (String mn : new String[]{"getColonyId", "getColony"}) {
                    try {
                        Object r = invoke(building, mn);
                        if (r instanceof Integer i) { buildingColonyId = i; break; }
                        if (r != null && !(r instanceof Integer)) {
                            for (String mn2 : new String[]{"getID", "getId"}) {
                                try {
                                    Object r2 = invoke(r, mn2);
                                    if (r2 instanceof Integer i2) { buildingColonyId = i2; break; }
                                } catch (Exception ignored) {}
                            }
                            if (buildingColonyId != -1) break;
                        }
                    } catch (Exception ignored) {}
                }
                // A builder is dropped only when its colony id was read and differs from the
                // locked one. An unreadable id keeps the builder. A dropped builder is not added
                // to seenNames, so the prune removes its snapshot.
                if (buildingColonyId != -1 && buildingColonyId != lastColonyId) return false;
            } catch (Exception ignored) { /* id colonie illisible → pas de filtre */ }
        }
        // ── Identité builder ───────────────────────────────────────────────────
        String workerName = null;
        try {
            Object r = invoke(building, "getWorkerName");
            if (r instanceof String s && !s.isBlank()) workerName = s;
        } catch (Exception ignored) {}
        if (workerName == null) return false;
        // The name is recorded before the exclusion check and before the resource checks below. An
        // excluded builder, or one with no current task, therefore still counts as seen, and its
        // existing snapshot survives the prune in doRead.
        seenNames.add(workerName);

        if (GalveNiaConfig.excludedBuilders.contains(workerName)) return false;

        // Ressources
        Method getModule = findMethod(building.getClass(), "getModuleViewByType", Class.class);
        // A missing getModuleViewByType throws out of processBuilder, and doRead logs that builder
        // at debug level.
        Object moduleView = getModule.invoke(building, resModuleViewClass);
        if (moduleView == null) return false;

        Object resObj = invoke(moduleView, "getResources");
        if (!(resObj instanceof Map<?,?> resMap)) return false;

        int workOrderId = -1;
        // Unboxing a null or non-Integer result throws, which leaves workOrderId at -1.
        try { workOrderId = (int) invoke(moduleView, "getWorkOrderId"); } catch (Exception ignored) {}

        // Une tâche est active si le blueprint a des ressources OU si un work order existe.
        if (resMap.isEmpty() && workOrderId <= 0) return false;

        Object workOrder = findWorkOrder(colony, workOrderId);
        // -1 means unknown. Each attempt below runs only while the value is still negative.
        float      buildProgress  = resolveProgressFromWorkOrder(workOrder); // -1 = inconnu
        String     taskName       = "";
        int        citizenId      = -1;
        String     citizenStatus  = "";

        // 0. Progression depuis le work order, puis replis sur le module view

        // Essai 1 : getProgress() comme Integer 0-100
        if (buildProgress < 0) {
            try {
                Object r = invoke(moduleView, "getProgress");
                if (r instanceof Integer i && i >= 0 && i <= 100) {
                    // Integer percent: 45 gives 0.45. Values outside 0 to 100 are ignored.
                    buildProgress = i / 100f;
                }
            } catch (Exception ignored) {}
        }
        
        // Essai 2 : lire le champ 'progress' directement (double 0.0-1.0 = fraction à FAIRE)
        if (buildProgress < 0) {
            try {
                Field progField = getField(moduleView.getClass(), "progress");
                Object val = progField.get(moduleView);
                if (val instanceof Double d && d >= 0.0 && d <= 1.0) {
                    // progress = fraction à faire → invert pour avoir fraction complétée
                    buildProgress = 1f - (float) d.doubleValue();
                }
            } catch (Exception ignored) {}
        }
        
        // Essai 3 : calculer depuis les stages si disponible
        if (buildProgress < 0) {
            try {
                int totalStages = (int) invoke(moduleView, "getTotalStages");
                int finishedStages = (int) invoke(moduleView, "getFinishedStages");
                if (totalStages > 0 && finishedStages >= 0) {
                    // Finished stages: 2 of 5 gives 0.4.
                    buildProgress = (float) finishedStages / totalStages;
                }
            } catch (Exception ignored) {}
        }
        
        // Essai 4 : utiliser currentStage/totalStages
        if (buildProgress < 0) {
            try {
                int totalStages = (int) invoke(moduleView, "getTotalStages");
                int currentStage = (int) invoke(moduleView, "getCurrentStage");
                // Requires currentStage above 0, so stage 0 falls through to the next attempt.
                if (totalStages > 0 && currentStage > 0) {
                    buildProgress = (float) currentStage / totalStages;
                }
            } catch (Exception ignored) {}
        }
        if (buildProgress < 0) {
            try {
                Object r = invoke(moduleView, "getProgress");
                if (r instanceof Double d && d >= 0) {
                    // peut être 0..1 ou 0..100
                    buildProgress = (float)(d > 1.0 ? d / 100.0 : d);
                } else if (r instanceof Float f && f >= 0) {
                    buildProgress = f > 1f ? f / 100f : f;
                }
            } catch (Exception ignored) {}
        }

        // 1. Nom de la tache + niveaux depuis le workOrder
        taskName = resolveTaskName(workOrder);

        // 2. Status et ID du citoyen assigne
        Object[] citizenData = resolveCitizenData(colony, building);
        // Fixed layout from resolveCitizenData: [0] entity id (int), [1] status text.
        citizenId     = (int)    citizenData[0];
        citizenStatus = (String) citizenData[1];

        // Trouve ou crée le snapshot du builder
        GalveNiaData.BuilderSnapshot snap = null;
        for (var b : GalveNiaData.builders) {
            if (b.builderName.equals(workerName)) { snap = b; break; }
        }
        if (snap == null) {
            snap = new GalveNiaData.BuilderSnapshot(workerName, taskName);
            snap.lastWorkOrderId = workOrderId;
            // Ajout en fin de liste
            GalveNiaData.builders.add(snap);
            GalveNia.LOGGER.info("GalveNia ColonyReader : nouveau builder '{}'", workerName);
        } else if (workOrderId != snap.lastWorkOrderId) {
            snap.taskName          = taskName;
            snap.lastWorkOrderId   = workOrderId;
            if (!taskName.isEmpty()) {
                GalveNia.LOGGER.info("GalveNia ColonyReader : '{}' nouvelle tâche → '{}'", workerName, taskName);
            }
        } else if (!taskName.isEmpty()) {
            snap.taskName = taskName;
        }
        snap.buildProgress   = buildProgress;
        snap.citizenStatus   = citizenStatus;
        snap.citizenId       = citizenId;
        // --- Fast mode : progression, status et identité sont à jour, skip la lecture des ressources ---
        if (fastMode) return true;

        // taskCompleted = colonie dit "pas de ressources" mais un work order est actif
        snap.taskCompleted = resMap.isEmpty() && workOrderId > 0;

        // Sauvegarde les valeurs positives avant clear
        Map<String, Integer> oldStorage       = new HashMap<>();
        Map<String, Integer> oldBuilderInv    = new HashMap<>();
        Map<String, Integer> oldTransit       = new HashMap<>();
        Map<String, Integer> oldCrafting      = new HashMap<>();
        Map<String, Float>   oldCraftProg     = new HashMap<>();
        Map<String, String>  oldCraftBuild    = new HashMap<>();
        Map<String, BlockPos> oldCraftPos     = new HashMap<>();
        for (var e : snap.entries) {
            String k = e.name + "|" + e.needed;
            if (e.inStorage > 0)             oldStorage.put(k, e.inStorage);
            if (e.inBuilderInventory > 0)    oldBuilderInv.put(k, e.inBuilderInventory);
            if (e.inTransit > 0)             oldTransit.put(k, e.inTransit);
            if (e.inCrafting > 0)            oldCrafting.put(k, e.inCrafting);
            if (e.craftingProgress >= 0)     oldCraftProg.put(k, e.craftingProgress);
            if (!e.craftingBuilding.isEmpty()) oldCraftBuild.put(k, e.craftingBuilding);
            if (e.craftingBuildingPos != null) oldCraftPos.put(k, e.craftingBuildingPos);
        }

        // Entries are rebuilt from scratch on every full read. Values not read again are restored
        // from the maps above.
        snap.entries.clear();
        parseResources(resMap, snap);

        // Scan client de l'inventaire du hut tant que l'entrepôt n'a pas été scanné
        if (!GalveNiaWarehouse.warehouseScanDone) scanBuilderHutClientSide(building, snap);

        // Waiting : délivrances en transit et crafts en cours
        enrichWithWaiting(colony, building, snap);

        // Restaure les valeurs conservées si parseResources a lu 0
        for (var e : snap.entries) {
            String k = e.name + "|" + e.needed;
            // Before the warehouse scan, a stored count that reads 0 is replaced by the last
            // positive one. Once the warehouse scan is done, a 0 from the warehouse stock is kept
            // as is.
            if (e.inStorage == 0 && !GalveNiaWarehouse.warehouseScanDone) { Integer v = oldStorage.get(k); if (v != null) e.inStorage = v; }
            if (e.inBuilderInventory == 0) { Integer v = oldBuilderInv.get(k);  if (v != null) e.inBuilderInventory = v; }
            if (e.inCrafting == 0)         { Integer v = oldCrafting.get(k);    if (v != null) e.inCrafting = v; }
            if (e.craftingProgress < 0)    { Float   v = oldCraftProg.get(k);   if (v != null) e.craftingProgress = v; }
            if (e.craftingBuilding.isEmpty())     { String   v = oldCraftBuild.get(k);  if (v != null) e.craftingBuilding = v; }
            if (e.craftingBuildingPos == null)    { BlockPos v = oldCraftPos.get(k);    if (v != null) e.craftingBuildingPos = v; }
            // Ne restaure le transit que si waiting est aussi à 0 :
            // enrichWithWaiting() le pilote autoritairement — s'il a trouvé une demande active
            // waiting > 0 et transit ne doit pas être écrasé par l'ancienne valeur.
            if (e.inTransit == 0 && e.inWaiting == 0) { Integer v = oldTransit.get(k); if (v != null) e.inTransit = v; }

            // --- FIN DE CYCLE : Calcul du statut ---
            int totalAvailable = e.inStorage + e.inInventory + e.inBuilderInventory;
            if (totalAvailable >= e.needed) {
                e.status = GalveNiaData.Status.COMPLETE;
            } else if (totalAvailable > 0) {
                e.status = GalveNiaData.Status.PARTIAL;
            } else {
                e.status = GalveNiaData.Status.MISSING;
            }
        }

        return true;
    }

    // -----------------------------------------------------------------------
    // Scan crafteurs — recettes crafting disponibles dans la colonie
    // -----------------------------------------------------------------------

    private static void scanCrafterRecipes(Map<?, ?> buildings) {
        // If the class lookup fails, crafterScanDone is still set so the first-scan condition
        // stops forcing a scan. The lookup is retried on the next periodic scan.
        if (craftingModuleViewClass == null) {
            try {
                craftingModuleViewClass = Class.forName("com.minecolonies.core.colony.buildings.moduleviews.CraftingModuleView");
            } catch (Exception e) {
                GalveNia.LOGGER.warn("GalveNia CrafterScan : CraftingModuleView introuvable — {}", e.getMessage());
                GalveNiaData.crafterScanDone = true;
                return;
            }
        }

        Set<String> found = new HashSet<>();
        int crafterCount = 0;

        for (Object building : buildings.values()) {
            if (building == null) continue;
            try {
                // Récupère tous les CraftingModuleView du bâtiment (un bâtiment peut en avoir plusieurs),
                // depuis le champ 'moduleViews' (Map).
                List<Object> craftModules = new ArrayList<>();
                try {
                    // All crafting module views in the moduleViews field are collected.
                    // getModuleViewByType, which yields at most one, is only a fallback.
                    Field mvf = getField(building.getClass(), "moduleViews");
                    Object mm = mvf != null ? mvf.get(building) : null;
                    if (mm instanceof Map<?,?> mmap) {
                        for (Object mv : mmap.values()) {
                            if (mv != null && craftingModuleViewClass.isInstance(mv)) craftModules.add(mv);
                        }
                    }
                } catch (Exception ignored) {}
                // Fallback : cherche via getModuleViewByType
                if (craftModules.isEmpty()) {
                    try {
                        Method getModule = findMethod(building.getClass(), "getModuleViewByType", Class.class);
                        Object m = getModule.invoke(building, craftingModuleViewClass);
                        if (m != null) craftModules.add(m);
                    } catch (Exception ignored) {}
                }
                if (craftModules.isEmpty()) continue;
                // Counts buildings that have at least one crafting module, not the modules
                // themselves.
                crafterCount++;

                for (Object craftModule : craftModules) {
                    try {
                        // Champ 'recipes' sur CraftingModuleView
                        Field recipesField = getField(craftModule.getClass(), "recipes");
                        Object recipesObj = recipesField.get(craftModule);
                        if (!(recipesObj instanceof List<?> recipes)) continue;

                        for (Object recipe : recipes) {
                            if (recipe == null) continue;
                            // getPrimaryOutput() retourne un ItemStack
                            try {
                                Object output = invoke(recipe, "getPrimaryOutput");
                                if (output instanceof ItemStack stack && !stack.isEmpty()) {
                                    // Ajoute les deux clés : display name (comparaison UI) et registry key (matching fiable)
                                    found.add(stack.getHoverName().getString().toLowerCase());
                                    ResourceLocation rk = BuiltInRegistries.ITEM.getKey(stack.getItem());
                                    if (rk != null) found.add(rk.toString());
                                }
                            } catch (Exception ignored) {}
                        } // recipes
                    } catch (Exception ignored) {}
                } // modules
            } catch (Exception ignored) { /* recettes illisibles pour ce bâtiment */ }
        }

        int prevCraftable = GalveNiaData.craftableByColony.size();
        // Merge only: recipes are added to craftableByColony and never removed here.
        GalveNiaData.craftableByColony.addAll(found);
        GalveNiaData.crafterScanDone = true;
        // Reconstruit doMaterials avec les recettes fraîches
        GalveNiaData.rebuildDoMaterials();
        // Persiste les recettes trouvées
        GalveNiaRecipeDB.mergeAndSave(found);
        // Logue uniquement si le nombre de recettes a changé ou hors scans forcés
        if (GalveNiaData.craftableByColony.size() != prevCraftable || forcedRetries == 0) {
            GalveNia.LOGGER.debug("GalveNia CrafterScan : {} crafteur(s), {} recette(s) connues", crafterCount, found.size());
        }
    }

    // -----------------------------------------------------------------------
    // Parsing des ressources — toutes les entrées, sans filtre
    // -----------------------------------------------------------------------

    private static boolean deliveryDumped = false;

    private static void parseResources(Map<?,?> resMap, GalveNiaData.BuilderSnapshot snap) {
        // Getters are looked up by name on each call, in the listed order. A field is tried only
        // when no getter exists.
        Method getName     = findMethodSafe(builderResClass, "getName");
        // Noms : getAmount / getPlayerAmount
        Method getAmount   = findFirst(builderResClass, new String[]{"getAmount",       "getNeededAmount", "getRequired"});
        Method getPlayer   = findFirst(builderResClass, new String[]{"getPlayerAmount", "getAmountInInventory", "getPlayerHas"});
        Method getStock    = findFirst(builderResClass, new String[]{"getAvailable", "getAvailableStock", "getCountInStore", "getAmountAvailable", "getStock"});
        Field  stockField  = null;
        if (getStock == null) {
            for (String fn : new String[]{"amountAvailable", "availableStock", "countInStore", "stock"}) {
                try { stockField = getField(builderResClass, fn); break; } catch (Exception ignored) {}
            }
        }
        Method getDelivery   = findFirst(builderResClass, new String[]{"getAmountInDelivery", "getDeliveryCount", "getCountInDelivery", "getInDelivery", "getInTransit", "getAmountInTransit"});
        Field  deliveryField = null;
        if (getDelivery == null) {
            for (String fn : new String[]{"amountInDelivery", "deliveryCount", "inDelivery", "inTransit", "delivery"}) {
                try { deliveryField = getField(builderResClass, fn); break; } catch (Exception ignored) {}
            }
        }

        // Dump diagnostique de BuildingBuilderResource (une seule fois si inDelivery introuvable)
        if (getDelivery == null && deliveryField == null && !deliveryDumped) {
            deliveryDumped = true;
            GalveNia.LOGGER.warn("GalveNia ColonyReader : inDelivery introuvable — dump membres int de {} :", builderResClass.getSimpleName());
            for (Class<?> dc = builderResClass; dc != null && dc != Object.class; dc = dc.getSuperclass()) {
                for (Method m2 : dc.getDeclaredMethods()) {
                    if (m2.getReturnType() == int.class && m2.getParameterCount() == 0)
                        GalveNia.LOGGER.warn("  [{}] méthode int {}()", dc.getSimpleName(), m2.getName());
                }
                for (Field f2 : dc.getDeclaredFields()) {
                    if (f2.getType() == int.class)
                        GalveNia.LOGGER.warn("  [{}] champ int {}", dc.getSimpleName(), f2.getName());
                }
            }
        }

        // Without name or amount getters no entries are produced, so the snapshot stays empty
        // after its clear.
        if (getName == null || getAmount == null) {
            GalveNia.LOGGER.warn("GalveNia ColonyReader : getName/getAmount introuvable dans BuildingBuilderResource");
            return;
        }

        for (Object res : resMap.values()) {
            if (res == null) continue;
            try {
                String name   = (String) getName.invoke(res);
                // A null from a required getter makes the unboxing throw, and only that resource
                // is skipped. Delivery read errors alone just leave 0.
                int needed    = (int)    getAmount.invoke(res);
                int inInv     = getPlayer != null ? (int) getPlayer.invoke(res) : 0;
                int inStor = 0;
                if (getStock != null)         inStor = (int) getStock.invoke(res);
                else if (stockField != null)  inStor = (int) stockField.get(res);
                int inDelivery = 0;
                try {
                    if (getDelivery != null)          inDelivery = (int) getDelivery.invoke(res);
                    else if (deliveryField != null)   inDelivery = (int) deliveryField.get(res);
                } catch (Exception ignored) {}

                // Resources with a null name or a needed amount of 0 or less are not listed.
                if (name != null && needed > 0) {
                    var entry = new GalveNiaData.ResourceEntry(name, needed);
                    // Text width is measured once here rather than on every render.
                    entry.nameWidth   = Minecraft.getInstance().font.width(name);
                    entry.inInventory = inInv;
                    // After the warehouse scan, colony stock is split into warehouse stock and the
                    // remainder held by the builder. Example: stock 50 with warehouse 30 gives
                    // builder 20. With warehouse 60, the remainder is clamped to 0.
                    if (GalveNiaWarehouse.warehouseScanDone) {
                        // Entrepôt connu : warehouse et builder inventory bien distingués
                        int warehouse = GalveNiaWarehouse.lastWarehouseStock.getOrDefault(name.toLowerCase(), 0);
                        entry.inStorage          = warehouse;
                        entry.inBuilderInventory = Math.max(0, inStor - warehouse);
                    } else {
                        // Scan entrepôt pas encore fait : tout en inStorage
                        entry.inStorage          = inStor;
                        entry.inBuilderInventory = 0;
                    }
                    entry.inTransit          = inDelivery; // écrasé par enrichWithWaiting si délivrance active
                    entry.inCrafting         = 0;         // rempli par enrichWithWaiting
                    entry.craftingProgress   = -1f;
                    entry.craftingBuilding   = "";
                    entry.craftingBuildingPos = null;
                    entry.item       = resolveItem(res);

                    snap.entries.add(entry);
                }
            } catch (Exception e) {
                GalveNia.LOGGER.debug("GalveNia ColonyReader : erreur entry — {}", e.getMessage());
            }
        }
    }

    // Cache de l'inventaire côté client des huts — préservé si le scan échoue ou si le chunk n'est pas chargé
    private static final Map<String, Map<String, Integer>> hutInventoryCache = new ConcurrentHashMap<>();

    /**
     * Scan client-side de l'inventaire interne du hut via la capability ItemHandler.
     * Appelé depuis processBuilder() tant que l'entrepôt n'a pas été scanné.
     * Écrit le résultat (ou le dernier cache connu) dans inBuilderInventory.
     */
    private static void scanBuilderHutClientSide(Object building, GalveNiaData.BuilderSnapshot snap) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || snap.entries.isEmpty()) return;

        // Cherche la BlockPos du hut via plusieurs noms de méthode possibles selon la version
        BlockPos hutPos = null;
        // The first of these names that returns a BlockPos is used as the hut position; otherwise
        // the scan is skipped.
        for (String mn : new String[]{"getPosition", "getID", "getBuildingPos", "getLocation"}) {
            try {
                Object r = GalveNiaReflect.findMethodByName(building.getClass(), mn).invoke(building);
                if (r instanceof BlockPos bp) { hutPos = bp; break; }
            } catch (Exception ignored) {}
        }
        if (hutPos == null) return;

        // The cache is keyed by builder name and only replaced after a scan on a loaded chunk. An
        // unloaded hut or a failed scan reuses the last counts.
        var cached = hutInventoryCache.computeIfAbsent(snap.builderName, k -> new HashMap<>());

        if (mc.level.hasChunkAt(hutPos)) {
            try {
                var fresh = new HashMap<String, Integer>();
                // Essaye les 7 faces : null (interne), puis les 6 directions
                for (Direction dir : new Direction[]{null, Direction.UP, Direction.DOWN,
                        Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
                    IItemHandler handler = mc.level.getCapability(Capabilities.ItemHandler.BLOCK, hutPos, dir);
                    if (handler == null) continue;
                    boolean found = false;
                    for (int i = 0; i < handler.getSlots(); i++) {
                        var stack = handler.getStackInSlot(i);
                        if (stack.isEmpty()) continue;
                        String stackName = stack.getHoverName().getString();
                        for (var e : snap.entries) {
                            if (GalveNiaWarehouse.namesMatch(stackName, e.name)) {
                                // Matching uses namesMatch on the hover name. A stack that matches
                                // several entries is added to each of them.
                                fresh.merge(e.name, stack.getCount(), Integer::sum);
                                found = true;
                            }
                        }
                    }
                    if (found) break; // premier handler avec items = le bon
                }
                cached.clear();
                cached.putAll(fresh);
            } catch (Exception ignored) {}
        }

        // Transfère le cache dans inBuilderInventory
        for (var e : snap.entries) {
            Integer v = cached.get(e.name);
            // Hut counts are moved out of inStorage into inBuilderInventory. Example: storage 50
            // with 20 in the hut gives storage 30 and builder 20. Storage never goes below 0.
            if (v != null) { e.inStorage = Math.max(0, e.inStorage - v); e.inBuilderInventory = v; }
        }
    }


    // -----------------------------------------------------------------------
    // Utilitaires réflexion
    // -----------------------------------------------------------------------

    /** Log diagnostic waiting : actif (rate-limité) pendant toute la session, y compris après reconnexion. */
    private static int waitingLogCount = 0;
    private static final int WAITING_LOG_MAX = 3;

    /** Résout un work order depuis ClientColonyView via son ID (clé Map comparée en Number). */
    static Object findWorkOrder(Object colony, int workOrderId) {
        // Ids of 0 or less mean no work order.
        if (workOrderId <= 0) return null;
        for (String fn : new String[]{"workOrders", "workOrderMap", "orders", "allWorkOrders"}) {
            try {
                Object wos = getField(colony.getClass(), fn).get(colony);
                if (!(wos instanceof Map<?,?> wmap)) continue;
                // get boxes the id as Integer. Keys of another Number type would not be equal,
                // hence the scan comparing intValue.
                Object wo = wmap.get(workOrderId);
                if (wo == null) {
                    for (var e : wmap.entrySet()) {
                        if (e.getKey() instanceof Number n && n.intValue() == workOrderId) {
                            wo = e.getValue(); break;
                        }
                    }
                }
                if (wo != null) return wo;
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Construit un nom lisible pour la tâche de construction.
     * Ordre : 1) getDisplayName()  2) clé de traduction  3) nom de structure ; suivi des niveaux from→to
     */
    private static String resolveTaskName(Object wo) {
        if (wo == null) return "";
        try {
            Object dn = invoke(wo, "getDisplayName");
            if (dn != null) {
                String s = (String) invoke(dn, "getString");
                if (s != null && !s.isBlank()) return s;
            }
        } catch (Exception ignored) {}
        // Fallback : toLevel + fromLevel sur le workOrder
        int toLvl = -1, fromLvl = -1;
        for (String mn : new String[]{"getTargetLevel"}) {
            try { toLvl = (int) invoke(wo, mn); break; } catch (Exception ignored) {}
        }
        for (String mn : new String[]{"getCurrentLevel", "getFromLevel", "getBuildingLevel"}) {
            try { fromLvl = (int) invoke(wo, mn); break; } catch (Exception ignored) {}
        }
        // Nom du bâtiment via le système de traduction
        String buildingName = null;
        try {
            // 1) getTranslationKey() via reflection
            Object tk = invoke(wo, "getTranslationKey");
            if (tk instanceof String key && !key.isBlank()) {
                // I18n.get returns the key itself when no translation exists, so equality means
                // untranslated. The last key segment is used instead: "a.b.townhall" gives
                // "Townhall".
                String translated = I18n.get(key, new Object[0]);
                if (!translated.equals(key)) buildingName = translated;
                // Sinon, dernier segment de la clé
                if (buildingName == null) {
                    int dot = key.lastIndexOf('.');
                    String seg = dot >= 0 ? key.substring(dot + 1) : key;
                    if (!seg.isBlank()) buildingName = Character.toUpperCase(seg.charAt(0)) + seg.substring(1);
                }
            }
        } catch (Exception ignored) {}
        if (buildingName == null) {
        // 2) Extrait le nom du type de hut depuis structureName
            for (String mn : new String[]{"getStructureName", "getStructurePath", "getPath", "getName"}) {
                try {
                    Object r = invoke(wo, mn);
                    if (r instanceof String s && !s.isBlank()) {
                        String fn = s;
                        // Example: "schematics/house3.blueprint" gives "house3", then "house",
                        // then "House". An all-digit name keeps its digits because i ends at -1.
                        int ls = Math.max(fn.lastIndexOf('/'), fn.lastIndexOf('\\'));
                        if (ls >= 0) fn = fn.substring(ls + 1);
                        if (fn.endsWith(".blueprint")) fn = fn.substring(0, fn.length() - 10);
                        // Supprime les chiffres terminaux (bobcat2 → bobcat)
                        int i = fn.length() - 1;
                        while (i >= 0 && Character.isDigit(fn.charAt(i))) i--;
                        if (i >= 0) fn = fn.substring(0, i + 1);
                        if (!fn.isBlank()) {
                            buildingName = Character.toUpperCase(fn.charAt(0)) + fn.substring(1);
                            break;
                        }
                    }
                } catch (Exception ignored) {}
            }
        }
        if (buildingName == null || buildingName.isBlank()) return "";
        StringBuilder sb = new StringBuilder(buildingName);
        // Levels are appended only with a target level: from 1 to 2 gives "House 1→2", and no from
        // level gives "House →2". A display name from getDisplayName is returned without levels.
        if (toLvl > 0) {
            if (fromLvl > 0) sb.append(" ").append(fromLvl).append("→").append(toLvl);
            else             sb.append(" →").append(toLvl);
        }
        return sb.toString();
    }

    /**
     * Lit la progression d'un workOrder (0f..1f), sans position bâtiment.
     * Essaie getProgress/getPercentComplete/getProgressPercentage → stages → champs de stages.
     */
    private static float resolveProgressFromWorkOrder(Object wo) {
        if (wo == null) return -1f;
        for (String mn : new String[]{"getProgress", "getPercentComplete", "getProgressPercentage"}) {
            try {
                Object r = invoke(wo, mn);
                // Double or Float above 1 is read as percent. Integer is accepted only from 0 to
                // 100, otherwise the next name is tried.
                if (r instanceof Double d && d >= 0) return (float)(d > 1.0 ? d / 100.0 : d);
                if (r instanceof Float f && f >= 0)  return f > 1f ? f / 100f : f;
                // Certaines versions retournent un int 0–100
                if (r instanceof Integer i && i >= 0 && i <= 100) return i / 100f;
            } catch (Exception ignored) {}
        }
        // totalStages - stagesLeft
        try {
            int total = (int) invoke(wo, "getTotalStages");
            int left  = (int) invoke(wo, "getStagesLeft");
            // Example: 8 total with 3 left gives 5 / 8 = 0.625.
            if (total > 0 && left >= 0) return (float)(total - left) / total;
        } catch (Exception ignored) {}
        // Variante : currentStage / totalStages (comme le module view)
        try {
            int total = (int) invoke(wo, "getTotalStages");
            int cur   = (int) invoke(wo, "getCurrentStage");
            if (total > 0 && cur >= 0) return (float) cur / total;
        } catch (Exception ignored) {}
        // Champs de progression
        for (String[] pair : new String[][]{{"currentStage","totalStages"}, {"currentStage","maxStage"}, {"stage","maxStage"}}) {
            try {
                int cur   = (int) getField(wo.getClass(), pair[0]).get(wo);
                int total = (int) getField(wo.getClass(), pair[1]).get(wo);
                // Only the total is checked here. cur is not range-checked.
                if (total > 0) return (float) cur / total;
            } catch (Exception ignored) {}
        }
        return -1f;
    }

    /** Résout le nom localisé d'un bâtiment via getBuildingDisplayName() → Component. */
    private static String resolveBuildingName(Object building) {
        // getBuildingDisplayName() retourne un Component résolu au niveau du client → traduit automatiquement
        try {
            Object dn = invoke(building, "getBuildingDisplayName");
            if (dn != null) {
                String s = (String) invoke(dn, "getString");
                if (s != null && !s.isBlank()) return s;
            }
        } catch (Exception ignored) {}
        // Fallback : nom brut du hut
        try {
            Object hn = invoke(building, "getHutName");
            if (hn instanceof String s && !s.isBlank()) return s;
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Lit le status du citoyen assigné au bâtiment.
     * Retourne [entityId (int), statusString (String)].
     * entityId est l'Entity.getId() du citoyen (-1 si introuvable).
     */
    private static Object[] resolveCitizenData(Object colony, Object building) {
        try {
            int    entityId = -1;
            String statusText = "";

            int dbId = resolveAssignedCitizenId(building);
            // Ids of 0 or less mean nobody is assigned.
            if (dbId <= 0) return new Object[]{-1, ""};

            Object citizen = resolveCitizenView(colony, dbId);
            if (citizen == null) return new Object[]{-1, ""};

            try { Object r = invoke(citizen, "getEntityId"); if (r instanceof Integer i) entityId = i; } catch (Exception ignored) {}
            // An entity id of 0 or less is treated as unknown and retried through the entity
            // itself.
            if (entityId <= 0) {
                try { Object entity = invoke(citizen, "getEntity"); if (entity instanceof Entity ent) entityId = ent.getId(); } catch (Exception ignored) {}
            }

            // Status du citoyen, puis repli sur le status visible traduit
            try {
                Object statusComp = invoke(citizen, "getStatus");
                if (statusComp != null) statusText = (String) invoke(statusComp, "getString");
            } catch (Exception ignored) {}
            // The visible status translation is used only when getStatus gave no text.
            if (statusText.isEmpty()) {
                try {
                    Object visible = invoke(citizen, "getVisibleStatus");
                    if (visible != null) {
                        Object key = invoke(visible, "getTranslationKey");
                        if (key instanceof String k && !k.isEmpty()) statusText = Component.translatable(k).getString();
                    }
                } catch (Exception ignored) {}
            }
            return new Object[]{entityId, statusText};
        } catch (Exception ignored) {}
        return new Object[]{-1, ""};
    }

    /** Retourne l'id DB du citoyen assigné au building, ou -1 si nobody. */
    private static int resolveAssignedCitizenId(Object building) {
        try { Object r = invoke(building, "getMainCitizenId");                            if (r instanceof Integer i && i > 0) return i; } catch (Exception ignored) {}
        // The first positive id in the assigned collection wins.
        try { Object r = invoke(building, "getAllAssignedCitizens");                      if (r instanceof Collection<?> ids) for (Object o : ids) if (o instanceof Integer i && i > 0) return i; } catch (Exception ignored) {}
        return -1;
    }

    /**
     * Résout le citoyen depuis sa colonie via son ID DB — sans entityId.
     * Les citoyens sont dans la colonie, pas dans le bâtiment.
     */
    private static Object resolveCitizenView(Object colony, int dbId) {
        // 1. colony.getCitizen(int)
        try { Object c = findMethodWithInt(colony.getClass(), "getCitizen").invoke(colony, dbId); if (c != null) return c; } catch (Exception ignored) {}
        // 2. citizenManager.getCitizen(int)
        for (String mn : new String[]{"getCitizenManager", "getClientCitizenManager"}) {
            try {
                Object mgr = invoke(colony, mn); if (mgr == null) continue;
                Object c = findMethodWithInt(mgr.getClass(), "getCitizen").invoke(mgr, dbId); if (c != null) return c;
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Enrichit waiting/inCrafting/craftingBuilding/craftingBuildingPos/craftingProgress pour
     * chaque entrée depuis les requêtes ouvertes du bâtiment.
     * Source : getOpenRequestsOfBuilding(), repli sur getOpenRequests().
     * Les crafting requests donnent le bâtiment crafteur via claimant.
     */
    private static void enrichWithWaiting(Object colony, Object building, GalveNiaData.BuilderSnapshot snap) {

        // The log budget is shared by all builders and calls. waitingLogCount grows on each
        // warning path and at the end of a logging call, so at most WAITING_LOG_MAX calls log,
        // until resetColonyState clears it.
        boolean log = waitingLogCount < WAITING_LOG_MAX;

        // getOpenRequestsOfBuilding() en priorité, fallback getOpenRequests()
        Object openReqs = null;
        String methodUsed = null;
        for (String mn : new String[]{"getOpenRequestsOfBuilding", "getOpenRequests"}) {
            try { openReqs = invoke(building, mn); if (openReqs != null) { methodUsed = mn; break; } }
            catch (Exception ignored) {}
        }
        if (openReqs == null) {
            if (log) { waitingLogCount++; GalveNia.LOGGER.warn("GalveNia waiting: getOpenRequests*() retourne null"); }
            return;
        }

        if (log) GalveNia.LOGGER.debug("GalveNia waiting: {} → type={}", methodUsed, openReqs.getClass().getSimpleName());

        Object reqMgr = null;
        try { reqMgr = invoke(colony, "getRequestManager"); } catch (Exception e) {
            if (log) { waitingLogCount++; GalveNia.LOGGER.warn("GalveNia waiting: getRequestManager échoue — {}", e.getMessage()); }
        }

        List<Object> tokens = new ArrayList<>();
        Consumer<Object> collect = obj -> {
            if (obj == null) return;
            if (obj instanceof Iterable<?> it) {
                for (Object x : it) if (x != null) tokens.add(x);
            } else {
                tokens.add(obj);
            }
        };
        if (openReqs instanceof Map<?,?> m) for (Object v : m.values()) collect.accept(v);
        else if (openReqs instanceof Iterable<?> it) for (Object x : it) collect.accept(x);
        else {
            if (log) { waitingLogCount++; GalveNia.LOGGER.warn("GalveNia waiting: type inconnu {}", openReqs.getClass()); }
            return;
        }

        if (log) GalveNia.LOGGER.debug("GalveNia waiting: {} token(s) trouvé(s)", tokens.size());

        int matched = 0;
        for (Object tokenOrReq : tokens) {
            if (tokenOrReq == null) continue;
            try {
                Object req = tokenOrReq;

                // Détection IToken via la chaîne de classes et leurs interfaces
                boolean looksLikeToken = false;
                // Tokens are recognised only by a simple name containing "token" on the class
                // chain or on interfaces declared directly by those classes. Matching objects are
                // resolved through the request manager; anything else is treated as the request
                // itself.
                for (Class<?> c = tokenOrReq.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                    String n = c.getSimpleName().toLowerCase();
                    if (n.contains("token")) { looksLikeToken = true; break; }
                    for (Class<?> iface : c.getInterfaces())
                        if (iface.getSimpleName().toLowerCase().contains("token")) { looksLikeToken = true; break; }
                    if (looksLikeToken) break;
                }

                if (looksLikeToken && reqMgr != null) {
                    try {
                        Method getReqM = findMethodByArity(reqMgr.getClass(), "getRequestForToken", 1);
                        req = getReqM.invoke(reqMgr, tokenOrReq);
                    } catch (Exception e) { if (log) GalveNia.LOGGER.warn("GalveNia waiting: getRequestForToken échoue — {}", e.getMessage()); }
                }

                if (req == null) continue;

                // getRequest() donne l'objet demandé ; sinon la requête elle-même
                Object requestable = null;
                try { requestable = invoke(req, "getRequest"); } catch (Exception ignored) {}
                if (requestable == null) requestable = req;

                // Each class is classified by substring in the order delivery, stack, craft, and
                // the first hit on the chain wins. Crafting is only detected from class names,
                // never from interfaces.
                boolean isDelivery = false, isStack = false, isCrafting = false;
                for (Class<?> c = requestable.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                    String cn = c.getSimpleName().toLowerCase();
                    if (cn.contains("delivery")) { isDelivery = true; break; }
                    if (cn.contains("stack"))    { isStack    = true; break; }
                    if (cn.contains("craft"))    { isCrafting = true; break; }
                    for (Class<?> iface : c.getInterfaces()) {
                        String in = iface.getSimpleName().toLowerCase();
                        if (in.contains("delivery")) { isDelivery = true; break; }
                        if (in.contains("stack"))    { isStack    = true; break; }
                    }
                    if (isDelivery || isStack) break;
                }

                // Ignore les requêtes Stack déjà terminées
                if (!isDelivery && isStack) {
                    String reqState = "";
                    try { Object stateObj = invoke(req, "getState"); if (stateObj != null) reqState = stateObj.toString().toUpperCase(); } catch (Exception ignored) {}
                    if (log) GalveNia.LOGGER.debug("GalveNia waiting: Stack state={}", reqState);
                    // Finished Stack requests are recognised by state name fragments, so states
                    // such as RESOLVED, COMPLETED, CANCELLED or FAILED are skipped.
                    boolean done = reqState.contains("RESOLV") || reqState.contains("COMPLET")
                                || reqState.contains("CANCEL") || reqState.contains("FAIL");
                    if (done) continue;
                }

                if (!isDelivery && !isStack && !isCrafting) {
                    if (log) GalveNia.LOGGER.debug("GalveNia waiting: skip {} (ni Delivery/Stack/Craft)", requestable.getClass().getSimpleName());
                    continue;
                }

                // Extraction de l'ItemStack
                ItemStack stack = ItemStack.EMPTY;
                for (String mn : new String[]{"getStack", "getItemStack"}) {
                    try { Object r = invoke(requestable, mn); if (r instanceof ItemStack s && !s.isEmpty()) { stack = s; break; } }
                    catch (Exception ignored) {}
                }
                if (stack.isEmpty()) continue;

                String itemName = stack.getHoverName().getString();
                int count = stack.getCount();

                // The match is an exact hover-name comparison, and only the first entry with that
                // name receives the count.
                for (var e : snap.entries) {
                    if (!e.name.equals(itemName)) continue;
                    if (isCrafting) {
                        e.inCrafting += count;
                        try {
                            Object woOfReq = invoke(req, "getWorkOrder");
                            // Math.max keeps the best known progress. A -1 from
                            // resolveProgressFromWorkOrder never lowers a value already set.
                            if (woOfReq != null) e.craftingProgress = Math.max(e.craftingProgress, resolveProgressFromWorkOrder(woOfReq));
                        } catch (Exception ignored) {}
                        // getClaimant() → BlockPos du bâtiment crafteur
                        try {
                            Object claimantPos = invoke(req, "getClaimant");
                            if (claimantPos instanceof BlockPos cp) {
                                Object bMgr = invoke(colony, "getClientBuildingManager");
                                Method getB = findMethodWithBlockPos(bMgr.getClass(), "getBuilding");
                                Object craftB = getB.invoke(bMgr, cp);
                                if (craftB != null) { e.craftingBuilding = resolveBuildingName(craftB); e.craftingBuildingPos = cp; }
                            }
                        } catch (Exception ignored) {}
                    } else {
                        // Delivery and Stack requests both add to inWaiting; only crafting
                        // requests fill inCrafting.
                        e.inWaiting += count;
                    }
                    matched++;
                    break;
                }
            } catch (Exception e) {
                if (log) GalveNia.LOGGER.warn("GalveNia waiting: erreur token loop — {}", e.getMessage());
            }
        }

        if (log) { waitingLogCount++; GalveNia.LOGGER.debug("GalveNia waiting: {} ressource(s) avec transit matchée(s)", matched); }
    }

    // Essaie d'extraire un ItemStack depuis un BuildingBuilderResource (6 stratégies).
    private static ItemStack resolveItem(Object res) {
        for (String mn : new String[]{"getItemStack", "getStack", "getDisplayStack", "getIcon"}) {
            try { Object r = invoke(res, mn); if (r instanceof ItemStack s && !s.isEmpty()) return s; }
            catch (Exception ignored) {}
        }
        for (String mn : new String[]{"getItem", "getBaseItem"}) {
            // A bare Item gives a stack of count 1.
            try { Object r = invoke(res, mn); if (r instanceof Item it) return new ItemStack(it); }
            catch (Exception ignored) {}
        }
        return ItemStack.EMPTY;
    }

    private static Object invoke(Object obj, String name) throws Exception {
        return GalveNiaReflect.invoke(obj, name);
    }

    private static Method findMethodByArity(Class<?> clazz, String name, int argc) throws NoSuchMethodException {
        return GalveNiaReflect.findMethodByArity(clazz, name, argc);
    }

    private static Method findMethodWithBlockPos(Class<?> clazz, String name) throws NoSuchMethodException {
        return GalveNiaReflect.findMethodWithBlockPos(clazz, name);
    }

    private static Method findMethodWithInt(Class<?> clazz, String name) throws NoSuchMethodException {
        return GalveNiaReflect.findMethodWithInt(clazz, name);
    }

    private static Method findMethod(Class<?> clazz, String name, Class<?>... params) throws NoSuchMethodException {
        return GalveNiaReflect.findMethod(clazz, name, params);
    }

    /**
     * Any lookup failure yields null; callers check for it.
     */
    private static Method findMethodSafe(Class<?> clazz, String name) {

        try {
            return GalveNiaReflect.findMethodByName(clazz, name);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Method findFirst(Class<?> clazz, String[] names) {
        return GalveNiaReflect.findFirst(clazz, names);
    }

    private static Field getField(Class<?> clazz, String name) throws NoSuchFieldException {
        return GalveNiaReflect.getField(clazz, name);
    }
}
