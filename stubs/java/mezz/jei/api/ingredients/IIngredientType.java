// Stand-in de mezz.jei.api.ingredients.IIngredientType (JEI 19) : un type d'ingrédient.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {

    Class<? extends T> getIngredientClass();
}
