// Stand-in de net.minecraft.world.item.crafting.Ingredient (Minecraft 1.21.1) : ingrédient fait d'une liste de piles.
package net.minecraft.world.item.crafting;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public final class Ingredient {

    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) {
        this.items = items;
    }

    public static Ingredient of(ItemStack... stacks) {
        return new Ingredient(Arrays.stream(stacks).filter(stack -> !stack.isEmpty()).map(ItemStack::copy).toArray(ItemStack[]::new));
    }

    public ItemStack[] getItems() {
        // A copy here; Minecraft returns its array.
        return items.clone();
    }
}
