// Stand-in de net.minecraft.core.MappedRegistry (Minecraft 1.21.1) : registre en mémoire.
// Pas de liste d'objets ici : une valeur est créée et enregistrée à sa première recherche.
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {

    private final Map<ResourceLocation, T> byLocation = new ConcurrentHashMap<>();
    private final Map<T, ResourceLocation> byValue = new ConcurrentHashMap<>();
    private final Supplier<T> factory;

    public MappedRegistry(Supplier<T> factory) {
        this.factory = factory;
    }

    @Override
    public synchronized T get(ResourceLocation location) {
        // Never gives null, while Minecraft's MappedRegistry gives null for an unknown id.
        return byLocation.computeIfAbsent(location, key -> {
            T value = factory.get();
            byValue.put(value, key);
            return value;
        });
    }

    @Override
    public ResourceLocation getKey(T value) {
        return value == null ? null : byValue.get(value);
    }
}
