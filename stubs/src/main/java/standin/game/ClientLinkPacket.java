// Stand-in for the packets a Minecraft client receives, as a replay recorder writes them: one game-link frame.
package standin.game;

import net.minecraft.network.protocol.Packet;

record ClientLinkPacket(int type, byte[] body) implements Packet<Object> {
}
