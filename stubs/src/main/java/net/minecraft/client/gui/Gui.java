// Stand-in for Minecraft's Gui: the HUD and the open screen.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    // The scaled window size screens are laid out in (1280x720 at GUI scale 3).
    public int screenWidth = 427;
    public int screenHeight = 240;
    private Screen screen;

    public Screen getScreen() { return screen; }

    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null) old.removed();
        if (next != null) next.init(screenWidth, screenHeight);
    }
}
