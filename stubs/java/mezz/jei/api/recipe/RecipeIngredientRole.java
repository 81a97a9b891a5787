// Stand-in de mezz.jei.api.recipe.RecipeIngredientRole (JEI 19) : rôle d'un ingrédient dans une recette.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT,
    OUTPUT,
    CATALYST
}
