// Stand-in des huts d'artisans de MineColonies 1.21.1 (BuildingSawmill, BuildingStonemason...) : un hut nommé, avec ses recettes.
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.moduleviews.CraftingModuleView;

import net.minecraft.core.BlockPos;

public class BuildingCrafter extends AbstractBuilding {

    public BuildingCrafter(Colony colony, BlockPos position, String displayName, CraftingModuleView crafting) {
        super(colony, position, displayName);
        moduleViews.put(CraftingModuleView.class, crafting);
    }
}
