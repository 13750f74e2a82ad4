/*
 * A slider whose 0 to 1 position maps linearly onto the range min to max. The constructor turns
 * the initial value into a position, current() turns the position back into a value snapped to
 * step, and the two overridden hooks relabel the slider through label and report the snapped value
 * to onChange.
 */
package dev.bralera.client;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

/**
 * A labelled slider bound to one value on the pipeline's scale. The track is the real value range, so
 * dragging maps straight to it; {@code step} snaps the result.
 */
final class VoiceSlider extends AbstractSliderButton {
    private final float min;
    private final float max;
    private final float step;
    private final Function<Float, Component> label;
    private final Consumer<Float> onChange;

    VoiceSlider(int x, int y, int width, float min, float max, float step, float initial,
            Function<Float, Component> label,
            Consumer<Float> onChange) {
        super(x, y, width, 20, label.apply(initial), toSlider(initial, min, max));
        this.min = min;
        this.max = max;
        this.step = step;
        this.label = label;
        this.onChange = onChange;
    }

    private static double toSlider(float v, float min, float max) {
        // For example, a volume of 1.0 on the range 0 to 2 gives position 0.5; values outside the
        // range are clamped to the ends of the track.
        return Math.max(0.0, Math.min(1.0, (double) (v - min) / (max - min)));
    }

    /** The current value, snapped to the precision step. */
    float current() {
        // Position 0.537 on the range 0 to 2 gives 1.074, which rounds to 11 steps of 0.1, that is
        // 1.1; the outer clamp keeps the snapped result inside the range.
        float v = (float) (min + value * (max - min));
        return Math.max(min, Math.min(max, Math.round(v / step) * step));
    }

    @Override
    public void updateMessage() {
        setMessage(label.apply(current()));
    }

    @Override
    public void applyValue() {
        // Reports the snapped value, so config and pipeline only ever receive whole multiples of
        // step.
        onChange.accept(current());
    }
}
