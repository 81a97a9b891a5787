// Stand-in de com.minecolonies.core.tileentities.TileEntityRack (MineColonies 1.21.1) : un rack posé dans le monde, un emplacement par pile.
package com.minecolonies.core.tileentities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;

public class TileEntityRack extends BlockEntity implements IItemHandler {

    private final List<ItemStack> stacks;

    public TileEntityRack(BlockPos pos, List<ItemStack> stacks) {
        super(pos);
        this.stacks = stacks;
    }

    /** L'inventaire du rack : le rack lui-même. */
    public IItemHandler getInventory() { return this; }

    @Override public int getSlots() { return stacks.size(); }

    @Override public ItemStack getStackInSlot(int slot) { return stacks.get(slot); }
}
