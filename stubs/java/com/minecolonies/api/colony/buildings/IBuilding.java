// Stand-in de com.minecolonies.api.colony.buildings.IBuilding (MineColonies 1.21.1) : un bâtiment de colonie (type seul).
package com.minecolonies.api.colony.buildings;

public interface IBuilding {
}
