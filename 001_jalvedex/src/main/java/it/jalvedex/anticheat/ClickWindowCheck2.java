/*
 * Checks a player's click-window packets and denies them when the Bukkit player has no open
 * inventory view. performCheck unpacks the generic parameter array and transforms the key. It then
 * hands player, packet and key to checkClickWindow, which resolves the Bukkit player and returns
 * ALLOW or DENY. On DENY it also reports a violation carrying the clicked slot. The static
 * initializer sets key12 and the flag name before any check runs.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;

public class ClickWindowCheck2 extends AbstractCheck<WrapperPlayClientClickWindow> {
    private static final long key12;
    private static final String flagName;

    public ClickWindowCheck2(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }

    @Override
    public CheckResult performCheck(Object[] params) {
        ProtocolPlayer player = (ProtocolPlayer) params[0];
        long key = (Long) params[1];
        WrapperPlayClientClickWindow packet = (WrapperPlayClientClickWindow) params[2];
        // The argument order changes here: checkClickWindow reads player, packet, key at indexes
        // 0, 1, 2, while this method receives player, key, packet.
        return checkClickWindow(new Object[]{player, packet, key ^ 0x323ae9f42bdeL});
    }

    public CheckResult checkClickWindow(Object[] params) {
        ProtocolPlayer player = (ProtocolPlayer) params[0];
        WrapperPlayClientClickWindow packet = (WrapperPlayClientClickWindow) params[1];
        // The incoming key is XORed with key12 and a constant; the result is used only as the
        // first argument to handleViolation.
        long uniqueKey = (long) params[2] ^ key12 ^ 0x2c385f93640cL;
        PacketWrapper[] wrappers = QuickMoveCheck.getWrappers();

        Player bukkitPlayer = (Player) player.getPlayer().orElse(null);
        if (wrappers != null && bukkitPlayer == null) {
            return CheckResult.ALLOW;
        }
        // A null open inventory means the click arrived with no window open, so a violation naming
        // the slot is recorded and the packet is denied.
        if (bukkitPlayer.getOpenInventory() == null) {
            FlagInfo[] infos = {FlagInfo.of(flagName, packet.getSlot())};
            handleViolation(new Object[]{uniqueKey, packet, infos});
            return CheckResult.DENY;
        } else return CheckResult.ALLOW;
    }

    // Decrypts the constants of this check
    static {
        key12 = 101763133476432L;

        try {
            long derivedKey = key12 ^ 0x32c27c1eafebL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] bytes = new byte[8];
            // Splits derivedKey into eight bytes, most significant first: shifting left by j*8 and
            // then unsigned right by 56 keeps byte j from the top, so 0x0102030405060708 gives
            // bytes 01 through 08.
            bytes[0] = (byte) (derivedKey >>> 8 * 7);
            for (int j = 1; j < 8; j++) {
                bytes[j] = (byte) (derivedKey << j * 8 >>> 8 * 7);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            flagName = decodeString(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Decodes bytes holding one-, two- or three-byte character sequences
    private static String decodeString(byte[] bytes) {
        // Output never has more chars than there are input bytes, so a buffer of that length is
        // enough, and count marks the part used; for example C3 A9 takes the two-byte branch,
        // (0x03 << 6) | 0x29 = 0xE9.
        int count = 0;
        int length = bytes.length;
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            int value = 0xff & bytes[index];
            if (value < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                index++;
                chars[count++] = (char) ((value & 0x1f) << 6 | (bytes[index] & 0x3f));
            } else if (index < length - 2) {
                index++;
                int middle = bytes[index] & 0x3f;
                index++;
                chars[count++] = (char) ((value & 0xf) << 12 | middle << 6 | (bytes[index] & 0x3f));
            }
        }
        return new String(chars, 0, count);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception escape without a throws clause, and
        // writing throw sneakyThrow(t) tells the compiler the catch block cannot complete.
        throw (T) thrown;
    }
}
