// Stand-in for Velocity's EventManager: keeps listeners and calls their @Subscribe methods.
package com.velocitypowered.api.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {
    private record Handler(Object plugin, Object listener, Method method) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void register(Object plugin, Object listener) {
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(Subscribe.class) && m.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, m));
            }
        }
    }

    /**
     * This stub calls matching handlers on the calling thread in registration order and returns an
     * already completed future, while Velocity runs handlers asynchronously, sorted by subscribe
     * order.
     */
    public <E> CompletableFuture<E> fire(E event) {
        for (Handler h : handlers) {
            if (!h.method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                System.err.println("Couldn't pass " + event.getClass().getSimpleName() + " to "
                        + h.listener.getClass().getName() + ": " + cause);
                cause.printStackTrace();
            }
        }
        return CompletableFuture.completedFuture(event);
    }
}
