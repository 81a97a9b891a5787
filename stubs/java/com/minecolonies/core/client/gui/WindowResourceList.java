// Stand-in de com.minecolonies.core.client.gui.WindowResourceList (MineColonies 1.21.1) : la fenêtre BlockUI du parchemin de ressources d'un constructeur.
package com.minecolonies.core.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.minecolonies.core.colony.buildings.moduleviews.BuildingResourcesModuleView;
import com.minecolonies.core.colony.buildings.utils.BuildingBuilderResource;
import com.minecolonies.core.colony.buildings.views.AbstractBuildingBuilderView;

public class WindowResourceList {

    /** Le hut du constructeur dont c'est le parchemin. */
    private final AbstractBuildingBuilderView builder;
    /** Les ressources affichées, lues du hut à l'ouverture. */
    private final List<BuildingBuilderResource> resources;

    public WindowResourceList(AbstractBuildingBuilderView builder) {
        this.builder = builder;
        this.resources = new ArrayList<>(builder.getModuleViewByType(BuildingResourcesModuleView.class).getResources().values());
    }
}
