/*
 * Builds a two-column options screen whose buttons and sliders write straight into the static
 * GalveNiaConfig fields as they are clicked or dragged. Toggle buttons are created with empty
 * labels, and refreshToggles rewrites their labels and enabled states after every change. The
 * config is saved when the screen closes and before it switches to the key-binding screen, and
 * closing returns to the parent screen. The nested slider classes convert the slider's 0–1
 * position into an int or float range and push each new value through store.
 */
package com.galvenia;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Écran d'options de GalveNia : basculeurs, sliders et actions sur deux colonnes.
 */
public class GalveNiaOptionsScreen extends Screen {

    /**
     * Widgets are 20 px tall, so a 24 px row pitch leaves a 4 px vertical gap.
     */
    private static final int ROW_H   = 24;
    private static final int COL_W   = 150;
    private static final int COL_GAP = 8;

    private final Screen parent;
    private Button visibleBtn;
    private Button hideCompleteBtn;
    private Button syncJeiBtn;
    private Button resetPosBtn;
    private Button excludedBtn;

    public GalveNiaOptionsScreen(Screen parent) {
        super(Component.translatable("galvenia.options.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Centres the two columns around the middle. For width 400, colLeft = 200 - 150 - 4 = 46
        // and colRight = 204, so the left column ends at 196 and the gap is 8 px.
        int colLeft  = width / 2 - COL_W - COL_GAP / 2;
        int colRight = width / 2 + COL_GAP / 2;
        // For height 240 the first row starts at 120 - 72 = 48. The floor of 40 keeps the rows
        // below the title, which is drawn at y 20.
        int y = Math.max(40, height / 2 - 72);

        // Lignes boutons-basculeurs
        visibleBtn = addRenderableWidget(Button.builder(Component.empty(), b -> {
            // Flips the flag, then refreshes so the empty label shows the new on/off state.
            GalveNiaConfig.visible = !GalveNiaConfig.visible;
            refreshToggles();
        }).bounds(colLeft, y, COL_W, 20).build());
        visibleBtn.setTooltip(Tooltip.create(Component.translatable("galvenia.options.visible.tip")));

        hideCompleteBtn = addRenderableWidget(Button.builder(Component.empty(), b -> {
            GalveNiaConfig.hideComplete = !GalveNiaConfig.hideComplete;
            refreshToggles();
        }).bounds(colRight, y, COL_W, 20).build());
        hideCompleteBtn.setTooltip(Tooltip.create(Component.translatable("galvenia.options.hidecomplete.tip")));
        y += ROW_H;

        // JEI presence is checked once per init. Without JEI the sync button is disabled and shows
        // the "absent" tooltip instead.
        boolean jei = GalveNiaOverlay.isJeiLoaded();
        syncJeiBtn = addRenderableWidget(Button.builder(Component.empty(), b -> {
            GalveNiaConfig.syncWithJEI = !GalveNiaConfig.syncWithJEI;
            // Turning sync off clears the JEI filter with an empty string. The plugin is called
            // only when JEI is loaded.
            if (!GalveNiaConfig.syncWithJEI && GalveNiaOverlay.isJeiLoaded())
                GalveNiaJeiPlugin.setFilter("");
            refreshToggles();
        }).bounds(colLeft, y, COL_W, 20).build());
        syncJeiBtn.active = jei;
        syncJeiBtn.setTooltip(Tooltip.create(Component.translatable(
                jei ? "galvenia.options.syncjei.tip" : "galvenia.options.syncjei.absent")));

        resetPosBtn = addRenderableWidget(Button.builder(
                Component.translatable("galvenia.options.resetpos"), b -> {
                    // Reset clears the custom flag and zeroes both coordinates. The refresh then
                    // disables this button, because useCustomPos is now false.
                    GalveNiaConfig.useCustomPos = false;
                    GalveNiaConfig.posX = 0;
                    GalveNiaConfig.posY = 0;
                    refreshToggles();
                }).bounds(colRight, y, COL_W, 20).build());
        resetPosBtn.setTooltip(Tooltip.create(Component.translatable("galvenia.options.resetpos.tip")));
        y += ROW_H;

        // Sliders
        addRenderableWidget(new FloatSlider(colLeft, y, COL_W, 20,
                "galvenia.options.scale", 0.5f, 2.0f, GalveNiaConfig.scale) {
            // Scale ranges from 0.5 to 2.0 in 0.05 steps and is shown with two decimals, for
            // example 1.25x.
            @Override protected void store(float v) { GalveNiaConfig.scale = v; }
            @Override protected String display(float v) { return String.format("%.2fx", v); }
        });
        addRenderableWidget(new IntSlider(colRight, y, COL_W, 20,
                "galvenia.options.opacity", 17, 255, GalveNiaConfig.bgOpacity) {
            @Override protected void store(int v) { GalveNiaConfig.bgOpacity = v; }
            @Override protected String display(int v) {
                // Converts the 17–255 alpha into a percentage: 17 gives round(6.67) = 7%, and 255
                // gives 100%.
                return Math.round(v * 100f / 255f) + "%";
            }
        });
        y += ROW_H;

        // Width limits come from the overlay's own MIN_WIDTH/MAX_WIDTH constants.
        addRenderableWidget(new IntSlider(colLeft, y, COL_W, 20,
                "galvenia.options.width", GalveNiaOverlay.MIN_WIDTH, GalveNiaOverlay.MAX_WIDTH, GalveNiaConfig.hudWidth) {
            @Override protected void store(int v) { GalveNiaConfig.hudWidth = v; }
            @Override protected String display(int v) { return v + " px"; }
        });
        addRenderableWidget(new IntSlider(colRight, y, COL_W, 20,
                "galvenia.options.maxrows", 0, 30, GalveNiaConfig.maxRows) {
            @Override protected void store(int v) { GalveNiaConfig.maxRows = v; }
            @Override protected String display(int v) {
                // A value of 0 is labelled with the translated "unlimited" text instead of a
                // number.
                return v == 0 ? Component.translatable("galvenia.options.maxrows.unlimited").getString()
                        : String.valueOf(v);
            }
        });
        y += ROW_H;

        // Lignes d'actions
        excludedBtn = addRenderableWidget(Button.builder(Component.empty(), b -> {
            // Removes every excluded builder at once. The refresh then shows a count of 0 and
            // disables the button.
            GalveNiaConfig.excludedBuilders.clear();
            refreshToggles();
        }).bounds(colLeft, y, COL_W, 20).build());
        excludedBtn.setTooltip(Tooltip.create(Component.translatable("galvenia.options.excluded.tip")));

        addRenderableWidget(Button.builder(Component.translatable("galvenia.options.keys"), b -> {
            // Saves here because switching screens with setScreen does not run this screen's
            // onClose.
            GalveNiaConfig.save();
            // Passing this as the parent brings the player back here, and init runs again and
            // rebuilds all widgets.
            minecraft.setScreen(new KeyBindsScreen(this, minecraft.options));
        }).bounds(colRight, y, COL_W, 20).build());
        y += ROW_H;

        // Bouton « Terminé » centré
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width / 2 - COL_W / 2, y + 4, COL_W, 20).build());

        // Gives the empty-labelled buttons their first text and enabled state.
        refreshToggles();
    }

    /** Reflète à l'écran l'état courant des options (et grise les boutons sans objet). */
    private void refreshToggles() {
        visibleBtn.setMessage(onOff("galvenia.options.visible", GalveNiaConfig.visible));
        hideCompleteBtn.setMessage(onOff("galvenia.options.hidecomplete", GalveNiaConfig.hideComplete));
        syncJeiBtn.setMessage(onOff("galvenia.options.syncjei", GalveNiaConfig.syncWithJEI));
        // Reset position is only clickable while a custom position is in use.
        resetPosBtn.active = GalveNiaConfig.useCustomPos;

        int n = GalveNiaConfig.excludedBuilders.size();
        excludedBtn.setMessage(Component.translatable("galvenia.options.excluded", n));
        // The excluded count is passed as a translation argument, and the button is disabled when
        // the count is zero.
        excludedBtn.active = n > 0;
    }

    private static Component onOff(String key, boolean on) {
        // Produces a label such as "<option>: ON" from the translated key and the game's own
        // on/off strings.
        return Component.translatable(key).append(": ")
                .append(Component.translatable(on ? "options.on" : "options.off"));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The title is drawn after super.render so it sits on top of the background.
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 20, 0xFFFFFFFF);
    }

    /**
     * Returning false keeps the game running while the options are open.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        // Persists every change made through the widgets before returning to the parent screen.
        GalveNiaConfig.save();
        minecraft.setScreen(parent);
    }

    // ── Sliders : la position [0, 1] du curseur est convertie vers la plage min..max.

    private abstract static class IntSlider extends AbstractSliderButton {

        private final String key;
        private final int min, max;

        IntSlider(int x, int y, int w, int h, String key, int min, int max, int initial) {
            // Clamps the initial value into min..max, then normalises it. For opacity 17..255 with
            // initial 136: (136 - 17) / 238 = 0.5.
            super(x, y, w, h, Component.empty(), (double)(Math.max(min, Math.min(max, initial)) - min) / (max - min));
            this.key = key;
            this.min = min;
            this.max = max;
            // The base constructor received an empty message, so the label is built here once the
            // fields are set.
            updateMessage();
        }

        protected abstract void store(int v);
        protected abstract String display(int v);

        private int current() {
            // Maps the position back to an int: value 0.5 over 17..255 gives 17 + round(119) =
            // 136.
            return min + (int) Math.round(value * (max - min));
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable(key).append(": " + display(current())));
        }

        @Override
        protected void applyValue() {
            // Writes to the config on each slider change, so the setting applies while dragging,
            // not only on release.
            store(current());
        }
    }

    private abstract static class FloatSlider extends AbstractSliderButton {

        private final String key;
        private final float min, max;

        FloatSlider(int x, int y, int w, int h, String key, float min, float max, float initial) {
            // Normalises the same way as IntSlider: scale 1.0 over 0.5..2.0 gives (1.0 - 0.5) /
            // 1.5 ≈ 0.333.
            super(x, y, w, h, Component.empty(), (double)(Math.max(min, Math.min(max, initial)) - min) / (max - min));
            this.key = key;
            this.min = min;
            this.max = max;
            updateMessage();
        }

        protected abstract void store(float v);
        protected abstract String display(float v);

        // Valeur arrondie au pas de 0.05.
        private float current() {
            // Example: value 0.34 gives raw = 0.5 + 0.34 × 1.5 = 1.01, round(1.01 / 0.05) = 20,
            // and 20 × 0.05 = 1.0.
            float raw = min + (float) value * (max - min);
            return Math.round(raw / 0.05f) * 0.05f;
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable(key).append(": " + display(current())));
        }

        @Override
        protected void applyValue() {
            // Stores the rounded value, so the config holds the same 0.05-step value that the
            // label shows.
            store(current());
        }
    }
}
