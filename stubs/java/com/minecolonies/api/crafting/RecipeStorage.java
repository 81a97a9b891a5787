// Stand-in de com.minecolonies.api.crafting.RecipeStorage (MineColonies 1.21.1) : une recette apprise par un artisan.
package com.minecolonies.api.crafting;

import net.minecraft.world.item.ItemStack;

public class RecipeStorage {

    private final ItemStack primaryOutput;

    public RecipeStorage(ItemStack primaryOutput) {
        this.primaryOutput = primaryOutput;
    }

    public ItemStack getPrimaryOutput() { return primaryOutput; }
}
