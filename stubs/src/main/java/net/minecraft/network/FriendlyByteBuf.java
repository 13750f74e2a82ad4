// Stand-in for Minecraft's FriendlyByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.SwappedByteBuf;

import java.nio.ByteOrder;

// The game's FriendlyByteBuf delegates every ByteBuf call to the buffer it wraps, sharing its indexes.
// Netty's public full delegate is SwappedByteBuf, so it is wrapped around a little-endian view of
// the source: the two swaps cancel and reads and writes land big-endian in the source itself.
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends SwappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        super(source.order(ByteOrder.LITTLE_ENDIAN));
    }
}
