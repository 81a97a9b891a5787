// Stand-in de net.minecraft.client.gui.GuiGraphics (Minecraft 1.21.1) : au lieu de dessiner, ENREGISTRE ce que
// dessine une image (textes, rectangles, items, info-bulles, découpes) en coordonnées écran, après la pose.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {

    private final PoseStack pose = new PoseStack();
    private final List<Drawn> recorded = new ArrayList<>();

    /** Une opération dessinée : rectangle écran (x1, y1)-(x2, y2), texte éventuel, couleur ARGB. */
    public record Drawn(String kind, String text, int x1, int y1, int x2, int y2, int color) {

        @Override public String toString() {
            if (kind.equals("disableScissor")) return kind;
            return kind + (text == null ? "" : " \"" + text + "\"") + " [" + x1 + "," + y1 + " .. " + x2 + "," + y2 + "]"
                    + (color == 0 ? "" : String.format(" #%08X", color));
        }
    }

    public PoseStack pose() { return pose; }

    /** Ce que l'image a dessiné, dans l'ordre (pour le lanceur). */
    public List<Drawn> getRecorded() { return recorded; }

    private void record(String kind, String text, float x1, float y1, float x2, float y2, int color) {
        PoseStack.Pose last = pose.last();
        recorded.add(new Drawn(kind, text, Math.round(last.transformX(x1)), Math.round(last.transformY(y1)),
                Math.round(last.transformX(x2)), Math.round(last.transformY(y2)), color));
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        int width = font.width(text);
        record("drawString", text.getString(), x, y, x + width, y + font.lineHeight, color);
        return x + width + (dropShadow ? 1 : 0);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        record("fill", null, Math.min(minX, maxX), Math.min(minY, maxY), Math.max(minX, maxX), Math.max(minY, maxY), color);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) record("renderItem", String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())), x, y, x + 16, y + 16, 0);
    }

    /** Comme MC, l'info-bulle s'affiche 12 px à droite et au-dessus de la souris. */
    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> visual, int mouseX, int mouseY) {
        int width = lines.stream().mapToInt(font::width).max().orElse(0);
        String text = lines.stream().map(Component::getString).collect(Collectors.joining(" | "));
        // The tooltip is never shifted to stay on screen, unlike Minecraft.
        record("renderTooltip", text, mouseX + 12, mouseY - 12, mouseX + 12 + width, mouseY - 12 + lines.size() * 10, 0);
    }

    /** Comme en 1.21.1 : le rectangle est en coordonnées écran, la pose ne s'y applique pas. */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        // Nested areas are not intersected here, unlike Minecraft's scissor stack.
        recorded.add(new Drawn("enableScissor", null, minX, minY, maxX, maxY, 0));
    }

    public void disableScissor() {
        recorded.add(new Drawn("disableScissor", null, 0, 0, 0, 0, 0));
    }
}
