// Stand-in de com.minecolonies.core.research.ResearchManager (MineColonies 1.21.1) : les recherches d'une colonie.
package com.minecolonies.core.research;

import com.minecolonies.api.research.IResearchManager;

public class ResearchManager implements IResearchManager {

    private final LocalResearchTree tree = new LocalResearchTree();

    @Override public LocalResearchTree getResearchTree() { return tree; }
}
