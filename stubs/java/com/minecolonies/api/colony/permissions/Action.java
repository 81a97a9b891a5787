// Stand-in de com.minecolonies.api.colony.permissions.Action (MineColonies 1.21.1) : actions soumises à permission.
package com.minecolonies.api.colony.permissions;

public enum Action {
    ACCESS_HUTS,
    MANAGE_HUTS
}
