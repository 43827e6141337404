// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in server's services manager: keeps the provider registered for each service.
 */
public class StandInServicesManager implements ServicesManager {
    private final Map<Class<?>, Object> providers = new ConcurrentHashMap<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.put(service, provider);
    }

    @Override
    public <T> T load(Class<T> service) {
        return service.cast(providers.get(service));
    }
}
