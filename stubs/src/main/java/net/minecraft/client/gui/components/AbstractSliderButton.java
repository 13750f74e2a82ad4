// Stand-in for Minecraft's AbstractSliderButton.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    public double getValue() { return value; }

    public void setValue(double position) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, position));
        if (old != value) applyValue();
        updateMessage();
    }

    // The handle is 8 px wide, so its centre runs from x + 4 to x + width - 4.
    @Override
    public void onClick(double mouseX, double mouseY) {
        if (isActive()) setValue((mouseX - (getX() + 4)) / (double) (width - 8));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        if (!visible) return;
        int handle = getX() + (int) (value * (width - 8));
        // A flat grey fill, where the game draws the handle from sprites.
        g.fill(handle, getY(), handle + 8, getY() + height, 0xFFC0C0C0);
    }
}
