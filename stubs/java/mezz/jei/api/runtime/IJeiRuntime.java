// Stand-in de mezz.jei.api.runtime.IJeiRuntime (JEI 19) : accès à JEI en jeu.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;

public interface IJeiRuntime {

    IIngredientFilter getIngredientFilter();

    IIngredientListOverlay getIngredientListOverlay();

    IJeiHelpers getJeiHelpers();

    IRecipesGui getRecipesGui();
}
