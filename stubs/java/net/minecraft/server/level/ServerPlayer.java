// Stand-in de net.minecraft.server.level.ServerPlayer (Minecraft 1.21.1) : le joueur côté serveur.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {

    public final MinecraftServer server;

    /**
     * Takes no client information argument, unlike the game's constructor.
     */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
        this.server = server;
    }
}
