// Stand-in de com.minecolonies.core.colony.buildings.moduleviews.BuildingResourcesModuleView (MineColonies 1.21.1) : ce qu'il faut au constructeur pour son ordre en cours.
package com.minecolonies.core.colony.buildings.moduleviews;

import java.util.Map;

import com.minecolonies.core.colony.buildings.utils.BuildingBuilderResource;

public class BuildingResourcesModuleView {

    private final int workOrderId;
    private final Map<String, BuildingBuilderResource> resources;

    /** workOrderId : 0 sans ordre ; resources : par identifiant d'item. */
    public BuildingResourcesModuleView(int workOrderId, Map<String, BuildingBuilderResource> resources) {
        this.workOrderId = workOrderId;
        this.resources = resources;
    }

    public int getWorkOrderId() { return workOrderId; }

    public Map<String, BuildingBuilderResource> getResources() { return resources; }
}
