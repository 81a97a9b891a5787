// Stand-in de net.minecraft.world.item.ItemStack (Minecraft 1.21.1) : une pile d'items.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;

public final class ItemStack {

    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    private static Item air() {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("minecraft", "air"));
    }

    public boolean isEmpty() {
        return item == null || count <= 0 || item == air();
    }

    /** Comme MC : une pile vide porte l'item minecraft:air. */
    public Item getItem() {
        return isEmpty() ? air() : item;
    }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    /**
     * Nom anglais : clé item.* (ou block.*) des fichiers de langue, sinon tiré du chemin
     * de l'identifiant (oak_planks -> Oak Planks).
     */
    public Component getHoverName() {
        // The game uses a custom name when one is set and the item's own key, and shows the raw
        // key when it is untranslated; here no custom name is read.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(getItem());
        String key = getItem().getDescriptionId();
        String blockKey = "block" + key.substring("item".length());
        if (!Language.getInstance().has(key) && Language.getInstance().has(blockKey)) key = blockKey;
        StringBuilder fallback = new StringBuilder();
        for (String word : id.getPath().substring(id.getPath().lastIndexOf('/') + 1).split("_")) {
            if (word.isEmpty()) continue;
            if (fallback.length() > 0) fallback.append(' ');
            fallback.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return MutableComponent.create(new TranslatableContents(key, fallback.toString(), new Object[0]));
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
