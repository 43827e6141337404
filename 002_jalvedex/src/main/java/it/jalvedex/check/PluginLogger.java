/*
 * Base logger that removes every match of a decrypted regular expression from a message and passes
 * the result to the PacketEvents logger at the requested level. Subclasses such as ConsoleLogger
 * override log to send output elsewhere. The info, warn and severe methods call log with no colour
 * section; debug does the same, but only when PacketEvents debug is enabled. The pattern is
 * compiled once in the static initializer, so a failed decryption or an invalid expression stops
 * the class from loading.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.NamedTextColor;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.Nullable;

public class PluginLogger {
    private static final Pattern stripPattern;
    /**
     * Static and shared by every instance; the setter replaces the reference without copying the
     * array.
     */
    private static PacketWrapper[] cachedArray;
    private static final long loggerKey;

    protected void log(Level level, @Nullable NamedTextColor section, String message) {
        // replaceAll with an empty replacement deletes each match rather than substituting any
        // text.
        message = stripPattern.matcher(message).replaceAll("");
        Logger logger = PacketEvents.getAPI().getLogger();
        String text;
        // With a null section, as in every call from this class's own info, warn, severe and
        // debug, the stripped message is what gets logged.
        if (section != null) {
            text = section.toString();
        } else {
            text = "" + message;
        }
        logger.log(level, text);
    }

    public void info(String message) {
        log(Level.INFO, null, message);
    }

    public void warn(String message) {
        log(Level.WARNING, null, message);
    }

    public void severe(String message) {
        log(Level.SEVERE, null, message);
    }

    /**
     * Logs at FINE only when debug is enabled in the PacketEvents settings; a CheckException2 is
     * rethrown unchanged through unwrap.
     */
    public void debug(String message) {
        long key = loggerKey ^ 0x5c2f70b9ae24L;
        try {
            if (PacketEvents.getAPI().getSettings().isDebugEnabled()) log(Level.FINE, null, message);
        } catch (CheckException2 ex) {
            throw unwrap(ex);
        }
    }

    public static void setCachedArray(PacketWrapper[] array) {
        cachedArray = array;
    }

    public static PacketWrapper[] getCachedArray() {
        return cachedArray;
    }

    private static CheckException2 unwrap(CheckException2 ex) {
        return ex;
    }

    static {
        try {
            loggerKey = 45029309290528L;
            // The key is mixed with a constant by XOR, then written big-endian into the eight DES
            // key bytes below.
            long key = loggerKey ^ 0x1bf2966f5c5cL;

            if (PluginLogger.getCachedArray() != null) {
                PluginLogger.setCachedArray(new PacketWrapper[3]);
            }
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");

            byte[] keyBytes = new byte[8];
            for (int n = 0, len = keyBytes.length; n < len; ++n) {
                keyBytes[n] = (byte) (key >>> (8 * (len - n - 1)));
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    skf.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            String data = "";

            byte[] getData = data.getBytes("ISO-8859-1");

            byte[] decodedBytes = cipher.doFinal(getData);
            String text = decodeModifiedUtf8(decodedBytes).intern();

            // An invalid expression makes Pattern.compile throw PatternSyntaxException, which
            // rethrow passes on unchanged.
            stripPattern = Pattern.compile(text);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Decodes by lead byte. Below 0xC0, each byte is one char. From 0xC0 to 0xDF, 5 and 6 bits
     * come from two bytes. From 0xE0 up, 4, 6 and 6 bits come from three bytes, but only when two
     * bytes follow the lead. For example, 0xE2 0x82 0xAC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
     */
    private static String decodeModifiedUtf8(byte[] utf8Bytes) {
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

    /**
     * Throws any Throwable without a throws clause, because the cast to T is erased.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
