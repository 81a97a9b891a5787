// Stand-in de net.minecraft.world.level.storage.WorldData (Minecraft 1.21.1) : données de sauvegarde du monde.
package net.minecraft.world.level.storage;

public interface WorldData {

    String getLevelName();
}
