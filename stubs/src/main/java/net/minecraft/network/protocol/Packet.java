// Stand-in for Minecraft's Packet (only what Bralera calls).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
