// Stand-in d'une implémentation de mezz.jei.api.runtime.IJeiRuntime (JEI 19), donnée par le lanceur aux greffons :
// le filtre garde son texte, la liste est affichée, l'écran des recettes écrit les items demandés.
package mezz.jei.api.runtime;

import java.util.List;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeIngredientRole;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public class JeiRuntimeStandIn implements IJeiRuntime, IIngredientFilter, IRecipesGui {

    private record Focus<V>(RecipeIngredientRole getRole, V ingredient) implements IFocus<V> {
    }

    private String filterText = "";

    @Override public IIngredientFilter getIngredientFilter() { return this; }

    @Override public IIngredientListOverlay getIngredientListOverlay() { return () -> true; }

    @Override public IJeiHelpers getJeiHelpers() {
        IFocusFactory focusFactory = new IFocusFactory() {
            // The ingredient type is ignored here, while JEI uses it to wrap the ingredient as a
            // typed ingredient for the focus.
            @Override public <V> IFocus<V> createFocus(RecipeIngredientRole role, mezz.jei.api.ingredients.IIngredientType<V> type, V ingredient) {
                return new Focus<>(role, ingredient);
            }
        };
        return () -> focusFactory;
    }

    @Override public IRecipesGui getRecipesGui() { return this; }

    @Override public void setFilterText(String filterText) {
        this.filterText = filterText;
        System.out.println("[JEI] filter: " + filterText);
    }

    @Override public String getFilterText() { return filterText; }

    @Override public void show(List<IFocus<?>> focuses) {
        for (IFocus<?> focus : focuses) {
            Object ingredient = focus instanceof Focus<?> known ? known.ingredient() : null;
            String id = ingredient instanceof ItemStack stack ? String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())) : String.valueOf(ingredient);
            System.out.println("[JEI] recipes: " + id + " (" + focus.getRole() + ")");
        }
    }
}
