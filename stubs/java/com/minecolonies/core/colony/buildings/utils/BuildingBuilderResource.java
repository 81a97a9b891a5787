// Stand-in de com.minecolonies.core.colony.buildings.utils.BuildingBuilderResource (MineColonies 1.21.1) : une ressource d'un ordre de construction et où elle se trouve.
package com.minecolonies.core.colony.buildings.utils;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class BuildingBuilderResource {

    private final ItemStack itemStack;
    private final int amount;
    private final int availableStock;
    private final int amountInDelivery;

    /** amount : quantité demandée ; availableStock : dans la colonie ; amountInDelivery : en livraison. */
    public BuildingBuilderResource(ItemStack itemStack, int amount, int availableStock, int amountInDelivery) {
        this.itemStack = itemStack;
        this.amount = amount;
        this.availableStock = availableStock;
        this.amountInDelivery = amountInDelivery;
    }

    public String getName() { return itemStack.getHoverName().getString(); }

    public ItemStack getItemStack() { return itemStack; }

    public int getAmount() { return amount; }

    public int getAvailableStock() { return availableStock; }

    /** Ce que le joueur local porte de cet item, compté dans son inventaire à chaque demande. */
    public int getPlayerAmount() {
        Inventory inventory = Minecraft.getInstance().player.getInventory();
        int count = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && stack.getItem() == itemStack.getItem()) count += stack.getCount();
        }
        return count;
    }

    public int getAmountInDelivery() { return amountInDelivery; }
}
