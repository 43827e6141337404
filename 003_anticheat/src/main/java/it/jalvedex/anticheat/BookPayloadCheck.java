package it.jalvedex.anticheat;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.LPXPacketDataSerializer;
import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedPayload;

/**
 * Cancels book-channel payload packets whose item data can't be read
 * or leaves the serializer in an invalid state.
 */
public class BookPayloadCheck extends BaseCheck {

    public static boolean disabled = false;
    private static final String checkName;

    public BookPayloadCheck(ProtocolPlayer pplayer, CheckOptions checkOptions) {
        super(pplayer, checkOptions);
    }

    @Override
    public void checkPacket(Object[] params) {
        final ProtocolPlayer pplayer = ((ProtocolPlayer) (params[0]));
        final long packetTime = ((Long) (params[1]));
        WrappedPacket packet = ((WrappedPacket) (params[2]));
        // the callee expects its own key, derived from the one passed in here
        checkBookPayload(new Object[]{packetTime ^ 0x1195c9c7d113L,
                pplayer,
                ((WrappedPayload) (packet))});
    }

    static {
        char[] obfuscatedChars = "".toCharArray();
        for (int i = 0; i < obfuscatedChars.length; i++) {
            obfuscatedChars[i] ^= "\u0058\u007f\u006c\u002c\n\u006e\u0023".charAt(i % 7);
        }
        checkName = new String(obfuscatedChars).intern();
    }

    /**
     * Validates book-channel payloads for illegal content.
     *
     * @param params {@code [long key, ProtocolPlayer player, WrappedPayload payload]}
     */
    public void checkBookPayload(Object[] params) {
        final long vl = ((Long) (params[0]));
        final ProtocolPlayer pplayer = ((ProtocolPlayer) (params[1]));
        WrappedPayload packet = ((WrappedPayload) (params[2]));

        if (!WrappedPayload.BOOK_CHANNELS.contains(packet.getChannel())) return;

        ByteBuf byteBuf = null;
        LPXPacketDataSerializer serializer = null;

        try {
            byteBuf = Unpooled.copiedBuffer(packet.getByteBuf());
            serializer = ((InjectedPlayer) pplayer).getSerializerProvider(new Object[0]).createDataSerialize(byteBuf);
            if (vl > 0 && !disabled) serializer.readItem();
        } catch (Exception ex) {
            packet.setCancelled(true);
            increaseVlAndPunish(new Object[]{
                    vl ^ 0x2289b195c083L,
                    new FlagInfo[]{FlagInfo.of(checkName, ex.getMessage())}
            });
        } finally {
            if (vl >= 0 && !disabled && byteBuf != null && byteBuf.refCnt() > 0)
                byteBuf.release();
            if (vl > 0 && !disabled && serializer != null) {
                if (!serializer.isValid()) packet.setCancelled(true);
            }
        }
    }
}
