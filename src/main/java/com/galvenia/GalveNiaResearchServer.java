/*
 * Handles, on the server, a client request to start a MineColonies research, resolving the
 * MineColonies API by reflection on the first request. tryStart() rate-limits each player, then
 * picks the colony the player owns or else the closest one, and requires MANAGE_HUTS on it. It
 * then locates a University building and the global research for the requested id, and passes them
 * to attemptBeginResearch. When the optional sync message type was resolved, the colony's research
 * manager is sent back to the requesting player. A failed initialisation disables every later
 * request.
 */
package com.galvenia;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Validation serveur du lancement de recherche MineColonies.
 *
 * <p>On ne fait pas confiance au client : vérifie la permission MANAGE_HUTS sur la colonie
 * avant de toucher aux données serveur.</p>
 *
 * <p>Déclenche aussi la re-synchronisation du Research Manager vers le client
 * juste après le lancement.</p>
 */
final class GalveNiaResearchServer {
    /**
     * Private constructor; only static members are used.
     */
    private GalveNiaResearchServer() {
    }

    private static final long PLAYER_COOLDOWN_MS = 1500L;
    /**
     * A concurrent map holds, per player UUID, the time of the last attempt that passed the
     * cooldown.
     */
    private static final Map<UUID, Long> lastAttemptAt = new ConcurrentHashMap<>();

    // ── Réflexion ────────────────────────────────────────────────────────────
    private static boolean reflectionInitialized = false;
    /**
     * Once set, every tryStart returns right after the cooldown check.
     */
    private static boolean reflectionFailed = false;

    private static Method getColonyManagerInstance; // static  getInstance            : IColonyManager
    /**
     * Both colony lookups are resolved by exact parameter types, so a signature change fails the
     * whole initialisation.
     */
    private static Method getIColonyByOwner;        // (Level, Player)               : IColony
    private static Method getClosestColony;         // (Level, BlockPos)             : IColony
    private static Method colonyGetResearchManager;  // IColony.getResearchManager()
    private static Method getResearchTree;           // IResearchManager.getResearchTree()
    /**
     * Resolved by name and parameter count, not by parameter types.
     */
    private static Method attemptBeginResearch;      // ILocalResearchTree.attemptBeginResearch(Player, IColony, IBuilding, IGlobalResearch)

    private static Method globalTreeInstance;        // IGlobalResearchTree.getInstance()
    private static Method globalGetResearchById;     // IGlobalResearchTree.getResearch(ResourceLocation)

    // Synchro du Research Manager vers le client juste après une recherche lancée.
    private static Constructor<?> researchSyncMessageCtor; // ColonyViewResearchManagerViewMessage(IColony, IResearchManager)
    /**
     * Both sync members may stay null; tryStart sends the sync only when both are set.
     */
    private static Method sendToPlayerMethod;              // .sendToPlayer(ServerPlayer)

    // -------------------------------------------------------------------------

    private static void initReflection() {
        // Set first, so initialisation runs at most once even when it throws.
        reflectionInitialized = true;
        try {
            Class<?> mgrClass = Class.forName("com.minecolonies.api.colony.IColonyManager");
            getColonyManagerInstance = GalveNiaReflect.findMethod(mgrClass, "getInstance");
            getIColonyByOwner = mgrClass.getMethod("getIColonyByOwner", Level.class, Player.class);
            getClosestColony  = mgrClass.getMethod("getClosestColony", Level.class, BlockPos.class);

            Class<?> colonyClass = Class.forName("com.minecolonies.api.colony.IColony");
            colonyGetResearchManager = GalveNiaReflect.findMethodByName(colonyClass, "getResearchManager");

            Class<?> resManagerClass = Class.forName("com.minecolonies.api.research.IResearchManager");
            getResearchTree = GalveNiaReflect.findMethodByName(resManagerClass, "getResearchTree");

            Class<?> localTreeClass = Class.forName("com.minecolonies.api.research.ILocalResearchTree");
            // Recherche par nom et nombre de paramètres (4).
            for (Method m : localTreeClass.getMethods()) {
                // The first method named attemptBeginResearch with four parameters is taken, and
                // the loop stops there.
                if (m.getName().equals("attemptBeginResearch") && m.getParameterCount() == 4) {
                    attemptBeginResearch = m;
                    break;
                }
            }
            if (attemptBeginResearch == null) {
                // Thrown into the outer catch, which sets reflectionFailed.
                throw new NoSuchMethodException("attemptBeginResearch/4 introuvable");
            }

            Class<?> globalTreeClass = Class.forName("com.minecolonies.api.research.IGlobalResearchTree");
            globalTreeInstance = globalTreeClass.getMethod("getInstance");
            for (Method m : globalTreeClass.getMethods()) {
                if (m.getName().equals("getResearch") && m.getParameterCount() == 1) {
                    globalGetResearchById = m;
                    break;
                }
            }
            if (globalGetResearchById == null) {
                throw new NoSuchMethodException("getResearch(ResourceLocation) introuvable");
            }

            // Synchro auto du Research Manager après lancement. Optionnelle : un échec ici
            // n'empêche pas le lancement lui-même de marcher.
            try {
                Class<?> syncMsgClass = Class.forName("com.minecolonies.core.network.messages.client.colony.ColonyViewResearchManagerViewMessage");
                // The constructor is requested with the two interface types as parameter types,
                // which must match its declared signature exactly.
                researchSyncMessageCtor = syncMsgClass.getConstructor(colonyClass, resManagerClass);
                sendToPlayerMethod = syncMsgClass.getMethod("sendToPlayer", ServerPlayer.class);
            } catch (Throwable t) {
                GalveNia.LOGGER.debug("GalveNia ResearchServer : sync auto post-lancement indisponible ({})", t.toString());
            }

            GalveNia.LOGGER.debug("GalveNia ResearchServer : reflexion MineColonies initialisee");
        } catch (Throwable t) {
            // Catching Throwable also covers class loading and linkage errors.
            reflectionFailed = true;
            GalveNia.LOGGER.debug("GalveNia ResearchServer : MineColonies absent ou API incompatible ({})", t.toString());
        }
    }

    /**
     * Reconnaît la University par le nom de classe du bâtiment ou de l'une de ses
     * superclasses (contient "BuildingUniversity").
     */
    private static boolean isUniversityHut(Object building) {
        // Walks from the runtime class up through its superclasses, stopping before Object.
        // Interfaces are not inspected.
        for (Class<?> c = building.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.getName().contains("BuildingUniversity")) return true;
        }
        return false;
    }

    static void tryStart(String researchIdStr, String branchIdStr, IPayloadContext ctx) {
        // Contexts whose player is not a ServerPlayer are ignored.
        if (!(ctx.player() instanceof ServerPlayer player)) return;

        long now = System.currentTimeMillis();
        Long last = lastAttemptAt.get(player.getUUID());
        // Example: last attempt at 1000 ms and now 2000 ms gives 1000, which is below 1500, so the
        // request is dropped and the stored time is not refreshed. Any request that passes records
        // its time before the other checks, so rejected attempts also start a new cooldown.
        if (last != null && now - last < PLAYER_COOLDOWN_MS) return;
        lastAttemptAt.put(player.getUUID(), now);

        // Reflection is initialised only after the cooldown check, on the first request that
        // passes it.
        if (!reflectionInitialized) initReflection();
        if (reflectionFailed) return;

        try {
            // A malformed id makes parse throw, and the outer catch logs it.
            ResourceLocation researchId = ResourceLocation.parse(researchIdStr);

            Object manager = getColonyManagerInstance.invoke(null);
            // The player's own colony comes first; the closest colony to the player's position is
            // only a fallback.
            Object colony = getIColonyByOwner.invoke(manager, player.level(), player);
            if (colony == null) {
                colony = getClosestColony.invoke(manager, player.level(), player.blockPosition());
            }
            if (colony == null) {
                GalveNia.LOGGER.debug("GalveNia ResearchServer : aucune colonie trouvee pour {}", player.getGameProfile().getName());
                return;
            }

            // Permission is checked before any building or research data is read.
            if (!GalveNiaWarehouse.hasColonyPermission(colony, player, "MANAGE_HUTS")) {
                GalveNia.LOGGER.debug("GalveNia ResearchServer : {} n'a pas MANAGE_HUTS sur cette colonie — refus", player.getGameProfile().getName());
                return;
            }

            Map<?, ?> buildings = GalveNiaWarehouse.getBuildingMap(colony);
            if (buildings == null) return;

            Object universityBuilding = null;
            // The first building in map iteration order whose class chain matches is used.
            for (Object building : buildings.values()) {
                if (building != null && isUniversityHut(building)) {
                    universityBuilding = building;
                    break;
                }
            }
            if (universityBuilding == null) {
                GalveNia.LOGGER.debug("GalveNia ResearchServer : pas de University dans la colonie de {}", player.getGameProfile().getName());
                return;
            }

            Object researchManager = colonyGetResearchManager.invoke(colony);
            Object localTree = getResearchTree.invoke(researchManager);
            Object globalTree = globalTreeInstance.invoke(null);
            // Unknown research ids are rejected before anything is passed to attemptBeginResearch.
            Object globalResearch = globalGetResearchById.invoke(globalTree, researchId);
            if (globalResearch == null) {
                GalveNia.LOGGER.debug("GalveNia ResearchServer : recherche inconnue {}", researchId);
                return;
            }

            // Les autres vérifications sont laissées à attemptBeginResearch.
            attemptBeginResearch.invoke(localTree, player, colony, universityBuilding, globalResearch);
            // Logged after the call returns. The call's return value is not inspected.
            GalveNia.LOGGER.debug("GalveNia ResearchServer : attemptBeginResearch({}) pour {}", researchId, player.getGameProfile().getName());

            // Synchro du Research Manager vers le client juste après.
            if (researchSyncMessageCtor != null && sendToPlayerMethod != null) {
                try {
                    // The sync goes only to the requesting player. A failure here is logged and
                    // does not affect the research start that already ran.
                    Object syncMsg = researchSyncMessageCtor.newInstance(colony, researchManager);
                    sendToPlayerMethod.invoke(syncMsg, player);
                } catch (Exception e) {
                    GalveNia.LOGGER.debug("GalveNia ResearchServer : sync auto post-lancement echouee — {}", e.getMessage());
                }
            }
        } catch (Exception e) {
            // Any exception from the reflective calls ends the request with a debug log only.
            GalveNia.LOGGER.debug("GalveNia ResearchServer : erreur tryStart — {}", e.getMessage());
        }
    }
}
