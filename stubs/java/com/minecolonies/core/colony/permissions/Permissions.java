// Stand-in de com.minecolonies.core.colony.permissions.Permissions (MineColonies 1.21.1) : rangs des joueurs et actions permises à chaque rang.
package com.minecolonies.core.colony.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.api.colony.permissions.Rank;

import net.minecraft.world.entity.player.Player;

public class Permissions {

    private final Map<UUID, Rank> players;
    private final Map<Rank, Set<Action>> rankActions;

    public Permissions(Map<UUID, Rank> players, Map<Rank, Set<Action>> rankActions) {
        this.players = players;
        this.rankActions = rankActions;
    }

    /** Un joueur inconnu de la colonie est NEUTRAL. */
    public Rank getRank(UUID player) {
        return players.getOrDefault(player, Rank.NEUTRAL);
    }

    public boolean hasPermission(Player player, Action action) {
        return rankActions.getOrDefault(getRank(player.getUUID()), Set.of()).contains(action);
    }
}
