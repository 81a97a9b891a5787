// Stand-in de com.minecolonies.core.colony.buildings.moduleviews.CraftingModuleView (MineColonies 1.21.1) : les recettes apprises d'un artisan (champ recipes).
package com.minecolonies.core.colony.buildings.moduleviews;

import java.util.List;

import com.minecolonies.api.crafting.RecipeStorage;

public class CraftingModuleView {

    protected final List<RecipeStorage> recipes;

    public CraftingModuleView(List<RecipeStorage> recipes) {
        this.recipes = recipes;
    }
}
