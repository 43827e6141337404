/*
 * Checks plugin messages on the channels listed in CheckLoader.NAMES by parsing their payload as
 * an item stack and passing it to the player's registered handlers. performCheck unpacks its
 * argument array and forwards to checkPayload. checkPayload copies the payload, reads the item
 * stack, runs the handlers, and writes the stack back into the message when they return CHANGE. A
 * parse or handler failure flags the player and returns DENY. The static block builds checkName
 * once by DES decryption, and the long values passed between methods are derived from keyMask by
 * XOR.
 */
package it.jalvedex.check;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ItemStackCheck extends BaseCheck<PluginMessage> {
    private static final long keyMask;
    private static final String checkName;

    static {
        try {
            keyMask = 116320865902234L;
            long desKey = keyMask ^ 0x486e955bd39cL;
            Cipher instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // Spread the long key over the eight DES key bytes, high byte first
            byte[] key = new byte[8];
            key[0] = (byte) (desKey >>> 56);
            for (int j = 1; j < 8; j++) {
                // Shifting left by j*8 drops the j higher bytes, and the unsigned shift by 56
                // keeps the next one, so j=1 yields bits 55 to 48.
                key[j] = (byte) (desKey << j * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, so checkName comes from decrypting the bytes below
            // with CBC, an eight-byte zero IV and PKCS5 padding.
            instance.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            checkName = decodeModifiedUtf8(instance.doFinal(""
                    .getBytes("ISO-8859-1"))).intern();
        } catch (Throwable thrown) {
            // sneakyThrow rethrows whatever failed unchanged, so class initialisation fails with
            // the original error.
            throw sneakyThrow(thrown);
        }
    }

    public ItemStackCheck(ProtocolPlayer player, CheckOptions options) {
        super(player, options, (keyMask ^ 0x1db69c7d3eb3L) ^ 0x33496445159cL);
    }

    @Override
    public CheckResult performCheck(final Object[] objects) {
        ProtocolPlayer player = (ProtocolPlayer) objects[0];
        long n = (Long) objects[1];
        Object message = objects[2];
        // The incoming long is XORed with a constant before checkPayload mixes it with keyMask.
        long n2 = n ^ 0x82ef9b1dc41L;
        PluginMessage pluginMessage = (PluginMessage) message;
        return this.checkPayload(new Object[]{player, n2, pluginMessage});
    }

    public CheckResult checkPayload(final Object[] objects) {
        ProtocolPlayer player = (ProtocolPlayer) objects[0];
        long n = (Long) objects[1];
        PluginMessage pluginMessage = (PluginMessage) objects[2];
        // n3 goes to handleChecks and n4 to checkPunish, both derived from the same n2.
        long n2 = keyMask ^ n;
        long n3 = n2 ^ 0x2bca6c499cb8L;
        long n4 = n2 ^ 0x320e36668dcL;
        String label = PluginMessageCheck.getLabel();
        // Other channels are allowed before any buffer is copied, so the finally block never runs
        // for them.
        if (!CheckLoader.NAMES.contains(pluginMessage.getChannelName())) {
            return CheckResult.ALLOW;
        }
        ByteBuf copiedBuffer = null;
        CheckResult checkResult = CheckResult.ALLOW;
        try {
            try {
                // Reading from a copy leaves the message's own array untouched until CHANGE
                // replaces it.
                copiedBuffer = Unpooled.copiedBuffer(pluginMessage.getData());
                final ItemStackData readItemStack = ErrorReporter.createUniversalPacketWrapper(copiedBuffer)
                        .readItemStack();
                player.setReceivedPayload(true);
                checkResult = player.handleChecks(ItemStackData.class, n3, readItemStack);
                if (n2 < 0L || label != null) {
                    return checkResult;
                }
                // The handlers may have altered readItemStack in place, so it is re-serialised
                // into a fresh buffer that becomes the new message data.
                if (checkResult == CheckResult.CHANGE) {
                    final ErrorReporter<?> universalPacketWrapper = ErrorReporter.createUniversalPacketWrapper(Unpooled.buffer());
                    universalPacketWrapper.writeItemStack(readItemStack);
                    pluginMessage.setData(BufferUtil.array(universalPacketWrapper.buffer));
                }
                player.setReceivedPayload(false);
            } catch (Exception ex) {
                // The exception message becomes the flag detail, and DENY is returned after the
                // finally block runs.
                FlagInfo[] infos = {FlagInfo.of(ItemStackCheck.checkName, ex.getMessage())};
                this.checkPunish(new Object[]{n4, pluginMessage, infos});
                return CheckResult.DENY;
            }
        } finally {
            // Release the copied payload buffer unless it was never created
            if (n2 <= 0L || label != null || copiedBuffer != null) {
                int refCnt = copiedBuffer.refCnt();
                // Checking refCnt first avoids calling release on a buffer whose count is already
                // zero, which Netty rejects.
                if (label == null && refCnt > 0) {
                    copiedBuffer.release();
                }
            }
        }
        return checkResult;
    }

    /**
     * Decodes one-, two- and three-byte sequences; for example 0xC3 0xA9 gives (0x03 << 6) | 0x29
     * = 0xE9. A lead byte of 224 or above with fewer than two bytes after it is skipped.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {
        int s = 0;
        int last = bytes.length;
        char[] result = new char[last];
        for (int idx = 0; idx < last; idx++) {
            int b0 = 0xff & bytes[idx];
            if (b0 < 192) {
                result[s++] = (char) b0;
            } else if (b0 < 224) {
                char high = (char) ((char) (b0 & 0x1f) << 6);
                idx++;
                result[s++] = (char) (high | (char) (bytes[idx] & 0x3f));
            } else if (idx < last - 2) {
                char high = (char) ((char) (b0 & 0xf) << 12);
                idx++;
                char mid = (char) (high | (char) (bytes[idx] & 0x3f) << 6);
                idx++;
                result[s++] = (char) (mid | (char) (bytes[idx] & 0x3f));
            }
        }
        return new String(result, 0, s);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
