// Stand-in for Minecraft's AvatarRenderState (a rendered player).
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends EntityRenderState {
}
