// Stand-in de mezz.jei.api.runtime.IRecipesGui (JEI 19) : l'écran des recettes.
package mezz.jei.api.runtime;

import java.util.List;

import mezz.jei.api.recipe.IFocus;

public interface IRecipesGui {

    void show(List<IFocus<?>> focuses);
}
