// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.StandInScheduler;

/**
 * The stand-in server's plugin manager: keeps the enabled plugins and their event handlers, and
 * calls the handlers of an event in priority order.
 */
public class StandInPluginManager implements PluginManager {
    private final Server server;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();

    public StandInPluginManager(Server server) {
        this.server = server;
    }

    /**
     * Registers every method of the listener that carries @EventHandler and takes one event.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new HashSet<>();
        for (Method method : listener.getClass().getMethods()) {
            methods.add(method);
        }
        for (Method method : listener.getClass().getDeclaredMethods()) {
            methods.add(method);
        }
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                plugin.getLogger().severe("skipped handler " + method.toGenericString()
                        + " of " + plugin.getName() + ": it must take exactly one event");
                continue;
            }
            method.setAccessible(true);
            handlers.add(new RegisteredHandler(plugin, listener, method, parameters[0], annotation.priority(),
                    annotation.ignoreCancelled()));
        }
    }

    /**
     * Calls the handlers registered for the event's class or one of its superclasses, from LOWEST to
     * MONITOR; a handler that ignores cancelled events is skipped once the event is cancelled.
     */
    @Override
    public void callEvent(Event event) {
        List<RegisteredHandler> matching = new ArrayList<>();
        for (RegisteredHandler handler : handlers) {
            if (handler.eventType.isInstance(event)) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparing(handler -> handler.priority));
        for (RegisteredHandler handler : matching) {
            if (handler.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                logger(handler.plugin).log(Level.SEVERE, handler.method + " threw on " + event.getEventName(), e.getCause());
            } catch (IllegalAccessException e) {
                logger(handler.plugin).log(Level.SEVERE, handler.method + " not callable for " + event.getEventName(), e);
            }
        }
    }

    /**
     * Adds the plugin to the enabled plugins and enables it (which calls its onEnable).
     */
    @Override
    public void enablePlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        if (plugin instanceof JavaPlugin) {
            ((JavaPlugin) plugin).setEnabled(true);
        }
    }

    /**
     * Disables the plugin (which calls its onDisable), then drops its event handlers and tasks.
     */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin) {
            ((JavaPlugin) plugin).setEnabled(false);
        }
        handlers.removeIf(handler -> handler.plugin == plugin);
        if (server != null && server.getScheduler() instanceof StandInScheduler) {
            ((StandInScheduler) server.getScheduler()).cancelTasks(plugin);
        }
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    private Logger logger(Plugin plugin) {
        Logger logger = plugin.getLogger();
        return logger != null ? logger : Logger.getLogger(StandInPluginManager.class.getName());
    }

    private static final class RegisteredHandler {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final Class<?> eventType;
        final EventPriority priority;
        final boolean ignoreCancelled;

        RegisteredHandler(Plugin plugin, Listener listener, Method method, Class<?> eventType,
                EventPriority priority, boolean ignoreCancelled) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.eventType = eventType;
            this.priority = priority;
            this.ignoreCancelled = ignoreCancelled;
        }
    }
}
