// Stand-in de com.minecolonies.core.research.LocalResearchTree (MineColonies 1.21.1) : recherches en cours et terminées d'une colonie.
package com.minecolonies.core.research;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.research.IGlobalResearch;
import com.minecolonies.api.research.ILocalResearch;
import com.minecolonies.api.research.ILocalResearchTree;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class LocalResearchTree implements ILocalResearchTree {

    private final Map<ResourceLocation, ILocalResearch> inProgress = new LinkedHashMap<>();
    private final Set<ResourceLocation> completed = new HashSet<>();

    public void addInProgress(ILocalResearch research) { inProgress.put(research.getId(), research); }

    public void addCompleted(ResourceLocation id) { completed.add(id); }

    @Override public List<ILocalResearch> getResearchInProgress() { return new ArrayList<>(inProgress.values()); }

    @Override public boolean hasCompletedResearch(ResourceLocation id) { return completed.contains(id); }

    @Override public void attemptBeginResearch(Player player, IColony colony, IBuilding university, IGlobalResearch research) {
        ResourceLocation id = research.getId();
        // Here only a duplicate or an unfinished parent stops the start, and the player, colony
        // and university are ignored; MineColonies also checks the research's requirements and
        // item costs.
        if (inProgress.containsKey(id) || completed.contains(id)) return;
        if (research.getParent() != null && !completed.contains(research.getParent())) return;
        addInProgress(new LocalResearch(id, research.getBranch(), research.getDepth(), 0));
    }
}
