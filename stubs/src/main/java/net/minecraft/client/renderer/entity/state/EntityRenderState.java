// Stand-in for Minecraft's EntityRenderState (what the loaders' render events hand over).
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public float boundingBoxHeight;
}
