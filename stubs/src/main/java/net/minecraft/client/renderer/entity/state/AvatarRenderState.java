// Stand-in for Minecraft's AvatarRenderState (a rendered player, as Forge's RenderAvatarEvent gives it).
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends EntityRenderState {
}
