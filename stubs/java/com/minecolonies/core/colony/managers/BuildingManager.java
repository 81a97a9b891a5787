// Stand-in de com.minecolonies.core.colony.managers.BuildingManager (MineColonies 1.21.1) : les bâtiments d'une colonie par position (vues client et bâtiments serveur).
package com.minecolonies.core.colony.managers;

import java.util.LinkedHashMap;
import java.util.Map;

import com.minecolonies.core.colony.buildings.AbstractBuilding;

import net.minecraft.core.BlockPos;

public class BuildingManager {

    private final Map<BlockPos, AbstractBuilding> buildings = new LinkedHashMap<>();

    public Map<BlockPos, AbstractBuilding> getBuildings() { return buildings; }

    public AbstractBuilding getBuilding(BlockPos pos) { return buildings.get(pos); }
}
