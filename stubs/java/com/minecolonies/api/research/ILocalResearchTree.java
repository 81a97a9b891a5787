// Stand-in de com.minecolonies.api.research.ILocalResearchTree (MineColonies 1.21.1) : recherches en cours et terminées d'une colonie.
package com.minecolonies.api.research;

import java.util.List;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public interface ILocalResearchTree {

    List<ILocalResearch> getResearchInProgress();

    boolean hasCompletedResearch(ResourceLocation id);

    /** Lance la recherche si elle n'est ni en cours ni terminée et que sa parente est terminée (ou qu'elle est racine). */
    void attemptBeginResearch(Player player, IColony colony, IBuilding university, IGlobalResearch research);
}
