// Stand-in de com.minecolonies.core.colony.jobs.JobBuilder (MineColonies 1.21.1) : le métier de constructeur (reconnu à son nom de classe).
package com.minecolonies.core.colony.jobs;

/**
 * Empty in this stub, unlike the real JobBuilder, which holds the builder's job state.
 */
public class JobBuilder {
}
