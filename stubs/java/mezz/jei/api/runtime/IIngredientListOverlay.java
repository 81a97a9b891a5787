// Stand-in de mezz.jei.api.runtime.IIngredientListOverlay (JEI 19) : la liste d'ingrédients à droite de l'écran.
package mezz.jei.api.runtime;

public interface IIngredientListOverlay {

    boolean isListDisplayed();
}
