// Stand-in de com.minecolonies.api.colony.requestsystem.requestable.Stack (MineColonies 1.21.1) : demande d'une pile d'items.
package com.minecolonies.api.colony.requestsystem.requestable;

import net.minecraft.world.item.ItemStack;

public class Stack {

    private final ItemStack stack;

    public Stack(ItemStack stack) {
        this.stack = stack;
    }

    public ItemStack getStack() { return stack; }
}
