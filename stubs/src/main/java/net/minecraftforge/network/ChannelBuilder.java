// Stand-in for Forge's ChannelBuilder.
package net.minecraftforge.network;

import net.minecraft.resources.Identifier;

/**
 * Forge keeps this test and calls it during connection to decide whether the remote side's channel
 * is accepted, but this stub discards it.
 */
public final class ChannelBuilder {
    private final Identifier name;

    private ChannelBuilder(Identifier name) {
        this.name = name;
    }

    public static ChannelBuilder named(Identifier name) {
        return new ChannelBuilder(name);
    }

    // The stand-in programs negotiate no channel versions: every channel is optional.
    public ChannelBuilder networkProtocolVersion(int version) {
        return this;
    }

    public ChannelBuilder optional() {
        return this;
    }

    public ChannelBuilder acceptedVersions(VersionTest test) {
        return this;
    }

    public EventNetworkChannel eventNetworkChannel() {
        return EventNetworkChannel.create(name);
    }

    @FunctionalInterface
    public interface VersionTest {
        enum Status { PRESENT, MISSING, VANILLA }

        boolean accepts(Status status, int remoteVersion);
    }
}
