// Stand-in de net.minecraft.world.inventory.tooltip.TooltipComponent (Minecraft 1.21.1) : contenu visuel d'une info-bulle.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
