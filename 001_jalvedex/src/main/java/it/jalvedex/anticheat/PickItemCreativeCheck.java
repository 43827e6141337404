/*
 * Checks pick-item-from-entity packets: when the configured mode is CREATIVE and the player is in
 * creative mode, it clears the packet's include-data flag and returns CHANGE, and otherwise
 * returns ALLOW. The static initializer uses DES to decrypt the config path once. loadOptions
 * reads the mode name from config under that path and parses it into mode. performCheck repacks
 * its argument array and delegates to checkPick. Until loadOptions has run, mode is null, so
 * checkPick can only allow.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPickItemFromEntity;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

public class PickItemCreativeCheck extends AbstractCheck<WrapperPlayClientPickItemFromEntity> {
    /**
     * Set only by loadOptions and compared by reference against PacketWrappers.CREATIVE.
     */
    private PacketWrappers mode;
    private static final long baseKey;
    private static final String configKey;

    // Decrypts the config key with a DES key derived from the base key.
    static {
        try {
            baseKey = 84755252011582L;
            long key = baseKey ^ 0x5994466da12aL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Spreads the 64-bit key big-endian into the 8 DES key bytes, most significant byte
            // first.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is all zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // ISO-8859-1 maps each char to one byte, so the string carries the raw ciphertext
            // bytes.
            configKey = decodeUtf8(cipher.doFinal(""
                    .getBytes("ISO-8859-1"))).intern();
        } catch (Throwable thrown) {
            // Rethrows checked exceptions unchecked, so any failure here fails class
            // initialization.
            throw sneakyThrow(thrown);
        }
    }

    public PickItemCreativeCheck(ProtocolPlayer protocolPlayer, CheckOptions options) {
        super(protocolPlayer, options);
    }

    @Override
    public void loadOptions() {
        long key = baseKey ^ 0x3850f24842c6L;
        // Falls back to the DEFAULT constant's name when the config has no value at that path.
        String modeName = this.getOptions().getCheckOptions().getConfig().getString(configKey, PacketWrappers.DEFAULT.name());
        this.mode = PacketWrappers.parse(new Object[]{modeName});
    }

    /**
     * dataArray holds the ProtocolPlayer, a Long key and the packet, in that order.
     */
    public CheckResult checkPick(Object[] dataArray) {
        ProtocolPlayer protocolPlayer = (ProtocolPlayer) dataArray[0];
        long key = ((Long) dataArray[1]).longValue();
        WrapperPlayClientPickItemFromEntity packet = (WrapperPlayClientPickItemFromEntity) dataArray[2];
        key = baseKey ^ key;
        // A player that is not available is always allowed through.
        Player player = (Player) protocolPlayer.getPlayer().orElse(null);
        if (player == null) {
            return CheckResult.ALLOW;
        } else if (this.mode == PacketWrappers.CREATIVE && player.getGameMode() == GameMode.CREATIVE) {
            // Rewrites the packet in place, and CHANGE reports that it was modified.
            packet.setIncludeData(false);
            return CheckResult.CHANGE;
        } else {
            return CheckResult.ALLOW;
        }
    }

    @Override
    public boolean isPreVia() {
        return true;
    }

    @Override
    public CheckResult performCheck(Object[] dataArray) {
        ProtocolPlayer player = (ProtocolPlayer) dataArray[0];
        // Mixes the incoming key before checkPick, which XORs it again with baseKey.
        long key = ((Long) dataArray[1]).longValue() ^ 0x1df9762be74eL;
        WrapperPlayClientPickItemFromEntity packet = (WrapperPlayClientPickItemFromEntity) dataArray[2];
        return this.checkPick(new Object[]{player, Long.valueOf(key), packet});
    }

    private static RuntimeException passThrough(RuntimeException exception) {
        return exception;
    }

    /**
     * Hand-rolled decoder for 1- to 3-byte UTF-8 sequences. For example, bytes C3 A9 give
     * (0x03<<6)|0x29 = U+00E9.
     */
    private static String decodeUtf8(byte[] candidate) {
        int arrIndex = 0;
        int length = candidate.length;
        char[] dataArray = new char[length];
        for (int arrIndex2 = 0; arrIndex2 < length; arrIndex2++) {
            int next = 0xff & candidate[arrIndex2];
            // Bytes below 192, including stray continuation bytes, are copied through as single
            // chars.
            if (next < 192) {
                dataArray[arrIndex++] = (char) next;
            } else if (next < 224) {
                char high = (char) ((char) (next & 0x1f) << 6);
                arrIndex2++;
                dataArray[arrIndex++] = (char) (high | (char) (candidate[arrIndex2] & 0x3f));
            } else if (arrIndex2 < length - 2) {
                char high = (char) ((char) (next & 0xf) << 12);
                arrIndex2++;
                char middle = (char) (high | (char) (candidate[arrIndex2] & 0x3f) << 6);
                arrIndex2++;
                dataArray[arrIndex++] = (char) (middle | (char) (candidate[arrIndex2] & 0x3f));
            }
        }

        // Only the filled prefix is used, because multibyte sequences yield fewer chars than
        // bytes.
        return new String(dataArray, 0, arrIndex);
    }

    /**
     * Generic cast trick that lets checked throwables pass without being declared.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
