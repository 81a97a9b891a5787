/*
 * Follows the crafter recipes through one session. The first colony read marks a missing item with
 * ? when no crafter recipe covers it, and it saves the recipes as JSON. A recipe added straight
 * into a building's client crafting module is noticed only after the recipes window is opened and
 * closed. The Recipe tab then lists and filters those recipes. savedRecipes waits for the mod's
 * galvenia threads before it reads the file.
 */
package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.minecolonies.api.crafting.RecipeStorage;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;
import com.minecolonies.core.colony.buildings.moduleviews.CraftingModuleView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tâche 7 : les recettes des artisans, gardées dans config/galvenia_recipes_sp_<monde>.json ; « ? » sur un manque
 * qu'aucun artisan ne fait ; relecture des artisans à la fermeture de la fenêtre des recettes ; onglet Recipe et recherche.
 */
class RecipeTabTest {

    @Test
    void crafterRecipesListedSavedAndRescanned(@TempDir Path gameDir) throws Exception {
        Game.boot(gameDir, "/recipe-world.json");
        Path file = gameDir.resolve("config/galvenia_recipes_sp_recipe_test.json");

        String frame = Game.run("login", "tick 201", "render");
        assertEquals("? ✘ 0 / 12 Glass Pane", HudFrame.row(frame, "Glass Pane"));
        assertEquals("✘ 0 / 4 Oak Slab", HudFrame.row(frame, "Oak Slab"));
        // Each recipe is saved twice, as a lower-case display name and as its registry key, which
        // is why Oak Slab has no ? mark.
        assertEquals(Set.of("oak stairs", "minecraft:oak_stairs", "oak slab", "minecraft:oak_slab"), savedRecipes(file));

        // La scierie apprend les vitres : rien avant la fermeture de la fenêtre des recettes, puis plus de « ? ».
        Colony colony = (Colony) ColonyManager.INSTANCE.getColonies().get(0);
        CraftingModuleView crafting = colony.getClientBuildingManager().getBuilding(new BlockPos(-20, 64, -10))
                .getModuleViewByType(CraftingModuleView.class);
        // The private recipes list is reached by reflection and changed in place, standing for the
        // building learning a new recipe.
        Field recipes = CraftingModuleView.class.getDeclaredField("recipes");
        recipes.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<RecipeStorage> learned = (List<RecipeStorage>) recipes.get(crafting);
        learned.add(new RecipeStorage(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("minecraft:glass_pane")))));
        // One tick is not enough: the ? stays until the crafters are read again.
        assertEquals("? ✘ 0 / 12 Glass Pane", HudFrame.row(Game.run("tick 1", "render"), "Glass Pane"));
        // Switching from the recipes screen to chat closes it, and closing it triggers the rescan.
        frame = Game.run("screen recipes", "screen chat", "tick 1", "render");
        assertEquals("✘ 0 / 12 Glass Pane", HudFrame.row(frame, "Glass Pane"));

        // Onglet Recipe : recettes triées, puis filtrées par la recherche tapée sur le HUD.
        frame = Game.run("click " + HudFrame.centre(frame, "►"), "tick 8", "render");
        // Recipes appear in alphabetical order, with only the first letter capitalised.
        assertTrue(Pattern.compile("\"/ type to search\".*\"Glass pane\".*\"Oak slab\".*\"Oak stairs\"", Pattern.DOTALL)
                .matcher(frame).find(), frame);
        // Typed text reaches the search field while the mouse is over the HUD, here on the Oak
        // slab row.
        frame = Game.run("mouse " + HudFrame.centre(frame, "Oak slab"), "type slab", "render");
        assertTrue(frame.contains("drawString \"Oak slab\""), frame);
        assertFalse(frame.contains("\"Oak stairs\"") || frame.contains("\"Glass pane\""), frame);
        // The rescan also wrote the new recipe to the file, in both forms.
        assertTrue(savedRecipes(file).containsAll(Set.of("glass pane", "minecraft:glass_pane")));
    }

    /** Les recettes du fichier, une fois finies les écritures en cours du mod. */
    private static Set<String> savedRecipes(Path file) throws Exception {
        // Each galvenia thread gets up to 2 s, so the file reflects writes that started before the
        // call.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("galvenia")) thread.join(2000);
        }
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(1, saved.get("version").getAsInt());
        Set<String> recipes = new HashSet<>();
        saved.getAsJsonArray("recipes").forEach(recipe -> recipes.add(recipe.getAsString()));
        return recipes;
    }
}
