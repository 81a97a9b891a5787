// Stand-in de com.minecolonies.api.research.ILocalResearch (MineColonies 1.21.1) : une recherche en cours dans une colonie.
package com.minecolonies.api.research;

import net.minecraft.resources.ResourceLocation;

public interface ILocalResearch {

    ResourceLocation getId();

    ResourceLocation getBranch();

    int getDepth();

    /** Avancement, dans l'unité de IGlobalResearchBranch.getBaseTime. */
    int getProgress();
}
