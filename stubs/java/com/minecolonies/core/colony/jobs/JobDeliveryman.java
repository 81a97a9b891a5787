// Stand-in de com.minecolonies.core.colony.jobs.JobDeliveryman (MineColonies 1.21.1) : le métier de livreur (reconnu à son nom de classe).
package com.minecolonies.core.colony.jobs;

/**
 * Empty in this stub, unlike the real JobDeliveryman, which holds the courier's job state.
 */
public class JobDeliveryman {
}
