// Stand-in de com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse (MineColonies 1.21.1) : l'entrepôt, dont les racks sont les containers.
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import net.minecraft.core.BlockPos;

public class BuildingWareHouse extends AbstractBuilding {

    public BuildingWareHouse(Colony colony, BlockPos position) {
        super(colony, position, "Warehouse");
    }
}
