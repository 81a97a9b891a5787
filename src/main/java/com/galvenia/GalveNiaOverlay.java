/*
 * Client-side overlay that draws a draggable, resizable, scalable panel over the game and over the
 * mod's own screens. It has five tabs: builder resources, colony recipes, storage contents,
 * missing resources across builders, and research. onClientTick consumes keybinds, advances the
 * show/hide fade and the tab cross-fade, and watches each entry's status to trigger flashes, a
 * shake and auto-advance. renderHUD is called from two render events; it rebuilds its derived
 * caches only when GalveNiaData versions, config or paging change, then draws and records
 * screen-space hit zones in static fields. The mouse, scroll and keyboard handlers test only the
 * zones stored by the most recent render, so input always depends on a previous frame.
 */
package com.galvenia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Registered for the client side only. Every handler is static, and all the state below lives in
 * static fields shared between the tick, render and input handlers.
 */
@EventBusSubscriber(modid = "galvenia", value = Dist.CLIENT)
public class GalveNiaOverlay {

    /**
     * Layout units are unscaled HUD pixels. The pose stack is scaled by GalveNiaConfig.scale
     * before drawing, so on screen each value becomes value × scale; for example, ROW_HEIGHT 10 at
     * scale 1.5 spans 15 GUI pixels.
     */
    private static final int PADDING      = 6;
    private static final int ROW_HEIGHT   = 10;
    private static final int MARGIN       = 10;
    /**
     * Width bounds shared by the render clamp and the resize drag. Render clamps a stored hudWidth
     * outside 120..400 without writing it back, while a resize writes the clamped value.
     */
    static final int MIN_WIDTH    = 120;
    static final int MAX_WIDTH    = 400;
    /**
     * Translucent white for separator lines and the search-field background. Both pass through fa,
     * so the show/hide fade scales their own alpha further.
     */
    private static final int COLOR_SEPARATOR  = 0x88FFFFFF;
    private static final int COLOR_SEARCH_BG  = 0x22FFFFFF;
    /**
     * Side, in GUI pixels, of the square in the panel's bottom-right corner that starts a resize.
     * It is compared against the already scaled visible bounds, so it stays the same size at every
     * scale.
     */
    private static final int RESIZE_HIT       = 10;

    // Échelles parcourues par la touche CYCLE_SCALE
    private static final float[] SCALES = { 0.5f, 0.66f, 0.75f, 0.87f, 1.0f, 1.25f, 1.5f };

    // ── Échelle des tags ──────────────────────────────────────────────────────
    private static final float   ICON_SC = 1.4f;
    /**
     * HUD_STYLE carries this font id, and every drawText call and tag component is styled with it.
     */
    private static final ResourceLocation FONT_ID   =
        ResourceLocation.fromNamespaceAndPath("minecraft", "default");
    private static final Style   HUD_STYLE = Style.EMPTY.withFont(FONT_ID);
    // Composants préconstruits pour les tags
    private static final Component COMP_ICON_STORAGE  =
        Component.literal("⊕").withStyle(HUD_STYLE);          // U+2295 Circled plus (Storage)
    /**
     * The fixed tag glyphs are built once and reused every frame. Only the transit, craft and
     * waiting tags are rebuilt per row, because they embed a count.
     */
    private static final Component COMP_ICON_BUILDER   =
        Component.literal("⊙").withStyle(HUD_STYLE);          // U+2299 Circled dot (Builder)
    private static final Component COMP_ICON_QUESTION =
        Component.literal("?").withStyle(HUD_STYLE);
    /**
     * The gear glyph sits at the right end of the header. gearReserve (the glyph width plus a 3 px
     * gap) is subtracted from header space so the title, builder name and ► arrow never overlap
     * it.
     */
    private static final String    GEAR_GLYPH = "⚙";
    private static int gearReserve(Font f) { return f.width(GEAR_GLYPH) + 3; }

    // ── Largeurs des glyphes — calculées au premier rendu ────────────────────
    private static int W_STORAGE = -1, W_BUILDER = -1, W_QUESTION = -1;
    /**
     * Glyph widths start at -1 and are measured on the first render that reaches step 0. W_STORAGE
     * alone serves as the "measured" flag for all seven, because they are assigned together.
     */
    private static int W_TRANSIT = -1, W_CRAFT = -1, W_WAIT = -1, W_SLASH = -1;

    // ── One-shot : log des keybinds au premier tick en jeu ───────────────────
    private static int     lastVisibleCount = -1;
    /**
     * One-shot flag: onClientTick writes the bound key names to the log only on the first
     * local-player tick.
     */
    private static boolean keysLogged       = false;

    // ── Dernière dataVersion ayant purgé les maps de statut ──────────────────
    private static int lastPurgeDataVersion = -1;

    // ── Fade in/out ───────────────────────────────────────────────────────────
    private static float   fadeAlpha      = 0f;          // 0.0=invisible → 1.0=visible
    /**
     * Target of the show/hide fade; onClientTick re-derives it from GalveNiaConfig.visible on
     * every tick.
     */
    private static boolean fadeTarget     = false;       // état visé
    /**
     * Seeding fadeAlpha waits for the first tick, so the panel starts at the loaded visibility
     * instead of fading in from 0 at startup.
     */
    private static boolean fadeInited     = false;       // init au premier tick (après config load)
    /**
     * Alpha change per tick; going from 0 to fully visible takes 10 ticks.
     */
    private static final float FADE_SPEED = 0.10f;       // ~10 ticks ≈ 500ms à 20tps

    // ── Cross-fade entre onglets ─────────────────────────────────────────────
    private static int   pendingTab  = 0;       // onglet cible (activeTab suit après fondu out)
    /**
     * Alpha of the tab content; ta multiplies content colours by it. The tick handler lowers it to
     * 0, swaps activeTab to pendingTab at that moment, then raises it back to 1.
     */
    private static float tabAlpha    = 1.0f;    // 1.0 = pleine opacité, 0.0 = invisible
    /**
     * 1.0 reaches zero after 7 steps (1 − 7 × 0.15 = −0.05, clamped to 0) and climbs back over
     * another 7 steps.
     */
    private static final float TAB_FADE_SPEED = 0.15f; // ~7 ticks ≈ 350ms à 20tps

    // ── Shake ─────────────────────────────────────────────────────────────────
    private static long shakeTimestamp       = -1;
    /**
     * The shake lasts 500 ms from shakeTimestamp; -1 means no shake is running.
     */
    private static final long SHAKE_DURATION_MS = 500;


    // ── Flash au changement de statut ─────────────────────────────────────────
    private static final HashMap<String, Long>                 flashTimestamps = new HashMap<>();
    /**
     * Last status seen per entry, keyed "name|needed"; a change against this map starts a flash.
     * Two entries with the same name and the same needed amount share one key.
     */
    private static final HashMap<String, GalveNiaData.Status> lastKnownStatus = new HashMap<>();
    /**
     * Builder the status maps belong to. When GalveNiaData.builderName changes, both maps are
     * cleared, so switching builders does not flash every row.
     */
    private static String lastFlashBuilderName = "";

    // ── "Just delivered" : garde les entrées COMPLETE visibles N ms avant épuration ──
    private static final HashMap<String, Long> justCompletedTimestamps = new HashMap<>();
    /**
     * After switching to COMPLETE, an entry stays pinned at the top of the list for this many
     * milliseconds, even when hideComplete would filter it out.
     */
    private static final long JUST_COMPLETED_MS = 2000;

    // ── Auto-cacher avec délai après terminaison build ───────────────────────
    private static long taskDoneTimestamp = -1;
    /**
     * Delay between first seeing taskCompleted while visible and the auto-advance or auto-hide.
     */
    private static final long TASK_DONE_DELAY_MS = 7000;

    // ── Cache tri — recalculé ssi données/config changent ────────────────────
    private static final List<GalveNiaData.ResourceEntry> cachedVisible = new ArrayList<>();
    /**
     * Slice of cachedVisible for the current builder page. The icon, tag and row passes each
     * iterate it in the same order, so their per-row offsets stay aligned.
     */
    private static final List<GalveNiaData.ResourceEntry> cachedPage    = new ArrayList<>();
    private static final List<String>                      cachedRecipePage = new ArrayList<>();
    private static final List<GalveNiaData.StorageEntry> cachedStoragePage = new ArrayList<>();
    /**
     * Value of GalveNiaData.dataVersion when cachedVisible and the totals were last rebuilt; -1
     * forces the first build.
     */
    private static int                cachedDataVersion = -1;
    private static boolean            cachedHideComplete = false;
    /**
     * Snapshot of justCompletedTimestamps keys at the last rebuild. When the live key set differs
     * (a pin added, or one expired in the tick handler), the sort and filter run again.
     */
    private static final java.util.Set<String> cachedPinnedKeys = new java.util.HashSet<>();
    /**
     * maxRows and page used to build cachedPage; -1 forces the slice to be rebuilt.
     */
    private static int                cachedMaxRows    = -1;
    private static int                cachedCurrentPage = -1;
    /**
     * Page index and filter text last used for cachedRecipePage; the storage pair below follows
     * the same pattern.
     */
    private static int                cachedRecipePageIdx = -1;
    private static String             cachedRecipeSearch  = "";
    private static int                cachedStoragePageIdx = -1;
    private static String             cachedStorageSearch  = "";
    private static int                cachedActiveIndex    = -1;
    /**
     * Tab whose height is held in cachedHudH. Setting it to -1 is the shared "something changed"
     * signal: it forces every per-tab page slice in step 5 to rebuild and the height to be
     * recomputed.
     */
    private static int                cachedTab            = -1;
    /**
     * Sum of needed, and sum of the on-hand amount capped at needed, over all builder entries;
     * they feed the delivery percentage and bar.
     */
    private static int                cachedTotalNeeded = 0, cachedTotalHave = 0;
    private static int                cachedHudH        = 0;
    /**
     * Header title after truncation, with its width and its x position centred in the panel.
     */
    private static String             cachedTruncatedHeader = "";
    private static int                cachedHeaderW = 0, cachedHeaderX = 0;
    /**
     * Task line after truncation, with its centred x.
     */
    private static String             cachedTruncatedTask   = "";
    private static int                cachedTaskX = 0;
    // Builder nav (multi-builder)
    private static String             cachedMultiBName  = "";
    /**
     * Multi-builder header pieces: truncated name, its width, the "(i/n)" suffix and the name's x.
     * cachedMultiArrowW is the screen-space width of the ◄ area and bounds the glow click zone on
     * both sides.
     */
    private static int                cachedMultiBNameW = 0;
    private static String             cachedMultiIdxStr = "";
    private static int                cachedMultiBNameX = 0;
    private static int                cachedMultiArrowW = 0;
    /**
     * Width and scale at the last rebuild; header truncation and centring depend on both.
     */
    private static int cachedHudWidth = -1;
    private static float cachedScale = -1f;

    // ── Zones interactives — calculées lors du dernier renderHUD ─────────────
    private static int hudX, hudY, hudVisW, hudVisH;
    /**
     * The hit zones below are in GUI pixels: local coordinates × scale + panel origin. renderHUD
     * writes them every frame and the input handlers read them. Each has* flag is reset at the
     * start of a render, so a zone not drawn this frame cannot be hit.
     */
    private static boolean hasPageRow;
    private static int pageRowY, pageRowH;
    private static boolean hasJeiSyncBtn;
    private static int  jeiSyncBtnX1, jeiSyncBtnX2, jeiSyncBtnY1, jeiSyncBtnY2;
    private static boolean hasGearBtn;
    private static int  gearBtnX1, gearBtnX2, gearBtnY1, gearBtnY2;
    private static boolean hasBuilderNav;
    private static int builderNavY, builderNavH;
    private static boolean hasGlowZone;
    private static int glowZoneX1, glowZoneX2, glowZoneY1, glowZoneY2;
    /**
     * Widest on-hand count, widest needed count and tag-zone width over all entries, so the
     * quantity column lines up across every page.
     */
    private static int cachedMaxHaveW = 0, cachedMaxNeededW = 0, cachedTagZone = 0;

    /**
     * Drag and resize state carried from press through drag to release; dragMoved tells the
     * release handler whether the config needs saving.
     */
    private static boolean isDragging  = false;
    private static int     dragOffX, dragOffY;
    private static boolean dragMoved   = false;
    private static boolean isResizing  = false;
    /**
     * Mouse x and hudWidth when the resize started; the new width follows the pointer's offset
     * from this point.
     */
    private static int     resizeStartX, resizeStartWidth;

    /**
     * Parallel lists: index i of rowScreenBounds holds the screen y range {top, bottom} of
     * lastPageEntries.get(i). Both are filled by renderBuilderTab and cleared together, so their
     * indices stay aligned for the click, right-click and tooltip lookups.
     */
    private static final java.util.ArrayList<int[]> rowScreenBounds = new java.util.ArrayList<>();
    private static final java.util.ArrayList<GalveNiaData.ResourceEntry> lastPageEntries = new java.util.ArrayList<>();
    /**
     * Same parallel layout for the clickable available-research rows, filled only by the research
     * tab.
     */
    private static final java.util.ArrayList<int[]> researchRowBounds  = new java.util.ArrayList<>();
    private static final java.util.ArrayList<GalveNiaData.ResearchEntry> researchClickable  = new java.util.ArrayList<>();

    // ── Onglets (activeTab: 0=Builder, 1=Recipe, 2=Storage, 3=Missing, 4=Research) ──
    private static int     activeTab  = 0;
    /**
     * After a narrower filter this page can exceed the page count; render clamps it when slicing,
     * and typing resets it to 0.
     */
    private static int     recipePage = 0;                // page courante sur la liste filtrée
    private static boolean hasTabBar                = false;
    /**
     * Set by the tab-bar layout each frame. The click handler reads it to decide between arrow
     * navigation and the four split points.
     */
    private static boolean tabBarCompact            = false; // true = flèches ◄ ► (HUD trop étroit)
    /**
     * Screen x boundaries between adjacent tab labels, set only in the full (non-compact) layout.
     */
    private static int  tabBarY, tabBarH, tabSplit1X, tabSplit2X, tabSplit3X, tabSplit4X;

    private static final int RECIPE_ROWS = 12;
    /**
     * Sorted, capitalised recipe names, and the hash of the source set they were built from.
     */
    private static java.util.List<String> recipeCache     = null;
    private static int                    recipeCacheHash = -1;
    /**
     * Current recipe filter text, typed while the cursor hovers the panel.
     */
    private static String                 recipeSearch    = "";    // recherche active (vide = pas de filtre)
    // Cache liste filtrée par recherche — évite un streaming complet par frame
    // (cap : 10 termes différents, éjecte le plus ancien)
    private static final java.util.LinkedHashMap<String, java.util.List<String>> recipeSearchCache =
        new java.util.LinkedHashMap<>(16, 0.75f, true) {
            // Access-ordered map (third constructor argument true) used as an LRU: each lookup
            // moves the term to the end, and adding an 11th term drops the least recently used
            // one.
            @Override protected boolean removeEldestEntry(java.util.Map.Entry<String, java.util.List<String>> eldest) {
                return size() > 10;
            }
        };
    private static final int STORAGE_ROWS = 12;
    private static int     storagePage   = 0;
    private static String  storageSearch = "";
    /**
     * Same LRU of filtered storage lists. storageList clears it whenever it sees a new source
     * list.
     */
    private static final java.util.LinkedHashMap<String, java.util.List<GalveNiaData.StorageEntry>> storageSearchCache =
        new java.util.LinkedHashMap<>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(java.util.Map.Entry<String, java.util.List<GalveNiaData.StorageEntry>> eldest) {
                return size() > 10;
            }
        };
    // Cache liste du warehouse — recalculée uniquement quand la source change (nouveau scan)
    private static java.util.List<GalveNiaData.StorageEntry> storageCache = null;
    /**
     * Reference to the list storageCache was copied from. It is compared by identity, so a rebuild
     * happens only when GalveNiaData.warehouseList points to a different list object.
     */
    private static java.util.List<GalveNiaData.StorageEntry> storageCacheSrc = null;

    // ── Onglet Manquants ──────────────────────────────────────────────────────
    private static final int MISSING_ROWS = 12;

    /** Entrée de la vue Manquants : soit un en-tête de builder, soit une ressource manquante. */
    private static final class MissingEntry {
        final String builderName;
        final GalveNiaData.ResourceEntry entry; // null si en-tête
        /**
         * A header row carries only builderName. A data row also carries a merged entry built by
         * missingList.
         */
        final boolean isHeader;

        /**
         * Callers go through header and row, which set isHeader consistently with whether entry is
         * null.
         */
        private MissingEntry(String builderName, GalveNiaData.ResourceEntry entry, boolean isHeader) {
            this.builderName = builderName;
            this.entry = entry;
            this.isHeader = isHeader;
        }

        static MissingEntry header(String builderName) { return new MissingEntry(builderName, null, true); }
        static MissingEntry row(String builderName, GalveNiaData.ResourceEntry entry) {
            return new MissingEntry(builderName, entry, false);
        }
    }

    /**
     * Page index into the flattened missing list, header rows included.
     */
    private static int                          missingPage              = 0;
    private static final java.util.List<MissingEntry> cachedMissingPage       = new java.util.ArrayList<>();
    private static int                          cachedMissingPageIdx     = -1;
    /**
     * Rebuilt whenever GalveNiaData.dataVersion differs from missingCacheDataVer; the two totals
     * below are computed in the same pass.
     */
    private static java.util.List<MissingEntry> missingCache             = null;
    private static int                          missingCacheDataVer      = -1;
    private static int                          cachedMissingTotalItems  = 0;
    private static int                          cachedMissingTotalQty    = 0;

    // ── Onglet Recherches ─────────────────────────────────────────────────────
    private static final int RESEARCH_ROWS = 8;
    /**
     * Page index over GalveNiaData.researchAvailable only; in-progress research is never paged.
     */
    private static int  researchPage        = 0;
    private static int  cachedResearchPageIdx = -1;
    /**
     * researchDataVersion seen at the last research slice; a different value forces a re-slice.
     */
    private static int  cachedResearchDataVer = -1;
    private static final java.util.List<GalveNiaData.ResearchEntry>
        cachedResearchPage    = new java.util.ArrayList<>();

    // ── JEI : présence du mod (résolue une seule fois) ────────────────────────
    private static Boolean jeiLoaded = null;
    /**
     * Resolved once through the mod list and memoised in a Boolean; null means not checked yet.
     */
    static boolean isJeiLoaded() {
        if (jeiLoaded == null) jeiLoaded = net.neoforged.fml.ModList.get().isLoaded("jei");
        return jeiLoaded;
    }

    /** Retourne true si le curseur est actuellement dans la zone HUD. */
    private static boolean isMouseOverHUD() {
        // A zero size means the last render cleared its zones, so nothing counts as hovered. The
        // GLFW cursor position is in window pixels; dividing by the GUI scale gives the same space
        // as hudX/hudY, e.g. 960 px at GUI scale 2 gives 480.
        if (hudVisW <= 0 || hudVisH <= 0) return false;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        double[] rx = {0}, ry = {0};
        org.lwjgl.glfw.GLFW.glfwGetCursorPos(mc.getWindow().getWindow(), rx, ry);
        double gs = mc.getWindow().getGuiScale();
        return overHUD(rx[0] / gs, ry[0] / gs);
    }

    // ── Saisie clavier : interceptée quand la souris survole le HUD ──────────
    @SubscribeEvent
    public static void onKeyPressed(net.neoforged.neoforge.client.event.ScreenEvent.KeyPressed.Pre event) {
        // Keys are handled only while the panel is visible, the screen is not foreign, the Recipe
        // (1) or Storage (2) tab is active and the cursor is over the panel. Every other key press
        // reaches the screen untouched.
        if (!GalveNiaConfig.visible) return;
        // Ne PAS intercepter les frappes quand un screen étranger (inventaire,
        // chat, etc.) est ouvert : sinon ses champs de saisie ne reçoivent
        // jamais le clavier.
        if (GalveNiaEvents.isForeignGuiScreen(event.getScreen())) return;
        // Onglets texte (Recipe=1, Storage=2): Échap/Backspace/caractères
        // Ne s'activer que si la souris survole le HUD
        if ((activeTab != 1 && activeTab != 2)) return;
        if (!isMouseOverHUD()) return;
        // Backspace and Escape are recognised by key code alone. The scan code is needed only for
        // the printable-key test.
        int key = event.getKeyCode();
        int scanCode = event.getScanCode();
        // Backspace removes the last character of the active filter, returns to page 0 and mirrors
        // the text to JEI when sync is on. The event is cancelled even on an empty filter, so the
        // screen below never sees it.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE) {
            if (activeTab == 1 && !recipeSearch.isEmpty()) {
                recipeSearch = recipeSearch.substring(0, recipeSearch.length() - 1);
                recipePage = 0; syncJeiFilter(recipeSearch);
            } else if (activeTab == 2 && !storageSearch.isEmpty()) {
                storageSearch = storageSearch.substring(0, storageSearch.length() - 1);
                storagePage = 0; syncJeiFilter(storageSearch);
            }
            event.setCanceled(true);  // Toujours annuler Backspace dans notre onglet
        } else if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            // Escape with text clears the filter. With an empty filter the event stays
            // uncancelled, so the same key still closes the screen.
            if (activeTab == 1 && !recipeSearch.isEmpty()) {
                recipeSearch = ""; recipePage = 0; syncJeiFilter("");
                event.setCanceled(true);
            } else if (activeTab == 2 && !storageSearch.isEmpty()) {
                storageSearch = ""; storagePage = 0; syncJeiFilter("");
                event.setCanceled(true);
            }
            // Si champ vide : laisser Échap fermer le GUI → event NON canceled
        } else if (isPrintableKey(key, scanCode)) {
            // Caractères imprimables → avalés (saisis via onCharTyped)
            event.setCanceled(true);
        }
        // Touches de contrôle (flèches, F-keys, Ctrl, Alt…) → ne pas canceler
    }

    @SubscribeEvent
    public static void onCharTyped(net.neoforged.neoforge.client.event.ScreenEvent.CharacterTyped.Pre event) {
        // Characters are appended here, from the code point the event delivers. onKeyPressed only
        // cancels printable key presses and never edits the text itself.
        if (!GalveNiaConfig.visible) return;
        // Pas d'interception clavier sur screens étrangers (inventaire, craft,
        // chat, recherche…) sinon la barre de recherche consomme tout
        // et empêche de taper n'importe où ailleurs.
        if (GalveNiaEvents.isForeignGuiScreen(event.getScreen())) return;
        // Same gating as onKeyPressed: only the two text tabs, only while hovering the panel.
        if (activeTab != 1 && activeTab != 2) return;
        if (!isMouseOverHUD()) return;
        char c = (char) event.getCodePoint();
        // Control characters below 32 are not appended. The event is still cancelled below.
        if (c >= 32) {
            if (activeTab == 1) { recipeSearch  += c; recipePage  = 0; syncJeiFilter(recipeSearch);  }
            else               { storageSearch += c; storagePage = 0; syncJeiFilter(storageSearch); }
        }
        // Any character event that reaches this line is cancelled, so text typed over the panel
        // never lands in the screen underneath.
        event.setCanceled(true);
    }

    /**
     * Pushes the filter to JEI's search only when the config toggle is on and JEI is present;
     * without JEI, GalveNiaJeiPlugin is never called.
     */
    private static void syncJeiFilter(String text) {
        if (GalveNiaConfig.syncWithJEI && isJeiLoaded()) {
            GalveNiaJeiPlugin.setFilter(text);
        }
    }

    /** Vrai pour tout caractère imprimable (lettres, chiffres, symboles). */
    private static boolean isPrintableKey(int key, int scanCode) {
        // Space is matched explicitly, and any other key counts as printable when glfwGetKeyName
        // returns a non-empty name. Arrows, function keys and modifiers have no name, so they are
        // not swallowed.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE) return true;
        String name = org.lwjgl.glfw.GLFW.glfwGetKeyName(key, scanCode);
        return name != null && !name.isEmpty();
    }

    // ── Scroll capture ────────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onScreenScroll(net.neoforged.neoforge.client.event.ScreenEvent.MouseScrolled.Pre event) {
        // Scroll counts only inside the panel's last drawn bounds. Each tab pages its own list and
        // cancels the event, so the screen below does not scroll at the same time.
        if (!GalveNiaConfig.visible) return;
        // Ne pas intercepter le scroll quand un screen étranger est ouvert —
        // sinon le HUD consomme tout le scroll et les listes de ce screen
        // deviennent muettes.
        if (GalveNiaEvents.isForeignGuiScreen(event.getScreen())) return;
        if (!overHUD(event.getMouseX(), event.getMouseY())) return;

        // ── Onglet Recipe → paginer la liste des recettes ─────────────────────
        if (activeTab == 1) {
            java.util.List<String> rl = recipeList();
            // Page count is a ceiling division with a floor of 1, e.g. 25 recipes → (25 + 11) / 12
            // = 3 pages, and 0 recipes → 1. A negative delta (wheel down) moves forward, a
            // positive one moves back, both clamped to 0..pages−1.
            int pages = Math.max(1, (rl.size() + RECIPE_ROWS - 1) / RECIPE_ROWS);
            if (event.getScrollDeltaY() < 0)
                recipePage = Math.min(pages - 1, recipePage + 1);
            else if (event.getScrollDeltaY() > 0)
                recipePage = Math.max(0, recipePage - 1);
            event.setCanceled(true);
            return;
        }

        // ── Onglet Storage → paginer la liste stockage ────────────────────────
        if (activeTab == 2) {
            java.util.List<GalveNiaData.StorageEntry> sl = storageList();
            // Same paging arithmetic over the filtered storage list.
            int pages = Math.max(1, (sl.size() + STORAGE_ROWS - 1) / STORAGE_ROWS);
            if (event.getScrollDeltaY() < 0)
                storagePage = Math.min(pages - 1, storagePage + 1);
            else if (event.getScrollDeltaY() > 0)
                storagePage = Math.max(0, storagePage - 1);
            event.setCanceled(true);
            return;
        }

        // ── Onglet Missing → pagination ────────────────────────────────────────
        if (activeTab == 3) {
            java.util.List<MissingEntry> ml = missingList();
            // Header rows count as rows, so the page count covers builder headers plus resource
            // rows.
            int pages = Math.max(1, (ml.size() + MISSING_ROWS - 1) / MISSING_ROWS);
            if (event.getScrollDeltaY() < 0) missingPage = Math.min(pages - 1, missingPage + 1);
            else if (event.getScrollDeltaY() > 0) missingPage = Math.max(0, missingPage - 1);
            event.setCanceled(true); return;
        }
        if (activeTab == 4) {
            // Only the available list is paged; in-progress entries are always drawn above it in
            // full.
            int avail = GalveNiaData.researchAvailable.size();
            int pages = Math.max(1, (avail + RESEARCH_ROWS - 1) / RESEARCH_ROWS);
            if (event.getScrollDeltaY() < 0) researchPage = Math.min(pages - 1, researchPage + 1);
            else if (event.getScrollDeltaY() > 0) researchPage = Math.max(0, researchPage - 1);
            event.setCanceled(true); return;
        }

        // ── Onglet Builder → pagination ────────────────────────────────────
        if (GalveNiaConfig.maxRows <= 0) return;
        // With maxRows 0 (show everything), or when every entry fits on one page, the event stays
        // uncancelled so the screen below can scroll.
        int total = countVisible();
        if (total <= GalveNiaConfig.maxRows) return;

        // Builder pages come from the cached visible list, so this relies on a render having
        // filled cachedVisible.
        int pages = totalPages(total);
        if (event.getScrollDeltaY() < 0) {
            GalveNiaData.currentPage = Math.min(pages - 1, GalveNiaData.currentPage + 1);
        } else if (event.getScrollDeltaY() > 0) {
            GalveNiaData.currentPage = Math.max(0, GalveNiaData.currentPage - 1);
        }
        // Annuler l'event pour que le scroll ne passe pas au screen en dessous
        event.setCanceled(true);
    }

    // ── Clic HUD : drag / pagination ─────────────────────────────────────────
    @SubscribeEvent
    public static void onScreenClick(net.neoforged.neoforge.client.event.ScreenEvent.MouseButtonPressed.Pre event) {
        if (!GalveNiaConfig.visible) return;
        // Left button only. Right clicks are handled by onScreenRightClick, which subscribes to
        // the same event type.
        if (event.getButton() != 0) return;
        // Ne pas intercepter les clics quand un autre screen a le focus.
        if (GalveNiaEvents.isForeignGuiScreen(event.getScreen())) return;

        double mx = event.getMouseX(), my = event.getMouseY();
        // Hit tests run in priority order: resize corner, JEI toggle, gear, tab bar, page row,
        // builder nav, title glow, waypoint rows, research rows, and finally a plain drag. Each
        // hit cancels the event and returns, so a click never triggers two actions.
        if (!overHUD(mx, my)) return;

        // Resize handle en priorité absolue (coin bas-droit)
        if (inResizeHandle(mx, my)) {
            // Records the starting point. onScreenMouseDrag derives the width from the pointer's
            // offset, and the release handler saves only if something moved.
            isResizing  = true; dragMoved = false;
            resizeStartX     = (int) mx;
            resizeStartWidth = GalveNiaConfig.hudWidth;
            event.setCanceled(true); return;
        }

        // Bouton ⇄JEI (uniquement si JEI chargé, onglets Recipe et Storage)
        if (hasJeiSyncBtn &&
                mx >= jeiSyncBtnX1 && mx < jeiSyncBtnX2 &&
                my >= jeiSyncBtnY1 && my < jeiSyncBtnY2) {
            // Turning sync off also empties JEI's search box, so no HUD filter text remains there;
            // the toggle is saved at once.
            GalveNiaConfig.syncWithJEI = !GalveNiaConfig.syncWithJEI;
            if (!GalveNiaConfig.syncWithJEI && isJeiLoaded()) GalveNiaJeiPlugin.setFilter("");
            GalveNiaConfig.save();
            event.setCanceled(true); return;
        }

        // Icône engrenage → ouvrir l'écran d'options
        if (hasGearBtn &&
                mx >= gearBtnX1 && mx < gearBtnX2 &&
                my >= gearBtnY1 && my < gearBtnY2) {
            net.minecraft.client.Minecraft mc =
                net.minecraft.client.Minecraft.getInstance();
            // The screen currently open is passed to the options screen's constructor.
            mc.setScreen(new GalveNiaOptionsScreen(mc.screen));
            event.setCanceled(true);
            return;
        }

        // ── Clic onglets ──────────────────────────────────────────────────────
        if (hasTabBar && my >= tabBarY && my < tabBarY + tabBarH) {
            int newTab;
            // Compact mode: the left half goes to the previous tab with wraparound ((0 + 4) % 5 =
            // 4), the right half to the next. Full mode picks the tab by comparing x with the four
            // split points from the last render.
            if (tabBarCompact) {
                // Flèches ◄ ► : moitié gauche = précédent, moitié droite = suivant
                newTab = mx < hudX + hudVisW / 2.0 ? (activeTab + 4) % 5 : (activeTab + 1) % 5;
            } else {
                // Texte cliquable : 5 onglets
                newTab = mx < tabSplit1X ? 0 : mx < tabSplit2X ? 1 : mx < tabSplit3X ? 2 : mx < tabSplit4X ? 3 : 4;
            }
            // Only pendingTab changes here. onClientTick fades the content out and swaps activeTab
            // when tabAlpha reaches 0.
            if (newTab != pendingTab) pendingTab = newTab; // déclenche le fondu
            event.setCanceled(true); return;
        }

        // Clic page row → pagination (builder, recipe, storage, missing et research)
        if (hasPageRow && my >= pageRowY && my < pageRowY + pageRowH) {
            // The left half of the page row goes back one page and the right half forward, with
            // the same clamping as the scroll handler.
            if (activeTab == 1) {
                java.util.List<String> rl = recipeList();
                int pages = Math.max(1, (rl.size() + RECIPE_ROWS - 1) / RECIPE_ROWS);
                if      (mx < hudX + hudVisW / 2.0) recipePage = Math.max(0, recipePage - 1);
                else                                recipePage = Math.min(pages - 1, recipePage + 1);
                event.setCanceled(true); return;
            }
            if (activeTab == 2) {
                java.util.List<GalveNiaData.StorageEntry> sl = storageList();
                int pages = Math.max(1, (sl.size() + STORAGE_ROWS - 1) / STORAGE_ROWS);
                if      (mx < hudX + hudVisW / 2.0) storagePage = Math.max(0, storagePage - 1);
                else                                storagePage = Math.min(pages - 1, storagePage + 1);
                event.setCanceled(true); return;
            }
            if (activeTab == 3) {
                java.util.List<MissingEntry> ml = missingList();
                int pages = Math.max(1, (ml.size() + MISSING_ROWS - 1) / MISSING_ROWS);
                if      (mx < hudX + hudVisW / 2.0) missingPage = Math.max(0, missingPage - 1);
                else                                missingPage = Math.min(pages - 1, missingPage + 1);
                event.setCanceled(true); return;
            }
            if (activeTab == 4) {
                int avail = GalveNiaData.researchAvailable.size();
                int pages = Math.max(1, (avail + RESEARCH_ROWS - 1) / RESEARCH_ROWS);
                if      (mx < hudX + hudVisW / 2.0) researchPage = Math.max(0, researchPage - 1);
                else                                researchPage = Math.min(pages - 1, researchPage + 1);
                event.setCanceled(true); return;
            }
            // Builder paging writes GalveNiaData.currentPage, which step 3 of renderHUD then uses
            // to re-slice cachedPage.
            int pages = totalPages(countVisible());
            if      (mx < hudX + hudVisW / 2.0) GalveNiaData.currentPage = Math.max(0,           GalveNiaData.currentPage - 1);
            else                                GalveNiaData.currentPage = Math.min(pages - 1,   GalveNiaData.currentPage + 1);
            event.setCanceled(true); return;
        }

        // Builder nav row
        if (hasBuilderNav && my >= builderNavY && my < builderNavY + builderNavH) {
            // Clic sur le nom du builder → glow 30s
            if (hasGlowZone && mx >= glowZoneX1 && mx < glowZoneX2) {
                // For 30 s renderHUD draws the builder name in white instead of orange.
                GalveNiaData.glowUntil = System.currentTimeMillis() + 30_000L;
                event.setCanceled(true); return;
            }
            // A click in the nav row outside the name switches builder: left half previous, right
            // half next. switchBuilder receives idx − 1 or idx + 1 as is, including −1 at the
            // first builder and size at the last.
            int idx = GalveNiaData.activeIndex;
            if      (mx < hudX + hudVisW / 2.0) GalveNiaData.switchBuilder(idx - 1);
            else                                 GalveNiaData.switchBuilder(idx + 1);
            event.setCanceled(true); return;
        }

        // Clic sur le nom du builder (mode mono-builder) → glow 30s
        if (hasGlowZone && mx >= glowZoneX1 && mx < glowZoneX2
                && my >= glowZoneY1 && my < glowZoneY2) {
            // Single-builder mode: the glow zone covers only the drawn title, in both x and y.
            GalveNiaData.glowUntil = System.currentTimeMillis() + 30_000L;
            event.setCanceled(true);
            return;
        }

        // Waypoint — onglet Builder uniquement, clic gauche
        if (activeTab == 0) {
            // A click on a builder row whose resource is being crafted at a known building posts a
            // chat waypoint. Other rows fall through to the drag at the end.
            for (int i = 0; i < rowScreenBounds.size(); i++) {
                int[] rb = rowScreenBounds.get(i);
                if (my >= rb[0] && my < rb[1]) {
                    GalveNiaData.ResourceEntry entry = lastPageEntries.get(i);
                    if (entry.inCrafting > 0 && entry.craftingBuildingPos != null) {
                        createWaypoint(entry);
                        event.setCanceled(true);
                        return;
                    }
                }
            }
        }

        // Clic gauche sur ligne de recherche disponible → demander son lancement
        if (activeTab == 4 && !researchRowBounds.isEmpty()) {
            // Research rows map to researchClickable by index; the click asks GalveNiaResearch to
            // start that research.
            for (int i = 0; i < researchRowBounds.size(); i++) {
                int[] rb = researchRowBounds.get(i);
                if (my >= rb[0] && my < rb[1]) {
                    GalveNiaResearch.requestStart(researchClickable.get(i));
                    event.setCanceled(true);
                    return;
                }
            }
        }

        // Sinon → déplacer le HUD
        isDragging = true; dragMoved = false;
        // Offset from the panel's top-left corner to the cursor. Keeping it during the drag stops
        // the panel from jumping under the pointer.
        dragOffX = (int)(mx - hudX); dragOffY = (int)(my - hudY);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onScreenMouseDrag(net.neoforged.neoforge.client.event.ScreenEvent.MouseDragged.Pre event) {
        if (!GalveNiaConfig.visible) return;
        // Only x matters for resizing. The drag branch rereads the cursor from GLFW instead of
        // using the event coordinates.
        double mx = event.getMouseX();

        if (isResizing) {
            int delta = (int)(mx - resizeStartX);
            // The pointer offset is in screen pixels, so it is divided by scale to get unscaled
            // HUD width, e.g. 30 px right at scale 1.5 adds 20. The result is clamped to 120..400.
            int newW  = resizeStartWidth + (int)(delta / GalveNiaConfig.scale);
            GalveNiaConfig.hudWidth = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, newW));
            dragMoved = true;
        } else if (isDragging) {
            // Position relue directement via GLFW (coordonnées GUI)
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            double gs = mc.getWindow().getGuiScale();
            double[] rx = {0}, ry = {0};
            org.lwjgl.glfw.GLFW.glfwGetCursorPos(mc.getWindow().getWindow(), rx, ry);
            // New position = cursor in GUI pixels minus the grab offset. useCustomPos then makes
            // render use posX/posY instead of the default top-right anchor.
            GalveNiaConfig.posX      = (int)(rx[0] / gs) - dragOffX;
            GalveNiaConfig.posY      = (int)(ry[0] / gs) - dragOffY;
            GalveNiaConfig.useCustomPos = true;
            dragMoved = true;
        }
    }

    @SubscribeEvent
    public static void onScreenRelease(net.neoforged.neoforge.client.event.ScreenEvent.MouseButtonReleased.Post event) {
        // Saving happens once, on left release, and only if a drag or resize actually changed the
        // position or width.
        if (event.getButton() != 0) return;
        if (isDragging || isResizing) {
            isDragging = false; isResizing = false;
            if (dragMoved) { dragMoved = false; GalveNiaConfig.save(); }
        }
    }

    // ── Tick client : touches, fondus, statuts ────────────────────────────────
    @SubscribeEvent
    public static void onClientTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post event) {
        // Runs only for the local client player's tick, not for other players' tick events.
        if (!(event.getEntity() instanceof net.minecraft.client.player.LocalPlayer)) return;

        // ── Init fade au premier tick (config pleinement chargée) ─────────────
        if (!fadeInited) {
            // Seeds the fade from the loaded config, so a panel saved as visible appears at full
            // alpha on the first frame.
            fadeAlpha  = GalveNiaConfig.visible ? 1f : 0f;
            fadeTarget = GalveNiaConfig.visible;
            fadeInited = true;
        }

        // ── Log des keybinds au premier tick — débog : vérifier les bindings ─
        if (!keysLogged) {
            keysLogged = true;
            // Logs the key names bound to each action once, for checking bindings.
            GalveNia.LOGGER.info("GalveNia keybinds: H={} K={} L={} C={} O={}",
                GalveNiaKeys.TOGGLE_VISIBLE.getKey().getName(),
                GalveNiaKeys.CYCLE_LIMIT.getKey().getName(),
                GalveNiaKeys.CYCLE_SCALE.getKey().getName(),
                GalveNiaKeys.TOGGLE_HIDE_COMPLETE.getKey().getName(),
                GalveNiaKeys.CYCLE_OPACITY.getKey().getName()
            );
        }

        // ── Chaîne keybinds : une seule touche traitée par tick ──
        if (GalveNiaKeys.TOGGLE_VISIBLE.consumeClick()) {
            // Affiche/cache le panel
            GalveNiaConfig.visible  = !GalveNiaConfig.visible;
            // Only one keybind action is handled per tick: the else-if chain stops at the first
            // consumed click, and later clicks wait for the next tick.
            fadeTarget = GalveNiaConfig.visible;
            GalveNiaConfig.save();
        } else if (GalveNiaKeys.CYCLE_LIMIT.consumeClick()) {
            // Row limit cycles 5 → 10 → 15 → 0 (no paging) → 5; any other stored value restarts at
            // 5.
            GalveNiaConfig.maxRows = switch (GalveNiaConfig.maxRows) {
                case 5  -> 10;
                case 10 -> 15;
                case 15 -> 0;
                default -> 5;
            };
            GalveNiaConfig.save();
            GalveNia.LOGGER.info("GalveNia K → maxRows={}", GalveNiaConfig.maxRows);

        } else if (GalveNiaKeys.CYCLE_SCALE.consumeClick()) {
            // Tolerance on float compare via diff < 0.01 — evite mismatch SCALES vs exact values
            float cur = GalveNiaConfig.scale;
            // Scale is matched to a SCALES step within 0.01. An unmatched value such as 0.7 falls
            // back to index 2 and steps to 0.87, and the last step, 1.5, wraps to 0.5.
            int idx = 2; // fallback = 0.75
            for (int i = 0; i < SCALES.length; i++) {
                if (Math.abs(SCALES[i] - cur) < 0.01f) { idx = i; break; }
            }
            GalveNiaConfig.scale = SCALES[(idx + 1) % SCALES.length];
            GalveNiaConfig.save();

        } else if (GalveNiaKeys.TOGGLE_HIDE_COMPLETE.consumeClick()) {
            GalveNiaConfig.hideComplete = !GalveNiaConfig.hideComplete;
            GalveNiaConfig.save();

        } else if (GalveNiaKeys.CYCLE_OPACITY.consumeClick()) {
            // 0xFF → 0xBB → 0x99 → 0x77 → 0x55 → 0xFF
            int op = GalveNiaConfig.bgOpacity;
            // Opacity steps by thresholds, so a value between steps lands on the step below its
            // bracket: 0xC0 (≥ 0xBB) becomes 0x99, and anything under 0x77 wraps to 0xFF.
            GalveNiaConfig.bgOpacity =
                op >= 0xFF ? 0xBB :
                op >= 0xBB ? 0x99 :
                op >= 0x99 ? 0x77 :
                op >= 0x77 ? 0x55 : 0xFF;
            GalveNiaConfig.save();

        } else if (GalveNiaKeys.TOGGLE_RESEARCH.consumeClick()) {
            // Si déjà sur onglet Recherche → fermer le panel
            boolean alreadyOnResearch = GalveNiaConfig.visible && pendingTab == 4;
            // The research key hides the panel only when it is visible and already headed for the
            // research tab. Otherwise it shows the panel and selects tab 4 through pendingTab, so
            // the cross-fade runs.
            GalveNiaConfig.visible = !alreadyOnResearch;
            fadeTarget = GalveNiaConfig.visible;
            if (GalveNiaConfig.visible) pendingTab = 4;
            GalveNiaConfig.save();
        }

        // ── Avance le fade (lissage linéaire chaque tick) ─────────────────────
        fadeTarget = GalveNiaConfig.visible;
        // Linear fade toward the target, clamped at both ends, e.g. 0.3 reaches 1.0 after 7 ticks.
        if (fadeTarget && fadeAlpha < 1f) {
            fadeAlpha = Math.min(1f, fadeAlpha + FADE_SPEED);
        } else if (!fadeTarget && fadeAlpha > 0f) {
            fadeAlpha = Math.max(0f, fadeAlpha - FADE_SPEED);
        }

        // ── Fade onglets ──────────────────────────────────────────────────────
        if (pendingTab != activeTab) {
            // Content fades out until tabAlpha hits 0, and only then does activeTab change;
            // afterwards the else branch fades it back in.
            tabAlpha -= TAB_FADE_SPEED;
            if (tabAlpha <= 0f) {
                tabAlpha   = 0f;
                activeTab  = pendingTab;
                // Filters and pages reset on every completed tab switch, so returning to a tab
                // starts at page 0 with an empty search.
                recipePage = 0; recipeSearch = "";
                storagePage = 0; storageSearch = "";
                missingPage = 0; researchPage = 0;
                // Forces step 5 of renderHUD to re-slice every tab and recompute the panel height.
                cachedTab = -1; // forcer recalcul hauteur au prochain render
                // Entering the research tab requests a fresh research scan.
                if (activeTab == 4) GalveNiaResearch.forceNextScan();
            }
        } else if (tabAlpha < 1f) {
            tabAlpha += TAB_FADE_SPEED;
            if (tabAlpha > 1f) tabAlpha = 1f;
        }

        // Indique si le panneau Recherches est actuellement affiché
        GalveNiaData.researchPanelOpen = GalveNiaConfig.visible && activeTab == 4;

        // ── Clignotement au changement de statut ─────────────────────────────
        if (!GalveNiaData.entries.isEmpty()) {
            // Status tracking needs entries. With none, the maps keep their contents until entries
            // return.
            long nowMs = System.currentTimeMillis();

            // Effacer tout si le builder a changé (évite faux déclenchement au switch de builder)
            if (!lastFlashBuilderName.equals(GalveNiaData.builderName)) {
                // A different builder clears both maps, so every entry is seen as new and nothing
                // flashes on the switch.
                lastKnownStatus.clear();
                flashTimestamps.clear();
                lastFlashBuilderName = GalveNiaData.builderName;
            }

            for (GalveNiaData.ResourceEntry e : GalveNiaData.entries) {
                // Same key format as the lookups in renderHUD and renderFlashEffect; the three
                // must stay identical.
                String eKey = e.name + "|" + e.needed;
                GalveNiaData.Status prev = lastKnownStatus.get(eKey);
                // prev is null the first time a key is seen, so new entries never flash; only real
                // transitions record a flash time.
                if (prev != null && prev != e.status) {
                    flashTimestamps.put(eKey, nowMs);
                    // ── "Just delivered" : mémoriser le timestamp COMPLETE ────
                    if (e.status == GalveNiaData.Status.COMPLETE) {
                        // Pins the entry: renderHUD sorts it first for 2 s and keeps it visible
                        // despite hideComplete.
                        justCompletedTimestamps.put(eKey, nowMs);
                    }
                    // ── Shake : passage d'un autre statut vers MISSING ────
                    if (e.status == GalveNiaData.Status.MISSING
                            && prev != GalveNiaData.Status.MISSING) {
                        // Shake fires only on entering MISSING from another status; staying
                        // MISSING does not restart it.
                        shakeTimestamp = nowMs;
                    }
                }
                lastKnownStatus.put(eKey, e.status);
            }
            // Nettoie les timestamps "just delivered" expirés
            justCompletedTimestamps.entrySet()
                .removeIf(en -> nowMs - en.getValue() >= JUST_COMPLETED_MS);
            // Purge les clés des entrées disparues quand dataVersion change
            int dvNow = GalveNiaData.dataVersion;
            // On each new dataVersion, keys of entries that no longer exist are dropped from both
            // maps, so they do not grow across builds. justCompletedTimestamps expires by time
            // just above instead.
            if (dvNow != lastPurgeDataVersion) {
                lastPurgeDataVersion = dvNow;
                java.util.Set<String> currentKeys = new java.util.HashSet<>();
                for (GalveNiaData.ResourceEntry e : GalveNiaData.entries)
                    currentKeys.add(e.name + "|" + e.needed);
                lastKnownStatus.keySet().retainAll(currentKeys);
                flashTimestamps.keySet().retainAll(currentKeys);
            }
        }

        // ── Auto-cacher après terminaison du build + avancer automatiquement ──
        if (GalveNiaData.taskCompleted && GalveNiaConfig.visible) {
            // The first completed tick records the time. After more than 7000 ms the handler tries
            // the next unfinished builder and hides the panel only if none exists. Clearing
            // taskDoneTimestamp restarts the delay for the next completion.
            if (taskDoneTimestamp < 0) {
                taskDoneTimestamp = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - taskDoneTimestamp > TASK_DONE_DELAY_MS) {
                taskDoneTimestamp = -1;
                // Auto-avance : cherche le prochain builder non-terminé dans le cycle
                if (!tryAutoSwitchToActiveBuilder()) {
                    GalveNiaConfig.visible = false;
                    fadeTarget = false;
                }
            }
        } else if (!GalveNiaData.taskCompleted) {
            // Any tick where the task is not complete resets the countdown.
            taskDoneTimestamp = -1;
        }
    }

    // ── Rendering HUD ─────────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onRenderGui(net.neoforged.neoforge.client.event.RenderGuiEvent.Post event) {
        // Without an open screen the HUD is drawn after the in-game GUI; with a screen open,
        // onScreenRender draws it instead, so it is never drawn twice.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.screen != null) return;  // le HUD est géré par ScreenEvent.Render quand un GUI s'ouvre
        renderHUD(event.getGuiGraphics(), mc);
    }

    /**
     * With a screen open, the HUD draws after the screen, except on foreign screens and on the
     * window matched by both GalveNiaEvents checks.
     */
    @SubscribeEvent
    public static void onScreenRender(net.neoforged.neoforge.client.event.ScreenEvent.Render.Post event) {
        // Pas d'overlay sur la fenêtre WindowResourceScroll de BO
        if (GalveNiaEvents.isBOScreenClass(event.getScreen())
                && GalveNiaEvents.isWindowResourceScroll(event.getScreen())) return;
        // Pas d'overlay HUD sur les screens étrangers (inventaire, etc.)
        if (GalveNiaEvents.isForeignGuiScreen(event.getScreen())) return;
        renderHUD(event.getGuiGraphics(), net.minecraft.client.Minecraft.getInstance());
    }

    private static void renderHUD(GuiGraphics g, net.minecraft.client.Minecraft mc) {
        // Nothing is drawn when fully faded out, when there is neither data nor a builder name, or
        // outside a world. The zones are cleared so clicks on the invisible panel are not
        // captured.
        if (fadeAlpha <= 0f
                || (GalveNiaData.entries.isEmpty() && GalveNiaData.builderName.isEmpty())
                || mc.level == null || mc.font == null) {
            clearInteractiveZones();
            return;
        }
        Font font  = mc.font;
        // The local scale is read once per frame and used for both drawing and hit-zone
        // conversion, so the two always agree.
        float scale = GalveNiaConfig.scale;

        // ── 0. Cache largeurs des glyphes (caractères constants) ──
        if (W_STORAGE == -1) {
            // Widths of the fixed tag glyphs and the slash, taken from the current font on first
            // use.
            W_STORAGE  = font.width("⊕");
            W_BUILDER  = font.width("⊙");
            W_QUESTION = font.width("?");
            W_TRANSIT  = font.width("↑");
            W_CRAFT    = font.width("⚒");
            W_WAIT     = font.width("!");
            W_SLASH    = font.width("/");
        }

        // ── 1. Géométrie + palette ────────────────────────────────────────────
        int screenW = mc.getWindow().getGuiScaledWidth();
        // Screen size in GUI-scaled pixels, the same space as the cursor and the hit zones.
        int screenH = mc.getWindow().getGuiScaledHeight();
        // Render clamps the width locally; the stored hudWidth is left untouched.
        int dynW    = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, GalveNiaConfig.hudWidth));
        int limit   = GalveNiaConfig.maxRows;
        int currentPage = GalveNiaData.currentPage;

        // Every palette colour goes through fa, which scales its alpha by fadeAlpha; e.g. at
        // fadeAlpha 0.5 an alpha of 0xFF becomes 127. Content colours are passed through ta again
        // at draw time for the tab cross-fade.
        final int cWhite  = fa(0xFFFFFFFF), cOrange   = fa(0xFFFFAA00);
        final int cGreen  = fa(0xFF55FF55), cYellow   = fa(0xFFFFFF55), cRed      = fa(0xFFFF5555);
        final int cAqua   = fa(0xFF55FFFF), cGray     = fa(0xFFCCCCCC), cLightGray = fa(0xFFAAAAAA);
        final int cDarkGray = fa(0xFF888888), cSeparator = fa(COLOR_SEPARATOR);
        final int cTagAqua  = fa(0xFF00FFFF), cTagGold = fa(0xFFFFCC44), cTagOrange = cOrange;
        final int cTagWaiting = fa(0xFFFF8844), cTagQuest = fa(0xFFFF6622);
        final int cBarEmpty  = fa(0xFF333333), cBarDeliv = fa(0xFF55AA55), cBarBuild = fa(0xFF5599FF);
        final int cSearchBg  = fa(COLOR_SEARCH_BG), cSearchHint = fa(0xFF555555);
        final int cTabSep   = fa(0xFF444444), cTabSel = fa(0x33FFFFFF), cTabInact = fa(0xFF666666);
        // Fond : alpha (0-255) uniquement sur bits 24-31, RGB = noir pur
        final int cBg = fa(GalveNiaConfig.bgOpacity << 24 | 0x000000);

        // ── 2. Cache derived data (recalcul seulement si données changent) ────
        // Les entrées juste complétées restent dans cachedVisible (en tête)
        // pendant JUST_COMPLETED_MS même avec hideComplete.
        long nowForCache = System.currentTimeMillis();
        // Step 2 rebuilds when the data version, hideComplete, the pinned set, the width or the
        // scale changed. Width and scale matter because this step also truncates and positions the
        // header text.
        int dv = GalveNiaData.dataVersion;
        boolean hideComplete = GalveNiaConfig.hideComplete;
        // Compares key sets, so a pin expiring in the tick handler also triggers a re-sort and
        // re-filter.
        boolean pinnedChanged = !justCompletedTimestamps.keySet().equals(cachedPinnedKeys);
        if (dv != cachedDataVersion || hideComplete != cachedHideComplete
                || pinnedChanged
                || dynW != cachedHudWidth || scale != cachedScale) {
            cachedDataVersion = dv; cachedHideComplete = hideComplete;
            cachedHudWidth = dynW; cachedScale = scale;
            cachedPinnedKeys.clear(); cachedPinnedKeys.addAll(justCompletedTimestamps.keySet());
            cachedVisible.clear();
            cachedVisible.addAll(GalveNiaData.entries);
            // Sort rank, lowest first: 0 pinned just-completed (only with hideComplete), 1
            // waiting, 2 crafting, 3 missing with nothing in transit, 4 missing in transit, 5
            // partial with nothing in transit, 6 partial in transit or manual, 7 complete.
            // List.sort is stable, so equal ranks keep the order of GalveNiaData.entries.
            cachedVisible.sort(Comparator.comparingInt(e -> {
                if (hideComplete) {
                    java.lang.Long jt = justCompletedTimestamps.get(e.name + "|" + e.needed);
                    if (jt != null && nowForCache - jt < JUST_COMPLETED_MS) return 0;
                }
                // Entrées en attente
                if (e.inWaiting > 0 && e.status != GalveNiaData.Status.COMPLETE) return 1;
                // Entrées en cours de craft
                if (e.inCrafting > 0 && e.status != GalveNiaData.Status.COMPLETE) return 2;
                // The switch expression must list every Status constant.
                return switch (e.status) {
                    case MISSING  -> e.inTransit == 0 ? 3 : 4;
                    case PARTIAL  -> e.inTransit == 0 ? 5 : 6;
                    case MANUAL   -> 6;
                    case COMPLETE -> 7;
                };
            }));
            // Filtre "Hide Delivered" — garde justCompleted pendant 2s (highlight vert)
            if (hideComplete) cachedVisible.removeIf(e -> {
                // Non-complete entries always stay. Complete ones stay only while pinned, so with
                // hideComplete a just-delivered row shows green at the top for 2 s and then
                // disappears on the next rebuild.
                if (e.status != GalveNiaData.Status.COMPLETE) return false;
                java.lang.Long jt = justCompletedTimestamps.get(e.name + "|" + e.needed);
                return jt == null || nowForCache - jt >= JUST_COMPLETED_MS;
            });
            // Totaux — calculés sur TOUTES les entrées (pas la liste filtrée)
            // → barre de progression à 100% quand tout est livré même avec hideComplete
            cachedTotalNeeded = 0; cachedTotalHave = 0;
            // Totals cover all entries, not the filtered list. The on-hand amount is capped at
            // needed per entry, e.g. needed 10 with 15 on hand adds 10, so surplus on one item
            // cannot cover a shortage on another.
            int maxTagW = 0;
            // Column widths start at the width of "0", so an empty or all-zero list still reserves
            // one digit.
            cachedMaxHaveW = font.width("0"); cachedMaxNeededW = font.width("0");
            for (GalveNiaData.ResourceEntry e : GalveNiaData.entries) {
                cachedTotalNeeded += e.needed;
                int have = e.inStorage + e.inInventory + e.inBuilderInventory;
                cachedTotalHave += Math.min(have, e.needed);
                cachedMaxHaveW   = Math.max(cachedMaxHaveW,   font.width(String.valueOf(have)));
                cachedMaxNeededW = Math.max(cachedMaxNeededW, font.width(String.valueOf(e.needed)));
                // Pré-calcul width zone des tags (toutes entrées — cap fixe)
                int tw = 0;
                // Tag width per entry follows the tags pass B draws. The maximum over all entries
                // fixes one right-hand zone for every row and page; the zone is maxTagW × 1.4 + 3,
                // e.g. 20 → 31.
                if (e.inStorage > 0)           tw += W_STORAGE + 2;
                if (e.inBuilderInventory > 0)  tw += W_BUILDER + 2;
                if (e.inTransit > 0)           tw += W_TRANSIT + font.width(String.valueOf(e.inTransit)) + 1;
                if (e.inCrafting > 0)          tw += W_CRAFT + font.width(String.valueOf(e.inCrafting)) + 1;
                if (e.inWaiting > 0)           tw += W_WAIT + font.width(String.valueOf(e.inWaiting)) + 1;
                if (e.status == GalveNiaData.Status.MISSING && !GalveNiaData.isCraftableByColony(e))
                                               tw += W_QUESTION + 1;
                maxTagW = Math.max(maxTagW, tw);
                // Name width is measured once per entry object, -1 meaning not measured yet.
                // renderBuilderTab reads it to choose between plain text and a marquee.
                if (e.nameWidth == -1) e.nameWidth = font.width(e.name);
            }
            // ×1.4 (échelle des tags) + 3px padding droite
            cachedTagZone = maxTagW > 0 ? (int)(maxTagW * ICON_SC) + 3 : 0;
            // Navigation inter-builder — en-tête ◄ Nom (N/M) ►
            boolean multi = GalveNiaData.builders.size() > 1;
            // Multi-builder header layout: ◄ at the left, ► before the gear, and the name with its
            // "(i/n)" suffix centred in the space between.
            if (multi) {
                String prev = "◄", next = "►";
                int prevW = font.width(prev);
                // Screen-space width of the left arrow area (padding, arrow and gap, times scale).
                // The glow zone starts after it and ends the same distance, plus the gear reserve,
                // before the right edge.
                cachedMultiArrowW = (int)((PADDING + prevW + 2) * scale);
                // Nom du builder (citoyen), suffixé du statut métier entre parenthèses
                String bName = GalveNiaData.builderName;
                if (!GalveNiaData.citizenStatus.isEmpty())
                    bName += " (" + GalveNiaData.citizenStatus + ")";
                if (GalveNiaData.isDataFrozen)
                    bName = "❄ [" + GalveNiaData.frozenDimension + "] " + bName;
                // One-based position among the builders, e.g. activeIndex 1 of 3 gives " (2/3)".
                cachedMultiIdxStr = " (" + (GalveNiaData.activeIndex + 1) + "/" + GalveNiaData.builders.size() + ")";
                int idxW = font.width(cachedMultiIdxStr);
                // Nom centré dans la zone libre entre prev (◄) et next (►) — prev/next restent en place
                int nameStart  = PADDING + prevW + 2;
                int nameEnd    = dynW - PADDING - gearReserve(font) - font.width(next) - 2;
                int nameAvail  = nameEnd - nameStart;
                // Réserve la place du suffixe (index/total) avant troncature du nom
                int nameMaxW   = Math.max(1, nameAvail - idxW - 1);
                cachedMultiBName = bName;
                // Drops one character at a time until the name fits, keeping at least one
                // character and adding no ellipsis.
                while (font.width(cachedMultiBName) > nameMaxW && cachedMultiBName.length() > 1)
                    cachedMultiBName = cachedMultiBName.substring(0, cachedMultiBName.length() - 1);
                cachedMultiBNameW = font.width(cachedMultiBName);
                // Largeur totale [nom][suffixe] centrée dans la zone libre
                int labelW = cachedMultiBNameW + idxW;
                // Centres name plus suffix; if the label is wider than the free space, it starts
                // at nameStart instead of going left of it.
                cachedMultiBNameX = nameStart + Math.max(0, (nameAvail - labelW) / 2);
            } else {
                // Builder titre : avec statut métier "Nom (Maçon)" ou fallback
                String title = GalveNiaData.builderName.isEmpty() ? "GalveNia" : GalveNiaData.builderName;
                // The citizen status and the frozen marker are added only when a builder name
                // exists; the "GalveNia" fallback title stays bare.
                if (!GalveNiaData.citizenStatus.isEmpty() && !GalveNiaData.builderName.isEmpty())
                    title += " (" + GalveNiaData.citizenStatus + ")";
                if (GalveNiaData.isDataFrozen && !GalveNiaData.builderName.isEmpty())
                    title = "❄ [" + GalveNiaData.frozenDimension + "] " + title;
                // Réserve les marges + deux fois la place de l'engrenage (titre centré)
                cachedTruncatedHeader = truncate(font, title, dynW - PADDING * 2 - gearReserve(font) * 2);
                cachedHeaderW = font.width(cachedTruncatedHeader);
                cachedHeaderX = (dynW - cachedHeaderW) / 2;
            }
            // The task line may span the full inner width; an empty task gives an empty string at
            // x = dynW / 2.
            cachedTruncatedTask = GalveNiaData.taskName.isEmpty()
                ? "" : truncate(font, GalveNiaData.taskName, dynW - PADDING * 2);
            cachedTaskX = (dynW - font.width(cachedTruncatedTask)) / 2;
            // Invalidating cachedCurrentPage makes step 3 re-slice the rebuilt list, and cachedTab
            // forces the height to be recomputed.
            cachedCurrentPage = -1;
            cachedTab = -1; // invalide aussi le cache hauteur (indépendant de maxRows)
        }

        // ── 3. cachedPage (recalcul si maxRows ou currentPage changent) ───────
        if (currentPage != cachedCurrentPage || limit != cachedMaxRows) {
            // Step 3 slices the sorted list for the current builder page. Example: 23 visible with
            // maxRows 10 gives 3 pages, and page 2 takes rows 20..22. A currentPage beyond the
            // last page is clamped for slicing but not written back.
            cachedCurrentPage = currentPage; cachedMaxRows = limit;
            cachedPage.clear();
            int totalVisible = cachedVisible.size();
            if (totalVisible > 0) {
                int pages = totalPages(totalVisible);
                int safePage = Math.max(0, Math.min(pages - 1, currentPage));
                // With maxRows 0, or a list that fits on one page, the whole list is shown.
                if (limit > 0 && totalVisible > limit) {
                    int from = safePage * limit;
                    cachedPage.addAll(cachedVisible.subList(from, Math.min(from + limit, totalVisible)));
                } else {
                    cachedPage.addAll(cachedVisible);
                }
            }
            cachedTab = -1;
        }

        // ── 4. État vide ──────────────────────────────────────────────────────
        boolean noData      = cachedVisible.isEmpty();
        // allDelivered means the list is empty only because hideComplete removed every entry.
        boolean allDelivered = noData && cachedHideComplete && !GalveNiaData.entries.isEmpty();

        // Entries filtered to nothing and no builder name: the panel hides and clears its zones.
        if (noData && GalveNiaData.builderName.isEmpty()) {
            // Pas de données ET pas de builder connu → HUD invisible
            clearInteractiveZones();
            return;
        }

        // ── 5. Cache tous les onglets (recalcul si données ou pagination changent) ──
        int totalVisible = cachedVisible.size();
        // Builder page count, at least 1 even with an empty list.
        int pages = totalPages(Math.max(totalVisible, 1));

        // Cache liste recettes filtrée + pages
        java.util.List<String> rlFull = recipeList();
        // Each tab's slice is rebuilt when its page or filter changed, or when cachedTab is -1.
        // Rebuilding any slice sets cachedTab back to -1, so the height below is recomputed
        // afterwards.
        int rPages = Math.max(1, (rlFull.size() + RECIPE_ROWS - 1) / RECIPE_ROWS);
        if (recipePage != cachedRecipePageIdx || !recipeSearch.equals(cachedRecipeSearch) || cachedTab == -1) {
            cachedRecipePageIdx = recipePage; cachedRecipeSearch = recipeSearch;
            cachedRecipePage.clear();
            if (!rlFull.isEmpty()) {
                // Clamps a stale page after a narrower filter, e.g. page 4 with 2 pages slices
                // page 1, while recipePage itself keeps 4.
                int safePage = Math.max(0, Math.min(rPages - 1, recipePage));
                int from = safePage * RECIPE_ROWS;
                cachedRecipePage.addAll(rlFull.subList(from, Math.min(from + RECIPE_ROWS, rlFull.size())));
            }
            cachedTab = -1;
        }

        // Cache entrées stockage filtrées + pages
        java.util.List<GalveNiaData.StorageEntry> slFull = storageList();
        int sPages = Math.max(1, (slFull.size() + STORAGE_ROWS - 1) / STORAGE_ROWS);
        if (storagePage != cachedStoragePageIdx || !storageSearch.equals(cachedStorageSearch) || cachedTab == -1) {
            cachedStoragePageIdx = storagePage; cachedStorageSearch = storageSearch;
            cachedStoragePage.clear();
            if (!slFull.isEmpty()) {
                // Same clamped slice for storage, 12 rows per page.
                int safePage = Math.max(0, Math.min(sPages - 1, storagePage));
                int from = safePage * STORAGE_ROWS;
                cachedStoragePage.addAll(slFull.subList(from, Math.min(from + STORAGE_ROWS, slFull.size())));
            }
            cachedTab = -1;
        }

        // Cache missing page
        java.util.List<MissingEntry> mlFull = missingList();
        int mPages = Math.max(1, (mlFull.size() + MISSING_ROWS - 1) / MISSING_ROWS);
        // The missing slice depends only on its page and cachedTab. A dataVersion change that
        // rebuilds missingList has already reset cachedTab in step 2.
        if (missingPage != cachedMissingPageIdx || cachedTab == -1) {
            cachedMissingPageIdx = missingPage; cachedMissingPage.clear();
            if (!mlFull.isEmpty()) {
                int safePage = Math.max(0, Math.min(mPages - 1, missingPage));
                cachedMissingPage.addAll(mlFull.subList(safePage * MISSING_ROWS,
                        Math.min(safePage * MISSING_ROWS + MISSING_ROWS, mlFull.size())));
            }
            cachedTab = -1;
        }

        // Cache research page
        java.util.List<GalveNiaData.ResearchEntry> availFull = GalveNiaData.researchAvailable;
        int researchDv = GalveNiaData.researchDataVersion;
        int rsPages = Math.max(1, (availFull.size() + RESEARCH_ROWS - 1) / RESEARCH_ROWS);
        // The research slice also follows researchDataVersion, because available research changes
        // without touching the builder dataVersion.
        if (researchPage != cachedResearchPageIdx || researchDv != cachedResearchDataVer || cachedTab == -1) {
            cachedResearchPageIdx = researchPage; cachedResearchDataVer = researchDv;
            cachedResearchPage.clear();
            if (!availFull.isEmpty()) {
                int safePage = Math.max(0, Math.min(rsPages - 1, researchPage));
                cachedResearchPage.addAll(availFull.subList(safePage * RESEARCH_ROWS,
                        Math.min(safePage * RESEARCH_ROWS + RESEARCH_ROWS, availFull.size())));
            }
            cachedTab = -1;
        }

        boolean multi     = GalveNiaData.builders.size() > 1;
        boolean hasTask   = !GalveNiaData.taskName.isEmpty();
        // The builder page row appears only with data and more than one page.
        boolean showPage  = !noData && pages > 1;
        // A negative buildProgress means no construction progress is known, so no construction bar
        // is drawn.
        boolean hasBuildProgress = GalveNiaData.buildProgress >= 0f;

        // Hauteur de chaque onglet (recalculée quand l'onglet ou les données changent)
        if (activeTab != cachedTab) {
            // Heights are computed per tab in unscaled pixels, and the panel uses the tallest so
            // its bottom edge and tab bar stay put when switching. Builder example: padding 6 +
            // header 10 + task 10 + separator 6 + 5 rows × 10 + delivery bar 14 + tab bar 10 + 5 +
            // padding 6 = 117.
            cachedTab = activeTab;
            // An empty list still takes one row, for the empty-state message.
            int contentRows = noData ? 1 : cachedPage.size();
            int rRows       = cachedRecipePage.isEmpty()     ? 1 : cachedRecipePage.size();
            int sRows       = cachedStoragePage.isEmpty()    ? 1 : cachedStoragePage.size();
            int mRows       = cachedMissingPage.isEmpty()   ? 1 : cachedMissingPage.size();
            int hudHBuilder =
                PADDING + ROW_HEIGHT + (hasTask ? ROW_HEIGHT : 0)
                + 6 + contentRows * ROW_HEIGHT
                + (GalveNiaData.taskCompleted ? 4 : 14)
                + (hasBuildProgress ? 14 : 0)
                + (showPage ? ROW_HEIGHT : 0)
                + ROW_HEIGHT + 5 + PADDING;  // tab bar + séparateur + marge basse
            int hudHRecipe =
                PADDING + ROW_HEIGHT + (hasTask ? ROW_HEIGHT : 0)
                + 6 + ROW_HEIGHT + 4 + Math.max(1, rRows) * ROW_HEIGHT
                + (rPages > 1 ? ROW_HEIGHT : 0)
                + ROW_HEIGHT + 5 + PADDING;
            int hudHStorage =
                PADDING + ROW_HEIGHT + (hasTask ? ROW_HEIGHT : 0)
                + 6 + ROW_HEIGHT + 4 + Math.max(1, sRows) * ROW_HEIGHT
                + (sPages > 1 ? ROW_HEIGHT : 0)
                + ROW_HEIGHT + 5 + PADDING;
            // The missing tab has no task line. Its extra row is the totals line, drawn only when
            // the list has entries.
            int hudHMissing =
                PADDING + ROW_HEIGHT + 6 + Math.max(1, mRows) * ROW_HEIGHT
                + (mPages > 1  ? ROW_HEIGHT : 0)
                + (mlFull.isEmpty() ? 0 : ROW_HEIGHT)
                + ROW_HEIGHT + 5 + PADDING;
            // Research: en-tête + séparateur + titre + lignes en cours (deux lignes chacune) + titre + disponibles + bas
            int rInProgress = GalveNiaData.researchInProgress.size();
            int rAvailRows  = cachedResearchPage.isEmpty() ? 1 : cachedResearchPage.size();
            // Each in-progress research takes two rows (label, then progress bar); none takes one
            // row for the "none" message.
            int inProgressH = rInProgress == 0 ? ROW_HEIGHT : rInProgress * ROW_HEIGHT * 2;
            int hudHResearch =
                PADDING + ROW_HEIGHT + 6 + ROW_HEIGHT + inProgressH
                + ROW_HEIGHT + rAvailRows * ROW_HEIGHT + (rsPages > 1 ? ROW_HEIGHT : 0)
                + ROW_HEIGHT + 5 + PADDING;
            // Hauteur = max des 5 onglets pour que le bas du panneau reste cohérent à l'écran
            cachedHudH = Math.max(hudHBuilder, Math.max(hudHRecipe,
                         Math.max(hudHStorage, Math.max(hudHMissing, hudHResearch))));
        }
        int hudH = cachedHudH;

        // ── 6. Positionnement ─────────────────────────────────────────────────
        int visualW = (int)(dynW * scale);
        // Visual size in GUI pixels, used for positioning, clamping and the hover test.
        int visualH = (int)(hudH * scale);
        int x, y;
        // The default anchor is the top-right corner inset by MARGIN, e.g. screen 480 wide and
        // visualW 150 gives x = 320, y = 10.
        if (GalveNiaConfig.useCustomPos) { x = GalveNiaConfig.posX; y = GalveNiaConfig.posY; }
        else { x = screenW - visualW - MARGIN; y = MARGIN; }
        // Clamping keeps the whole panel on screen. If the panel is larger than the screen, it
        // pins to 0.
        x = Math.max(0, Math.min(x, screenW - visualW));
        y = Math.max(0, Math.min(y, screenH - visualH));
        // Published for overHUD, inResizeHandle and the click handlers.
        hudX = x; hudY = y; hudVisW = visualW; hudVisH = visualH;
        // All clickable flags start false; each section below sets its own only when it is drawn
        // this frame.
        hasPageRow = false; hasBuilderNav = false; hasTabBar = false; hasGlowZone = false;
        hasJeiSyncBtn = false; hasGearBtn = false;

        // Clearing here prevents rows from a previous tab or page from answering clicks.
        rowScreenBounds.clear();
        lastPageEntries.clear();
        researchRowBounds.clear();
        researchClickable.clear();

        // ── Shake : amplitude décroissante avec onde sinusoïdale ──────────────
        float shakeOffset = 0f;
        // Offset = sin(elapsed × 0.1) × 3 × intensity, with intensity falling linearly to 0, e.g.
        // amplitude 1.5 px at 250 ms. Only the drawn x moves; the hit zones ignore the shake.
        if (shakeTimestamp > 0) {
            long elapsed = System.currentTimeMillis() - shakeTimestamp;
            if (elapsed < SHAKE_DURATION_MS) {
                float intensity = 1f - (elapsed / (float)SHAKE_DURATION_MS);
                shakeOffset = (float) Math.sin(elapsed * 0.1f) * 3f * intensity;
            } else {
                shakeTimestamp = -1;
            }
        }
        // The marquee phase is computed once per frame, so all overflowing names scroll in step.
        float mPhase = marqueePhase();

        // ── Fond ──────────────────────────────────────────────────────────────
        g.pose().pushPose();
        // Moves the origin to the panel corner at z 400, then scales. From here on, drawing uses
        // unscaled HUD coordinates until the matching popPose.
        g.pose().translate(x + shakeOffset, y, 400f); g.pose().scale(scale, scale, 1.0f);
        // The background covers the full cached height, which is the tallest tab, not the active
        // one.
        g.fill(0, 0, dynW, hudH, cBg);  // cBg déjà appliqué fa()

        // ── 7. Header (font default, via HUD_STYLE sur chaque drawText) ─────────
        int lineY = PADDING;
        // While the glow time is in the future, the builder name is white instead of orange.
        boolean isGlowing = GalveNiaData.glowUntil > System.currentTimeMillis();
        int nameColor = isGlowing ? cWhite : cOrange;
        if (multi) {
            // Arrow positions are fixed; the name and suffix come from the step 2 cache.
            drawText(g, font, "◄", PADDING, lineY, cLightGray);
            drawText(g, font, cachedMultiBName, cachedMultiBNameX, lineY, nameColor);
            drawText(g, font, cachedMultiIdxStr, cachedMultiBNameX + cachedMultiBNameW, lineY, cLightGray);
            drawText(g, font, "►", dynW - PADDING - gearReserve(font) - font.width("►"), lineY, cLightGray);
            // Nav row zone in screen pixels; onScreenClick splits it at the panel's middle for
            // previous/next.
            builderNavY = y + (int)(lineY * scale); builderNavH = (int)(ROW_HEIGHT * scale);
            hasBuilderNav = true;
            // In multi mode the glow zone spans the row between the arrow areas, excluding the
            // gear.
            glowZoneX1 = x + cachedMultiArrowW;
            glowZoneX2 = x + visualW - cachedMultiArrowW - (int)(gearReserve(font) * scale);
            glowZoneY1 = builderNavY; glowZoneY2 = builderNavY + builderNavH;
            hasGlowZone = true;
        } else {
            drawText(g, font, cachedTruncatedHeader, cachedHeaderX, lineY,
                     !GalveNiaData.builderName.isEmpty() ? nameColor : cOrange);
            // The fallback title is not clickable; only a real builder name gets a glow zone.
            if (!GalveNiaData.builderName.isEmpty()) {
                glowZoneX1 = x + (int)(cachedHeaderX * scale);
                glowZoneX2 = x + (int)((cachedHeaderX + cachedHeaderW) * scale);
                glowZoneY1 = y + (int)(lineY * scale); glowZoneY2 = y + (int)((lineY + ROW_HEIGHT) * scale);
                hasGlowZone = true;
            }
        }

        // Icône engrenage (clic → ouvrir options) — hitbox en coordonnées écran.
        int gearX = dynW - PADDING - font.width(GEAR_GLYPH);
        // Gear hit box in screen pixels, padded 2 units left and 1 right and above the glyph.
        gearBtnX1 = x + (int)((gearX - 2) * scale);
        gearBtnX2 = x + (int)((dynW - PADDING + 1) * scale);
        gearBtnY1 = y + (int)((lineY - 1) * scale);
        gearBtnY2 = y + (int)((lineY + ROW_HEIGHT) * scale);
        hasGearBtn = true;

        // Surlignage hover si le curseur est dessus (visuel seul)
        boolean gearHover = cursorIn(mc, gearBtnX1, gearBtnY1, gearBtnX2, gearBtnY2);
        // Hover highlight only; cursorIn returns false when no screen is open.
        drawText(g, font, GEAR_GLYPH, gearX, lineY, gearHover ? cWhite : cLightGray);

        lineY += ROW_HEIGHT;
        // Sous-titre — onglet Build uniquement
        if (activeTab == 0) {
        // Builder tab from here. The other tabs are the else branches further down, and all of
        // them end at the tab bar.
        if (hasTask) { drawText(g, font, cachedTruncatedTask, cachedTaskX, lineY, cGray); lineY += ROW_HEIGHT; }
        lineY += 2;
        // 1 px separator between header and content, 2 units below the text.
        g.fill(PADDING, lineY, dynW - PADDING, lineY + 1, cSeparator);
        lineY += 3;

        // ── 8. Contenu principal ─────────────────────────────────────────────
        // ── Passe A : icônes item (rendues à demi-échelle) ─
        final int ICON_COL = 12;   // largeur colonne icône item
        final int STATUS_COL = 10; // largeur colonne ~/✘/✔

        // Item icons have no alpha parameter, so they are hidden once tabAlpha drops below 0.05
        // instead of fading.
        if (!noData && tabAlpha > 0.05f) {
            int iconLineY = lineY;
            g.pose().pushPose();
            // At half scale, x 12 maps to 6 (PADDING) and y is doubled to land on lineY, so a 16
            // px item shows at 8 px.
            g.pose().scale(0.5f, 0.5f, 1.0f);
            for (GalveNiaData.ResourceEntry entry : cachedPage) {
                if (!entry.item.isEmpty()) g.renderItem(entry.item, 12, iconLineY * 2);
                iconLineY += ROW_HEIGHT;
            }
            g.pose().popPose();
        }

        // ── Passe B : tags (stockage, builder, transit, craft, attente, ?) ────
        if (!noData && tabAlpha > 0.05f) {
            // Tag colours get the tab cross-fade on top of the show/hide fade.
            int tAqua    = ta(cTagAqua),   tGold   = ta(cTagGold), tOrange = ta(cTagOrange);
            int tWaiting = ta(cTagWaiting), tQuest = ta(cTagQuest);
            g.pose().pushPose();
            // The origin moves to the tag zone's left edge. The vertical offset centres the 1.4×
            // glyphs on the row: lineHeight 9 × (1 − 1.4) / 2 = −1.8.
            g.pose().translate(dynW - PADDING - cachedTagZone,
                lineY + 1 + font.lineHeight * (1f - ICON_SC) / 2f, 0f);
            g.pose().scale(ICON_SC, ICON_SC, 1.0f);
            for (GalveNiaData.ResourceEntry entry : cachedPage) {
                // tx advances in scaled tag units, with 1 unit after each tag.
                int tx = 0;
                if (entry.inStorage > 0) {
                    g.drawString(font, COMP_ICON_STORAGE, tx, 0, tAqua, true);
                    tx += W_STORAGE + 1;
                }
                if (entry.inBuilderInventory > 0) {
                    g.drawString(font, COMP_ICON_BUILDER, tx, 0, tGold, true);
                    tx += W_BUILDER + 1;
                }
                if (entry.inTransit > 0) {
                    String ts = "↑" + entry.inTransit;
                    g.drawString(font, Component.literal(ts).withStyle(HUD_STYLE), tx, 0, tOrange, true);
                    tx += W_TRANSIT + font.width(String.valueOf(entry.inTransit)) + 1;
                }
                if (entry.inCrafting > 0) {
                    int cCol = ta(cLightGray);
                    // Craft tag colour: light grey when progress is unknown (negative), gold below
                    // 0.4, yellow below 0.8, green otherwise.
                    if (entry.craftingProgress >= 0) {
                        if      (entry.craftingProgress < 0.4f) cCol = tGold;
                        else if (entry.craftingProgress < 0.8f) cCol = ta(cYellow);
                        else                                    cCol = ta(cGreen);
                    }
                    String cs = "⚒" + entry.inCrafting;
                    g.drawString(font, Component.literal(cs).withStyle(HUD_STYLE), tx, 0, cCol, true);
                    tx += W_CRAFT + font.width(String.valueOf(entry.inCrafting)) + 1;
                }
                if (entry.inWaiting > 0) {
                    String ws = "!" + entry.inWaiting;
                    g.drawString(font, Component.literal(ws).withStyle(HUD_STYLE), tx, 0, tWaiting, true);
                    tx += W_WAIT + font.width(String.valueOf(entry.inWaiting)) + 1;
                }
                // "?" marks only missing entries that GalveNiaData reports the colony cannot
                // craft.
                if (entry.status == GalveNiaData.Status.MISSING && !GalveNiaData.isCraftableByColony(entry))
                    g.drawString(font, COMP_ICON_QUESTION, tx, 0, tQuest, true);
                // Moves down one row in unscaled terms: 10 / 1.4 ≈ 7.14 scaled units equals 10 px.
                g.pose().translate(0, ROW_HEIGHT / ICON_SC, 0);
            }
            g.pose().popPose();
        }

        // ── 8b. Rows — status, qty, name ─────────────────────────────────────
        lineY = renderBuilderTab(g, font, dynW, lineY, noData, allDelivered,
                                 ICON_COL, STATUS_COL,
                                 cGreen, cBarEmpty, cDarkGray, cYellow, cAqua, cRed, cBarDeliv, cBarBuild,
                                 mPhase, x, y, scale, showPage, pages, hasBuildProgress);
        } else if (activeTab == 1) {
            // Recipe tab: the task line is centred in multi-builder mode and left-aligned
            // otherwise.
            if (hasTask) {
                int taskX = multi ? cachedTaskX : PADDING;
                drawText(g, font, cachedTruncatedTask, taskX, lineY, ta(cGray)); lineY += ROW_HEIGHT;
            }
            lineY += 2;
            g.fill(PADDING, lineY, dynW - PADDING, lineY + 1, cSeparator);
            lineY += 3;

            // Ligne recherche + optionnel bouton ⇄JEI (fond sur toute la largeur)
            String cursor = (System.currentTimeMillis() / 500) % 2 == 0 ? "_" : " ";
            // The cursor toggles every 500 ms of wall time; an empty filter shows the translated
            // hint instead.
            String sfText = recipeSearch.isEmpty()
                ? ("/ " + net.minecraft.client.resources.language.I18n.get("galvenia.search.hint"))
                : ("/ " + recipeSearch + cursor);
            int sfCol     = recipeSearch.isEmpty() ? ta(cSearchHint) : ta(cGray);
            // Background for the whole search row, starting 1 unit above the text.
            g.fill(PADDING, lineY - 1, dynW - PADDING, lineY + ROW_HEIGHT, ta(cSearchBg));
            drawText(g, font, sfText, PADDING + 2, lineY, sfCol);
            // The ⇄JEI toggle appears only with JEI present; its colour reflects syncWithJEI.
            if (isJeiLoaded()) {
                String jeiLabel = "⇄JEI";
                int jeiW = font.width(jeiLabel);
                int jeiX = dynW - PADDING - jeiW - 2;
                int jeiCol = GalveNiaConfig.syncWithJEI ? ta(cAqua) : ta(0xFF555555);
                drawText(g, font, jeiLabel, jeiX, lineY, jeiCol);
                hasJeiSyncBtn = true;
                // Hit box in screen pixels, from 1 unit before the label to 1 unit past the inner
                // edge.
                jeiSyncBtnX1 = x + (int)((jeiX - 1) * scale);
                jeiSyncBtnX2 = x + (int)((dynW - PADDING + 1) * scale);
                jeiSyncBtnY1 = y + (int)((lineY - 1) * scale);
                jeiSyncBtnY2 = y + (int)((lineY + ROW_HEIGHT) * scale);
            }
            // Search row plus a 4-unit gap before the list.
            lineY += ROW_HEIGHT + 4;

            // Liste des recettes
            if (cachedRecipePage.isEmpty()) {
                // Empty message: "no recipes" once the crafter scan is done, "scan in progress"
                // before that, or "no result" for the current filter.
                String empty = recipeSearch.isEmpty()
                    ? (GalveNiaData.crafterScanDone
                        ? net.minecraft.client.resources.language.I18n.get("galvenia.recipes.none")
                        : net.minecraft.client.resources.language.I18n.get("galvenia.scan.in_progress"))
                    : net.minecraft.client.resources.language.I18n.get("galvenia.search.no_result", recipeSearch);
                drawText(g, font, empty, PADDING, lineY, ta(cDarkGray));
                lineY += ROW_HEIGHT;
            } else {
                for (String rName : cachedRecipePage) {
                    drawText(g, font, rName, PADDING, lineY, ta(cGray));
                    lineY += ROW_HEIGHT;
                }
                // Page row only when the filtered list spans more than one page; the label shows
                // the raw, one-based recipePage.
                if (rPages > 1) {
                    String ps = "◄ " + (recipePage + 1) + "/" + rPages + " ►";
                    drawText(g, font, ps, (dynW - font.width(ps)) / 2, lineY, ta(cDarkGray));
                    // Page row zone in screen pixels; onScreenClick splits it at the middle of the
                    // panel.
                    pageRowY = y + (int)(lineY * scale); pageRowH = (int)(ROW_HEIGHT * scale);
                    hasPageRow = true;
                    lineY += ROW_HEIGHT;
                }
            }
        } else if (activeTab == 2) {
            if (hasTask) {
                int taskX = multi ? cachedTaskX : PADDING;
                drawText(g, font, cachedTruncatedTask, taskX, lineY, ta(cGray)); lineY += ROW_HEIGHT;
            }
            lineY += 2;
            g.fill(PADDING, lineY, dynW - PADDING, lineY + 1, cSeparator);
            lineY += 3;

            // Ligne recherche stockage — source (entrepôt + âge du scan, ou estimation)
            String cursor = (System.currentTimeMillis() / 500) % 2 == 0 ? "_" : " ";
            // Age of the last warehouse scan.
            long ageMs = System.currentTimeMillis() - GalveNiaData.lastStorageScanTime;
            String timeStr = "";
            // Age is shown only for warehouse data with a scan time. Under a minute shows the
            // "just now" text, and 150000 ms shows "(2m)".
            if (GalveNiaData.storageIsWarehouse && GalveNiaData.lastStorageScanTime > 0) {
                long mins = ageMs / 60000L;
                if (mins > 0) timeStr = " (" + mins + "m)";
                else timeStr = " (" + net.minecraft.client.resources.language.I18n.get("galvenia.storage.just_now") + ")";
            }
            String src  = GalveNiaData.storageIsWarehouse
                ? net.minecraft.client.resources.language.I18n.get("galvenia.storage.warehouse") + timeStr
                : net.minecraft.client.resources.language.I18n.get("galvenia.storage.estimated");
            // With an empty filter the row shows "loading" until the storage scan is done, then
            // the data source and the search hint.
            String sfText = storageSearch.isEmpty()
                ? (!GalveNiaData.storageScanDone
                    ? ("/ " + net.minecraft.client.resources.language.I18n.get("galvenia.storage.loading"))
                    : ("/ " + src + " — " + net.minecraft.client.resources.language.I18n.get("galvenia.search.hint")))
                : ("/ " + storageSearch + cursor);
            int sfCol     = storageSearch.isEmpty() ? ta(cSearchHint) : ta(cGray);
            g.fill(PADDING, lineY - 1, dynW - PADDING, lineY + ROW_HEIGHT, ta(cSearchBg));
            drawText(g, font, sfText, PADDING + 2, lineY, sfCol);
            if (isJeiLoaded()) {
                String jeiLabel = "⇄JEI";
                int jeiW = font.width(jeiLabel);
                int jeiX = dynW - PADDING - jeiW - 2;
                int jeiCol = GalveNiaConfig.syncWithJEI ? ta(cAqua) : ta(0xFF555555);
                drawText(g, font, jeiLabel, jeiX, lineY, jeiCol);
                hasJeiSyncBtn = true;
                jeiSyncBtnX1 = x + (int)((jeiX - 1) * scale);
                jeiSyncBtnX2 = x + (int)((dynW - PADDING + 1) * scale);
                jeiSyncBtnY1 = y + (int)((lineY - 1) * scale);
                jeiSyncBtnY2 = y + (int)((lineY + ROW_HEIGHT) * scale);
            }
            lineY += ROW_HEIGHT + 4;

            // Liste des entrées stockage
            if (cachedStoragePage.isEmpty()) {
                String empty = storageSearch.isEmpty()
                    ? (GalveNiaData.storageScanDone
                        ? net.minecraft.client.resources.language.I18n.get("galvenia.storage.empty")
                        : net.minecraft.client.resources.language.I18n.get("galvenia.scan.in_progress"))
                    : net.minecraft.client.resources.language.I18n.get("galvenia.search.no_result", storageSearch);
                drawText(g, font, empty, PADDING, lineY, ta(cDarkGray));
                lineY += ROW_HEIGHT;
            } else {
                // ── Passe A : icônes item ────────────────────────────────────
                if (tabAlpha > 0.05f) {
                    int iconLineY = lineY;
                    g.pose().pushPose();
                    g.pose().scale(0.5f, 0.5f, 1.0f);
                    // Icons at half scale, on the same grid as the builder tab's icons.
                    for (GalveNiaData.StorageEntry se : cachedStoragePage) {
                        if (!se.item.isEmpty()) g.renderItem(se.item, 12, iconLineY * 2);
                        iconLineY += ROW_HEIGHT;
                    }
                    g.pose().popPose();
                }
                // ── Passe B : noms + quantités ───────────────────────────────
                for (GalveNiaData.StorageEntry se : cachedStoragePage) {
                    // Counts of 10000 or more are shown in whole thousands, e.g. 12345 → "12k";
                    // smaller counts print exactly.
                    String cntStr = se.count >= 10000 ? (se.count / 1000) + "k" : String.valueOf(se.count);
                    int cntW = font.width(cntStr);
                    // The count is right-aligned; the name fills the gap between the icon column
                    // and the count, truncated with an ellipsis.
                    drawText(g, font, cntStr, dynW - PADDING - cntW, lineY + 1, ta(cLightGray));
                    int nameX = PADDING + 12;
                    int nameMaxW = dynW - PADDING - cntW - 4 - nameX;
                    String nameStr = truncate(font, se.name, nameMaxW);
                    drawText(g, font, nameStr, nameX, lineY + 1, ta(cGray));
                    lineY += ROW_HEIGHT;
                }
                if (sPages > 1) {
                    String ps = "◄ " + (storagePage + 1) + "/" + sPages + " ►";
                    drawText(g, font, ps, (dynW - font.width(ps)) / 2, lineY, ta(cDarkGray));
                    pageRowY = y + (int)(lineY * scale); pageRowH = (int)(ROW_HEIGHT * scale);
                    hasPageRow = true; lineY += ROW_HEIGHT;
                }
            }
        } else if (activeTab == 3) {
            // The missing tab has no task line or search row, only a separator.
            lineY += 2;
            g.fill(PADDING, lineY, dynW - PADDING, lineY + 1, cSeparator);
            lineY += 3;

            if (cachedMissingPage.isEmpty()) {
                // Empty message when no builder has a non-complete resource.
                String empty = net.minecraft.network.chat.Component.translatable("galvenia.hud.missing_none").getString();
                drawText(g, font, empty, PADDING, lineY, ta(cDarkGray));
                lineY += ROW_HEIGHT;
            } else {
                for (MissingEntry me : cachedMissingPage) {
                    if (me.isHeader) {
                        String hdr = "— " + me.builderName + " —";
                        // Builder header rows are truncated to the inner width.
                        drawText(g, font, truncate(font, hdr, dynW - PADDING * 2), PADDING, lineY, ta(cOrange));
                        lineY += ROW_HEIGHT;
                    } else {
                        GalveNiaData.ResourceEntry e = me.entry;
                        // The row shows the shortfall, needed minus on-hand, floored at 0, e.g.
                        // needed 64 with 40 on hand → "-24"; in-transit amounts are not
                        // subtracted.
                        int have   = e.inStorage + e.inInventory + e.inBuilderInventory;
                        int missing = Math.max(0, e.needed - have);
                        String missingStr = "-" + missing;
                        int missingW = font.width(missingStr);
                        drawText(g, font, missingStr, dynW - PADDING - missingW, lineY, ta(cLightGray));
                        int nameX    = PADDING + 4;
                        int nameMaxW = dynW - PADDING - missingW - 4 - nameX;
                        String nameStr = truncate(font, e.name, nameMaxW);
                        // Partial rows are yellow; missing rows and any other status are red.
                        int color = switch (e.status) {
                            case PARTIAL  -> ta(cYellow);
                            case MISSING  -> ta(cRed);
                            default       -> ta(cRed);
                        };
                        drawText(g, font, nameStr, nameX, lineY, color);
                        lineY += ROW_HEIGHT;
                    }
                }
                if (mPages > 1) {
                    String ps = "◄ " + (missingPage + 1) + "/" + mPages + " ►";
                    drawText(g, font, ps, (dynW - font.width(ps)) / 2, lineY, ta(cDarkGray));
                    pageRowY = y + (int)(lineY * scale); pageRowH = (int)(ROW_HEIGHT * scale);
                    hasPageRow = true; lineY += ROW_HEIGHT;
                }
                // Ligne totaux : nb ressources / quantité totale des manquantes
                String total = cachedMissingTotalItems + " ressources" + " · " + cachedMissingTotalQty + " manquants";
                // Totals from the missingList pass: the number of merged resources and the summed
                // shortfall.
                drawText(g, font, total, (dynW - font.width(total)) / 2, lineY, ta(cDarkGray));
                lineY += ROW_HEIGHT;
            }
        } else {
            // Onglet Recherches
            lineY += 2;
            g.fill(PADDING, lineY, dynW - PADDING, lineY + 1, cSeparator);
            lineY += 3;

            // Until the research scan reports done, only the "scan in progress" line is drawn.
            if (!GalveNiaData.researchScanDone) {
                drawText(g, font, net.minecraft.client.resources.language.I18n.get("galvenia.scan.in_progress"), PADDING, lineY, ta(cDarkGray));
                lineY += ROW_HEIGHT;
            } else {
                java.util.List<GalveNiaData.ResearchEntry> inProgress = GalveNiaData.researchInProgress;

                // En cours avec progrès
                drawText(g, font, net.minecraft.client.resources.language.I18n.get("galvenia.research.in_progress"), PADDING, lineY, ta(cDarkGray));
                lineY += ROW_HEIGHT;
                if (inProgress.isEmpty()) {
                    drawText(g, font, net.minecraft.client.resources.language.I18n.get("galvenia.research.none_in_progress"), PADDING + 4, lineY, ta(cDarkGray));
                    lineY += ROW_HEIGHT;
                } else {
                    for (GalveNiaData.ResearchEntry e : inProgress) {
                        // Label "branch — name", or just the name when the branch is empty,
                        // truncated to leave room for the right-aligned time.
                        String label     = (e.branchName.isEmpty() ? "" : e.branchName + " — ") + e.name;
                        String timeLabel = researchTimeLabel(e.hoursRemaining);
                        int timeW = font.width(timeLabel);
                        drawText(g, font, truncate(font, label, dynW - PADDING * 2 - timeW - 4), PADDING, lineY, ta(cGray));
                        drawText(g, font, timeLabel, dynW - PADDING - timeW, lineY, ta(cAqua));
                        lineY += ROW_HEIGHT;
                        // Barre de progression en dessous
                        int barX1 = PADDING, barX2 = dynW - PADDING;
                        // A negative fraction draws an empty bar. Otherwise the fill is rounded,
                        // e.g. 0.25 over 100 units → 25 units.
                        float frac = e.progressFraction < 0 ? 0f : e.progressFraction;
                        g.fill(barX1, lineY, barX2, lineY + 3, ta(cBarEmpty));
                        int filled = barX1 + Math.round((barX2 - barX1) * frac);
                        if (filled > barX1) g.fill(barX1, lineY, filled, lineY + 3, ta(cBarBuild));
                        lineY += ROW_HEIGHT;
                    }
                }

                // Recherchables
                drawText(g, font, net.minecraft.client.resources.language.I18n.get("galvenia.research.available"), PADDING, lineY, ta(cDarkGray));
                lineY += ROW_HEIGHT;
                if (cachedResearchPage.isEmpty()) {
                    drawText(g, font, net.minecraft.client.resources.language.I18n.get("galvenia.research.none_available"), PADDING + 4, lineY, ta(cDarkGray));
                    lineY += ROW_HEIGHT;
                } else {
                    for (GalveNiaData.ResearchEntry e : cachedResearchPage) {
                        // Costs are appended in parentheses, joined with commas.
                        String costSuffix = e.costs.isEmpty() ? "" : "  (" + String.join(", ", e.costs) + ")";
                        String label = "▸ " + (e.branchName.isEmpty() ? "" : e.branchName + " — ") + e.name + costSuffix;
                        drawText(g, font, truncate(font, label, dynW - PADDING * 2 - 4), PADDING + 4, lineY, ta(cGreen));
                        // Enregistre la plage écran pour le clic-to-start (Pre event)
                        researchRowBounds.add(new int[]{ y + (int)(lineY * scale), y + (int)((lineY + ROW_HEIGHT) * scale) });
                        researchClickable.add(e);
                        lineY += ROW_HEIGHT;
                    }
                    // Page row for available research only.
                    if (rsPages > 1) {
                        String ps = "◄ " + (researchPage + 1) + "/" + rsPages + " ►";
                        drawText(g, font, ps, (dynW - font.width(ps)) / 2, lineY, ta(cDarkGray));
                        pageRowY = y + (int)(lineY * scale); pageRowH = (int)(ROW_HEIGHT * scale);
                        hasPageRow = true; lineY += ROW_HEIGHT;
                    }
                }
            }
        }

        // ── Tab bar Build | Recipe | Storage | Missing | Research ───────────────
        lineY = hudH - PADDING - 5 - ROW_HEIGHT;
        // The first three tab labels are literal; Missing and Research come from translations.
        String bLbl = "Builder", rLbl = "Recipe", sLbl = "Storage", mLbl = net.minecraft.network.chat.Component.translatable("galvenia.tab.missing").getString(), hLbl = net.minecraft.network.chat.Component.translatable("galvenia.tab.research").getString();
        int bW = font.width(bLbl), rW = font.width(rLbl), sW = font.width(sLbl), mW = font.width(mLbl), hW = font.width(hLbl);
        int sep = ROW_HEIGHT;
        // Total width with one ROW_HEIGHT gap between neighbouring labels.
        int totalTabW = bW + sep + rW + sep + sW + sep + mW + sep + hW;
        int availW    = dynW - PADDING * 2;
        // When the labels do not fit in the inner width, only the active label is shown between ◄
        // and ►.
        if (totalTabW > availW) {
            // Compact: ◄ NomOnglet ► — seul l'onglet actif est affiché
            tabBarCompact = true;
            // Label array indexed by activeTab (0..4).
            String[] labels = { bLbl, rLbl, sLbl, mLbl, hLbl };
            String curLbl   = labels[activeTab];
            String arrowL   = "◄", arrowR = "►";
            int curW = font.width(curLbl);
            int arrowGap = 6;
            int centerW = font.width(arrowL) + arrowGap + curW + arrowGap + font.width(arrowR);
            // Arrow, gap, label, gap, arrow, all centred as one group.
            int cX = (dynW - centerW) / 2;
            drawText(g, font, arrowL, cX, lineY, cTabInact);
            int lblX = cX + font.width(arrowL) + arrowGap;
            drawText(g, font, curLbl, lblX, lineY, cOrange);
            drawText(g, font, arrowR, lblX + curW + arrowGap, lineY, cTabInact);
        } else {
            // Texte complet : fond sur l'onglet actif, puis les libellés
            tabBarCompact = false;
            // Full layout is centred as one group; the active label gets a background box 2 units
            // wider on each side.
            int bX = (dynW - totalTabW) / 2, rX = bX + bW + sep, sX = rX + rW + sep;
            int mX = sX + sW + sep, hX = mX + mW + sep;
            if (activeTab == 0) g.fill(bX - 2, lineY - 1, bX + bW + 2, lineY + ROW_HEIGHT - 1, cTabSel);
            if (activeTab == 1) g.fill(rX - 2, lineY - 1, rX + rW + 2, lineY + ROW_HEIGHT - 1, cTabSel);
            if (activeTab == 2) g.fill(sX - 2, lineY - 1, sX + sW + 2, lineY + ROW_HEIGHT - 1, cTabSel);
            if (activeTab == 3) g.fill(mX - 2, lineY - 1, mX + mW + 2, lineY + ROW_HEIGHT - 1, cTabSel);
            if (activeTab == 4) g.fill(hX - 2, lineY - 1, hX + hW + 2, lineY + ROW_HEIGHT - 1, cTabSel);
            drawText(g, font, bLbl, bX,           lineY, activeTab == 0 ? cOrange : cTabInact);
            // Each separator sits at the centre of the gap between two labels.
            drawText(g, font, "|",  bX+bW+sep/2-1,lineY, cTabSep);
            drawText(g, font, rLbl, rX,           lineY, activeTab == 1 ? cOrange : cTabInact);
            drawText(g, font, "|",  rX+rW+sep/2-1,lineY, cTabSep);
            drawText(g, font, sLbl, sX,           lineY, activeTab == 2 ? cOrange : cTabInact);
            drawText(g, font, "|",  sX+sW+sep/2-1,lineY, cTabSep);
            drawText(g, font, mLbl, mX,           lineY, activeTab == 3 ? cOrange : cTabInact);
            drawText(g, font, "|",  mX+mW+sep/2-1,lineY, cTabSep);
            drawText(g, font, hLbl, hX,           lineY, activeTab == 4 ? cOrange : cTabInact);
            // Split points are those gap centres converted to screen pixels; onScreenClick
            // compares click x with them.
            tabSplit1X = x + (int)((bX+bW+sep/2)*scale); tabSplit2X = x + (int)((rX+rW+sep/2)*scale);
            tabSplit3X = x + (int)((sX+sW+sep/2)*scale); tabSplit4X = x + (int)((mX+mW+sep/2)*scale);
        }
        // Tab bar zone in screen pixels, read by onScreenClick before the page row.
        tabBarY = y + (int)(lineY * scale); tabBarH = (int)(ROW_HEIGHT * scale);
        hasTabBar = true;
        lineY += ROW_HEIGHT;
        // Closing separator under the tab bar.
        g.fill(PADDING, lineY, dynW - PADDING, lineY + 1, cSeparator);
        lineY += 4;

        // ── 9. Resize handle — si un screen est ouvert ou pendant le redimensionnement ──
        if (mc.screen != null || isResizing) {
            // Six 1-unit columns, each one shorter than the one to its right, forming a triangle
            // in the corner. Drawn only with a screen open or during a resize, and white while
            // resizing.
            int rx = dynW - 1, ry2 = hudH - 1;
            for (int i = 0; i < 6; i++)
                g.fill(rx - i, ry2 - (5 - i), rx - i + 1, ry2 + 1, fa(isResizing ? 0xFFFFFFFF : 0xFF888888));
        }

        // Ends the panel transform; the tooltip below uses screen coordinates.
        g.pose().popPose();

        // ── 10. Tooltip hover ligne — affiché seulement si un screen est ouvert ──
        if (mc.screen == null || lastPageEntries.isEmpty()) return;

        // Row tooltips show only with a screen open and at least one builder row registered.
        double[] rx2 = {0}, ry2v = {0};
        org.lwjgl.glfw.GLFW.glfwGetCursorPos(mc.getWindow().getWindow(), rx2, ry2v);
        double gs2 = mc.getWindow().getGuiScale();
        double mouseX = rx2[0] / gs2, mouseY = ry2v[0] / gs2;
        // Checks x against the panel first, then finds the row whose screen y range holds the
        // cursor.
        if (mouseX < hudX || mouseX >= hudX + hudVisW) return;
        for (int i = 0; i < rowScreenBounds.size(); i++) {
            int[] rb = rowScreenBounds.get(i);
            if (mouseY >= rb[0] && mouseY < rb[1]) {
                renderEntryTooltip(g, font, lastPageEntries.get(i), hudX, hudVisW, screenW, (int)mouseY);
                break;
            }
        }
    }

    // ── Helpers rendu ─────────────────────────────────────────────────────────

    /**
     * Rendu du contenu principal de l'onglet Builder : lignes (statut, quantités, nom),
     * effet flash, barres de progression et pagination.
     */
    private static int renderBuilderTab(GuiGraphics g, Font font, int dynW, int lineY,
            boolean noData, boolean allDelivered,
            int iconCol, int statusCol,
            int cGreen, int cBarEmpty, int cDarkGray, int cYellow, int cAqua, int cRed,
            int cBarDeliv, int cBarBuild,
            float mPhase, int hx, int hy, float sc,
            boolean showPage, int pages, boolean hasBuildProgress) {

        // The empty states draw their own message or countdown bar instead of rows.
        if (noData) {
            return renderEmptyState(g, font, dynW, lineY, allDelivered,
                iconCol, statusCol, cGreen, cBarEmpty, cDarkGray);
        }

        // ── Entry rows ────────────────────────────────────────────────────────
        final int DYN_HAVE_W   = cachedMaxHaveW   + 1;
        final int DYN_NEEDED_W = cachedMaxNeededW + 1;
        for (GalveNiaData.ResourceEntry entry : cachedPage) {
            // Status colour through ta, so rows fade with the tab cross-fade.
            int color = switch (entry.status) {
                case PARTIAL  -> ta(cYellow);
                case COMPLETE -> ta(cGreen);
                case MANUAL   -> ta(cAqua);
                case MISSING  -> ta(cRed);
            };
            // The status symbol sits right after the icon column.
            String statusSym = switch (entry.status) {
                case COMPLETE -> "✔";
                case PARTIAL  -> "~";
                case MANUAL   -> "*";
                default       -> "✘";
            };
            drawText(g, font, statusSym, PADDING + iconCol, lineY + 1, color);

            // Slash x = right edge − tag zone − 3 − widest needed − slash width. On-hand is
            // right-aligned before it and needed left-aligned after it, so slashes line up across
            // rows.
            int slashX = dynW - PADDING - cachedTagZone - 3 - DYN_NEEDED_W - W_SLASH;
            // On-hand is storage plus player inventory plus builder inventory; in-transit,
            // crafting and waiting are not included.
            int avail  = entry.inStorage + entry.inInventory + entry.inBuilderInventory;
            drawText(g, font, String.valueOf(avail),
                     slashX - font.width(String.valueOf(avail)), lineY + 1, color);
            drawText(g, font, "/", slashX, lineY + 1, color);
            drawText(g, font, String.valueOf(entry.needed), slashX + W_SLASH, lineY + 1, color);

            int nameX    = PADDING + iconCol + statusCol;
            // The name ends 3 units before the widest on-hand count. If no space remains, the name
            // is not drawn.
            int nameMaxW = slashX - DYN_HAVE_W - 3 - nameX;
            if (nameMaxW > 0) {
                int nameW = entry.nameWidth;
                // Names that fit are drawn plainly; longer ones scroll inside the available width.
                if (nameW <= nameMaxW) {
                    drawText(g, font, entry.name, nameX, lineY + 1, color);
                } else {
                    drawMarquee(g, font, entry.name, nameW, nameX, lineY + 1,
                                nameMaxW, ROW_HEIGHT, color, mPhase, hx, hy, sc);
                }
            }

            // Row bounds in screen pixels, appended in the same order as lastPageEntries.
            rowScreenBounds.add(new int[]{ hy + (int)(lineY * sc), hy + (int)((lineY + ROW_HEIGHT) * sc) });
            lastPageEntries.add(entry);
            // Flash overlay for rows whose status changed in the last 500 ms.
            renderFlashEffect(g, entry, lineY, dynW);

            lineY += ROW_HEIGHT;
        }

        // ── Barres de progression ─────────────────────────────────────────────
        lineY = renderProgressBars(g, font, dynW, lineY,
            cBarDeliv, cBarEmpty, cBarBuild, hasBuildProgress);

        // ── Pagination ────────────────────────────────────────────────────────
        if (showPage) lineY = renderPagination(g, font, dynW, lineY, pages, hx, hy, sc);

        return lineY;
    }

    /** Fond blanc clignotant après changement de statut. */
    private static void renderFlashEffect(GuiGraphics g, GalveNiaData.ResourceEntry entry,
                                           int lineY, int dynW) {
        // Looks up the flash time under the same "name|needed" key the tick handler writes.
        Long ft = flashTimestamps.get(entry.name + "|" + entry.needed);
        if (ft == null) return;
        long ftElapsed = System.currentTimeMillis() - ft;
        if (ftElapsed >= 500) return;
        // Alpha falls from 0x55 to 0 over 500 ms and is scaled by fadeAlpha, e.g. 250 ms at full
        // fade gives 42.
        float fp = 1f - (ftElapsed / 500f);
        int fla  = (int)(0x55 * fp * fadeAlpha);
        if (fla > 0) g.fill(PADDING, lineY, dynW - PADDING, lineY + ROW_HEIGHT, fla << 24 | 0xFFFFFF);
    }

    /** Barres de livraison et de construction ; retourne le nouveau lineY. */
    private static int renderProgressBars(GuiGraphics g, Font font, int dynW, int lineY,
            int cBarDeliv, int cBarEmpty, int cBarBuild, boolean hasBuildProgress) {
        // Both bars span the inner width.
        final int barW = dynW - PADDING * 2;
        // The delivery line is hidden once the task is complete.
        if (!GalveNiaData.taskCompleted) {
            // Percentage of capped on-hand over needed, truncated, e.g. 30 of 40 → 75; no needs
            // gives 0.
            int pct       = cachedTotalNeeded > 0 ? (int)((float) cachedTotalHave / cachedTotalNeeded * 100) : 0;
            String pctStr = net.minecraft.network.chat.Component.translatable("galvenia.hud.delivered", pct).getString();
            drawText(g, font, pctStr, (dynW - font.width(pctStr)) / 2, lineY, ta(cBarDeliv));
            lineY += ROW_HEIGHT;
            // Filled width in proportion, e.g. 75% of a 108-unit bar → 81 units.
            int prog = cachedTotalNeeded > 0 ? (int)((float) cachedTotalHave / cachedTotalNeeded * barW) : 0;
            g.fill(PADDING, lineY, PADDING + prog,  lineY + 2, ta(cBarDeliv));
            g.fill(PADDING + prog, lineY, dynW - PADDING, lineY + 2, ta(cBarEmpty));
            lineY += 4;
        }

        if (hasBuildProgress) {
            // buildProgress is a 0..1 fraction; it is truncated to a whole percentage for the
            // label.
            int bpPct      = (int)(GalveNiaData.buildProgress * 100);
            String bpStr   = net.minecraft.network.chat.Component.translatable("galvenia.hud.construction", bpPct).getString();
            drawText(g, font, bpStr, (dynW - font.width(bpStr)) / 2, lineY, ta(cBarBuild));
            lineY += ROW_HEIGHT;
            int bpProg = (int)(GalveNiaData.buildProgress * barW);
            g.fill(PADDING, lineY, PADDING + bpProg, lineY + 2, ta(cBarBuild));
            g.fill(PADDING + bpProg, lineY, dynW - PADDING, lineY + 2, ta(cBarEmpty));
            lineY += 4;
        }
        return lineY;
    }

    /** Ligne de pagination ◄ N/M ► avec enregistrement des bornes cliquables. */
    private static int renderPagination(GuiGraphics g, Font font, int dynW, int lineY,
                                         int pages, int hx, int hy, float sc) {
        // Label shows the one-based GalveNiaData.currentPage out of pages.
        String ps = "◄ " + (GalveNiaData.currentPage + 1) + "/" + pages + " ►";
        drawText(g, font, ps, (dynW - font.width(ps)) / 2, lineY, ta(0xFF888888));
        // Records the builder page row zone in screen pixels.
        pageRowY = hy + (int)(lineY * sc); pageRowH = (int)(ROW_HEIGHT * sc);
        hasPageRow = true;
        return lineY + ROW_HEIGHT;
    }

    // ── Helpers HUD ───────────────────────────────────────────────────────────

    /** État vide : builder terminé, tout livré ou awaiting data. */
    private static int renderEmptyState(GuiGraphics g, Font font, int dynW, int lineY,
            boolean allDelivered, int iconCol, int statusCol,
            int cGreen, int cBarEmpty, int cDarkGray) {
        // A finished task shows the completion message and, while the countdown runs, a bar that
        // shrinks to nothing.
        if (GalveNiaData.taskCompleted) {
            String doneMsg = net.minecraft.network.chat.Component.translatable("galvenia.hud.construction_done").getString();
            drawText(g, font, doneMsg, (dynW - font.width(doneMsg)) / 2, lineY + 1, ta(cGreen));
            lineY += ROW_HEIGHT;
            if (taskDoneTimestamp > 0) {
                long elapsed2  = System.currentTimeMillis() - taskDoneTimestamp;
                // remain falls linearly from 1 to 0 over the delay, e.g. after 3.5 s the green
                // part is half the width.
                float remain   = Math.max(0f, 1f - elapsed2 / (float) TASK_DONE_DELAY_MS);
                int cbW        = dynW - PADDING * 2;
                g.fill(PADDING, lineY, PADDING + (int)(cbW * remain), lineY + 2, ta(cGreen));
                g.fill(PADDING + (int)(cbW * remain), lineY, dynW - PADDING, lineY + 2, ta(cBarEmpty));
                lineY += 4;
            }
        } else if (allDelivered) {
            // Shown when hideComplete removed every entry.
            String allMsg = net.minecraft.network.chat.Component.translatable("galvenia.hud.all_delivered").getString();
            drawText(g, font, allMsg, (dynW - font.width(allMsg)) / 2, lineY + 1, ta(cGreen));
            lineY += ROW_HEIGHT;
        } else {
            // The "no data" message is aligned with where names start.
            drawText(g, font, net.minecraft.network.chat.Component.translatable("galvenia.hud.no_data").getString(),
                PADDING + iconCol + statusCol, lineY + 1, ta(cDarkGray));
            lineY += ROW_HEIGHT;
        }
        return lineY;
    }

    /** Rend le texte avec effet marquee : pause début 1s, scroll 2s, pause fin 1s. */
    private static void drawMarquee(GuiGraphics g, Font font, String text, int textW,
            int lx, int ly, int maxW, int rowH, int color,
            float phase, int hx, int hy, float sc) {
        // Shift = phase × overflow, e.g. a 120-unit name in 80 units shifts 20 units left at phase
        // 0.5. The scissor rectangle is given in screen pixels from the HUD origin and scale, so
        // it clips exactly to the name column.
        int scrollOff = (int)(phase * (textW - maxW));
        int sx1 = hx + (int)(lx          * sc), sy1 = hy + (int)(ly        * sc);
        int sx2 = hx + (int)((lx + maxW) * sc), sy2 = hy + (int)((ly + rowH) * sc);
        g.enableScissor(sx1, sy1, sx2, sy2);
        g.pose().pushPose();
        g.pose().translate(-scrollOff, 0f, 0f);
        drawText(g, font, text, lx, ly, color);
        g.pose().popPose();
        g.disableScissor();
    }

    /** Retourne la phase du marquee (0.0→1.0) selon le timestamp courant. */
    private static float marqueePhase() {
        // 4 s cycle: phase holds 0 for 1 s, rises linearly over 2 s (t = 2000 → 0.5), then holds 1
        // for 1 s.
        long t = System.currentTimeMillis() % 4000L;
        if      (t < 1000) return 0f;
        else if (t < 3000) return (t - 1000f) / 2000f;
        else               return 1f;
    }

    /** Formate le temps restant d'une recherche en texte lisible. */
    private static String researchTimeLabel(double hoursRemaining) {
        // A negative time gives an empty label. Under one hour uses a fixed text; otherwise hours
        // round up, e.g. 2.1 → 3.
        if (hoursRemaining < 0)   return "";
        if (hoursRemaining < 1.0) return net.minecraft.client.resources.language.I18n.get("galvenia.research.less_than_hour");
        return net.minecraft.client.resources.language.I18n.get("galvenia.research.hours_left", (int) Math.ceil(hoursRemaining));
    }

    /** Tronque text pour s'ajuster dans maxW pixels. */
    private static String truncate(Font font, String text, int maxW) {
        // Text that fits is returned as is. Otherwise characters are removed from the end until
        // text plus "…" fits; when maxW is narrower than the ellipsis, one character is kept
        // anyway.
        String ellipsis = "…";
        if (font.width(text) <= maxW) return text;
        String result = text;
        int targetW = maxW - font.width(ellipsis);
        while (font.width(result) > targetW && result.length() > 1)
            result = result.substring(0, result.length() - 1);
        return result + ellipsis;
    }

    /**
     * Recherche le prochain builder non terminé dans le cycle après activeIndex.
     * Retourne true si un switch a eu lieu, false si tous les builders sont terminés.
     */
    private static boolean tryAutoSwitchToActiveBuilder() {
        // With one builder or none there is nothing to switch to.
        int size = GalveNiaData.builders.size();
        if (size <= 1) return false;
        final int current = GalveNiaData.activeIndex;
        for (int i = 1; i < size; i++) {
            // Checks the builders after the current one, wrapping around, e.g. size 3 and current
            // 2 checks 0 then 1; the current builder is never chosen.
            int next = (current + i) % size;
            GalveNiaData.BuilderSnapshot snap = GalveNiaData.builders.get(next);
            if (!snap.taskCompleted) {
                GalveNiaData.switchBuilder(next);
                GalveNia.LOGGER.info("GalveNia : auto-switch vers builder '{}'", snap.builderName);
                return true;
            }
        }
        return false; // tous terminés
    }

    /**
     * Reads the list cached by renderHUD, so before the first render it returns 0.
     */
    private static int countVisible() {
        return cachedVisible.size();
    }

    private static int totalPages(int total) {
        int lim = GalveNiaConfig.maxRows;
        // Ceiling division when paging applies, e.g. 23 entries with limit 10 → 3; limit 0 or a
        // list that fits → 1.
        return lim > 0 && total > lim ? (int) Math.ceil((double) total / lim) : 1;
    }

    /** Le curseur est-il actuellement dans la zone (x1,y1)→(x2,y2) de l'écran ? */
    private static boolean cursorIn(net.minecraft.client.Minecraft mc, int x1, int y1, int x2, int y2) {
        // Hover is tested only with a screen open; without one the cursor is not considered.
        if (mc.screen == null) return false;
        double[] rx = {0}, ry = {0};
        org.lwjgl.glfw.GLFW.glfwGetCursorPos(mc.getWindow().getWindow(), rx, ry);
        double gs = mc.getWindow().getGuiScale();
        double mouseX = rx[0] / gs, mouseY = ry[0] / gs;
        return mouseX >= x1 && mouseX < x2 && mouseY >= y1 && mouseY < y2;
    }

    // ── Coordinate helpers ──────────────────────────────────────────────────

    /** Retourne true si le point (mx, my) est dans la zone du HUD. */
    private static boolean overHUD(double mx, double my) {
        // Half-open bounds: the right and bottom edges are outside.
        return mx >= hudX && mx < hudX + hudVisW && my >= hudY && my < hudY + hudVisH;
    }

    /** Réinitialise les zones interactives quand rien n'est rendu. */
    private static void clearInteractiveZones() {
        // A zero visible size makes overHUD and isMouseOverHUD false, so every handler ignores the
        // panel until the next drawn frame.
        hudVisW = 0; hudVisH = 0; hasPageRow = false; hasBuilderNav = false;
        hasTabBar = false; hasGlowZone = false; hasJeiSyncBtn = false; hasGearBtn = false;
        rowScreenBounds.clear(); lastPageEntries.clear();
        researchRowBounds.clear(); researchClickable.clear();
    }

    /** Dans la poignée de redimensionnement (coin bas-droit) ? */
    private static boolean inResizeHandle(double mx, double my) {
        // Bottom-right square, RESIZE_HIT GUI pixels per side, inside the visible bounds.
        return mx >= hudX + hudVisW - RESIZE_HIT && mx < hudX + hudVisW
            && my >= hudY + hudVisH - RESIZE_HIT  && my < hudY + hudVisH;
    }

    // ── Tooltip & action hover ligne ────────────────────────────────────────
    private static void renderEntryTooltip(GuiGraphics g, Font font,
                                           GalveNiaData.ResourceEntry e,
                                           int hx, int hvw, int scrW, int my) {
        List<Component> lines = new java.util.ArrayList<>();
        // Lines are added in a fixed order: name, then one line per non-zero source, then needed.
        lines.add(Component.literal(e.name).withStyle(ChatFormatting.WHITE));
        if (e.inStorage > 0) {
            // The storage line uses the warehouse wording once GalveNiaWarehouse reports its scan
            // as done.
            String storKey = GalveNiaWarehouse.warehouseScanDone
                ? "galvenia.tooltip.warehouse" : "galvenia.tooltip.available";
            lines.add(Component.translatable(storKey, e.inStorage).withStyle(ChatFormatting.AQUA));
        }
        if (e.inBuilderInventory > 0)
            lines.add(Component.translatable("galvenia.tooltip.builder", e.inBuilderInventory).withStyle(ChatFormatting.YELLOW));
        if (e.inInventory > 0)
            lines.add(Component.translatable("galvenia.tooltip.hand", e.inInventory).withStyle(ChatFormatting.WHITE));
        if (e.inTransit > 0)
            lines.add(Component.translatable("galvenia.tooltip.transit", e.inTransit).withStyle(ChatFormatting.GOLD));
        if (e.inCrafting > 0) {
            // Crafting line: building name in brackets when known, and progress as a whole
            // percentage when not negative.
            String progStr = e.craftingProgress >= 0
                ? " (" + (int)(e.craftingProgress * 100) + "%)" : "";
            String bName = (e.craftingBuilding != null && !e.craftingBuilding.isEmpty())
                ? " [" + e.craftingBuilding + "]" : "";
            lines.add(Component.translatable("galvenia.tooltip.crafting", bName, e.inCrafting + progStr)
                .withStyle(ChatFormatting.GRAY));
            // The hint line appears only when a building position exists, which is the same
            // condition the left-click waypoint uses.
            if (e.craftingBuildingPos != null)
                lines.add(Component.translatable("galvenia.tooltip.waypoint_hint")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
        if (e.inWaiting > 0)
            lines.add(Component.translatable("galvenia.tooltip.waiting", e.inWaiting).withStyle(ChatFormatting.RED));
        lines.add(Component.translatable("galvenia.tooltip.needed", e.needed).withStyle(ChatFormatting.GRAY));
        // ── Positionnement tooltip ──────────────────────────────────────────
        int maxW = 0;
        // Widest line, used to decide whether the tooltip fits beside the panel.
        for (Component c : lines) maxW = Math.max(maxW, font.width(c));
        // A panel centred left of the screen's middle puts the tooltip to its right, falling back
        // to its left when that would pass the screen edge; the mirror rule applies on the right.
        boolean hudOnLeft = hx + hvw / 2 < scrW / 2;
        int tipX;
        if (hudOnLeft) {
            tipX = hx + hvw - 7;
            if (tipX + 12 + maxW + 8 > scrW) tipX = Math.max(5, hx - maxW - 30);
        } else {
            tipX = Math.max(5, hx - maxW - 30);
            if (tipX <= 5) tipX = hx + hvw - 7;
        }
        // The tooltip is drawn at the cursor's y without an image component.
        g.renderTooltip(font, lines, Optional.empty(), tipX, my);
    }

    private static void createWaypoint(GalveNiaData.ResourceEntry e) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Nothing happens without a player or a building position.
        if (mc.player == null || e.craftingBuildingPos == null) return;

        int x = e.craftingBuildingPos.getX();
        int y = e.craftingBuildingPos.getY();
        int z = e.craftingBuildingPos.getZ();
        // An empty building name falls back to the literal "Production".
        String bName = e.craftingBuilding.isEmpty() ? "Production" : e.craftingBuilding;

        // Clicking the coordinates only places a /tp command in the chat input (SUGGEST_COMMAND);
        // it is not run until the player sends it.
        net.minecraft.network.chat.MutableComponent coords =
            net.minecraft.network.chat.Component.literal("[" + x + ", " + y + ", " + z + "]")
            .withStyle(s -> s
                .withColor(net.minecraft.ChatFormatting.AQUA)
                .withUnderlined(true)
                .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                    net.minecraft.network.chat.ClickEvent.Action.SUGGEST_COMMAND,
                    "/tp " + x + " " + y + " " + z))
                .withHoverEvent(new net.minecraft.network.chat.HoverEvent(
                    net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT,
                    net.minecraft.network.chat.Component.translatable("galvenia.waypoint.suggest_tp")))
            );

        net.minecraft.network.chat.MutableComponent msg =
            net.minecraft.network.chat.Component.literal("§6[GalveNia]§r ")
                .append(net.minecraft.network.chat.Component.translatable("galvenia.waypoint.chat", bName, coords));

        // The message goes to the local chat display; nothing is sent to the server.
        mc.gui.getChat().addMessage(msg);
    }

    // ── Clic droit HUD : recettes JEI ────────────────────────────────────────
    @SubscribeEvent
    public static void onScreenRightClick(net.neoforged.neoforge.client.event.ScreenEvent.MouseButtonPressed.Pre event) {
        if (!GalveNiaConfig.visible) return;
        // Right button only; left clicks are handled by onScreenClick on the same event type.
        if (event.getButton() != 1) return;
        // Ne pas bloquer le clic droit sur des screens étrangers
        if (GalveNiaEvents.isForeignGuiScreen(event.getScreen())) return;
        if (!overHUD(event.getMouseX(), event.getMouseY())) return;

        // ── Onglet Builder : clic droit sur ligne item → JEI recipes ─────────
        if (!isJeiLoaded()) return;

        // Right-clicking a builder row opens JEI's recipes for its item. Rows exist only when the
        // builder tab was drawn.
        double my = event.getMouseY();
        for (int i = 0; i < rowScreenBounds.size(); i++) {
            int[] rb = rowScreenBounds.get(i);
            if (my >= rb[0] && my < rb[1]) {
                GalveNiaData.ResourceEntry entry = lastPageEntries.get(i);
                // A row with no item returns without cancelling, so the right click still reaches
                // the screen.
                if (!entry.item.isEmpty()) {
                    GalveNiaJeiPlugin.showRecipes(entry.item);
                    event.setCanceled(true);
                }
                return;
            }
        }
        // Clic droit ailleurs dans le HUD → laisser passer
    }

    /** Texte avec la police HUD_STYLE et ombre. */
    private static void drawText(GuiGraphics g, Font font, String text, int x, int y, int color) {
        // Shadowed text in HUD_STYLE; every HUD string is drawn through here.
        g.drawString(font, Component.literal(text).withStyle(HUD_STYLE), x, y, color, true);
    }
    /**
     * Scales the alpha byte by tabAlpha and keeps RGB, e.g. tabAlpha 0.4 on alpha 0xFF gives 102.
     */
    private static int ta(int color) {
        if (tabAlpha >= 1f) return color;
        int a = (int)(((color >> 24) & 0xFF) * tabAlpha);
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Same alpha scaling by fadeAlpha, e.g. 0.5 on 0x99 gives 76.
     */
    private static int fa(int argbColor) {
        if (fadeAlpha >= 1f) return argbColor;
        int a = (int)(((argbColor >> 24) & 0xFF) * fadeAlpha);
        return (a << 24) | (argbColor & 0x00FFFFFF);
    }

    private static java.util.List<GalveNiaData.StorageEntry> storageList() {
        // A new list reference, such as one from a new scan, triggers a fresh copy and drops all
        // cached filter results.
        java.util.List<GalveNiaData.StorageEntry> all = GalveNiaData.warehouseList;
        if (storageCache == null || storageCacheSrc != all) {
            storageCacheSrc = all;
            storageCache = new java.util.ArrayList<>(all);
            storageSearchCache.clear(); // invalide cache filtres sur nouveau scan
        }
        if (storageSearch.isEmpty()) return storageCache;
        // Case-insensitive substring filter, computed once per term and cached until a new source
        // list arrives.
        return storageSearchCache.computeIfAbsent(storageSearch, q -> {
            String lq = q.toLowerCase();
            return storageCache.stream()
                .filter(e -> e.name.toLowerCase().contains(lq))
                .collect(java.util.stream.Collectors.toList());
        });
    }

    /** Agrégat d'une ressource manquante (fusion par nom au sein d'un builder). */
    private static final class MissingAgg {
        /**
         * Running sums for one merged resource within one builder.
         */
        final String name; int needed, inv, storage, builderInv, transit, waiting;
        net.minecraft.world.item.ItemStack item = net.minecraft.world.item.ItemStack.EMPTY;
        GalveNiaData.Status status = null;
        MissingAgg(String name) { this.name = name; }
    }

    /** Liste Manquants groupée par builder : ressources non complètes, fusionnées par nom. */
    private static java.util.List<MissingEntry> missingList() {
        int ver = GalveNiaData.dataVersion;
        // The whole grouped list is rebuilt only when dataVersion changes.
        if (missingCache == null || missingCacheDataVer != ver) {
            missingCacheDataVer = ver;
            java.util.List<MissingEntry> list = new java.util.ArrayList<>();
            int totalItems = 0, totalQty = 0;
            // Groups by builder in GalveNiaData.builders order; complete resources are skipped.
            for (GalveNiaData.BuilderSnapshot snap : GalveNiaData.builders) {
                java.util.LinkedHashMap<String, MissingAgg> merged = new java.util.LinkedHashMap<>();
                for (GalveNiaData.ResourceEntry e : snap.entries) {
                    if (e.status == GalveNiaData.Status.COMPLETE) continue;
                    // Names are merged case-insensitively, and the first spelling seen is kept,
                    // e.g. "Oak Planks" needing 32 and "oak planks" needing 16 become one row
                    // needing 48.
                    String key = e.name.toLowerCase(java.util.Locale.ROOT);
                    MissingAgg m = merged.computeIfAbsent(key, k -> new MissingAgg(e.name));
                    m.needed += e.needed; m.inv += e.inInventory; m.storage += e.inStorage;
                    m.builderInv += e.inBuilderInventory; m.transit += e.inTransit; m.waiting += e.inWaiting;
                    // The first non-empty item found becomes the row's icon.
                    if (m.item.isEmpty() && !e.item.isEmpty()) m.item = e.item;
                    // MISSING wins over any other status, e.g. a PARTIAL and a MISSING entry merge
                    // to MISSING.
                    if (e.status == GalveNiaData.Status.MISSING) m.status = GalveNiaData.Status.MISSING;
                    else if (m.status != GalveNiaData.Status.MISSING) m.status = e.status;
                }
                // Builders with no incomplete resources get no header.
                if (merged.isEmpty()) continue;
                list.add(MissingEntry.header(snap.builderName));
                for (MissingAgg m : merged.values()) {
                    GalveNiaData.ResourceEntry fe =
                        new GalveNiaData.ResourceEntry(m.name, m.needed);
                    fe.inInventory = m.inv; fe.inStorage = m.storage;
                    fe.inBuilderInventory = m.builderInv; fe.inTransit = m.transit;
                    fe.inWaiting = m.waiting; fe.status = m.status; fe.item = m.item;
                    list.add(MissingEntry.row(snap.builderName, fe));
                    // The summed shortfall uses on-hand counts only, the same as the row's "-N"
                    // label.
                    totalItems++; totalQty += Math.max(0, m.needed - (m.inv + m.storage + m.builderInv));
                }
            }
            missingCache = list; cachedMissingTotalItems = totalItems; cachedMissingTotalQty = totalQty;
        }
        return missingCache;
    }

    private static java.util.List<String> recipeList() {
        // The hash follows the set's contents, so a change of items with the same size still
        // rebuilds the list.
        int hash = GalveNiaData.craftableByColony.hashCode(); // suit le contenu, pas seulement la taille
        if (recipeCache == null || recipeCacheHash != hash) {
            recipeCacheHash = hash;
            // Names containing ":" are dropped, the first character is upper-cased (e.g. "stone
            // bricks" → "Stone bricks"), and the result is sorted.
            recipeCache = GalveNiaData.craftableByColony.stream()
                .filter(s -> !s.contains(":"))
                .map(s -> s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1))
                .sorted()
                .collect(java.util.stream.Collectors.toList());
            recipeSearchCache.clear(); // invalide cache filtres sur liste modifiée
        }
        if (recipeSearch.isEmpty()) return recipeCache;
        // Cache hit → retourne liste précalculée, sinon stream 1× + stocke
        return recipeSearchCache.computeIfAbsent(recipeSearch, q -> {
            String lq = q.toLowerCase();
            return recipeCache.stream()
                .filter(s -> s.toLowerCase().contains(lq))
                .collect(java.util.stream.Collectors.toList());
        });
    }
}
