// Stand-in for Forge's PacketDistributor.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
    /**
     * Only PLAYER and SERVER exist here, while Forge's PacketDistributor also has targets such as
     * ALL.
     */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(false);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(true);

    private final boolean toServer;

    private PacketDistributor(boolean toServer) {
        this.toServer = toServer;
    }

    public PacketTarget with(T target) {
        if (toServer) throw new IllegalStateException("SERVER takes no argument");
        return new PacketTarget(false, (ServerPlayer) target);
    }

    public PacketTarget noArg() {
        if (!toServer) throw new IllegalStateException("PLAYER needs a player");
        return new PacketTarget(true, null);
    }

    public record PacketTarget(boolean toServer, ServerPlayer player) {}
}
