// Stand-in de com.minecolonies.api.inventory.InventoryCitizen (MineColonies 1.21.1) : l'inventaire d'un citoyen, un emplacement par pile.
package com.minecolonies.api.inventory;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public class InventoryCitizen implements IItemHandler {

    private final List<ItemStack> stacks;

    /**
     * Slots are the given list itself; MineColonies builds this inventory from a citizen.
     */
    public InventoryCitizen(List<ItemStack> stacks) {
        this.stacks = stacks;
    }

    @Override public int getSlots() { return stacks.size(); }

    @Override public ItemStack getStackInSlot(int slot) { return stacks.get(slot); }
}
