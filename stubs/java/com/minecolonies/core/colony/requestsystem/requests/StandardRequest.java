// Stand-in des requêtes de com.minecolonies.core.colony.requestsystem.requests.StandardRequests (MineColonies 1.21.1) : une requête d'un bâtiment et son état.
package com.minecolonies.core.colony.requestsystem.requests;

import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.core.colony.requestsystem.token.StandardToken;
import com.minecolonies.core.colony.workorders.WorkOrderBuilding;

import net.minecraft.core.BlockPos;

public class StandardRequest {

    private final StandardToken id;
    private final Object request;
    private final RequestState state;
    private final BlockPos claimant;
    private final WorkOrderBuilding workOrder;

    /**
     * request : Delivery, Stack ou PublicCrafting ; claimant : position du bâtiment qui fabrique (null sinon) ;
     * workOrder : l'ordre de construction pour lequel la requête est faite.
     */
    public StandardRequest(StandardToken id, Object request, RequestState state, BlockPos claimant, WorkOrderBuilding workOrder) {
        this.id = id;
        this.request = request;
        this.state = state;
        this.claimant = claimant;
        this.workOrder = workOrder;
    }

    public StandardToken getId() { return id; }

    public Object getRequest() { return request; }

    public RequestState getState() { return state; }

    public BlockPos getClaimant() { return claimant; }

    public WorkOrderBuilding getWorkOrder() { return workOrder; }
}
