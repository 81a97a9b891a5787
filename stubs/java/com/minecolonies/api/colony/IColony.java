// Stand-in de com.minecolonies.api.colony.IColony (MineColonies 1.21.1) : une colonie.
package com.minecolonies.api.colony;

import com.minecolonies.api.research.IResearchManager;

public interface IColony {

    IResearchManager getResearchManager();
}
