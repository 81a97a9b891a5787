// Stand-in de com.minecolonies.core.colony.buildings.workerbuildings.BuildingBuilder (MineColonies 1.21.1) : le hut du constructeur (et sa vue BuildingBuilder.View).
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.buildings.moduleviews.BuildingResourcesModuleView;
import com.minecolonies.core.colony.buildings.views.AbstractBuildingBuilderView;

import net.minecraft.core.BlockPos;

public class BuildingBuilder extends AbstractBuildingBuilderView {

    public BuildingBuilder(Colony colony, BlockPos position, int mainCitizenId, BuildingResourcesModuleView resources) {
        super(colony, position, "Builder's Hut", mainCitizenId, resources);
    }
}
