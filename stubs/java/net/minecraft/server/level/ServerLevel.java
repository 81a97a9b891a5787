// Stand-in de net.minecraft.server.level.ServerLevel (Minecraft 1.21.1) : le monde côté serveur, inscrit auprès de son serveur.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        server.addLevel(this);
    }
}
