// Stand-in for Minecraft's ServerPlayer.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player implements CommandSource {
    private final MinecraftServer server;
    private ClientInformation clientInformation;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, profile);
        this.server = server;
        this.clientInformation = info;
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }

    public ClientInformation clientInformation() { return clientInformation; }

    /**
     * Only stores the mode here; the game's version also tells the client and other players about
     * the change.
     */
    public boolean setGameMode(GameType mode) {
        if (gameMode == mode) return false;
        gameMode = mode;
        return true;
    }

    public PermissionSet permissions() {
        return PermissionSet.forLevel(server.getPlayerList().isOp(getUUID()) ? PermissionLevel.OWNERS : PermissionLevel.ALL);
    }

    public boolean checkPermission(Identifier node, PermissionLevel level) { return permissions().level().isEqualOrHigherThan(level); }

    public boolean checkPermission(Identifier node, boolean defaultValue) { return defaultValue; }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, server, this, permissions()); }

    @Override
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean overlay) {
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, overlay));
    }
}
