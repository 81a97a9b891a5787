// Stand-in de com.minecolonies.api.research.IGlobalResearchTree (MineColonies 1.21.1) : l'arbre des recherches, commun à toutes les colonies.
package com.minecolonies.api.research;

import java.util.List;

import com.minecolonies.core.research.GlobalResearchTree;

import net.minecraft.resources.ResourceLocation;

public interface IGlobalResearchTree {

    static IGlobalResearchTree getInstance() {
        return GlobalResearchTree.INSTANCE;
    }

    IGlobalResearch getResearch(ResourceLocation id);

    List<ResourceLocation> getBranches();

    IGlobalResearchBranch getBranchData(ResourceLocation branch);

    /** Les recherches racines de la branche. */
    List<ResourceLocation> getPrimaryResearch(ResourceLocation branch);
}
