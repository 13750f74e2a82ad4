// Stand-in for Minecraft's in-game HUD: chat, the overlay line, F1 hiding.
package net.minecraft.client.gui;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Hud {
    private final ChatComponent chat = new ChatComponent();
    private volatile Consumer<Component> overlayListener = c -> {};
    private volatile boolean hidden;

    public ChatComponent getChat() { return chat; }

    public void setOverlayMessage(Component message, boolean animate) {
        overlayListener.accept(message);
    }

    public void setOverlayListener(Consumer<Component> listener) { this.overlayListener = listener; }

    /**
     * Always false here because nothing sets hidden, unlike the game's F1 toggle.
     */
    public boolean isHidden() { return hidden; }
}
