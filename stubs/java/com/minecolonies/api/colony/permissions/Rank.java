// Stand-in de com.minecolonies.api.colony.permissions.Rank (MineColonies 1.21.1) : rang d'un joueur dans une colonie.
package com.minecolonies.api.colony.permissions;

public enum Rank {
    OWNER,
    OFFICER,
    FRIEND,
    NEUTRAL,
    HOSTILE
}
