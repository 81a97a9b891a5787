// Stand-in de com.minecolonies.core.colony.buildings.workerbuildings.BuildingUniversity (MineColonies 1.21.1) : l'université, où se lancent les recherches.
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import net.minecraft.core.BlockPos;

public class BuildingUniversity extends AbstractBuilding {

    public BuildingUniversity(Colony colony, BlockPos position) {
        super(colony, position, "University");
    }
}
