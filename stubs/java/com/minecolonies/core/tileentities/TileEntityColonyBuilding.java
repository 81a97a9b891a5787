// Stand-in de com.minecolonies.core.tileentities.TileEntityColonyBuilding (MineColonies 1.21.1) : le bloc d'un hut ; comme dans MineColonies c'est un rack,
// et son inventaire se lit par la capacité ItemHandler du bloc.
package com.minecolonies.core.tileentities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public class TileEntityColonyBuilding extends TileEntityRack {

    public TileEntityColonyBuilding(BlockPos pos, List<ItemStack> stacks) {
        super(pos, stacks);
    }
}
