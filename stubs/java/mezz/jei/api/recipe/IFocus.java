// Stand-in de mezz.jei.api.recipe.IFocus (JEI 19) : ingrédient recherché, avec son rôle.
package mezz.jei.api.recipe;

public interface IFocus<V> {

    RecipeIngredientRole getRole();
}
