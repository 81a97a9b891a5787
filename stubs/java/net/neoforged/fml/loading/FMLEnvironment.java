// Stand-in de net.neoforged.fml.loading.FMLEnvironment (FML, NeoForge 21.1) : côté courant, client par défaut.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {

    /**
     * Mutable and defaulting to CLIENT here; in FML it is final and set from the side actually
     * launched.
     */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
