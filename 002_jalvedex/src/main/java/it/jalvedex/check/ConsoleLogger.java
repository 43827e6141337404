/*
 * Writes log messages straight to the Bukkit console sender instead of the PacketEvents logger
 * that PluginLogger uses. Each line starts with a prefix: the decrypted tag in aqua, then a switch
 * to white. A colour chosen by severity and the message follow. The tag is decrypted once in the
 * static initializer, which must succeed before any instance can build its prefix.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.ColorUtil;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.NamedTextColor;

import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.Nullable;

public class ConsoleLogger extends PluginLogger {
    /**
     * Built once per instance from the static tag, which is already set by the time the
     * constructor runs.
     */
    private final String prefix;
    private static final long consoleKey;
    private static final String tag;

    public ConsoleLogger() {
        long key = consoleKey ^ 0x405792c0825L;
        this.prefix = ColorUtil.toString(NamedTextColor.AQUA) + tag + ColorUtil.toString(NamedTextColor.WHITE);
    }

    /**
     * The level is accepted but does not appear in the output; only the section colour marks
     * severity, and the base class's pattern stripping is not applied here.
     */
    @Override
    protected void log(Level level, @Nullable NamedTextColor section, String message) {
        Bukkit.getConsoleSender().sendMessage(prefix + ColorUtil.toString(section) + message);
    }

    @Override
    public void info(String message) {
        log(Level.INFO, NamedTextColor.WHITE, message);
    }

    @Override
    public void warn(String message) {
        log(Level.WARNING, NamedTextColor.YELLOW, message);
    }

    @Override
    public void severe(String message) {
        log(Level.SEVERE, NamedTextColor.RED, message);
    }

    /**
     * Logs in gray at FINE only when PacketEvents has debug enabled; a CheckException2 is passed
     * back up unchanged.
     */
    @Override
    public void debug(String message) {
        long key = consoleKey ^ 0x17e41b5e73bfL;
        try {
            if (PacketEvents.getAPI().getSettings().isDebugEnabled())
                log(Level.FINE, NamedTextColor.GRAY, message);
        } catch (CheckException2 ex) {
            throw unwrap2(ex);
        }
    }

    /**
     * Returns its argument, so throw unwrap2(ex) rethrows the same exception object.
     */
    private static CheckException2 unwrap2(CheckException2 ex) {
        return ex;
    }

    static {
        try {
            consoleKey = 109123712304571L;
            // The XOR yields a long that is written big-endian into eight DES key bytes, and the
            // whole data string is then decrypted in one doFinal call.
            long key = consoleKey ^ 0x1250c4e4f5cL;

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            String DESAlgorithm = "DES";
            SecretKeyFactory skf = SecretKeyFactory.getInstance(DESAlgorithm);

            byte[] keyBytes = new byte[8];
            for (int n = 0, len = keyBytes.length; n < len; ++n) {
                // The byte cast keeps only the low 8 bits of each shifted value, so no mask is
                // needed.
                keyBytes[n] = (byte) (key >>> (8 * (len - n - 1)));
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    skf.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            String data = "";
            byte[] getData = data.getBytes("ISO-8859-1");

            byte[] decodedBytes = cipher.doFinal(getData);
            String text = decodeModifiedUtf82(decodedBytes).intern();

            tag = text;
        } catch (Throwable ex) {
            // A failure here aborts class initialization, so tag is never left unassigned.
            throw rethrow(ex);
        }
    }

    /**
     * Decodes by lead byte in the same way as CheckLoader: one char per byte below 0xC0, then
     * two-byte and three-byte sequences above that. A three-byte lead with fewer than two bytes
     * after it is dropped.
     */
    private static String decodeModifiedUtf82(byte[] utf8Bytes) {
        final char[] utf16Chars = new char[utf8Bytes.length];
        int utf16Length = 0;
        for (int i = 0; i < utf8Bytes.length; ) {
            final int utf8a = 0xff & utf8Bytes[ i++ ];
            if (utf8a < 0xc0) {
                utf16Chars[ utf16Length++ ] = (char) utf8a;  // 00-BF
            } else if (utf8a < 0xe0) {
                char hi = (char) ((utf8a & 0x1f) << 6);
                char lo = (char) (utf8Bytes[ i++ ] & 0x3f);
                utf16Chars[ utf16Length++ ] = (char) (hi | lo); // C0-DF
            } else if (i < utf8Bytes.length - 1) {
                char hi = (char) ((utf8a & 0x0f) << 12);
                char mi = (char) ((utf8Bytes[ i++ ] & 0x3f) << 6);
                char lo = (char) (utf8Bytes[ i++ ] & 0x3f);
                utf16Chars[ utf16Length++ ] = (char) (hi | mi | lo); // E0-FF
            }
        }
        return new String(utf16Chars, 0, utf16Length);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
