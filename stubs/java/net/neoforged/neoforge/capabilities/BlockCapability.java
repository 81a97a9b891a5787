// Stand-in de net.neoforged.neoforge.capabilities.BlockCapability (NeoForge 21.1) : capacité d'un bloc, de type T, contexte C.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

public final class BlockCapability<T, C> {

    private final ResourceLocation name;
    private final Class<T> typeClass;

    private BlockCapability(ResourceLocation name, Class<T> typeClass) {
        this.name = name;
        this.typeClass = typeClass;
    }

    /** Capacité dont le contexte est la face (Direction, ou null). */
    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        // Always a new instance, unlike NeoForge, which returns the same capability for the same
        // name.
        return new BlockCapability<>(name, typeClass);
    }

    public ResourceLocation name() { return name; }

    public Class<T> typeClass() { return typeClass; }
}
