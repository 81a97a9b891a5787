// Stand-in de net.minecraft.core.Registry (Minecraft 1.21.1) : table identifiant <-> valeur.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {

    T get(ResourceLocation location);

    ResourceLocation getKey(T value);
}
