// Stand-in de net.minecraft.world.entity.player.Inventory (Minecraft 1.21.1) : 36 cases + 4 d'armure + main secondaire.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {

    private static final int MAIN_SIZE = 36;
    private static final int MAX_STACK_SIZE = 64;

    public final Player player;
    private final ItemStack[] slots = new ItemStack[MAIN_SIZE + 4 + 1];

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    public int getContainerSize() { return slots.length; }

    public ItemStack getItem(int slot) { return slots[slot]; }

    public void setItem(int slot, ItemStack stack) { slots[slot] = stack; }

    /** Complète les piles du même item puis prend des cases libres ; la pile reçue garde le reste. */
    public boolean add(ItemStack stack) {
        // Caps every item at 64 and matches by item alone; Minecraft uses each item's stack size.
        for (int i = 0; i < MAIN_SIZE && !stack.isEmpty(); i++) {
            ItemStack slot = slots[i];
            if (!slot.isEmpty() && slot.getItem() == stack.getItem() && slot.getCount() < MAX_STACK_SIZE) {
                int moved = Math.min(stack.getCount(), MAX_STACK_SIZE - slot.getCount());
                slot.setCount(slot.getCount() + moved);
                stack.setCount(stack.getCount() - moved);
            }
        }
        for (int i = 0; i < MAIN_SIZE && !stack.isEmpty(); i++) {
            if (slots[i].isEmpty()) {
                int moved = Math.min(stack.getCount(), MAX_STACK_SIZE);
                slots[i] = new ItemStack(stack.getItem(), moved);
                stack.setCount(stack.getCount() - moved);
            }
        }
        return stack.isEmpty();
    }
}
