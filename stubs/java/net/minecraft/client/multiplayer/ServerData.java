// Stand-in de net.minecraft.client.multiplayer.ServerData (Minecraft 1.21.1) : le serveur multijoueur rejoint.
package net.minecraft.client.multiplayer;

public class ServerData {

    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
