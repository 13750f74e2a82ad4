// Stand-in for Forge's RenderAvatarEvent.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class RenderAvatarEvent {
    private final AvatarRenderState state;
    private final CameraRenderState cameraState;
    private final PoseStack poseStack;
    private final SubmitNodeCollector nodeCollector;

    private RenderAvatarEvent(AvatarRenderState state, CameraRenderState cameraState, PoseStack poseStack,
            SubmitNodeCollector nodeCollector) {
        this.state = state;
        this.cameraState = cameraState;
        this.poseStack = poseStack;
        this.nodeCollector = nodeCollector;
    }

    public AvatarRenderState getState() {
        return state;
    }

    public CameraRenderState getCameraState() {
        return cameraState;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public SubmitNodeCollector getNodeCollector() {
        return nodeCollector;
    }

    public static final class Post extends RenderAvatarEvent {
        public static final EventBus<Post> BUS = EventBus.create(Post.class);

        public Post(AvatarRenderState state, CameraRenderState cameraState, PoseStack poseStack,
                SubmitNodeCollector nodeCollector) {
            super(state, cameraState, poseStack, nodeCollector);
        }
    }
}
