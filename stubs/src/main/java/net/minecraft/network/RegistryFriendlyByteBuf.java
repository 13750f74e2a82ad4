// Stand-in for Minecraft's RegistryFriendlyByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * Holds no registry access, unlike the game's, which takes one with the buffer.
     */
    public RegistryFriendlyByteBuf(ByteBuf source) { super(source); }
}
