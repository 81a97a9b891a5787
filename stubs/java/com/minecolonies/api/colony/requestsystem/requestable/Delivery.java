// Stand-in de com.minecolonies.api.colony.requestsystem.requestable.Delivery (MineColonies 1.21.1) : livraison d'une pile vers un bâtiment.
package com.minecolonies.api.colony.requestsystem.requestable;

import net.minecraft.world.item.ItemStack;

public class Delivery {

    private final ItemStack stack;

    public Delivery(ItemStack stack) {
        this.stack = stack;
    }

    public ItemStack getStack() { return stack; }
}
