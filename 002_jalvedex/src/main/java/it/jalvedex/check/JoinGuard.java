/*
 * On each player join, links the player's existing PacketEvents User to the Bukkit player through
 * the injector. When no User exists and the channel is neither fake nor covered by the
 * ignore-failures setting, it kicks the player with a message decrypted at class load. The static
 * markers array decides the path: while it is null the checks run, and otherwise onJoin only calls
 * PacketWrapper.setState.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.com.github.retrooper.packetevents.util.folia.FoliaScheduler;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.injector.SpigotChannelInjector;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.FakeChannelUtil;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

public class JoinGuard implements Listener {

    private final Plugin plugin;

    public JoinGuard(Plugin plugin) {
        this.plugin = plugin;
        // markers is static, so installing it here changes onJoin for every instance and every
        // later join.
        if (PacketWrapper.getState() != null)
            invoke_base(new int[5]);
    }

    /**
     * HIGH priority makes this run after the LOWEST, LOW and NORMAL handlers for the same event.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onJoin(PlayerJoinEvent event) {
        int[] markers = getMarkers();
        Player player = event.getPlayer();
        // Assumes the active injector is a SpigotChannelInjector. Any other injector causes a
        // ClassCastException before the checks run.
        SpigotChannelInjector bukkit = (SpigotChannelInjector) PacketEvents.getAPI().getInjector();
        User user = PacketEvents.getAPI().getPlayerManager().getUser(player);

        if (markers == null) {
            if (user != null) bukkit.updatePlayer(user, player); else {
                Object ch = PacketEvents.getAPI().getPlayerManager().getChannel(player);
                // A kick is scheduled only when the channel is real and failures are not being
                // ignored.
                boolean notify = FakeChannelUtil.isFakeChannel(ch) || PacketEvents.getAPI().getSettings().shouldIgnoreFailures();

                if (!notify)
                    FoliaScheduler.runTaskForEntity(player, this.plugin, () -> {
                        player.kickPlayer(JoinGuard.kickMessage);
                    }, null, 0L);
                return;
            }
        }
        if (markers != null)
            PacketWrapper.setState(new String[2]);
    }

    public static void invoke_base(int[] a) {
        markers = a;
    }

    public static int[] getMarkers() {
        return markers;
    }

    private static final long seed;
    private static final String kickMessage;
    private static int[] markers;

    static {
        try {
            seed = 76058120804714L;
            long key = seed ^ 0x18b13409ab15L;
            // markers starts as null, so the join checks run unless the constructor installs an
            // array.
            invoke_base(null);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = skf.generateSecret(keySpec);
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            byte[] bytes = ""
                    .getBytes("ISO-8859-1");
            // Decrypted once, so every kick reuses the same interned message.
            kickMessage = decode_utf8(cipher.doFinal(bytes)).intern();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Same UTF-8 decoding rules as in Coordinate: bytes below 192 are copied as is, and a
     * truncated three-byte sequence is dropped.
     */
    private static String decode_utf8(byte[] b) {
        int count = 0;
        int len = b.length;
        char[] ch = new char[len];
        int i = 0;

        while (i < len) {
            int unit;
            if ((unit = 255 & b[i]) < 192) {
                ch[count++] = (char) unit;
            } else if (unit < 224) {
                unit = (char) ((char) (unit & 31) << 6);
                ch[count++] = (char) (unit | (char) (b[++i] & 63));
            } else if (i < len - 2) {
                unit = (char) ((char) (unit & 15) << 12);
                unit = (char) (unit | (char) (b[++i] & 63) << 6);
                ch[count++] = (char) (unit | (char) (b[++i] & 63));
            }

            ++i;
        }

        return new String(ch, 0, count);
    }

    /**
     * Erased-cast rethrow that lets checked exceptions leave the static initializer.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
