/*
 * Builds the anticheat manager's list of checks. registerChecks reads the server protocol version
 * and a flags array from FlowFlags, then ties each check constructor to a trigger under a
 * CheckType: raw ByteBuf traffic, an item or NBT decode event, a Bukkit command event, or a client
 * packet type. Some registrations depend on the version (legacy at or below 1.8.8, 1.12 and up,
 * the 1.16 releases, 1.21.2 and 1.21.3) and on whether flags is null, and the list is sorted by
 * priority once every register call is done. A static initializer derives a DES key from xorKey,
 * decrypts length-prefixed chunks and keeps the first two results in decryptedKeys.
 */
package it.jalvedex.anticheat;

import com.google.common.collect.Lists;

import io.netty.buffer.ByteBuf;

import it.jalvedex.check.BlockBreakDistanceCheck;
import it.jalvedex.check.BookNbtCheck;
import it.jalvedex.check.CheckItemAmount;
import it.jalvedex.check.HeightCheck;
import it.jalvedex.lpx.api.check.abstraction.CheckManager;
import it.jalvedex.lpx.api.check.enums.CheckType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.ItemStackDecodeEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.NBTDecodeEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.PacketPlayReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.VersionComparison;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CheckRegistry extends CheckManager {

    /**
     * Set once during class initialization from the first two decrypted strings; if decryption
     * throws, the class fails to initialize.
     */
    public static final List<String> decryptedKeys;
    /**
     * XORed with a fixed mask in the static initializer to give the eight DES key bytes.
     */
    private static final long xorKey;


    /**
     * Passes the plugin handle taken from the implementation object up to CheckManager.
     */
    public CheckRegistry(LpxPluginImpl pl) {
        super(pl.getPlugin());
    }

    @Override
    public void registerChecks() {
        ServerVersion version = PacketEvents.getAPI().getServerManager().getVersion();
        // A non-null flags array turns off WINDOW_A, PLACE_C, RECIPE_A and the whole PAYLOAD_E to
        // COMMAND_A group below, and it always turns RECIPE_B on.
        int[] flags = FlowFlags.current();
        // legacy is true for servers at or below 1.8.8 and gates WINDOW_A, PAYLOAD_E and FLOOD_E.
        boolean legacy = version.is(VersionComparison.OLDER_THAN_OR_EQUALS, ServerVersion.V_1_8_8);


        // The same PacketDelayCheck runs twice on the raw ByteBuf stream, with true under NETTY_A
        // and false under NETTY_C.
        register(ByteBuf.class, (p, c) -> new PacketDelayCheck(p, c, true), CheckType.NETTY_A);

        register(ByteBuf.class, (p, c) -> new PacketDelayCheck(p, c, false), CheckType.NETTY_C);
        register(ItemStackDecodeEvent.class, BookNbtCheck::new, CheckType.NETTY_B);

        // With flags set, the window checks follow the legacy state only
        boolean clickCheck = legacy;
        // Traces: with flags null on 1.8.8, WINDOW_A is registered but clickCheck becomes false,
        // so WINDOW_B is not; with flags null on 1.20, only WINDOW_B is registered; with flags set
        // on 1.8.8, clickCheck stays true and WINDOW_B is registered.
        if (flags == null) {
            if (legacy) {
                register(PacketType.Play.Client.CLICK_WINDOW, ClickWindowCheck::new, CheckType.WINDOW_A);
            }
            clickCheck = version.is(VersionComparison.NEWER_THAN_OR_EQUALS, ServerVersion.V_1_12);
        }
        if (clickCheck) {
            register(PacketType.Play.Client.CLICK_WINDOW, InventoryClickCheck::new, CheckType.WINDOW_B);
        }

        // WINDOW_C and WINDOW_D are registered on every version, and several checks share the
        // CLICK_WINDOW trigger.
        register(PacketType.Play.Client.CLICK_WINDOW, ClickWindowCheck2::new, CheckType.WINDOW_C);

        register(PacketType.Play.Client.CLICK_WINDOW, QuickMoveCheck::new, CheckType.WINDOW_D);

        register(NBTDecodeEvent.class, NbtItemCheckA::new, CheckType.ITEM_0);

        register(ItemStackDecodeEvent.class, ItemStackDecodeCheck::new, CheckType.ITEM_1);

        register(PacketType.Play.Client.PICK_ITEM_FROM_BLOCK, PickItemCreativeCheck2::new, CheckType.ITEM_2);

        register(PacketType.Play.Client.PICK_ITEM_FROM_ENTITY, PickItemCreativeCheck::new, CheckType.ITEM_3);

        register(ItemStackDecodeEvent.class, WrittenBookCheck::new, CheckType.ITEM_A);

        register(NBTDecodeEvent.class, NbtStringListCheck::new, CheckType.ITEM_B);

        register(NBTDecodeEvent.class, NbtStringCheck2::new, CheckType.ITEM_C);

        register(ItemStackDecodeEvent.class, ItemNbtStringCheck::new, CheckType.ITEM_D);

        register(NBTDecodeEvent.class, NbtItemCheckD::new, CheckType.ITEM_E);

        register(NBTDecodeEvent.class, NbtStringCheck::new, CheckType.ITEM_F);

        register(NBTDecodeEvent.class, NbtContentCheck::new, CheckType.ITEM_G);

        register(NBTDecodeEvent.class, NbtDecodeCheck::new, CheckType.ITEM_I);

        register(NBTDecodeEvent.class, NbtLimitCheck::new, CheckType.ITEM_J);

        // Six checks (A, B, C, D, F, G) share the creative inventory packet, while CREATIVE_E runs
        // on the item stack decode event.
        register(PacketType.Play.Client.CREATIVE_INVENTORY_ACTION, CreativeInventoryCheck3::new, CheckType.CREATIVE_A);

        register(PacketType.Play.Client.CREATIVE_INVENTORY_ACTION, EnchantmentLevelCheck::new, CheckType.CREATIVE_B);

        register(PacketType.Play.Client.CREATIVE_INVENTORY_ACTION, CreativeInventoryCheck::new, CheckType.CREATIVE_C);

        register(PacketType.Play.Client.CREATIVE_INVENTORY_ACTION, CreativeInventoryCheck2::new, CheckType.CREATIVE_D);

        register(ItemStackDecodeEvent.class, BookItemCheck::new, CheckType.CREATIVE_E);

        register(PacketType.Play.Client.CREATIVE_INVENTORY_ACTION, CheckItemAmount::new, CheckType.CREATIVE_F);

        register(PacketType.Play.Client.CREATIVE_INVENTORY_ACTION, CreativeInventoryCheck4::new, CheckType.CREATIVE_G);

        register(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT, PlaceBlockCheckA::new, CheckType.PLACE_A);

        register(PacketType.Play.Client.UPDATE_SIGN, LineLengthCheck::new, CheckType.PLACE_B);

        // The version is compared by identity with each 1.16 release, so PLACE_C is only added
        // when flags is null and the server runs 1.16 through 1.16.5.
        if (flags == null && (version == ServerVersion.V_1_16
                        || version == ServerVersion.V_1_16_1
                        || version == ServerVersion.V_1_16_2
                        || version == ServerVersion.V_1_16_3
                        || version == ServerVersion.V_1_16_4
                        || version == ServerVersion.V_1_16_5)) {
            register(PacketType.Play.Client.PLAYER_DIGGING, BlockBreakDistanceCheck::new, CheckType.PLACE_C);
        }

        // FLOOD_A and FLOOD_B receive every incoming play packet event, not one packet type.
        register(PacketPlayReceiveEvent.class, PrinterCheck::new, CheckType.FLOOD_A);

        register(PacketPlayReceiveEvent.class, PacketRateCheck::new, CheckType.FLOOD_B);

        register(ItemStackDecodeEvent.class, ItemPacketSizeCheck::new, CheckType.FLOOD_C);

        register(ItemStackDecodeEvent.class, FloodStackCheck::new, CheckType.FLOOD_D);

        // FLOOD_E depends only on legacy, whatever flags holds.
        if (legacy) {
            register(ItemStackDecodeEvent.class, ItemStackSizeCheck::new, CheckType.FLOOD_E);
        }

        // FLOOD_F and COMMAND_A both hang off Bukkit's command preprocess event rather than a
        // packet.
        register(PlayerCommandPreprocessEvent.class, CommandCheck::new, CheckType.FLOOD_F);

        register(PacketType.Play.Client.PLAYER_FLYING, FlyingPositionCheck::new, CheckType.POSITION_A);

        register(PacketType.Play.Client.PLAYER_FLYING, WorldChunkCheck::new, CheckType.POSITION_B);

        register(PacketType.Play.Client.PLAYER_FLYING, HeightCheck::new, CheckType.POSITION_C);

        register(PacketType.Play.Client.PLAYER_FLYING, FlyingRotationCheck::new, CheckType.POSITION_D);


        register(PacketType.Play.Client.PLUGIN_MESSAGE, EmptyChannelCheck::new, CheckType.PAYLOAD_A);

        register(PacketType.Play.Client.PLUGIN_MESSAGE, PluginMessageCheck4::new, CheckType.PAYLOAD_B);

        register(PacketType.Play.Client.PLUGIN_MESSAGE, PluginMessageItemCheck::new, CheckType.PAYLOAD_C);

        // PluginMessageCheck2 is registered twice with opposite booleans, true under PAYLOAD_D and
        // false under PAYLOAD_G.
        register(PacketType.Play.Client.PLUGIN_MESSAGE, (p, c) -> new PluginMessageCheck2(p, c, true), CheckType.PAYLOAD_D);

        register(PacketType.Play.Client.PLUGIN_MESSAGE, (p, c) -> new PluginMessageCheck2(p, c, false), CheckType.PAYLOAD_G);


        // This group is registered only when flags is null, and PAYLOAD_E also needs a legacy
        // server.
        if (flags == null) {
            if (legacy) {
                register(PacketType.Play.Client.PLUGIN_MESSAGE, BookPayloadCheck::new, CheckType.PAYLOAD_E);
            }

            register(PacketType.Play.Client.PLUGIN_MESSAGE, PluginMessageCheck::new, CheckType.PAYLOAD_F);

            register(PacketType.Play.Client.EDIT_BOOK, EditBookCheck::new, CheckType.BOOK_A);

            register(PacketType.Play.Client.EDIT_BOOK, BookEditCheck2::new, CheckType.BOOK_B);

            register(PacketType.Play.Client.EDIT_BOOK, BookEditCheck::new, CheckType.BOOK_C);

            register(PacketType.Play.Client.EDIT_BOOK, BookEditCheck3::new, CheckType.BOOK_0);

            register(PacketType.Play.Client.TAB_COMPLETE, TabCompleteCheck2::new, CheckType.TAB_A);

            register(PacketType.Play.Client.TAB_COMPLETE, TabCompleteCheck::new, CheckType.TAB_B);

            register(PlayerCommandPreprocessEvent.class, BlockedCommandCheck::new, CheckType.COMMAND_A);
        }

        // The block is entered when flags is set or on 1.21.2 or 1.21.3. RECIPE_A still needs
        // flags to be null, so it appears only on those two versions, and both recipe checks also
        // get this registry.
        if (flags != null
                || version == ServerVersion.V_1_21_2
                || version == ServerVersion.V_1_21_3) {
            if (flags == null) {
                register(PacketType.Play.Client.CRAFT_RECIPE_REQUEST, (p, c) -> new CraftRecipeCheck(this, p, c), CheckType.RECIPE_A);
            }

            register(PacketType.Play.Client.SET_DISPLAYED_RECIPE, (p, c) -> new DisplayedRecipeCheck(this, p, c), CheckType.RECIPE_B);
        }

        // Runs after the last register call so every check above takes part in the sort.
        this.sortByPriority();
        if (flags != null) {
            // Only when flags is set, PacketWrapper.JJ gets a new four-slot array whose entries
            // are all null.
            PacketWrapper.JJ(new String[4]);
        }
    }

    /**
     * Handles one-, two- and three-byte sequences. A lead byte below 0xC0 is copied as is, below
     * 0xE0 it takes one continuation byte, and otherwise it takes two only if two bytes remain,
     * else it is skipped. Example: C3 A9 gives (3 << 6) | 0x29 = 0xE9. The output never exceeds
     * the input length, so out is big enough.
     */
    private static String decodeUtf8(byte[] data) {
        char[] out = new char[data.length];
        int outLen = 0;
        int i = 0;

        while (i < data.length) {
            int ch = data[i] & 0xff;
            if (ch < 0xc0) {
                out[outLen++] = (char) ch;
            } else if (ch < 0xe0) {
                out[outLen++] = (char) (((ch & 0x1f) << 6) | (data[++i] & 0x3f));
            } else if (i < data.length - 2) {
                out[outLen++] = (char) (((ch & 0x0f) << 12) | ((data[++i] & 0x3f) << 6) | (data[++i] & 0x3f));
            }
            i++;
        }
        return new String(out, 0, outLen);
    }

    /**
     * The unchecked cast lets a checked exception escape a context that cannot declare it. The
     * RuntimeException return type only lets callers write "throw rethrow(...)", since the method
     * never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        xorKey = 15768658911734L;

        try {
            byte[] key = new byte[8];
            // Splits v into eight big-endian bytes: key[0] is the top byte, and shifting left by
            // 8·i and then unsigned-right by 56 isolates byte i.
            long v = xorKey ^ 0x59e1f37c5f9L;
            key[0] = (byte) (v >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (v << (i * 8) >>> 56);
            }

            // One cipher is set up once and reused for each chunk, since doFinal resets it to the
            // initialized state.
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            DESKeySpec desKeySpec = new DESKeySpec(key);
            SecretKey secretKey = skf.generateSecret(desKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            String[] res = new String[2];
            String enc = "";
            int resCount = 0;
            int decryptedKeysCount = 0;

            // The first chunk is 16 chars long; each later chunk is preceded by a char holding its length
            int length = enc.length();
            int chunk = 16;
            // i starts at -1 so the first pass reads from 0. After a chunk, i lands on the length
            // char, and the next i++ skips it. Example: chars 0–15 are read, i becomes 16,
            // charAt(16) gives the next length, and reading resumes at 17.
            int i = -1;
            while (true) {
                i++;
                // ISO-8859-1 maps each char 0–255 to exactly one byte, so the ciphertext bytes
                // survive the trip through a String.
                byte[] decBytes = cipher.doFinal(enc.substring(i, i + chunk).getBytes("ISO-8859-1"));
                String dec = decodeUtf8(decBytes).intern();
                // res has room for two results, matching the two entries copied into
                // decryptedKeys.
                res[resCount++] = dec;
                if ((i += chunk) >= length) {
                    break;
                }
                chunk = enc.charAt(i);
            }

            // The post-increment makes this take res[0] and then res[1].
            decryptedKeys = Lists.newArrayList(res[decryptedKeysCount++], res[decryptedKeysCount]);
        } catch (Throwable thrown) {
            // Any failure, padding errors included, is thrown on unchanged.
            throw rethrow(thrown);
        }
    }
}
