// Stand-in for the Bukkit API: the listeners registered for one kind of event, by plugin.
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class HandlerList {
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public void register(Object owner, Consumer<Event> handler) {
        registrations.add(new Registration(owner, handler));
    }

    public void unregisterAll(Object owner) {
        registrations.removeIf(registration -> registration.owner() == owner);
    }

    public void call(Event event) {
        // Every handler runs in registration order, whereas Bukkit orders handlers by priority.
        for (Registration registration : registrations) {
            registration.handler().accept(event);
        }
    }

    private record Registration(Object owner, Consumer<Event> handler) {
    }
}
