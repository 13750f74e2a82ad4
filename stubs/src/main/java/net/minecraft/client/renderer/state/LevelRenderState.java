// Stand-in for Minecraft's LevelRenderState (what the loaders' render events hand over).
package net.minecraft.client.renderer.state;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
