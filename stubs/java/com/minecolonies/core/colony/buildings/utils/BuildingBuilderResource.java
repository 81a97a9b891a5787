// Stand-in de com.minecolonies.core.colony.buildings.utils.BuildingBuilderResource (MineColonies 1.21.1) : une ressource d'un ordre de construction et où elle se trouve.
package com.minecolonies.core.colony.buildings.utils;

import net.minecraft.world.item.ItemStack;

public class BuildingBuilderResource {

    private final ItemStack itemStack;
    private final int amount;
    private final int availableStock;
    private final int playerAmount;
    private final int amountInDelivery;

    /** amount : quantité demandée ; availableStock : dans la colonie ; playerAmount : sur le joueur ; amountInDelivery : en livraison. */
    public BuildingBuilderResource(ItemStack itemStack, int amount, int availableStock, int playerAmount, int amountInDelivery) {
        this.itemStack = itemStack;
        this.amount = amount;
        this.availableStock = availableStock;
        this.playerAmount = playerAmount;
        this.amountInDelivery = amountInDelivery;
    }

    public String getName() { return itemStack.getHoverName().getString(); }

    public ItemStack getItemStack() { return itemStack; }

    public int getAmount() { return amount; }

    public int getAvailableStock() { return availableStock; }

    public int getPlayerAmount() { return playerAmount; }

    public int getAmountInDelivery() { return amountInDelivery; }
}
