// Stand-in for Minecraft's MinecraftServer: state a host program drives.
package net.minecraft.server;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer implements CommandSource {
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final ServerLevel overworld = new ServerLevel(Level.OVERWORLD);
    private volatile boolean running = true;

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public ServerLevel overworld() { return overworld; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, this, null, PermissionSet.forLevel(PermissionLevel.OWNERS));
    }

    public boolean isRunning() { return running; }

    /**
     * waitForShutdown is ignored; the game then also joins the server thread.
     */
    public void halt(boolean waitForShutdown) { running = false; }

    /**
     * Prints to standard output; the game writes the message to its log.
     */
    @Override
    public void sendSystemMessage(Component message) { System.out.println(message.getString()); }
}
