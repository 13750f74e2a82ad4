// Stand-in for Bukkit's Player: state a stand-in server sets, messages to settable sinks.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.plugin.Plugin;

public class Player implements CommandSender, OfflinePlayer {
    /**
     * Fixed standing height; Bukkit's eye height follows the pose, lower when sneaking.
     */
    private static final double EYE_HEIGHT = 1.62;

    private final Server server;
    private final UUID id;
    private final String name;
    private final EntityScheduler scheduler = new EntityScheduler();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private volatile Location location;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile double health = 20;
    private volatile boolean op;
    private volatile String locale = "en_us";
    private volatile Consumer<String> messageSink = m -> { };
    private volatile BiConsumer<String, byte[]> pluginMessageSink = (c, m) -> { };

    public Player(Server server, UUID id, String name, Location location) {
        this.server = server;
        this.id = id;
        this.name = name;
        this.location = location;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return server.getPlayer(id) == this;
    }

    public Location getLocation() {
        return location;
    }

    public Location getEyeLocation() {
        Location l = location;
        return new Location(l.getWorld(), l.getX(), l.getY() + EYE_HEIGHT, l.getZ(), l.getYaw(), l.getPitch());
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location to) {
        // Always succeeds and fires no event; Bukkit fires PlayerTeleportEvent, which can cancel
        // the teleport.
        location = to;
        return true;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    public void setHealth(double health) {
        // Any value is accepted; Bukkit throws for health below zero or above the maximum.
        this.health = health;
    }

    public boolean isDead() {
        return health <= 0;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only the declared default and the op flag decide; Bukkit also weighs permission
        // attachments and child permissions.
        return server.getPluginManager().getDefault(permission).getValue(op);
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setMessageSink(Consumer<String> sink) {
        messageSink = sink;
    }

    @Override
    public void sendMessage(String message) {
        messageSink.accept(message);
    }

    public void setPluginMessageSink(BiConsumer<String, byte[]> sink) {
        pluginMessageSink = sink;
    }

    // As in Bukkit: the plug-in must have registered the channel as outgoing, and the message
    // only goes out if the client listens on it.
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Channel " + channel + " not registered for " + source.getName());
        }
        if (channels.contains(channel)) {
            pluginMessageSink.accept(channel, message);
        }
    }

    public Set<String> getListeningPluginChannels() {
        return Set.copyOf(channels);
    }

    public void addChannel(String channel) {
        if (channels.add(channel)) {
            server.getPluginManager().callEvent(new PlayerRegisterChannelEvent(this, channel));
        }
    }

    public EntityScheduler getScheduler() {
        return scheduler;
    }
}
