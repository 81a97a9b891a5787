// Stand-in de com.minecolonies.api.research.IResearchManager (MineColonies 1.21.1) : les recherches d'une colonie.
package com.minecolonies.api.research;

public interface IResearchManager {

    ILocalResearchTree getResearchTree();
}
