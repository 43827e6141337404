/*
 * Holds one check's settings from the plugin config, read under a key prefix built from the check
 * type's category and id. The constructor calls reload(), and later reload() calls re-read every
 * value. A static initializer computes ALT_COLOR_CHAR once at class load with DES; reload() uses
 * it to translate color codes in punish commands.
 */
package it.jalvedex.lpx.api.check.options;

import it.jalvedex.lpx.api.LPXPlugin;
import it.jalvedex.lpx.api.check.enums.CheckType;

import lombok.Getter;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Class that stores all of the options of the current check from the config file.
 */
@Getter
public class CheckOptions {
    private final LPXPlugin plugin;
    private final String path;
    private final CheckType type;

    // Variables loaded from the config
    private boolean enabled;
    private boolean punish;
    private int maxVL;
    private int minVl;
    private List<String> punishCommands;
    private int maxBuffer;
    private int bufferMultiplier;
    private int bufferDecay;

    // Alternate color code character, stored encrypted and decrypted once at class load
    private static final long ALT_COLOR_CHAR;

    static {
        try {
            long keySeed = 63679148534932L;
            long keyBits = keySeed ^ 0x7150ffc52105L;
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Packs the 64-bit key big-endian into 8 bytes; for byte i the loop shifts left i*8,
            // then unsigned right 56, so i=1 isolates bits 55..48.
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyBits << i * 8 >>> 56);
            }
            // NoPadding requires input in whole 8-byte blocks, which the single block below
            // satisfies; the IV is all zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            long encrypted = -3091095242410441513L;
            byte[] decrypted = cipher.doFinal(new byte[]{(byte) (int) (encrypted >>> 56), (byte) (int) (encrypted >>> 48),
                    (byte) (int) (encrypted >>> 40), (byte) (int) (encrypted >>> 32), (byte) (int) (encrypted >>> 24),
                    (byte) (int) (encrypted >>> 16), (byte) (int) (encrypted >>> 8), (byte) (int) encrypted});
            // Reassembles the 8 decrypted bytes big-endian into a long; masking with 0xff stops
            // negative bytes from sign-extending over higher bits.
            ALT_COLOR_CHAR = (decrypted[0] & 0xffL) << 56 | (decrypted[1] & 0xffL) << 48 | (decrypted[2] & 0xffL) << 40
                    | (decrypted[3] & 0xffL) << 32 | (decrypted[4] & 0xffL) << 24 | (decrypted[5] & 0xffL) << 16
                    | (decrypted[6] & 0xffL) << 8 | decrypted[7] & 0xffL;
        } catch (Throwable thrown) {
            // Any failure escapes the static block unchecked, so the class fails to load instead
            // of running with an unset constant.
            throw rethrow(thrown);
        }
    }

    /**
     * Initialize the object by storing the plugin instance, check type and path.
     * @param plugin API entrypoint.
     * @param checkType Type of check to be saved in here.
     */
    public CheckOptions(LPXPlugin plugin, CheckType checkType) {
        this.plugin = plugin;
        this.type = checkType;
        // For example, category FOO and id BAR give "checks.foo.bar."; the trailing dot lets
        // reload() append keys directly.
        this.path = "checks."+checkType.getCategory().name().toLowerCase()+"."+checkType.getId().name().toLowerCase()+".";
        this.reload();
    }

    /**
     * Load the options of this check from the config.
     */
    public void reload() {
        this.enabled = getConfig().getBoolean(this.path+"enabled", true);
        // With no default given, Bukkit returns false for punish and 0 for both VL keys when they
        // are missing.
        this.punish = getConfig().getBoolean(this.path+"punish");

        this.maxVL = getConfig().getInt(this.path+"max-vl");
        this.minVl = getConfig().getInt(this.path+"min-vl");

        this.punishCommands = getConfig().getStringList(this.path+"punish-commands");
        for (int i = 0; i < this.punishCommands.size(); i++) {
            // The (char) cast keeps only the low 16 bits of the long; each entry is replaced in
            // place.
            this.punishCommands.set(i, ChatColor.translateAlternateColorCodes((char) ALT_COLOR_CHAR, this.punishCommands.get(i)));
        }

        // Missing buffer keys fall back to 1, 0 and 1.
        this.maxBuffer = getConfig().getInt(this.path+"buffer.max", 1);
        this.bufferMultiplier = getConfig().getInt(this.path+"buffer.multiply", 0);
        this.bufferDecay = getConfig().getInt(this.path+"buffer.decay", 1);
    }

    public FileConfiguration getConfig() {
        return this.plugin.getConfig();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The type parameter erases this cast, so checked exceptions pass without a throws clause;
        // the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
