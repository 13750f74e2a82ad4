// Stand-in for Minecraft's ServerboundCustomPayloadPacket.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A bare record with no codec or handler; the game's packet has both.
 */
public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<Object> {
}
