// Stand-in de com.minecolonies.core.research.LocalResearch (MineColonies 1.21.1) : une recherche en cours dans une colonie.
package com.minecolonies.core.research;

import com.minecolonies.api.research.ILocalResearch;

import net.minecraft.resources.ResourceLocation;

public class LocalResearch implements ILocalResearch {

    private final ResourceLocation id;
    private final ResourceLocation branch;
    private final int depth;
    /**
     * The progress stays fixed at construction in this stub, while MineColonies' LocalResearch
     * updates it as the research advances.
     */
    private final int progress;

    public LocalResearch(ResourceLocation id, ResourceLocation branch, int depth, int progress) {
        this.id = id;
        this.branch = branch;
        this.depth = depth;
        this.progress = progress;
    }

    @Override public ResourceLocation getId() { return id; }

    @Override public ResourceLocation getBranch() { return branch; }

    @Override public int getDepth() { return depth; }

    @Override public int getProgress() { return progress; }
}
