// Stand-in de net.neoforged.api.distmarker.Dist (NeoForge 21.1) : côté physique du jeu.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
