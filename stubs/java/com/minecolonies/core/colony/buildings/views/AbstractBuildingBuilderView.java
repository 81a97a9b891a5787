// Stand-in de com.minecolonies.core.colony.buildings.views.AbstractBuildingBuilderView (MineColonies 1.21.1) : un hut de constructeur, vue client et bâtiment serveur.
package com.minecolonies.core.colony.buildings.views;

import java.util.ArrayList;
import java.util.List;

import com.minecolonies.core.colony.CitizenData;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.moduleviews.BuildingResourcesModuleView;
import com.minecolonies.core.colony.requestsystem.token.StandardToken;
import com.minecolonies.core.colony.workorders.WorkOrderBuilding;

import net.minecraft.core.BlockPos;

public abstract class AbstractBuildingBuilderView extends AbstractBuilding {

    private final int mainCitizenId;
    private final List<StandardToken> requests = new ArrayList<>();

    protected AbstractBuildingBuilderView(Colony colony, BlockPos position, String displayName, int mainCitizenId,
                                          BuildingResourcesModuleView resources) {
        super(colony, position, displayName);
        this.mainCitizenId = mainCitizenId;
        moduleViews.put(BuildingResourcesModuleView.class, resources);
    }

    public void addRequest(StandardToken token) { requests.add(token); }

    public int getMainCitizenId() { return mainCitizenId; }

    /** Nom du constructeur du hut, vide sans constructeur. */
    public String getWorkerName() {
        CitizenData worker = colony.getCitizen(mainCitizenId);
        return worker == null ? "" : worker.getName();
    }

    /** Jetons des requêtes du hut encore ouvertes. */
    public List<StandardToken> getOpenRequestsOfBuilding() {
        List<StandardToken> open = new ArrayList<>();
        for (StandardToken token : requests) {
            if (colony.getRequestManager().getRequestForToken(token).getState().isOpen()) open.add(token);
        }
        return open;
    }

    /** Côté serveur : l'ordre de construction en cours, null sans ordre. */
    public WorkOrderBuilding getCurrentWorkOrder() {
        return colony.getWorkOrder(getModuleViewByType(BuildingResourcesModuleView.class).getWorkOrderId());
    }

    /** Côté client : le même ordre de construction. */
    public WorkOrderBuilding getWorkOrder() { return getCurrentWorkOrder(); }
}
