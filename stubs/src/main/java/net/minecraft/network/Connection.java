// Stand-in for Minecraft's Connection: packets go to a sink the host program sets.
package net.minecraft.network;

import java.net.SocketAddress;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

public class Connection {
    private final SocketAddress remoteAddress;
    private volatile Consumer<Packet<?>> sink;

    public Connection(SocketAddress remoteAddress, Consumer<Packet<?>> sink) {
        this.remoteAddress = remoteAddress;
        this.sink = sink;
    }

    public SocketAddress getRemoteAddress() { return remoteAddress; }

    public void send(Packet<?> packet) { sink.accept(packet); }
}
