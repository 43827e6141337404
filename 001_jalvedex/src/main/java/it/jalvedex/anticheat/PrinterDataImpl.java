/*
 * Tracks printer state for one player. It holds a PrinterStatus that starts at NONE, the time of
 * the last placement, and a count of blocks placed in a window that restarts once more than
 * placeResetInterval has elapsed. setPrinterMode stores the status and may broadcast a message
 * through the plugin's alert punish manager, depending on GlobalFlag and whether the printer check
 * is silent. Two static constants are produced by DES decryption when the class loads.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.player.PrinterData;
import it.jalvedex.lpx.api.player.PrinterStatus;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PrinterDataImpl implements PrinterData {
    private final LpxPluginImpl plugin;
    private final ProtocolPlayer player;

    private PrinterStatus status;
    private long lastPlaceTime;

    private long placeWindowStart;
    private int blocksPlaced;

    private static final long key = 138113646046596L;
    private static final String statusPlaceholder;
    private static final long placeResetInterval;

    // Both constants are stored DES-encrypted and decrypted with a key derived from the class key
    static {
        try {
            long desKey = key ^ 0x87e35813fL;
            byte[] keyBytes = new byte[8];
            for (int i = 0; i < 8; i++) {
                // Takes bytes from the most significant end. For i = 0 the top byte of desKey is
                // kept, and for i = 7 the lowest byte is kept.
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

            Cipher stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            stringCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            statusPlaceholder = decodeString(stringCipher.doFinal("".getBytes("ISO-8859-1"))).intern();

            Cipher longCipher = Cipher.getInstance("DES/CBC/NoPadding");
            longCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            byte[] intervalBytes = longCipher.doFinal(new byte[]{});
            long interval = 0L;
            for (int i = 0; i < 8; i++) {
                // The first 8 decrypted bytes are combined big-endian into one long.
                interval = interval << 8 | (intervalBytes[i] & 0xffL);
            }
            placeResetInterval = interval;
        } catch (Throwable thrown) {
            // Rethrows any failure, checked or not. This makes class initialization fail.
            throw sneakyThrow(thrown);
        }
    }

    public PrinterDataImpl(LpxPluginImpl plugin, long seed, ProtocolPlayer player) {
        final boolean flagged = GlobalFlag.isEnabled();

        this.plugin = plugin;
        this.player = player;

        this.status = PrinterStatus.NONE;
        this.lastPlaceTime = TimeUtil.now(new Object[0]);
        this.placeWindowStart = TimeUtil.now(new Object[0]);

        // When TY() returns non-null, GlobalFlag is left alone. Otherwise it is inverted from the
        // value read at entry.
        if (PacketWrapper.TY() != null) return;

        GlobalFlag.setEnabled(!flagged);
    }

    @Override
    public PrinterStatus getPrinterStatus() {
        return this.status;
    }

    @Override
    public boolean isUsingPrinter() {
        return this.status != PrinterStatus.NONE;
    }

    @Override
    public void setPrinterMode(boolean plugin) {
        // true selects API and false selects NONE.
        this.setPrinterMode(plugin ? PrinterStatus.API : PrinterStatus.NONE);
    }

    @Override
    public void setPrinterMode(PrinterStatus mode) {
        final boolean flagged = GlobalFlag.isEnabled();
        this.status = mode;

        final PacketLimitCheck printer = this.plugin.getConfigHolder(new Object[0]).getDataStore(new Object[0]).getPrinterCheck(new Object[0]);

        // Together with the later return, this means a message is broadcast only when GlobalFlag
        // is off and the printer check is silent.
        if (!flagged && !printer.isSilent(new Object[0])) return;

        final String kickMessage = printer.getKickMessage(new Object[0]);
        final AlertPunishManager alertPunishManager = this.plugin.getShutdownHandler(new Object[0]);

        if (flagged) return;

        // The class key is XORed with two constants to form the key passed as the third argument
        // to replacePlaceholders.
        final long alertKey = key ^ 0x2a2ebdc8928fL ^ 0xb353e24a34fL;
        final boolean start = mode != PrinterStatus.NONE;

        if (start) {
            final String baseMessage = printer.getBanMessage(new Object[0]);
            final String message = alertPunishManager.replacePlaceholders(new Object[]{baseMessage, this.player, alertKey})
                    .replace(statusPlaceholder, mode.name());

            alertPunishManager.broadcast(new Object[]{message, kickMessage});
            return;
        }

        // Switching back to NONE broadcasts the warn message instead, without inserting a status
        // name.
        final String baseMessage = printer.getWarnMessage(new Object[0]);
        final String message = alertPunishManager.replacePlaceholders(new Object[]{baseMessage, this.player, alertKey});

        alertPunishManager.broadcast(new Object[]{message, kickMessage});
    }

    @Override
    public void updateLastPlace() {
        this.lastPlaceTime = TimeUtil.now(new Object[0]);
    }

    @Override
    public long getLastPlace() {
        return this.lastPlaceTime;
    }

    @Override
    public int increaseBlocksPlaced() {
        final boolean flagged = GlobalFlag.isEnabled();

        long previousTime = this.placeWindowStart;
        long elapsed = TimeUtil.elapsedSince(new Object[]{previousTime});
        // Long.compare gives -1, 0 or 1. While GlobalFlag is on, that value is returned instead of
        // a count, and the window and counter are left untouched.
        int comparison = Long.compare(elapsed, placeResetInterval);

        if (flagged) return comparison;

        // The window restarts only when elapsed strictly exceeds the interval. For example, with 3
        // blocks counted and the interval passed, the counter drops to 0 and 1 is returned.
        if(comparison > 0) {
            this.placeWindowStart = TimeUtil.now(new Object[0]);
            this.blocksPlaced = 0;
        }

        return ++this.blocksPlaced;
    }

    @Override
    public int getBlocksPlaced() {
        return this.blocksPlaced;
    }

    // Decodes the modified UTF-8 bytes of a decrypted string
    private static String decodeString(byte[] bytes) {
        int count = 0;
        int length = bytes.length;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            int value = 0xff & bytes[i];
            // Bytes below 192 map to one char each.
            if (value < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                i++;
                chars[count++] = (char) (high | (char) (bytes[i] & 0x3f));
            } else if (i < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                i++;
                char middle = (char) (high | (char) (bytes[i] & 0x3f) << 6);
                i++;
                chars[count++] = (char) (middle | (char) (bytes[i] & 0x3f));
            }
        }
        return new String(chars, 0, count);
    }

    /**
     * The cast to the type parameter lets a checked exception escape without a throws clause. The
     * method never returns, and its RuntimeException return type lets callers write "throw
     * sneakyThrow(...)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
