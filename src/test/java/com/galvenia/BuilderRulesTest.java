/*
 * Drives GalveNiaData's static fields directly. Each test sets builders, entries and the
 * current-builder fields, calls one of its methods, then reads the static fields back. That state
 * outlives a test, so the lists a test depends on are cleared before it fills them.
 */
package com.galvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.galvenia.GalveNiaData.BuilderSnapshot;
import com.galvenia.GalveNiaData.ResourceEntry;
import com.galvenia.GalveNiaData.Status;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Règles sous l'onglet Builder : statuts recalculés sauf MANUAL, bascule de constructeur en boucle,
 * citoyen d'un constructeur gardé d'une bascule à l'autre.
 */
class BuilderRulesTest {

    @BeforeEach
    void noBuilders() {
        // Builder snapshots left by an earlier test would shift every index the switch tests
        // expect.
        GalveNiaData.builders.clear();
    }

    @Test
    void refreshStatusesLeavesManualAlone() {
        ResourceEntry manual = new ResourceEntry("Torch", 6);
        manual.status = Status.MANUAL;
        ResourceEntry planks = new ResourceEntry("Oak Planks", 64);
        planks.inStorage = 24;
        planks.inInventory = 10;
        ResourceEntry cobblestone = new ResourceEntry("Cobblestone", 32);
        cobblestone.inStorage = 20;
        cobblestone.inBuilderInventory = 12;
        ResourceEntry glass = new ResourceEntry("Glass Pane", 12);
        glass.status = Status.COMPLETE;
        GalveNiaData.entries.clear();
        GalveNiaData.entries.addAll(List.of(manual, planks, cobblestone, glass));

        // The expected statuses follow from the counts. Planks have 24 + 10 = 34 of 64, so they
        // are partial. Cobblestone has 20 + 12 = 32 of 32, so builder-inventory stock counts
        // toward completion. Glass has nothing, so its preset COMPLETE gives way to MISSING.
        GalveNiaData.refreshStatuses();

        assertEquals(Status.MANUAL, manual.status);
        assertEquals(Status.PARTIAL, planks.status);
        assertEquals(Status.COMPLETE, cobblestone.status);
        assertEquals(Status.MISSING, glass.status);
    }

    @Test
    void switchBuilderWrapsAround() {
        for (String name : List.of("Alice Mason", "Bob Builder", "Carl Carver")) {
            GalveNiaData.builders.add(new BuilderSnapshot(name, "Task of " + name));
        }
        // With three builders, -1 must land on index 2, and from there 3 must land on index 0. A
        // step from the current index would leave 3 on index 2, so the argument acts as a position
        // wrapped modulo the builder count.
        GalveNiaData.switchBuilder(-1);
        assertEquals(2, GalveNiaData.activeIndex);
        assertEquals("Carl Carver", GalveNiaData.builderName);
        assertEquals("Task of Carl Carver", GalveNiaData.taskName);

        GalveNiaData.switchBuilder(3);
        assertEquals(0, GalveNiaData.activeIndex);
        assertEquals("Alice Mason", GalveNiaData.builderName);
    }

    @Test
    void newBuilderKeepsItsCitizenAcrossSwitches() {
        GalveNiaData.builders.add(new BuilderSnapshot("Alice Mason", "Bakery"));
        // Premier passage du parchemin de Bob : il n'a pas encore de snapshot.
        GalveNiaData.builderName = "Bob Builder";
        GalveNiaData.citizenId = 101;
        GalveNiaData.citizenStatus = "Working";
        GalveNiaData.entries.clear();
        GalveNiaData.entries.add(new ResourceEntry("Oak Planks", 64));
        // Bob must be appended as the second snapshot with his citizen fields, because switching
        // to Alice and back to index 1 has to restore them.
        GalveNiaData.syncToBuilders();

        GalveNiaData.switchBuilder(0);
        GalveNiaData.switchBuilder(1);
        assertEquals("Bob Builder", GalveNiaData.builderName);
        assertEquals(101, GalveNiaData.citizenId);
        assertEquals("Working", GalveNiaData.citizenStatus);
    }
}
