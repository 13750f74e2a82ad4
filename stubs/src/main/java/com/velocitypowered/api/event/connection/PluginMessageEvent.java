// Stand-in for Velocity's PluginMessageEvent.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

public final class PluginMessageEvent {
    private final ChannelMessageSource source;
    private final ChannelMessageSink target;
    private final ChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result = ForwardResult.forward();

    public PluginMessageEvent(ChannelMessageSource source, ChannelMessageSink target,
            ChannelIdentifier identifier, byte[] data) {
        this.source = source;
        this.target = target;
        this.identifier = identifier;
        this.data = data;
    }

    public ChannelMessageSource getSource() {
        return source;
    }

    public ChannelMessageSink getTarget() {
        return target;
    }

    public ChannelIdentifier getIdentifier() {
        return identifier;
    }

    /**
     * This stub returns the stored array itself, while Velocity returns a copy, so any write here
     * reaches every later handler.
     */
    public byte[] getData() {
        return data;
    }

    public ForwardResult getResult() {
        return result;
    }

    /**
     * This stub accepts null, while Velocity rejects a null result.
     */
    public void setResult(ForwardResult result) {
        this.result = result;
    }

    public static final class ForwardResult {
        private static final ForwardResult FORWARD = new ForwardResult(true);
        private static final ForwardResult HANDLED = new ForwardResult(false);

        private final boolean allowed;

        private ForwardResult(boolean allowed) {
            this.allowed = allowed;
        }

        public boolean isAllowed() {
            return allowed;
        }

        public static ForwardResult forward() {
            return FORWARD;
        }

        public static ForwardResult handled() {
            return HANDLED;
        }
    }
}
