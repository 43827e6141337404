// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.viaversion;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import java.util.UUID;

/** The client protocol versions the ViaVersion plugin knows, read through its API by reflection. */
public final class ViaVersionUtil {

    private ViaVersionUtil() {
    }

    /** Whether the ViaVersion plugin is enabled. */
    public static boolean isAvailable() {
        return Bukkit.getServer() != null && Bukkit.getPluginManager().isPluginEnabled("ViaVersion");
    }

    /** The connection's protocol version, or -1 when ViaVersion does not know it (for example before login). */
    public static int getProtocolVersion(User user) {
        return getProtocolVersion(user.getUUID());
    }

    public static int getProtocolVersion(Player player) {
        return getProtocolVersion(player.getUniqueId());
    }

    private static int getProtocolVersion(UUID uuid) {
        if (uuid == null) {
            return -1;
        }
        try {
            Object api = Class.forName("com.viaversion.viaversion.api.Via").getMethod("getAPI").invoke(null);
            return (Integer) api.getClass().getMethod("getPlayerVersion", UUID.class).invoke(api, uuid);
        } catch (ReflectiveOperationException | LinkageError e) {
            return -1;
        }
    }
}
