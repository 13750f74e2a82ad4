// Stand-in for Forge's CustomPayloadEvent: one message's bytes and where it came from.
package net.minecraftforge.event.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public final class CustomPayloadEvent {
    private final FriendlyByteBuf payload;
    private final Context source;

    public CustomPayloadEvent(FriendlyByteBuf payload, Context source) {
        this.payload = payload;
        this.source = source;
    }

    public FriendlyByteBuf getPayload() {
        return payload;
    }

    public Context getSource() {
        return source;
    }

    public static final class Context {
        private final boolean serverSide;
        private final ServerPlayer sender;
        private final Executor mainThread;
        private boolean packetHandled;

        public Context(boolean serverSide, ServerPlayer sender, Executor mainThread) {
            this.serverSide = serverSide;
            this.sender = sender;
            this.mainThread = mainThread;
        }

        public boolean isServerSide() {
            return serverSide;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        public void setPacketHandled(boolean handled) {
            packetHandled = handled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }

        /**
         * Always passes the work to the given executor. Forge's runs it at once when already on
         * the main thread.
         */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            return CompletableFuture.runAsync(work, mainThread);
        }
    }
}
