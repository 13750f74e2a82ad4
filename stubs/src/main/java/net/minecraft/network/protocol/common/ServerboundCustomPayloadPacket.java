// Stand-in for Minecraft's ServerboundCustomPayloadPacket (what the loader stand-ins send for a client payload).
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<Object> {
}
