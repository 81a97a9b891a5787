// Stand-in de com.minecolonies.api.colony.IColonyManager (MineColonies 1.21.1) : accès aux colonies, côté client et serveur.
package com.minecolonies.api.colony;

import java.util.List;

import com.minecolonies.core.colony.ColonyManager;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface IColonyManager {

    static IColonyManager getInstance() {
        return ColonyManager.INSTANCE;
    }

    /** Client : la colonie dont la zone contient la position, dans la dimension du monde. */
    IColony getClosestColonyView(Level level, BlockPos pos);

    IColony getColonyView(int id, ResourceKey<Level> dimension);

    /** Serveur : toutes les colonies. */
    List<IColony> getColonies();

    /** Serveur : la colonie dont le joueur est propriétaire dans ce monde. */
    IColony getIColonyByOwner(Level level, Player owner);

    IColony getClosestColony(Level level, BlockPos pos);
}
