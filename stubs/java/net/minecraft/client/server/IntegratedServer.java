// Stand-in de net.minecraft.client.server.IntegratedServer (Minecraft 1.21.1) : le serveur intégré du solo.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {

    public IntegratedServer(String levelName) {
        super(levelName);
    }
}
