// Stand-in de com.minecolonies.core.colony.workorders.WorkOrderBuilding (MineColonies 1.21.1) : un ordre de construction, vu du serveur comme du client (WorkOrderBuildingView).
package com.minecolonies.core.colony.workorders;

import net.minecraft.network.chat.Component;

public class WorkOrderBuilding {

    private final String name;
    private final int steps;
    private final int stepsCompleted;

    public WorkOrderBuilding(String name, int steps, int stepsCompleted) {
        this.name = name;
        this.steps = steps;
        this.stepsCompleted = stepsCompleted;
    }

    public Component getDisplayName() { return Component.literal(name); }

    public int getAmountOfSteps() { return steps; }

    public int getAmountOfStepsCompleted() { return stepsCompleted; }

    /** Part des étapes faites, de 0 à 1. */
    public double getProgress() { return steps > 0 ? (double) stepsCompleted / steps : 0.0; }
}
