/*
 * JEI plugin that stores the runtime JEI hands over once it is ready. It exposes static helpers to
 * set the ingredient filter text, to check whether the ingredient list overlay is shown, and to
 * open the recipe screen with an item as the output focus. Until the runtime arrives, each helper
 * does nothing or returns false.
 */
package com.galvenia;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public class GalveNiaJeiPlugin implements IModPlugin {

    /**
     * Stays null until JEI calls onRuntimeAvailable; every static helper checks it first.
     */
    private static IJeiRuntime jeiRuntime;

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("galvenia", "jei_plugin");
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        jeiRuntime = runtime;
    }

    /** Applique le filtre de recherche JEI. */
    public static void setFilter(String text) {
        if (jeiRuntime == null) return;
        jeiRuntime.getIngredientFilter().setFilterText(text);
    }

    /** Retourne true si l'overlay de liste JEI est actuellement visible. */
    public static boolean isJeiVisible() {
        if (jeiRuntime == null) return false;
        return jeiRuntime.getIngredientListOverlay().isListDisplayed();
    }

    /** Ouvre l'écran de recettes JEI pour l'item donné. */
    public static void showRecipes(ItemStack item) {
        if (jeiRuntime == null || item.isEmpty()) return;
        IFocusFactory focusFactory = jeiRuntime.getJeiHelpers().getFocusFactory();
        // The OUTPUT role asks JEI for recipes that produce the item, not recipes that use it.
        IFocus<ItemStack> focus = focusFactory.createFocus(RecipeIngredientRole.OUTPUT,
                VanillaTypes.ITEM_STACK, item);
        List<IFocus<?>> focuses = new ArrayList<>();
        focuses.add(focus);
        jeiRuntime.getRecipesGui().show(focuses);
    }

}
