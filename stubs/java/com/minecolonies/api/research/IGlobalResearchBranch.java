// Stand-in de com.minecolonies.api.research.IGlobalResearchBranch (MineColonies 1.21.1) : une branche de l'arbre des recherches.
package com.minecolonies.api.research;

import net.minecraft.network.chat.contents.TranslatableContents;

public interface IGlobalResearchBranch {

    TranslatableContents getName();

    /** Avancement qu'il faut pour finir une recherche de cette profondeur. */
    int getBaseTime(int depth);

    /** Durée, en heures, d'une recherche de cette profondeur. */
    double getHoursTime(int depth);
}
