// Stand-in for Minecraft's ServerGamePacketListenerImpl.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;

// NeoForge patches the game's listener to implement ICommonPacketListener; so does this stand-in.
public class ServerGamePacketListenerImpl implements ICommonPacketListener {
    public ServerPlayer player;
    protected final MinecraftServer server;
    protected final Connection connection;

    /**
     * Minecraft's constructor also takes a CommonListenerCookie; this one does not.
     */
    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    @Override
    public Connection getConnection() { return connection; }

    public void send(Packet<?> packet) { connection.send(packet); }
}
