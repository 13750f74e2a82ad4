// Stand-in for Forge's ChannelBuilder (only what Bralera calls).
package net.minecraftforge.network;

import net.minecraft.resources.Identifier;

public final class ChannelBuilder {
    private final Identifier name;
    private int version;
    private boolean optional;
    private VersionTest acceptedVersions = (status, remote) -> status == VersionTest.Status.PRESENT;

    private ChannelBuilder(Identifier name) {
        this.name = name;
    }

    public static ChannelBuilder named(Identifier name) {
        return new ChannelBuilder(name);
    }

    public ChannelBuilder networkProtocolVersion(int version) {
        this.version = version;
        return this;
    }

    /** The other side may lack the channel without the connection being refused. */
    public ChannelBuilder optional() {
        this.optional = true;
        return this;
    }

    public ChannelBuilder acceptedVersions(VersionTest test) {
        this.acceptedVersions = test;
        return this;
    }

    public EventNetworkChannel eventNetworkChannel() {
        return EventNetworkChannel.create(name, version, optional, acceptedVersions);
    }

    @FunctionalInterface
    public interface VersionTest {
        enum Status { PRESENT, MISSING, VANILLA }

        boolean accepts(Status status, int remoteVersion);
    }
}
