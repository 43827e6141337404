package it.jalvedex.anticheat;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

/**
 * The older core's registry of the running server's classes (FieldMapper reads packet fields through it).
 * A class is looked up by its package under net.minecraft (the layout from 1.17 on) and its simple name,
 * and, on a server whose classes sit in a versioned package, under net.minecraft.server.<version>.
 */
public class PlayerStateTracker {
    private final Map<String, Optional<Class>> classes = new ConcurrentHashMap<>();

    /** The server's class of the given package (under net.minecraft) and simple name, if the server has it. */
    public Optional<Class> lookup(Object[] args_long_String_String) {
        String packageName = (String) args_long_String_String[1];
        String simpleName = (String) args_long_String_String[2];
        return classes.computeIfAbsent(packageName + "." + simpleName, key -> {
            Optional<Class> found = load("net.minecraft." + key);
            String version = serverPackageVersion();
            return found.isPresent() || version == null ? found : load("net.minecraft.server." + version + "." + simpleName);
        });
    }

    /** The server's own item stack class. */
    public Optional<Class> getItemClass(Object[] args) {
        return lookup(new Object[] {0L, "world.item", "ItemStack"});
    }

    /** The CraftBukkit item stack class, which converts the server's stacks to Bukkit's. */
    public Optional<Class> getStackClass(Object[] args) {
        String version = serverPackageVersion();
        return classes.computeIfAbsent("craft.inventory.CraftItemStack", key -> load(
                "org.bukkit.craftbukkit." + (version == null ? "" : version + ".") + "inventory.CraftItemStack"));
    }

    private static String serverPackageVersion() {
        String name = Bukkit.getServer().getClass().getPackage().getName();
        String last = name.substring(name.lastIndexOf('.') + 1);
        return last.startsWith("v") ? last : null;
    }

    private static Optional<Class> load(String name) {
        try {
            return Optional.of(Class.forName(name));
        } catch (ClassNotFoundException e) {
            return Optional.empty();
        }
    }
}
