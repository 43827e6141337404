// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.com.github.retrooper.packetevents.util;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Reaches the server's internals by reflection: a player's ping and netty channel, the channels the server
 * listens on, and whether the server runs in debug mode. The server's player is the handle behind
 * CraftPlayer.getHandle(); its connection, network manager and channel are found by the type of the fields
 * that hold them.
 */
public final class SpigotReflectionUtil {

    /** Whether the server's Player has getPing() (Bukkit 1.17 and later). */
    public static final boolean PING_METHOD_AVAILABLE = findMethod(Player.class, "getPing") != null;

    private SpigotReflectionUtil() {
    }

    /** The player's ping through Player.getPing(); -1 when the server has no such method. */
    public static int getPing(Player player) {
        Object ping = invoke(player, "getPing");
        return ping instanceof Integer ? (Integer) ping : -1;
    }

    /** The player's ping from the server player's ping field (servers before 1.17); -1 when not found. */
    public static int getPlayerPingLegacy(Player player) {
        Object handle = invoke(player, "getHandle");
        Field field = handle == null ? null : findField(handle.getClass(), f -> f.getName().equals("ping") && f.getType() == int.class);
        Object ping = read(field, handle);
        return ping instanceof Integer ? (Integer) ping : -1;
    }

    /** The netty channel of the player's connection, or null when it can't be reached. */
    public static Object getChannel(Player player) {
        Object handle = invoke(player, "getHandle");
        Object connection = readByType(handle, "PlayerConnection");
        Object networkManager = readByType(connection, "NetworkManager");
        if (networkManager == null) {
            return null;
        }
        return read(findField(networkManager.getClass(), f -> Channel.class.isAssignableFrom(f.getType())), networkManager);
    }

    /** Whether the Minecraft server runs in debug mode (then it prints packet errors itself). */
    public static boolean isMinecraftServerInstanceDebugging() {
        return Boolean.TRUE.equals(invoke(getMinecraftServer(), "isDebugging"));
    }

    /**
     * The channels the server listens on: the channels of the futures in the lists that its server
     * connection (MinecraftServer.getServerConnection()) holds. Empty when none can be reached.
     */
    public static List<Channel> getServerChannels() {
        List<Channel> channels = new ArrayList<>();
        Object connection = invoke(getMinecraftServer(), "getServerConnection");
        for (Class<?> type = connection == null ? null : connection.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                Object value = List.class.isAssignableFrom(field.getType()) ? read(field, connection) : null;
                for (Object element : value == null ? List.of() : (List<?>) value) {
                    if (element instanceof ChannelFuture) {
                        channels.add(((ChannelFuture) element).channel());
                    }
                }
            }
        }
        return channels;
    }

    /** The server's MinecraftServer, or null when none can be reached. */
    private static Object getMinecraftServer() {
        Server server = Bukkit.getServer();
        if (server == null) {
            return null;
        }
        String craftPackage = server.getClass().getPackage().getName();
        String version = craftPackage.substring(craftPackage.lastIndexOf('.') + 1);
        for (String name : new String[] {"net.minecraft.server.MinecraftServer", "net.minecraft.server." + version + ".MinecraftServer"}) {
            try {
                return Class.forName(name).getMethod("getServer").invoke(null);
            } catch (ReflectiveOperationException | LinkageError e) {
                // not this server's class; try the next name
            }
        }
        return null;
    }

    private static Object readByType(Object owner, String typeName) {
        if (owner == null) {
            return null;
        }
        return read(findField(owner.getClass(), f -> f.getType().getSimpleName().equals(typeName)), owner);
    }

    private static Method findMethod(Class<?> owner, String name) {
        try {
            return owner.getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Object invoke(Object owner, String name) {
        Method method = owner == null ? null : findMethod(owner.getClass(), name);
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(owner);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static Field findField(Class<?> owner, Predicate<Field> match) {
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (match.test(field)) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Object read(Field field, Object owner) {
        if (field == null || owner == null) {
            return null;
        }
        try {
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
