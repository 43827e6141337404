/*
 * Flags and denies flying packets whose reported position rises above a configured Y ceiling. The
 * static initializer decrypts optionName once, and loadOptions then uses it as the last config
 * path segment to read maxY, so loadOptions must run before checks or the ceiling stays 0.
 * performCheck unpacks [player, key, event], XORs the key and forwards to checkMove as [key,
 * player, event]. checkMove returns DENY without measuring while IntFlowState holds a flags array,
 * which loadOptions sets when PacketWrapper.getState() is non-null.
 */
package it.jalvedex.check;

import it.jalvedex.anticheat.AbstractCheck;
import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.file.FileConfiguration;

public class HeightCheck extends AbstractCheck<WrapperPlayClientPlayerFlying> {

    private int maxY;

    private static final long key = 925997879120L;
    private static final String optionName;

    static {
        // DES in CBC mode with an all-zero IV, keyed from a long; any failure is rethrown
        // unchecked and so aborts class initialization.
        try {
            long initKey = key ^ 0x4feaf7545382L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (initKey >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i bytes and then right by 56 isolates byte i counted from the
                // top, so keyBytes holds the long big-endian; i = 1 gives bits 48 to 55.
                keyBytes[i] = (byte) (initKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            optionName = decodeBytes2(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public HeightCheck(ProtocolPlayer protocolPlayer, CheckOptions checkOptions) {
        super(protocolPlayer, checkOptions);
    }

    @Override
    public void loadOptions() {
        long optionsKey = key ^ 0x2476ad027efaL ^ 0x6395c318441fL;
        long pathKey = optionsKey ^ 0x62caf2832f51L;
        IntFlowState.getFlags();
        FileConfiguration config = getConfig(new Object[0]);
        String string = optionName;
        String buildPath = buildPath(new Object[]{pathKey, string});
        // Bukkit's getInt yields 0 for a missing path, which makes any changed position with Y
        // above 0 a violation.
        this.maxY = config.getInt(buildPath);
        if (PacketWrapper.getState() != null) {
            IntFlowState.setFlags(new int[5]);
        }
    }

    public CheckResult checkMove(Object[] args) {
        long checkKey = (Long) args[0];
        ProtocolPlayer player = (ProtocolPlayer) args[1];
        WrapperPlayClientPlayerFlying event = (WrapperPlayClientPlayerFlying) args[2];
        checkKey = key ^ checkKey;
        long punishKey = checkKey ^ 0x439fa7116f8dL;
        int[] flags = IntFlowState.getFlags();
        boolean positionChanged = event.hasPositionChanged();
        // Any non-null flags array, whatever its contents, forces DENY before the position is
        // looked at.
        if (flags != null) {
            return CheckResult.DENY;
        }
        // Packets without a position change are allowed once flags are null.
        if (positionChanged) {
            double y = event.getLocation().getY();
            double threshold = (double) this.maxY;
            double test = y - threshold;
            // Strictly greater: with maxY 256, Y 256.0 gives test 0 and passes, while Y 256.5
            // gives 0.5 and is flagged.
            if (test > 0.0) {
                handleViolation(new Object[]{
                        punishKey
                        , event
                        , new FlagInfo[]{FlagInfo.of("", event.getLocation().getY())}
                });
                return CheckResult.DENY;
            }
        }
        return CheckResult.ALLOW;
    }

    @Override
    public CheckResult performCheck(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long checkKey = (Long) args[1];
        Object event = args[2];
        long moveKey = checkKey ^ 0x218d2be4cadaL;
        WrapperPlayClientPlayerFlying moveEvent = (WrapperPlayClientPlayerFlying) event;
        return checkMove(new Object[]{moveKey, player, moveEvent});
    }

    /**
     * Turns bytes into chars: values under 192 map to one char, a lead from 192 to 223 takes 5
     * bits plus 6 from the next byte (C3 A9 gives U+00E9), and a lead from 224 takes 4+6+6 bits
     * when two bytes follow and is otherwise dropped; the result is cut to the chars written.
     */
    private static String decodeBytes2(byte[] bytes) {
        int outIndex = 0;
        int maxPos = bytes.length;
        char[] chars = new char[maxPos];
        int pos = 0;
        while (pos < maxPos) {
            int lead = 255 & bytes[pos];
            if (lead < 192) {
                chars[outIndex++] = (char) lead;
            } else if (lead < 224) {
                char high = (char) ((char) (lead & 31) << 6);
                ++pos;
                chars[outIndex++] = (char) (high | (char) (63 & bytes[pos]));
            } else if (pos < maxPos - 2) {
                char high = (char) ((char) (lead & 15) << 12);
                ++pos;
                char middle = (char) (high | (char) (63 & bytes[pos]) << 6);
                ++pos;
                char low = (char) (63 & bytes[pos]);
                chars[outIndex++] = (char) (middle | low);
            }
            ++pos;
        }
        return new String(chars, 0, outIndex);
    }

    /**
     * Throws the given Throwable unchecked through the generic cast; the RuntimeException return
     * type only lets callers write throw rethrow(th).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
