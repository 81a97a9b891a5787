// Stand-in de net.neoforged.fml.ModList (FML, NeoForge 21.1) : la liste des mods chargés, fixée par le lanceur (setLoaded).
package net.neoforged.fml;

import java.util.Collection;
import java.util.Set;

public final class ModList {

    private static final ModList INSTANCE = new ModList();

    private volatile Set<String> loaded = Set.of();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    /** Remplace la liste des identifiants de mods chargés. */
    public static void setLoaded(Collection<String> modIds) { INSTANCE.loaded = Set.copyOf(modIds); }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }
}
