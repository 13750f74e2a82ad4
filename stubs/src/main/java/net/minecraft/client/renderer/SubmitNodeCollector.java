// Stand-in for Minecraft's SubmitNodeCollector: records the text submitted.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Vector3f;

public class SubmitNodeCollector {
    public record Text(String text, int color, Vector3f position) {}

    private final List<Text> texts = new ArrayList<>();

    public List<Text> texts() { return texts; }

    /**
     * Keeps only text, color and transformed position; the other arguments are ignored and nothing
     * renders.
     */
    public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                           Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor) {
        Vector3f at = pose.last().pose().transformPosition(x, y, 0f, new Vector3f());
        texts.add(new Text(text.getString(), color, at));
    }
}
