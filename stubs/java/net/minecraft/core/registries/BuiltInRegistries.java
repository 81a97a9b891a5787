// Stand-in de net.minecraft.core.registries.BuiltInRegistries (Minecraft 1.21.1) : le registre des items.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {

    public static final Registry<Item> ITEM = new MappedRegistry<>(Item::new);

    private BuiltInRegistries() {}
}
