// Stand-in de com.minecolonies.core.colony.buildings.AbstractBuilding (MineColonies 1.21.1) : un bâtiment, qui sert aussi de vue client (AbstractBuildingView).
package com.minecolonies.core.colony.buildings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.core.colony.Colony;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public abstract class AbstractBuilding implements IBuilding {

    protected final Colony colony;
    private final BlockPos position;
    private final String displayName;
    private final List<BlockPos> containers = new ArrayList<>();
    /** Vues de modules, par type. */
    protected final Map<Class<?>, Object> moduleViews = new LinkedHashMap<>();

    protected AbstractBuilding(Colony colony, BlockPos position, String displayName) {
        this.colony = colony;
        this.position = position;
        this.displayName = displayName;
    }

    public int getColonyId() { return colony.getID(); }

    public BlockPos getPosition() { return position; }

    public Component getBuildingDisplayName() { return Component.literal(displayName); }

    /** Positions des racks du bâtiment. */
    public List<BlockPos> getContainers() { return containers; }

    public <T> T getModuleViewByType(Class<T> type) { return type.cast(moduleViews.get(type)); }
}
