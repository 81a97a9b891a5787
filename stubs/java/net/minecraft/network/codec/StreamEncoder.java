// Stand-in de net.minecraft.network.codec.StreamEncoder (Minecraft 1.21.1) : écrit une valeur dans un tampon.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {

    void encode(O buffer, T value);
}
