// Stand-in de net.minecraft.server.MinecraftServer (Minecraft 1.21.1) : le serveur et ses mondes par dimension.
package net.minecraft.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.WorldData;

public abstract class MinecraftServer {

    private final Map<ResourceKey<Level>, ServerLevel> levels = new ConcurrentHashMap<>();
    private final WorldData worldData;

    protected MinecraftServer(String levelName) {
        // This WorldData answers only getLevelName, with the constructor's name, while the game's
        // holds the full saved world settings.
        this.worldData = () -> levelName;
    }

    /** Appelé par le constructeur de ServerLevel. */
    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public WorldData getWorldData() { return worldData; }
}
