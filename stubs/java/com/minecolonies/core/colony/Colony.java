// Stand-in de com.minecolonies.core.colony.Colony (MineColonies 1.21.1) : une colonie, qui sert aussi de vue client (ColonyView).
package com.minecolonies.core.colony;

import java.util.HashMap;
import java.util.Map;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.colony.managers.BuildingManager;
import com.minecolonies.core.colony.managers.CitizenManager;
import com.minecolonies.core.colony.permissions.Permissions;
import com.minecolonies.core.colony.requestsystem.management.manager.StandardRequestManager;
import com.minecolonies.core.colony.workorders.WorkOrderBuilding;
import com.minecolonies.core.research.ResearchManager;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class Colony implements IColony {

    private final int id;
    private final ResourceKey<Level> dimension;
    private final BlockPos center;
    private final int radius;
    private final Permissions permissions;
    private final BuildingManager buildingManager = new BuildingManager();
    private final CitizenManager citizenManager = new CitizenManager();
    private final StandardRequestManager requestManager = new StandardRequestManager();
    private final ResearchManager researchManager = new ResearchManager();
    /** Ordres de construction par id. */
    private final Map<Integer, WorkOrderBuilding> workOrders = new HashMap<>();

    public Colony(int id, ResourceKey<Level> dimension, BlockPos center, int radius, Permissions permissions) {
        this.id = id;
        this.dimension = dimension;
        this.center = center;
        this.radius = radius;
        this.permissions = permissions;
    }

    public int getID() { return id; }

    public ResourceKey<Level> getDimension() { return dimension; }

    public Permissions getPermissions() { return permissions; }

    public BuildingManager getServerBuildingManager() { return buildingManager; }

    /** Les bâtiments servent aussi de vues client. */
    public BuildingManager getClientBuildingManager() { return buildingManager; }

    public CitizenManager getServerCitizenManager() { return citizenManager; }

    /** Vue client d'un citoyen. */
    public CitizenData getCitizen(int citizenId) { return citizenManager.getCitizen(citizenId); }

    public StandardRequestManager getRequestManager() { return requestManager; }

    @Override public ResearchManager getResearchManager() { return researchManager; }

    public void addWorkOrder(int workOrderId, WorkOrderBuilding workOrder) { workOrders.put(workOrderId, workOrder); }

    public WorkOrderBuilding getWorkOrder(int workOrderId) { return workOrders.get(workOrderId); }

    /** Zone de la colonie : le carré horizontal centre ± radius, dans sa dimension. */
    public boolean isCoordInColony(Level level, BlockPos pos) {
        // Y is never checked and radius counts blocks, so zones need not follow chunk borders;
        // MineColonies instead tests whether the chunk at pos is claimed by this colony.
        return level.dimension() == dimension
                && Math.abs(pos.getX() - center.getX()) <= radius && Math.abs(pos.getZ() - center.getZ()) <= radius;
    }

    public long distanceSquared(BlockPos pos) {
        long dx = pos.getX() - center.getX();
        long dz = pos.getZ() - center.getZ();
        return dx * dx + dz * dz;
    }
}
