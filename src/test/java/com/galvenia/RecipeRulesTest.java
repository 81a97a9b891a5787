/*
 * Checks the colony recipe rules in two steps. Before login, the colony filter lets any resource
 * through. Login then migrates the legacy galvenia_crafters.json to the per-world recipes file and
 * fills the in-memory recipe set. After that, an entry counts as craftable by display name, by
 * registry key, or by word prefix for a domum_ornamentum item.
 */
package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Recettes de la colonie : migration de l'ancien fichier au login, puis ce qui compte comme craftable. */
class RecipeRulesTest {

    /**
     * Builds a resource entry with a display name and an ItemStack of the given registry id, so
     * tests can vary the name and the item separately.
     */
    private static GalveNiaData.ResourceEntry entry(String name, String item) {
        GalveNiaData.ResourceEntry entry = new GalveNiaData.ResourceEntry(name, 8);
        entry.item = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(item)));
        return entry;
    }

    @Test
    void legacyRecipesAreMigratedThenDecideWhatIsCraftable(@TempDir Path gameDir) throws Exception {
        Path config = Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(config.resolve("galvenia_crafters.json"),
                "{\"version\": 1, \"recipes\": [\"terracotta floor\", \"domum_ornamentum:stonebrick\", \"chiseled oak pillar\"]}");
        Game.boot(gameDir, "/recipe-rules-world.json");

        // Avant tout scan des crafteurs, rien n'est filtré.
        GalveNiaData.ResourceEntry glassPane = entry("Glass Pane", "minecraft:glass_pane");
        assertTrue(GalveNiaData.isCraftableByColony(glassPane));

        // Le login lit l'ancien fichier (galvenia_recipes_sp_recipe_rules.json absent) et l'écrit sous le nouveau nom.
        Game.run("login");
        // Waits up to 5 s for each thread whose name starts with galvenia, so the migrated file is
        // read only after the background write; a thread that has already finished returns at
        // once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("galvenia")) thread.join(5000);
        }
        JsonObject written = JsonParser.parseString(
                Files.readString(config.resolve("galvenia_recipes_sp_recipe_rules.json"))).getAsJsonObject();
        assertEquals(1, written.get("version").getAsInt());
        Set<String> recipes = new HashSet<>();
        written.getAsJsonArray("recipes").forEach(recipe -> recipes.add(recipe.getAsString()));
        Set<String> legacy = Set.of("terracotta floor", "domum_ornamentum:stonebrick", "chiseled oak pillar");
        assertEquals(legacy, recipes);
        assertEquals(legacy, GalveNiaData.craftableByColony);

        // Nom d'affichage, clé de registre, préfixe de mots d'un bloc domum_ornamentum.
        assertTrue(GalveNiaData.isCraftableByColony(new GalveNiaData.ResourceEntry("Terracotta Floor", 4)));
        assertTrue(GalveNiaData.isCraftableByColony(entry("Fancy Stone", "domum_ornamentum:stonebrick")));
        assertTrue(GalveNiaData.isCraftableByColony(entry("Chiseled Oak Beam", "domum_ornamentum:beam")));
        // The expected set holds the leading words of the multi-word recipes: terracotta floor
        // gives terracotta, chiseled oak pillar gives chiseled and chiseled oak, and the registry
        // key adds nothing.
        assertEquals(Set.of("terracotta", "chiseled", "chiseled oak"), GalveNiaData.doMaterials);
        // A matching prefix alone is not enough: the same name on a minecraft item is rejected.
        assertFalse(GalveNiaData.isCraftableByColony(entry("Chiseled Oak Beam", "minecraft:oak_log")));
        assertFalse(GalveNiaData.isCraftableByColony(entry("Spruce Beam", "domum_ornamentum:beam")));
        // The glass pane entry that passed before login is now rejected, since it matches no
        // recipe.
        assertFalse(GalveNiaData.isCraftableByColony(glassPane));
    }
}
