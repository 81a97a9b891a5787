/*
 * Checks two client-side warehouse rules in GalveNiaWarehouse: namesMatch, which pairs item names
 * regardless of case and of singular or plural form, and applyResults, which files a stock answer
 * into the shared static state of GalveNiaData and lastWarehouseStock. The second test seeds
 * builderName, entries and builders itself, then calls applyResults twice, so its later assertions
 * depend on the rows left by the first call.
 */
package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Règles de l'entrepôt côté client : rapprochement des noms, application d'une réponse de stock. */
class WarehouseRulesTest {

    @Test
    void namesMatchPluralsBothWaysIgnoringCase() {
        assertTrue(GalveNiaWarehouse.namesMatch("Oak Planks", "oak planks"));
        assertTrue(GalveNiaWarehouse.namesMatch("Oak Planks", "OAK PLANK"));
        assertTrue(GalveNiaWarehouse.namesMatch("Oak Plank", "oak planks"));
        assertTrue(GalveNiaWarehouse.namesMatch("Torches", "torch"));
        assertTrue(GalveNiaWarehouse.namesMatch("TORCH", "Torches"));
        // Only a plural ending bridges two names: a longer name that merely starts with the other,
        // as Stone Bricks with Stone, must not match.
        assertFalse(GalveNiaWarehouse.namesMatch("Stone", "Stone Bricks"));
        assertFalse(GalveNiaWarehouse.namesMatch("Oak Slab", "Oak Stairs"));
    }

    @Test
    void applyResultsKeepsToTheActiveBuilderAndSparesManualRows() {
        // An answer counts as the active builder's when its builder name equals this one; the
        // snapshot added below carries the same name.
        GalveNiaData.builderName = "Bob Builder";
        GalveNiaData.ResourceEntry planks = new GalveNiaData.ResourceEntry("Oak Planks", 64);
        GalveNiaData.ResourceEntry cobblestone = new GalveNiaData.ResourceEntry("Cobblestone", 32);
        cobblestone.status = GalveNiaData.Status.MANUAL;
        GalveNiaData.ResourceEntry torch = new GalveNiaData.ResourceEntry("Torch", 6);
        torch.inStorage = 2;
        GalveNiaData.entries.addAll(List.of(planks, cobblestone, torch));
        GalveNiaData.BuilderSnapshot snapshot = new GalveNiaData.BuilderSnapshot("Bob Builder", "Tavern");
        GalveNiaData.builders.add(snapshot);

        // Réponse d'un autre bâtisseur : le stock global suit, les lignes affichées non.
        GalveNiaWarehouse.applyResults(Map.of("oak planks", 40), Map.of(), Map.of(), 0.9f,
                "Alice Mason", List.of("oak planks"));
        assertEquals(40, GalveNiaWarehouse.lastWarehouseStock.get("oak planks"));
        assertEquals(0, planks.inStorage);
        assertEquals(GalveNiaData.Status.MISSING, planks.status);
        // The 0.9 progress sent with Alice's answer is not taken, so buildProgress must still read
        // -1.
        assertEquals(-1f, GalveNiaData.buildProgress);

        // Réponse du bâtisseur actif : lignes couvertes mises à jour, sauf MANUAL ; la torche n'est pas couverte.
        GalveNiaWarehouse.applyResults(Map.of("oak planks", 50, "cobblestone", 30, "torch", 9),
                Map.of("oak planks", 16), Map.of("oak planks", 14, "cobblestone", 5), 0.4f,
                "Bob Builder", List.of("oak planks", "cobblestone"));
        assertEquals(50, planks.inStorage);
        assertEquals(16, planks.inTransit);
        assertEquals(14, planks.inBuilderInventory);
        // With 50 stored against 64 needed, the row still expects COMPLETE, alongside the 16 in
        // transit and 14 held by the builder.
        assertEquals(GalveNiaData.Status.COMPLETE, planks.status);
        // Cobblestone is covered and has 30 in the answer, yet its MANUAL row keeps 0 stored and 0
        // in the builder's inventory.
        assertEquals(0, cobblestone.inStorage);
        assertEquals(0, cobblestone.inBuilderInventory);
        assertEquals(GalveNiaData.Status.MANUAL, cobblestone.status);
        // The answer's 9 torches are ignored: the row keeps its 2 of 6 and reads PARTIAL.
        assertEquals(2, torch.inStorage);
        assertEquals(GalveNiaData.Status.PARTIAL, torch.status);
        assertEquals(0.4f, GalveNiaData.buildProgress);
        // The active builder's snapshot now holds the displayed rows, in the same order.
        assertEquals(List.of(planks, cobblestone, torch), snapshot.entries);
    }
}
