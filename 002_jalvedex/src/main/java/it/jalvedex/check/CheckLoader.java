/*
 * Builds the plugin's check registry. The constructor mixes its four arguments into a key, reads
 * the server protocol version and a flags array, and registers each check factory under the
 * packet, event or data type it inspects, together with its CheckType. Some checks depend on the
 * version or on argument values. When the last optional group is registered, the list is sorted by
 * priority. The static initializer runs first: it fixes the seed and decrypts two strings into
 * NAMES, and any failure there stops the class from loading.
 */
package it.jalvedex.check;

import com.google.common.collect.Lists;

import io.netty.buffer.ByteBuf;

import it.jalvedex.lpx.api.check.abstraction.CheckManager;
import it.jalvedex.lpx.api.check.enums.CheckType;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CheckLoader extends CheckManager {
    /**
     * Filled once by the static initializer with the two decrypted strings, in the order they were
     * decrypted.
     */
    public static final List<String> NAMES;
    /**
     * Fixed in the static initializer; it feeds both the DES key and the key each constructor
     * derives.
     */
    private static final long seed;

    public CheckLoader(int libraries, char beta, ProtocolGuard lpx, int coolDownTime) {
        super(lpx.getPlugin());

        // Packs the arguments into one long: libraries in bits 32 to 63, beta in bits 16 to 31 and
        // the low 16 bits of coolDownTime in bits 0 to 15. For example, libraries 1, beta 2 and
        // coolDownTime 3 give 0x0000000100020003 before the XOR with seed.
        long key = ((long) libraries << 32) | ((long) beta << 48 >>> 32) | ((long) coolDownTime << 48 >>> 48);
        key ^= seed;

        // Two values are derived from the one key: one goes to every register call and the other
        // to sortByPriority.
        long registerKey = key ^ 0x71e3b1d0e6a3L;
        long priorityKey = key ^ 0x35f5de12a060L;

        int[] ID = CheckIds.getFlags();

        ProtocolVersion current = API.getAPI().getServerManager().getVersion();
        boolean pre188 = current.is(VersionComparison.OLDER_THAN_OR_EQUALS, ProtocolVersion.V_1_8_8);

        register(ByteBuf.class, NettyCheckA::new, registerKey, CheckType.NETTY_A);
        register(ItemStackData.class, BookNbtCheck::new, registerKey, CheckType.NETTY_B);

        if (pre188 && ID != null) {
            register(PluginMessage.CLICK_WINDOW, InventoryClickCheck2::new, registerKey, CheckType.WINDOW_A);
        }
        // With flags present, WINDOW_B needs version 1.12 or newer; without them it needs version
        // 1.8.8 or older.
        if (ID != null ? current.is(VersionComparison.NEWER_THAN_OR_EQUALS, ProtocolVersion.V_1_12) : pre188) {
            register(PluginMessage.CLICK_WINDOW, InventoryClickCheck3::new, registerKey, CheckType.WINDOW_B);
        }
        register(PluginMessage.CLICK_WINDOW, OpenInventoryCheck::new, registerKey, CheckType.WINDOW_C);
        register(PluginMessage.CLICK_WINDOW, InventoryClickCheck::new, registerKey, CheckType.WINDOW_D);
        register(PluginMessage.CREATIVE_INVENTORY_ACTION, GameModeCheck::new, registerKey, CheckType.CREATIVE_A);
        register(PluginMessage.CREATIVE_INVENTORY_ACTION, EnchantLevelCheck::new, registerKey, CheckType.CREATIVE_B);
        register(PluginMessage.CREATIVE_INVENTORY_ACTION, ItemNameLengthCheck::new, registerKey, CheckType.CREATIVE_C);
        register(PluginMessage.CREATIVE_INVENTORY_ACTION, ItemTagCheck::new, registerKey, CheckType.CREATIVE_D);
        register(ItemStackData.class, ItemNbtCheck::new, registerKey, CheckType.CREATIVE_E);
        register(PluginMessage.CREATIVE_INVENTORY_ACTION, CheckItemAmount::new, registerKey, CheckType.CREATIVE_F);
        register(PluginMessage.CREATIVE_INVENTORY_ACTION, ItemChunkCheck::new, registerKey, CheckType.CREATIVE_G);

        register(PluginMessage.PLAYER_BLOCK_PLACEMENT, TeleportMoveCheck::new, registerKey, CheckType.PLACE_A);
        if (beta > 0) {
            register(PluginMessage.UPDATE_SIGN, TextLengthCheck::new, registerKey, CheckType.PLACE_B);

            if (ID != null) {
                // The digging check is only registered on 1.16.x servers
                boolean digging = current == ProtocolVersion.V_1_16 || current == ProtocolVersion.V_1_16_3
                        || current == ProtocolVersion.V_1_16_5;
                // A non-negative coolDownTime replaces the default list with 1.16 through 1.16.4,
                // and adds 1.16.5 only when coolDownTime is positive. For example, on 1.16.5 a
                // coolDownTime of 0 leaves digging false, while -1 keeps the default list and so
                // registers the check.
                if (coolDownTime >= 0) {
                    digging = current == ProtocolVersion.V_1_16 || current == ProtocolVersion.V_1_16_1
                            || current == ProtocolVersion.V_1_16_2 || current == ProtocolVersion.V_1_16_3
                            || current == ProtocolVersion.V_1_16_4
                            || (coolDownTime > 0 && current == ProtocolVersion.V_1_16_5);
                }
                if (digging) {
                    register(PluginMessage.PLAYER_DIGGING, BlockBreakDistanceCheck::new, registerKey, CheckType.PLACE_C);
                }
            }
        }

        register(ChatEvent.class, PrinterIntervalCheck::new, registerKey, CheckType.FLOOD_A);
        register(ChatEvent.class, PrinterCheck::new, registerKey, CheckType.FLOOD_B);
        register(ItemStackData.class, PrinterCheck2::new, registerKey, CheckType.FLOOD_C);
        register(ItemStackData.class, PacketRateCheck::new, registerKey, CheckType.FLOOD_D);
        register(PlayerCommandPreprocessEvent.class, CommandIntervalCheck::new, registerKey, CheckType.FLOOD_F);

        register(PluginMessage.PLAYER_FLYING, PrinterPositionCheck::new, registerKey, CheckType.POSITION_A);
        register(PluginMessage.PLAYER_FLYING, PositionChunkCheck::new, registerKey, CheckType.POSITION_B);
        register(PluginMessage.PLAYER_FLYING, HeightCheck::new, registerKey, CheckType.POSITION_C);
        register(PluginMessage.PLAYER_FLYING, YawCheck::new, registerKey, CheckType.POSITION_D);

        register(PluginMessage.PLUGIN_MESSAGE, CheckChannel::new, registerKey, CheckType.PAYLOAD_A);
        register(PluginMessage.PLUGIN_MESSAGE, PacketIntervalCheck::new, registerKey, CheckType.PAYLOAD_B);
        register(PluginMessage.PLUGIN_MESSAGE, HeldItemCheck::new, registerKey, CheckType.PAYLOAD_C);
        register(PluginMessage.PLUGIN_MESSAGE, ItemStackCheck::new, registerKey, CheckType.PAYLOAD_D);

        // This group, and the sortByPriority call that ends it, runs only when coolDownTime is
        // positive and the flags array exists.
        if (coolDownTime > 0 && ID != null) {
            if (pre188) register(PluginMessage.PLUGIN_MESSAGE, ChannelMessageCheck::new, registerKey, CheckType.PAYLOAD_E);
            register(PluginMessage.PLUGIN_MESSAGE, PluginMessageCheck::new, registerKey, CheckType.PAYLOAD_F);

            register(PluginMessage.TAB_COMPLETE, PrefixFlagCheck::new, registerKey, CheckType.TAB_A);
            register(PluginMessage.TAB_COMPLETE, ChatFilterCheck::new, registerKey, CheckType.TAB_B);
            register(PlayerCommandPreprocessEvent.class, BlockedCommandCheck::new, registerKey, CheckType.COMMAND_A);

            sortByPriority(priorityKey);
        }

        if (ID == null && (coolDownTime <= 0 || libraries >= 0)) {
            ErrorReporter.setCache(new String[2]);
        }
    }

    /**
     * Turns bytes into chars according to each lead byte. Values below 0xC0 become one char each.
     * Leads from 0xC0 to 0xDF join 5 bits with 6 bits of the next byte, so 0xC3 0xA9 gives (0x03
     * << 6) | 0x29 = 0xE9. Higher leads join 4, 6 and 6 bits from three bytes. The char array is
     * sized to the byte count because every char consumes at least one byte.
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
                // A three-byte lead is decoded only when two more bytes follow it; otherwise it
                // produces no char.
                char hi = (char) ((utf8a & 0x0f) << 12);
                char mi = (char) ((utf8Bytes[ i++ ] & 0x3f) << 6);
                char lo = (char) (utf8Bytes[ i++ ] & 0x3f);
                utf16Chars[ utf16Length++ ] = (char) (hi | mi | lo); // E0-FF
            }
        }
        return new String(utf16Chars, 0, utf16Length);
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, leaves unchanged without a throws
     * clause. The RuntimeException return type lets callers write throw rethrow(ex), so the
     * compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        try {
            seed = 32303736984509L;
            long key = seed ^ 0x4d1c355c9877L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            String DESAlgorithm = "DES";
            SecretKeyFactory skf = SecretKeyFactory.getInstance(DESAlgorithm);
            byte[] keyBytes = new byte[8];
            for (int i = 0; i < keyBytes.length; ++i) {
                // Writes the key big-endian, most significant byte first, so 0x0102030405060708
                // would become bytes 01 through 08.
                keyBytes[ i ] = (byte) ((key >>> ((keyBytes.length - i - 1) * 8)) & 0xFF);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    skf.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // pos starts at -1 because each pass increments it before reading, which steps over
            // the length char between groups; i counts decrypted groups and indexes result.
            int pos = -1, i = 0;
            String data = "";
            String[] result = new String[2];
            char groupSize = 0x10;
            int len = data.length();
            while (true) {
                ++pos;
                String group = data.substring(pos, pos + groupSize);
                // ISO-8859-1 maps each char from 0 to 255 to one byte, so the group's chars come
                // back as the exact ciphertext bytes.
                byte[] enc = cipher.doFinal(group.getBytes("ISO-8859-1"));
                result[i++] = decodeModifiedUtf8(enc).intern();
                // The character following each group holds the length of the next group.
                if ((pos += groupSize) >= len) {
                    break;
                }
                groupSize = data.charAt(pos);
            }
            NAMES = Lists.newArrayList(result[0], result[1]);
        } catch (Throwable ex) {
            // Any failure, checked or not, is rethrown as is, so the class fails to initialize
            // rather than leave NAMES or seed unset.
            throw rethrow(ex);
        }
    }
}
