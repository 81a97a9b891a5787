// Stand-in de com.minecolonies.api.colony.requestsystem.requestable.crafting.PublicCrafting (MineColonies 1.21.1) : demande de fabrication à un artisan.
package com.minecolonies.api.colony.requestsystem.requestable.crafting;

import net.minecraft.world.item.ItemStack;

public class PublicCrafting {

    private final ItemStack stack;

    public PublicCrafting(ItemStack stack) {
        this.stack = stack;
    }

    public ItemStack getStack() { return stack; }
}
