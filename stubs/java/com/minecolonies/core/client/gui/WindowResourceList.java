// Stand-in de com.minecolonies.core.client.gui.WindowResourceList (MineColonies 1.21.1) : la fenêtre BlockUI du parchemin de ressources d'un constructeur.
package com.minecolonies.core.client.gui;

import java.util.Collection;

import com.minecolonies.core.colony.buildings.moduleviews.BuildingResourcesModuleView;
import com.minecolonies.core.colony.buildings.utils.BuildingBuilderResource;
import com.minecolonies.core.colony.buildings.views.AbstractBuildingBuilderView;

public class WindowResourceList {

    /** Le hut du constructeur dont c'est le parchemin. */
    private final AbstractBuildingBuilderView builder;
    /** Les ressources affichées, celles du hut, suivies tant que la fenêtre est ouverte (comme son onUpdate). */
    private final Collection<BuildingBuilderResource> resources;

    public WindowResourceList(AbstractBuildingBuilderView builder) {
        this.builder = builder;
        this.resources = builder.getModuleViewByType(BuildingResourcesModuleView.class).getResources().values();
    }
}
