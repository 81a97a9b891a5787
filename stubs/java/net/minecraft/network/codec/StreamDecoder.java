// Stand-in de net.minecraft.network.codec.StreamDecoder (Minecraft 1.21.1) : lit une valeur dans un tampon.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {

    T decode(I buffer);
}
