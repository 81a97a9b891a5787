package com.galvenia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Client-side shared HUD state. The top-level builder fields mirror the BuilderSnapshot selected
 * by activeIndex.
 */
public class GalveNiaData {

    /** Statut de complétion d'une ressource */
    public enum Status { MISSING, PARTIAL, COMPLETE, MANUAL }

    /** Représente une ressource avec ses quantités actuelles */
    public static class ResourceEntry {
        public final String    name;
        public final int       needed;
        public       int       inInventory;      // dans l'inventaire personnel du joueur
        public       int       inStorage;        // dans le storage de la colonie
        public       int       inBuilderInventory; // dans l'inventaire du bâtisseur
        public       int       inTransit;        // en route (coursier)
        public       int       inWaiting;        // en attente de réception
        public       int       inCrafting;       // en cours de craft
        public       float     craftingProgress;   // progression du craft en cours : 0..1, -1 si aucun
        public       String    craftingBuilding;   // nom du bâtiment de production (si défini)
        public       BlockPos  craftingBuildingPos; // position du bâtiment de production
        public       int       nameWidth = -1;     // largeur texte du nom (rempli au 1er render, évite getWidth() par frame)
        public       Status    status;
        public       ItemStack item       = ItemStack.EMPTY;
        public       String   blockType  = "";

        public ResourceEntry(String name, int needed) {
            this.name   = name;
            this.needed = needed;
            this.inInventory       = 0;
            this.inStorage         = 0;
            this.inBuilderInventory = 0;
            this.inTransit         = 0;
            this.inWaiting         = 0;
            this.inCrafting        = 0;
            this.craftingProgress  = -1f;
            this.craftingBuilding    = "";
            this.craftingBuildingPos = null;
            // Entries start as MISSING until refreshStatuses() looks at their quantities.
            this.status            = Status.MISSING;
        }
    }

    /** Contexte de session courante ("default" par défaut) */
    public static String sessionContext = "default";

    // ── État multi-bâtisseur ─────────────────────────────────────────────────

    /** Snapshot d'un bâtisseur actif (une entrée par bâtisseur) */
    public static class BuilderSnapshot {
        public final String builderName;
        public       String taskName;
        public       String citizenStatus   = "";
        public       int    citizenId       = -1;
        public final List<ResourceEntry> entries = new ArrayList<>();
        public       int    currentPage    = 0;
        /**
         * A value of -1 means progress is unknown, the same as the global buildProgress.
         */
        public       float  buildProgress  = -1f;
        public       boolean taskCompleted  = false;
        public       int    lastWorkOrderId = -1;

        public BuilderSnapshot(String name, String task) {
            this.builderName = name;
            this.taskName    = task;
        }
    }

    /** Tous les bâtisseurs actifs dans la colonie */
    public static final List<BuilderSnapshot> builders    = new ArrayList<>();
    /** Index du bâtisseur affiché */
    public static       int                   activeIndex = 0;
    /** Incrémenté à chaque modification des données */
    public static volatile int                 dataVersion = 0;
    /** Données gelées (remis à false par reset()). */
    public static       boolean               isDataFrozen         = false;
    /** Dimension au moment du gel. */
    public static       String                frozenDimension      = "";

    // ── Timestamp du dernier scan du storage ──
    // 0 = aucun scan encore effectué.
    public static       long   lastStorageScanTime  = 0L;

    // ── Identifiant de session réseau ────────────────────────────────────────
    // Incrémenté par reset() ; envoyé avec les requêtes de stock.
    public static volatile int networkSessionCode    = 0;

    // ── État du bâtisseur actif ──────────────────────────────────────────────

    /** Liste des resources du builder actif (miroir de l'état courant) */
    public static final List<ResourceEntry> entries = new ArrayList<>();

    public static String  builderName   = "";
    public static String  taskName      = "";
    public static String  citizenStatus = ""; // état du citoyen (e.g. "Collecting")
    public static volatile int citizenId = -1;       // ID colonie du dernier bâtisseur connu
    public static int     currentPage   = 0;
    public static float   buildProgress = -1f; // 0.0–1.0, -1 si inconnu
    public static boolean taskCompleted = false;

    // ── Highlight 3D : entité du bâtisseur ──
    /** Instant jusqu'auquel l'outline glow est actif sur l'entité du bâtisseur (0 = aucun). */
    public static volatile long glowUntil      = 0L;
    public static int           lastGlowedEntityId = -1;  // entityId de l'entité glowed

    /** Entrée du storage colonie */
    public static class StorageEntry {
        public final String    name;
        public       int       count;
        public       int       countWidth = -1;  // rempli au 1er render, évite getWidth() par frame
        public       int       nameWidth  = -1;
        public       ItemStack item;
        public StorageEntry(String name, ItemStack item) { this.name = name; this.item = item; this.count = 0; }
    }

    /** Ressources du storage colonie */
    public static volatile List<StorageEntry> warehouseList  = new ArrayList<>();
    public static volatile boolean            storageScanDone    = false;
    public static volatile boolean            storageIsWarehouse = false;

    // ── Scan des crafteurs de la colonie ─────────────────────────────────────

    /** Items craftables par les citoyens de la colonie */
    public static final Set<String> craftableByColony = new HashSet<>();
    /** true si le scan des crafteurs a été effectué au moins une fois */
    public static boolean           crafterScanDone   = false;
    /** Préfixes de matériaux dérivés de craftableByColony (ex. "chiseled oak") */
    public static final Set<String> doMaterials       = new HashSet<>();

    /** Dérive doMaterials depuis craftableByColony. */
    public static void rebuildDoMaterials() {
        // Every word prefix of a multi-word name becomes a material: "chiseled oak plank" adds
        // "chiseled" and "chiseled oak" but never the full name. Registry keys containing ':' and
        // single-word names add nothing.
        doMaterials.clear();
        for (String entry : craftableByColony) {
            if (entry.contains(":")) continue;
            String[] words = entry.split(" ");
            if (words.length > 1) {
                String prefix = words[0];
                for (int i = 1; i < words.length; i++) {
                    doMaterials.add(prefix);
                    prefix = prefix + " " + words[i];
                }
            }
        }
    }

    /**
     * Retourne true si l'item est considéré craftable par la colonie.
     * Vérifie d'abord par nom d'affichage (ex. "terracotta floor"),
     * puis par clé de registre (ex. "domum_ornamentum:stonebrick").
     */
    public static boolean isCraftableByColony(ResourceEntry e) {
        if (!crafterScanDone) return true; // scan pas encore fait → ne pas filtrer
        // Priorité 1 : nom d'affichage de l'item
        if (craftableByColony.contains(e.name.toLowerCase())) return true;
        // Priorité 2 : clé de registre depuis l'ItemStack rendu
        if (!e.item.isEmpty()) {
            ResourceLocation k = BuiltInRegistries.ITEM.getKey(e.item.getItem());
            // The getKey result is checked for null before it is used as a registry-key match.
            if (k != null && craftableByColony.contains(k.toString())) return true;
            // Priorité 3 : préfixes de matériaux domum_ornamentum
            if (k != null && "domum_ornamentum".equals(k.getNamespace()) && !doMaterials.isEmpty()) {
                // Trailing words are dropped one at a time and each prefix is tested: "chiseled
                // oak plank" tries "chiseled oak", then "chiseled". The full name was already
                // checked above.
                String nameLow = e.name.toLowerCase();
                int lastSpace = nameLow.lastIndexOf(' ');
                while (lastSpace != -1) {
                    nameLow = nameLow.substring(0, lastSpace);
                    if (doMaterials.contains(nameLow)) return true;
                    lastSpace = nameLow.lastIndexOf(' ');
                }
            }
        }
        return false;
    }

    /**
     * Returns all client state to an empty session. networkSessionCode is incremented so requests
     * sent after the reset carry a new code, and both version counters are bumped last so
     * observers rebuild only after everything is cleared.
     */
    public static void reset() {
        entries.clear();
        builderName   = "";
        taskName      = "";
        citizenStatus = "";
        citizenId     = -1;
        currentPage   = 0;
        buildProgress = -1f;
        taskCompleted = false;
        builders.clear();
        activeIndex = 0;
        craftableByColony.clear();
        doMaterials.clear();
        crafterScanDone = false;
        sessionContext  = "default";
        // A new list replaces the old one instead of being cleared, so anyone holding the old
        // reference is not changed underneath.
        warehouseList      = new ArrayList<>();
        storageScanDone    = false;
        storageIsWarehouse = false;
        GalveNiaWarehouse.resetCache();
        isDataFrozen   = false;  // dégel
        frozenDimension = "";
        lastStorageScanTime = 0L;
        glowUntil          = 0L;
        lastGlowedEntityId = -1;
        networkSessionCode++;
        // Persistance & caches
        GalveNiaPersist.reset();
        GalveNiaColonyReader.resetColonyState();
        GalveNiaRecipeDB.reset();
        GalveNiaStorageReader.reset();
        // Remet l'état du panel Research à zéro
        researchInProgress.clear();
        researchAvailable.clear();
        researchScanDone = false;
        researchPanelOpen = false;
        researchDataVersion++;
        dataVersion++;
    }

    // ── Synchronisation builders ─────────────────────────────────────────────

    /**
     * Met à jour le snapshot du bâtisseur courant après lecture du scroll.
     * Crée le snapshot s'il n'existe pas encore et le rend actif.
     */
    public static void syncToBuilders() {
        // Without a builder name there is no key to find or create a snapshot.
        if (builderName.isEmpty()) return;
        // Aucun item lu — on ne touche pas aux données existantes.
        if (entries.isEmpty()) return;

        // Snapshots are keyed by builder name, and the first match wins.
        BuilderSnapshot snap = null;
        for (BuilderSnapshot b : builders) {
            if (b.builderName.equals(builderName)) { snap = b; break; }
        }
        if (snap == null) {
            snap = new BuilderSnapshot(builderName, taskName);
            snap.citizenStatus   = citizenStatus;
            snap.citizenId       = citizenId;
            builders.add(snap);
            // A newly seen builder is added at the end and becomes the active one.
            activeIndex = builders.size() - 1;
        } else {
            activeIndex = builders.indexOf(snap);
            snap.taskName        = taskName;
            snap.citizenStatus   = citizenStatus;
            snap.citizenId       = citizenId;
        }
        // Mettre à jour les entrées du snapshot avec ce qui vient d'être lu
        snap.entries.clear();
        snap.entries.addAll(entries);
        snap.buildProgress  = buildProgress;
        snap.taskCompleted  = taskCompleted;
        dataVersion++;
    }

    /**
     * Bascule vers le bâtisseur à l'index donné (cyclage ±1).
     * Sauvegarde la page courante dans le snapshot de départ.
     */
    public static void switchBuilder(int idx) {
        // The page is written back only when the globals still belong to the active snapshot, so a
        // stale activeIndex cannot overwrite another builder's page.
        if (builders.isEmpty()) return;
        // Sauvegarder page du builder dont on quitte l'affichage directement dans le snapshot
        // (syncToBuilders a déjà copié entries[] dans snap, mais pas currentPage)
        if (activeIndex >= 0 && activeIndex < builders.size()
                && builders.get(activeIndex).builderName.equals(builderName)) {
            builders.get(activeIndex).currentPage = currentPage;
        }
        // Normaliser idx (wrap-around)
        activeIndex = ((idx % builders.size()) + builders.size()) % builders.size();
        BuilderSnapshot snap = builders.get(activeIndex);

        // Copier le snapshot dans les champs globaux
        builderName   = snap.builderName;
        taskName      = snap.taskName;
        citizenStatus = snap.citizenStatus;
        citizenId     = snap.citizenId;
        buildProgress = snap.buildProgress;
        taskCompleted = snap.taskCompleted;
        entries.clear();
        entries.addAll(snap.entries);
        currentPage = snap.currentPage;
        glowUntil = 0L; // efface le glow du builder précédent
        dataVersion++;
    }

    /**
     * État d'une recherche de la colonie.
     */
    public static class ResearchEntry {
        public final ResourceLocation id;
        public final ResourceLocation branch;
        public       String  name           = "";  // rempli après lecture de l'état
        public       String  branchName     = "";  // rempli après lecture de l'état
        public       boolean inProgress;
        public       float   progressFraction = -1f;   // 0..1
        public       double  hoursRemaining   = -1.0;  // -1 si inconnu
        public       int     rowY             = -1;    // Y de la ligne dans le panel
        /**
         * The default is an immutable empty list, so it must be replaced, not added to.
         */
        public       List<String> costs      = java.util.List.of();  // coûts en items

        public ResearchEntry(ResourceLocation id, ResourceLocation branch) {
            this.id     = id;
            this.branch = branch;
        }
    }

    /** Recherches en cours */
    public static final List<ResearchEntry> researchInProgress  = new ArrayList<>();
    /** Recherches disponibles non démarrées */
    public static final List<ResearchEntry> researchAvailable   = new ArrayList<>();
    /** true après le premier scan de recherche */
    public static volatile boolean  researchScanDone    = false;
    /** true quand le panel research est affiché */
    public static volatile boolean  researchPanelOpen   = false;
    /** Incrémenté à chaque mise à jour des recherches */
    public static volatile int      researchDataVersion = 0;

    /** Recalcule les statuts depuis les quantités en mémoire (les entrées MANUAL sont ignorées). */
    public static void refreshStatuses() {
        for (ResourceEntry e : entries) {
            if (e.status == Status.MANUAL) continue;
            // Only storage, player inventory and builder inventory count, so transit, waiting and
            // crafting never complete an entry. For example, needed 64 with storage 40 and
            // inventory 30 gives 70, which is COMPLETE. Needed 0 is always COMPLETE.
            int total = e.inStorage + e.inInventory + e.inBuilderInventory;
            if (total >= e.needed)  e.status = Status.COMPLETE;
            else if (total > 0)     e.status = Status.PARTIAL;
            else                    e.status = Status.MISSING;
        }
        dataVersion++;
    }
}
