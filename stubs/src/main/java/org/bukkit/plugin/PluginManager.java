// Stand-in for the Bukkit API and server: permissions, listener registration and event dispatch.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final Set<HandlerList> usedHandlerLists = new HashSet<>();

    public Permission getPermission(String name) {
        return permissions.get(name);
    }

    public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName(), permission) != null) {
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined!");
        }
    }

    /**
     * A sender holds what it was granted, what the defaults give it, and every child that those
     * grant in turn; a node nobody registered defaults to operators.
     */
    public boolean hasPermission(String name, boolean op, Set<String> granted) {
        Set<String> effective = new HashSet<>();
        Deque<String> pending = new ArrayDeque<>(granted);
        for (Permission permission : permissions.values()) {
            if (permission.getDefault().getValue(op)) {
                pending.add(permission.getName());
            }
        }
        while (!pending.isEmpty()) {
            String node = pending.poll();
            Permission permission = permissions.get(node);
            if (effective.add(node) && permission != null) {
                permission.getChildren().forEach((child, value) -> {
                    if (value) {
                        pending.add(child);
                    }
                });
            }
        }
        return effective.contains(name) || (!permissions.containsKey(name) && op);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods, inherited ones included, are scanned here, whereas Bukkit also
        // takes the listener class's own non-public methods, so a private handler is found there
        // but skipped here.
        for (Method method : listener.getClass().getMethods()) {
            if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            HandlerList handlers = handlerListOf(method.getParameterTypes()[0]);
            usedHandlerLists.add(handlers);
            handlers.register(plugin, event -> invoke(method, listener, event));
        }
    }

    /**
     * There is no thread check here, whereas Bukkit throws when a synchronous event is called off
     * the main thread.
     */
    public void callEvent(Event event) {
        event.getHandlers().call(event);
    }

    public void unregisterAll(JavaPlugin plugin) {
        usedHandlerLists.forEach(handlers -> handlers.unregisterAll(plugin));
    }

    private static HandlerList handlerListOf(Class<?> eventType) {
        try {
            return (HandlerList) eventType.getMethod("getHandlerList").invoke(null);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException(eventType.getName() + " has no static getHandlerList method", exception);
        }
    }

    private static void invoke(Method method, Listener listener, Event event) {
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException exception) {
            // A failing handler stops the dispatch and the exception reaches the caller, whereas
            // Bukkit logs it and goes on to the next handler.
            throw new IllegalStateException("Could not pass event " + event.getClass().getSimpleName() + " to " + listener.getClass().getName(), exception.getCause());
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
