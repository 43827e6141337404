/*
 * Filters the command list a server sends to a player, removing every command that starts with a
 * stored prefix. The handler returns without change when RedstoneRailListener.getCachedWrappers()
 * gives null or PacketCheckListener.hasBypassPermission approves the player. The prefix is
 * computed once in the static block: a DES key is derived from the class's long constant, a byte
 * array is decrypted with it, and the result is decoded as modified UTF-8 and interned.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandSendEvent;

public class CommandSendListener implements Listener {
    private final LpxPluginImpl menuHost;
    /**
     * Long constant mixed by XOR into each derived key in the static block and the handler.
     */
    private static final long key;
    private static final String commandPrefix;

    static {
        try {
            key = 70678625790337L;
            long desKey = key ^ 0x457db54eceL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // The derived long is split big-endian into eight key bytes: byte 0 takes the top 8
            // bits, and for byte i a left shift of i*8 followed by an unsigned right shift of 56
            // isolates the i-th highest byte, e.g. i=1 yields bits 55..48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, so the array below is decrypted, not encrypted.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            commandPrefix = decode(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
        } catch (Throwable thrown) {
            // Any failure during static setup is rethrown unchecked, so class initialisation fails
            // and the listener cannot be used.
            throw sneakyThrow(thrown);
        }
    }

    public CommandSendListener(LpxPluginImpl menuHost) {
        this.menuHost = menuHost;
    }

    @EventHandler
    public void commandSend(PlayerCommandSendEvent event) {
        long derivedKey = key ^ 0x4cc86b9669e6L;
        long permissionKey = derivedKey ^ 0x184913d144aaL;
        // Both the wrapper array and the bypass result are fetched before the early-return test,
        // so the permission check runs on every event.
        PacketWrapper[] wrappers = RedstoneRailListener.getCachedWrappers();
        Player player = event.getPlayer();
        boolean bypass = PacketCheckListener.hasBypassPermission(new Object[]{this.menuHost, permissionKey, player});
        if (wrappers == null || bypass) {
            return;
        }
        // removeIf changes the event's own command collection in place, which is what alters the
        // list the client receives.
        event.getCommands().removeIf(command -> {
            long lambdaKey = key ^ 0x78bf9d6554c8L;
            return command.startsWith(commandPrefix);
        });
    }

    // decodes modified UTF-8 bytes into a string
    private static String decode(byte[] bytes) {
        int count = 0;
        int length;
        char[] chars = new char[length = bytes.length];
        for (int index = 0; index < length; index++) {
            int value;
            // Bytes below 192 become one char each, including continuation-range bytes 128..191
            // that appear without a lead byte.
            if ((value = 0xff & bytes[index]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                // Two-byte form: the lead's low 5 bits are the high bits, e.g. bytes 0xC3 0xA9
                // give (3 << 6) | 0x29 = 0xE9.
                char high = (char) ((char) (value & 0x1f) << 6);
                index++;
                char combined = (char) (high | (char) (bytes[index] & 0x3f));
                chars[count++] = combined;
            } else if (index < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                index++;
                char middle = (char) (high | (char) (bytes[index] & 0x3f) << 6);
                index++;
                char combined = (char) (middle | (char) (bytes[index] & 0x3f));
                chars[count++] = combined;
            }
        }
        // count can be smaller than the array length because each multibyte sequence yields a
        // single char.
        return new String(chars, 0, count);
    }

    /**
     * The generic cast is erased, so any Throwable, checked or not, is thrown without being
     * declared; the RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
