// Stand-in for Minecraft's CameraRenderState (what the loaders' render events hand over).
package net.minecraft.client.renderer.state;

import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
}
