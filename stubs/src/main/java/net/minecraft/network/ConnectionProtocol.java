// Stand-in for Minecraft's ConnectionProtocol (only what Bralera calls).
package net.minecraft.network;

public enum ConnectionProtocol {
    HANDSHAKING, PLAY, STATUS, LOGIN, CONFIGURATION
}
