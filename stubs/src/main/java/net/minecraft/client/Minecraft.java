// Stand-in for Minecraft's client singleton: fields a host program fills in.
package net.minecraft.client;

import java.nio.file.Path;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static Minecraft instance;

    public final Options options;
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public ClientLevel level;
    public LocalPlayer player;
    private Entity cameraEntity;
    private DeltaTracker deltaTracker = DeltaTracker.ONE;

    public Minecraft(Path gameDirectory) {
        this.options = new Options(gameDirectory);
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public ClientPacketListener getConnection() { return player == null ? null : player.connection; }

    public Entity getCameraEntity() { return cameraEntity; }

    public void setCameraEntity(Entity entity) { this.cameraEntity = entity; }

    /**
     * Always gives DeltaTracker.ONE, a fixed partial tick of 1, where the game's tracker changes
     * every frame.
     */
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
}
