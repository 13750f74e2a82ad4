// Stand-in for Minecraft's CommandSourceStack.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;

public class CommandSourceStack {
    private final CommandSource source;
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final PermissionSet permissions;

    public CommandSourceStack(CommandSource source, MinecraftServer server, ServerPlayer player, PermissionSet permissions) {
        this.source = source;
        this.server = server;
        this.player = player;
        this.permissions = permissions;
    }

    public MinecraftServer getServer() { return server; }

    public ServerPlayer getPlayer() { return player; }

    public PermissionSet permissions() { return permissions; }

    // No permission mod is installed here, so a node falls back to its level or its default.
    public boolean checkPermission(Identifier node, PermissionLevel level) { return permissions.level().isEqualOrHigherThan(level); }

    public boolean checkPermission(Identifier node, boolean defaultValue) { return defaultValue; }

    /**
     * Always sends to the source and ignores broadcastToAdmins; the game checks whether the source
     * accepts feedback and may relay it to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { source.sendSystemMessage(message.get()); }

    public void sendFailure(Component message) {
        source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
