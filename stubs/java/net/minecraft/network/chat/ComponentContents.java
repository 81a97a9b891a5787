// Stand-in de net.minecraft.network.chat.ComponentContents (Minecraft 1.21.1) : le contenu propre d'un composant.
// Simplification : le contenu donne directement son texte résolu.
package net.minecraft.network.chat;

public interface ComponentContents {

    String resolve();
}
