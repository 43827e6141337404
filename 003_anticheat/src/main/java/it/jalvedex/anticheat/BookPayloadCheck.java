/*
 * Screens client plugin-message packets sent on book channels. performCheck unpacks the packet
 * time, player and packet, turns the time into a key and passes all three to checkBookPayload.
 * That method copies the payload into a new buffer, reads an item stack from it through a packet
 * wrapper, and denies the packet if reading throws (also raising a flag) or if the player's NBT
 * decode checks deny the item's NBT. The static disabled switch and the key's sign decide whether
 * the item is read and checked.
 */
package it.jalvedex.anticheat;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedPayload;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.NBTDecodeEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;

/**
 * Cancels book-channel payload packets whose item data can't be read
 * or whose item NBT the player's NBT checks deny.
 */
public class BookPayloadCheck extends AbstractCheck<WrapperPlayClientPluginMessage> {

    /**
     * Shared by every instance; when true no item is read, so only a failure while building the
     * wrapper can deny.
     */
    public static boolean disabled = false;
    private static final String checkName;

    public BookPayloadCheck(ProtocolPlayer pplayer, CheckOptions checkOptions) {
        super(pplayer, checkOptions);
    }

    @Override
    public CheckResult performCheck(Object[] params) {
        final ProtocolPlayer pplayer = ((ProtocolPlayer) (params[0]));
        final long packetTime = ((Long) (params[1]));
        WrapperPlayClientPluginMessage packet = ((WrapperPlayClientPluginMessage) (params[2]));
        // the callee expects its own key, derived from the one passed in here
        return checkBookPayload(new Object[]{packetTime ^ 0x1195c9c7d113L,
                pplayer,
                packet});
    }

    static {
        char[] obfuscatedChars = "".toCharArray();
        for (int i = 0; i < obfuscatedChars.length; i++) {
            obfuscatedChars[i] ^= "\u0058\u007f\u006c\u002c\n\u006e\u0023".charAt(i % 7);
        }
        // Interned once at class load; used as the check name on the flag raised when reading
        // fails.
        checkName = new String(obfuscatedChars).intern();
    }

    /**
     * Validates book-channel payloads for illegal content.
     *
     * @param params {@code [long key, ProtocolPlayer player, WrapperPlayClientPluginMessage payload]}
     */
    public CheckResult checkBookPayload(Object[] params) {
        final long vl = ((Long) (params[0]));
        final ProtocolPlayer pplayer = ((ProtocolPlayer) (params[1]));
        WrapperPlayClientPluginMessage packet = ((WrapperPlayClientPluginMessage) (params[2]));

        // Packets on any other channel pass without their data being touched.
        if (!WrappedPayload.BOOK_CHANNELS.contains(packet.getChannelName())) return CheckResult.ALLOW;

        ByteBuf byteBuf = null;
        PacketWrapper<?> serializer = null;
        ItemStack item = null;
        CheckResult result = CheckResult.ALLOW;

        try {
            // copiedBuffer copies the bytes, so the wrapper reads from its own buffer and not the
            // packet's array.
            byteBuf = Unpooled.copiedBuffer(packet.getData());
            serializer = PacketWrapperFactory.createWrapper(new Object[]{vl, pplayer, byteBuf, isPreVia()});
            // With vl 0 the wrapper is still built but nothing is read, so item stays null and the
            // result is ALLOW.
            if (vl > 0 && !disabled) item = serializer.readItemStack();
        } catch (Exception ex) {
            // Any exception while building the wrapper or reading, such as malformed item bytes,
            // denies the packet.
            result = CheckResult.DENY;
            handleViolation(new Object[]{
                    vl ^ 0x2289b195c083L, packet,
                    new FlagInfo[]{FlagInfo.of(checkName, ex.getMessage())}
            });
        } finally {
            // The refCnt test skips the release once the count has reached zero, since Netty
            // throws on releasing an already freed buffer.
            if (vl >= 0 && !disabled && byteBuf != null && byteBuf.refCnt() > 0)
                byteBuf.release();
            if (vl > 0 && !disabled && serializer != null) {
                // A DENY from the NBT checks overrides ALLOW; after a read failure item is null,
                // so the DENY set in the catch block is kept.
                if (item != null && item.getNBT() != null && pplayer.handleChecks(NBTDecodeEvent.class, new NBTDecodeEvent(null, item.getNBT()), true) == CheckResult.DENY) result = CheckResult.DENY;
            }
        }
        return result;
    }
}
