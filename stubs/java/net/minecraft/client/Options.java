// Stand-in de net.minecraft.client.Options (Minecraft 1.21.1) : les réglages du jeu, ici les seuls raccourcis
// (keyMappings : ceux inscrits par RegisterKeyMappingsEvent, mis là par le lanceur ; le mod ne les lit pas).
package net.minecraft.client;

public class Options {

    public KeyMapping[] keyMappings = new KeyMapping[0];
}
