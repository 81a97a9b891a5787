// Stand-in de net.minecraft.client.Options (Minecraft 1.21.1) : les réglages du jeu (aucun n'est lu par le mod).
package net.minecraft.client;

public class Options {
}
