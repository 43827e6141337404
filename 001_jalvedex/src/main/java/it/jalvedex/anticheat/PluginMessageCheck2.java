/*
 * Checks client plugin-message packets by reading their payload as an item stack and passing it
 * through the player's NBT and item-stack decode checks, rewriting the payload when a check asks
 * for a change. performCheck reorders its arguments, XORs the call key and hands off to
 * processPluginMessage, which derives separate keys for wrapper creation, release and violation
 * reporting. The static decodedStrings array is shared by all instances, and whether it is set
 * decides which checks run. While checks run, the player's sent-payload flag is true, and the
 * finally block resets it on every exit.
 */
package it.jalvedex.anticheat;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.ItemStackDecodeEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.NBTDecodeEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBT;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PluginMessageCheck2 extends AbstractCheck<WrapperPlayClientPluginMessage> {
    /**
     * Shared by all instances; a non-null value enables the channel gate, the NBT pass and the
     * item pass in processPluginMessage.
     */
    private static String[] decodedStrings;
    private static final long SEED;
    private static final String FLAG_MESSAGE;
    /**
     * Passed to every hasAnyCheck, handleChecks and wrapper-creation call, and returned by
     * isPreVia.
     */
    private final boolean preVia;

    public PluginMessageCheck2(ProtocolPlayer player, CheckOptions options, boolean preVia) {
        super(player, options);
        this.preVia = preVia;
    }

    /**
     * Expects [call key as Long, player, message], an order different from the one performCheck
     * receives.
     */
    public CheckResult processPluginMessage(Object[] parameters) {
        long callKey = (Long)parameters[0];
        ProtocolPlayer player = (ProtocolPlayer)parameters[1];
        WrapperPlayClientPluginMessage message = (WrapperPlayClientPluginMessage)parameters[2];
        // Each purpose key is this combined key XORed with its own constant, so one call key
        // yields the wrapper, release and violation keys.
        long key = SEED ^ callKey;
        long wrapperKey = key ^ 0x63c2c5ab6e5bL;
        long releaseKey = key ^ 0x6a085b23f21eL;
        long violationKey = key ^ 0x2c3184a8ad5bL;
        String[] strings = getDecodedStrings();

        try {
            // Only channel names found in the registry's key set go on to be decoded; with
            // decodedStrings null this set alone decides.
            boolean shouldCheck = CheckRegistry.decryptedKeys.contains(message.getChannelName());
            if (strings != null) {
                if (!shouldCheck) {
                    return CheckResult.ALLOW;
                }

                // With decodedStrings set, a listed channel is still skipped unless the player has
                // at least one item-stack decode check.
                shouldCheck = player.hasAnyCheck(ItemStackDecodeEvent.class, this.preVia);
            }

            if (!shouldCheck) {
                return CheckResult.ALLOW;
            }

            PacketWrapper<?> reader = null;
            PacketWrapper<?> writer = null;

            try {
                // The payload is copied, so reading the item stack leaves the message's own data
                // untouched.
                ByteBuf input = Unpooled.copiedBuffer(message.getData());
                Object[] wrapperArgs = new Object[]{wrapperKey, player, input, this.preVia};
                reader = PacketWrapperFactory.createWrapper(wrapperArgs);
                ItemStack itemStack = reader.readItemStack();
                NBT nbt = itemStack.getNBT();
                player.setSentPayload(true);
                CheckResult nbtResult = CheckResult.ALLOW;
                CheckResult result;
                // NBT checks run only when the combined key is non-negative, decodedStrings is set
                // and the item carries NBT; otherwise nbtResult stays ALLOW.
                if (key >= 0L && strings != null) {
                    if (nbt != null) {
                        nbtResult = player.handleChecks(NBTDecodeEvent.class, new NBTDecodeEvent(null, nbt), this.preVia);
                    }
                }

                result = nbtResult;
                if (strings != null) {
                    // A DENY from the NBT pass returns at once and skips the item-stack checks.
                    if (result == CheckResult.DENY) {
                        player.setSentPayload(false);
                        return nbtResult;
                    }

                    result = player.handleChecks(ItemStackDecodeEvent.class, new ItemStackDecodeEvent(null, itemStack), this.preVia);
                }

                CheckResult itemResult = result;
                // Either pass returning CHANGE means the checks may have edited itemStack in
                // place, so the stack is written back.
                if (nbtResult == CheckResult.CHANGE || strings != null && itemResult == CheckResult.CHANGE) {
                    // Re-encode the possibly modified item stack into the payload.
                    ByteBuf output = Unpooled.buffer();
                    wrapperArgs = new Object[]{wrapperKey, player, output, this.preVia};
                    writer = PacketWrapperFactory.createWrapper(wrapperArgs);
                    writer.writeItemStack(itemStack);
                    // Capacity is cut to the writer index so the array given to setData holds only
                    // the written bytes, not trailing unused space.
                    ByteBufHelper.capacity(writer.buffer, ByteBufHelper.writerIndex(writer.buffer));
                    message.setData(ByteBufHelper.array(writer.buffer));
                    player.setSentPayload(false);
                    return CheckResult.merge(nbtResult, itemResult);
                } else {
                    player.setSentPayload(false);
                    return CheckResult.merge(nbtResult, itemResult);
                }
            } catch (Throwable error) {
                this.handleViolation(new Object[]{violationKey, message, new FlagInfo[]{FlagInfo.of(FLAG_MESSAGE, error.getMessage())}});
                return CheckResult.DENY;
            } finally {
                player.setSentPayload(false);
                // Both wrappers are released here; either may still be null if the failure came
                // before it was created.
                PacketWrapperFactory.releaseWrapper(reader, releaseKey);
                PacketWrapperFactory.releaseWrapper(writer, releaseKey);
            }
        } catch (Throwable thrown) {
            // Passes on any throwable unchanged, checked ones included, without declaring them.
            throw rethrow(thrown);
        }
    }

    @Override
    public boolean isPreVia() {
        return this.preVia;
    }

    @Override
    public CheckResult performCheck(Object[] parameters) {
        // Expects [player, call key as Long, message] and forwards them in processPluginMessage's
        // order.
        ProtocolPlayer player = (ProtocolPlayer)parameters[0];
        long callKey = (Long)parameters[1];
        WrapperPlayClientPluginMessage message = (WrapperPlayClientPluginMessage)parameters[2];
        Object[] forwarded = new Object[]{callKey ^ 0x2f5d2345d28bL, player, message};
        return this.processPluginMessage(forwarded);
    }

    public static void setDecodedStrings(String[] strings) {
        decodedStrings = strings;
    }

    public static String[] getDecodedStrings() {
        return decodedStrings;
    }

    // Decodes modified UTF-8 bytes into a string.
    private static String decodeString(byte[] bytes) {
        int length = bytes.length;
        char[] chars = new char[length];
        int count = 0;

        for(int index = 0; index < length; ++index) {
            int value = 0xff & bytes[index];
            if (value < 192) {
                chars[count++] = (char)value;
            } else if (value < 224) {
                // Two-byte form: for 0xC3 0xA9, (0x03 << 6) | 0x29 gives 0xE9.
                char decoded = (char)((char)(value & 31) << 6);
                ++index;
                decoded = (char)(decoded | (char)(bytes[index] & 63));
                chars[count++] = decoded;
            } else if (index < length - 2) {
                char decoded = (char)((char)(value & 15) << 12);
                ++index;
                decoded = (char)(decoded | (char)(bytes[index] & 63) << 6);
                ++index;
                decoded = (char)(decoded | (char)(bytes[index] & 63));
                chars[count++] = decoded;
            }
        }

        return new String(chars, 0, count);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is; the RuntimeException
        // return type lets callers write throw rethrow(...) to end a code path.
        throw (T) thrown;
    }

    static {
        try {
            SEED = 72445409508946L;
            String[] strings = new String[4];
            long keySeed = SEED ^ 0x1fb299a7cd6aL;
            // The four-slot array is published before decryption starts, and the code here stores
            // no strings in it.
            setDecodedStrings(strings);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // Derive the DES key bytes from the seed, most significant byte first.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(keySeed >>> 56));

            for(int i = 1; i < 8; ++i) {
                // Shifting left by 8*i and then right by 56 without sign isolates byte i counting
                // from the top, so keyBytes holds keySeed in big-endian order.
                keyBytes[i] = (byte)((int)(keySeed << 8 * i >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, iv);
            // The decrypted text is interned and becomes the label on flags raised from
            // processPluginMessage.
            FLAG_MESSAGE = decodeString(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
}
