// Stand-in for Minecraft's ClientPacketListener: the tab list and the connection.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.Connection;

public class ClientPacketListener {
    private final Connection connection;
    private final Map<UUID, PlayerInfo> playerInfoMap = new ConcurrentHashMap<>();

    public ClientPacketListener(Connection connection) { this.connection = connection; }

    public Connection getConnection() { return connection; }

    public PlayerInfo getPlayerInfo(UUID id) { return playerInfoMap.get(id); }

    public Collection<PlayerInfo> getOnlinePlayers() { return playerInfoMap.values(); }

    /**
     * Entries are added directly here; the game fills the tab list from player-info packets.
     */
    public void addPlayerInfo(PlayerInfo info) { playerInfoMap.put(info.getProfile().id(), info); }

    public void removePlayerInfo(UUID id) { playerInfoMap.remove(id); }
}
