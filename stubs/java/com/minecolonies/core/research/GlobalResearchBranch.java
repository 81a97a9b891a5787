// Stand-in de com.minecolonies.core.research.GlobalResearchBranch (MineColonies 1.21.1) : une branche ; la durée double à chaque profondeur.
package com.minecolonies.core.research;

import com.minecolonies.api.research.IGlobalResearchBranch;

import net.minecraft.network.chat.contents.TranslatableContents;

public class GlobalResearchBranch implements IGlobalResearchBranch {

    /** Unité d'avancement : la minute de recherche. */
    private static final double PROGRESS_PER_HOUR = 60.0;

    private final String name;
    private final int baseTime;

    /** baseTime : minutes de recherche à la profondeur 1. */
    public GlobalResearchBranch(String name, int baseTime) {
        this.name = name;
        this.baseTime = baseTime;
    }

    @Override public TranslatableContents getName() { return new TranslatableContents(name, null, new Object[0]); }

    @Override public int getBaseTime(int depth) { return baseTime << (depth - 1); }

    @Override public double getHoursTime(int depth) { return getBaseTime(depth) / PROGRESS_PER_HOUR; }
}
