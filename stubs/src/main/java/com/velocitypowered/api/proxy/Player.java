// Stand-in for Velocity's Player: state a stand-in proxy sets, messages to settable sinks.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;

public class Player implements CommandSource, ChannelMessageSource, ChannelMessageSink {
    private final UUID id;
    private final String username;
    private final Locale locale;
    private final Predicate<String> permissions;
    private volatile Consumer<Component> messageSink = m -> { };
    private volatile BiConsumer<String, byte[]> pluginMessageSink = (c, d) -> { };

    public Player(UUID id, String username, Locale locale, Predicate<String> permissions) {
        this.id = id;
        this.username = username;
        this.locale = locale;
        this.permissions = permissions;
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public Locale getEffectiveLocale() {
        return locale;
    }

    @Override
    public boolean hasPermission(String permission) {
        // As the proxy's permission function (a permissions plug-in's) answers.
        return permissions.test(permission);
    }

    public void setMessageSink(Consumer<Component> sink) {
        messageSink = sink;
    }

    @Override
    public void sendMessage(Component message) {
        messageSink.accept(message);
    }

    public void setPluginMessageSink(BiConsumer<String, byte[]> sink) {
        pluginMessageSink = sink;
    }

    @Override
    public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
        pluginMessageSink.accept(identifier.getId(), data);
        // This stub always reports success, while Velocity's Player returns whether the message
        // could be sent.
        return true;
    }
}
