package com.galvenia;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Initialisation client uniquement.
 * Cette classe n'est chargée que si FMLEnvironment.dist == Dist.CLIENT,
 * ce qui garantit que les classes de rendu ne plantent pas le serveur.
 */
public class GalveNiaClientInit {

    GalveNiaClientInit(IEventBus modEventBus) {
        modEventBus.addListener(this::onClientSetup);
        modEventBus.addListener(GalveNiaKeys::register);
    }

    /**
     * Config is loaded at client setup because configFile() needs Minecraft.getInstance(), which
     * exists only on the client.
     */
    private void onClientSetup(FMLClientSetupEvent event) {
        GalveNiaConfig.load();
        GalveNia.LOGGER.info("GalveNia prêt — scale: {}", GalveNiaConfig.scale);
    }
}
