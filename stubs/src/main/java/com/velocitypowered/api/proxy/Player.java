// Stand-in for Velocity's Player (only what Bralera calls): state a stand-in proxy sets, messages to settable sinks.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

public class Player implements CommandSource, ChannelMessageSource, ChannelMessageSink {
    private final UUID id;
    private final String username;
    // Velocity without a permissions plug-in grants players nothing; the proxy can grant here.
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private volatile Locale locale;
    private volatile Consumer<Component> messageSink = m -> { };
    private volatile BiConsumer<String, byte[]> pluginMessageSink = (c, d) -> { };

    public Player(UUID id, String username) {
        this.id = id;
        this.username = username;
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    // The locale the client reported, or null before it did.
    public Locale getEffectiveLocale() {
        return locale;
    }

    public void setEffectiveLocale(Locale locale) {
        this.locale = locale;
    }

    public void setPermission(String permission, boolean value) {
        if (value) {
            permissions.add(permission);
        } else {
            permissions.remove(permission);
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    public void setMessageSink(Consumer<Component> sink) {
        messageSink = sink;
    }

    @Override
    public void sendMessage(Component message) {
        messageSink.accept(message);
    }

    // sink: writes a plug-in message (channel id, bytes) to the player's client
    public void setPluginMessageSink(BiConsumer<String, byte[]> sink) {
        pluginMessageSink = sink;
    }

    @Override
    public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
        pluginMessageSink.accept(identifier.getId(), data);
        return true;
    }
}
