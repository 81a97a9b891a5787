// Stand-in de net.minecraft.core.Direction (Minecraft 1.21.1) : les six faces d'un bloc.
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST
}
