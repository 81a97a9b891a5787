// Stand-in de net.neoforged.neoforge.items.IItemHandler (NeoForge 21.1) : inventaire à cases.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {

    int getSlots();

    ItemStack getStackInSlot(int slot);
}
