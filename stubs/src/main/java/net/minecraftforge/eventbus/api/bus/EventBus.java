// Stand-in for Forge's EventBus 7 per-event bus: keeps listeners, post calls them in order.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus<E> {
    private final Class<E> type;
    private final List<Consumer<E>> listeners = new CopyOnWriteArrayList<>();

    private EventBus(Class<E> type) {
        this.type = type;
    }

    public static <E> EventBus<E> create(Class<E> type) {
        return new EventBus<>(type);
    }

    /**
     * Returns the listener itself; Forge returns a handle used to remove it.
     */
    public Consumer<E> addListener(Consumer<E> listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
        return listener;
    }

    public void post(E event) {
        for (Consumer<E> l : listeners) l.accept(type.cast(event));
    }
}
