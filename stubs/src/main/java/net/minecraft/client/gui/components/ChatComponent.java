// Stand-in for Minecraft's ChatComponent: keeps messages, tells a listener.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new CopyOnWriteArrayList<>();
    private volatile Consumer<Component> listener = c -> {};

    public void addMessage(Component message) {
        // Keeps every message, unlike the game, which trims chat history to 100 lines.
        messages.add(message);
        listener.accept(message);
    }

    public void addClientSystemMessage(Component message) { addMessage(message); }

    public void setListener(Consumer<Component> listener) { this.listener = listener; }
}
