// Stand-in for Minecraft's ClientboundSystemChatPacket (what ServerPlayer.sendSystemMessage sends).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<Object> {
}
