/*
 * Mod entry point. It registers the network payload handler on the mod event bus on every side. It
 * builds the client initializer only on the physical client, so client-only classes are never
 * loaded on a dedicated server.
 */
package com.galvenia;

import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod(GalveNia.MODID)
public class GalveNia {

    public static final String MODID  = "galvenia";
    public static final Logger LOGGER = LogUtils.getLogger();

    public GalveNia(IEventBus modEventBus, ModContainer modContainer) {
        // Réseau bidirectionnel — dans le bus mod (enregistrement des payloads)
        modEventBus.addListener(GalveNiaNetwork::register);

        // Client : enregistre les listeners client
        if (FMLEnvironment.dist == Dist.CLIENT) {
            new GalveNiaClientInit(modEventBus);
        }
    }
}
