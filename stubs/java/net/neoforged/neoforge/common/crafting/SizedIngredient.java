// Stand-in de net.neoforged.neoforge.common.crafting.SizedIngredient (NeoForge 21.1) : ingrédient avec quantité.
package net.neoforged.neoforge.common.crafting;

import net.minecraft.world.item.crafting.Ingredient;

/**
 * Lacks NeoForge's codecs and test method.
 */
public record SizedIngredient(Ingredient ingredient, int count) {

    public SizedIngredient {
        if (count <= 0) throw new IllegalArgumentException("Size must be positive");
    }
}
