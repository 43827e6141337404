/*
 * Passes every inbound message down the pipeline unchanged while using it to drive packet logging
 * for one player. decode attaches the message to the player's last received packet if that packet
 * has none yet, and records the packet's elapsed time in per-thread stats while the listener
 * manager runs. It then calls checkPacket, which applies the configured filter and hands the
 * packet to the plugin's logger unless a rule rejects it. All instances share sharedState, which
 * picks between two rule sets, and maxPackets, the threshold compared with the player's packet
 * count.
 */
package it.jalvedex.anticheat;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.ReceivedPacket;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.security.Key;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Inbound pipeline handler for a single player. It attaches each decoded
 * message to the player's last received packet, records per-thread timing
 * while the listener manager is running, and hands the packet to the
 * configured filter, which decides whether it gets logged.
 */
@ChannelHandler.Sharable
public class InjectedHandler extends MessageToMessageDecoder<Object> {

    /**
     * A null value makes decode return early and makes checkPacket use its simpler rule set; the
     * public setter lets other code replace it.
     */
    private static int[] sharedState;
    private static final long xorKey;
    /**
     * Packet-count threshold: a packet inside the time window is logged only once the player's
     * count exceeds this.
     */
    private static final long maxPackets;

    static {
        try {
            xorKey = 90575241781272L;
            int[] state = new int[5];
            // maxPackets is obtained by DES-decrypting (CBC, zero IV, no padding) a single 8-byte
            // block stored as a long, with the key bytes taken from this value.
            long sharedKey = xorKey ^ 0x180e5a7bf45eL;
            setSharedState(state);
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            // Each "<< n >>> 56" keeps one byte, so the key bytes run from the most to the least
            // significant byte of sharedKey.
            Key key = SecretKeyFactory.getInstance("DES").generateSecret(
                new DESKeySpec(new byte[]{
                    (byte)(sharedKey >>> 56),
                    (byte)(sharedKey << 8 >>> 56),
                    (byte)(sharedKey << 16 >>> 56),
                    (byte)(sharedKey << 24 >>> 56),
                    (byte)(sharedKey << 32 >>> 56),
                    (byte)(sharedKey << 40 >>> 56),
                    (byte)(sharedKey << 48 >>> 56),
                    (byte)(sharedKey << 56 >>> 56)
                })
            );
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            long encrypted = 7036069099092162133L;
            byte[] data = cipher.doFinal(new byte[]{
                (byte)(encrypted >>> 56),
                (byte)(encrypted >>> 48),
                (byte)(encrypted >>> 40),
                (byte)(encrypted >>> 32),
                (byte)(encrypted >>> 24),
                (byte)(encrypted >>> 16),
                (byte)(encrypted >>> 8),
                (byte)(encrypted)
            });
            // The eight decrypted bytes are read back as a big-endian long.
            maxPackets = ((long)(data[0] & 0xFF) << 56)
                       | ((long)(data[1] & 0xFF) << 48)
                       | ((long)(data[2] & 0xFF) << 40)
                       | ((long)(data[3] & 0xFF) << 32)
                       | ((long)(data[4] & 0xFF) << 24)
                       | ((long)(data[5] & 0xFF) << 16)
                       | ((long)(data[6] & 0xFF) << 8)
                       | ((long)(data[7] & 0xFF));
        } catch (Throwable e) {
            // Any failure is rethrown from the initializer, so the class fails to load rather than
            // leaving maxPackets unset.
            throw sneakyThrow(e);
        }
    }

    private final LpxPluginImpl plugin;
    private final ProtocolPlayer player;

    public InjectedHandler(LpxPluginImpl plugin, long state, ProtocolPlayer player) {
        super();
        state ^= xorKey;
        int[] shared = getSharedState();
        this.plugin = plugin;
        this.player = player;
        if (PacketWrapper.TY() == null) {
            setSharedState(new int[5]);
        }
    }

    protected void decode(ChannelHandlerContext ctx, Object msg, List<Object> out) {
        long sharedKey = xorKey ^ 0x17724b102307L;
        long key2 = sharedKey ^ 0x3615bb099cceL;
        int[] shared = getSharedState();
        ReceivedPacket packet = player.getLastReceivedPacket();
        // In this case the message is not added to out, so later handlers never see it.
        if (shared == null) {
            PacketWrapper.JJ(new String[3]);
            return;
        }
        if (packet != null) {
            // Only the first decoded message is attached to the packet
            if (packet.getPacket() == null) {
                packet.setPacket(msg);
            }
            // Timing is collected only while the listener manager runs; the stats object is looked
            // up by the current thread and the channel's event loop.
            if (plugin.getListenerManager(new Object[0]).isRunning(new Object[0])) {
                PacketStats stats = plugin.getListenerManager(new Object[0]).getOrCreateThreadState(
                    new Object[]{Thread.currentThread(), ctx.channel().eventLoop()});
                stats.record(new Object[]{packet.getElapsedTime()});
            }
            // key2 is passed in, and checkPacket XORs it with xorKey again to derive its own keys.
            checkPacket(new Object[]{key2, packet});
        }
        // The message is forwarded as-is whether or not it was logged.
        out.add(msg);
    }

    /**
     * args[0] must be a Long and args[1] a ReceivedPacket. The rules run in order and any return
     * skips logging; the sign of the derived key picks between rule variants.
     */
    private void checkPacket(Object[] args) {
        long key = (Long) args[0];
        ReceivedPacket packet = (ReceivedPacket) args[1];
        key ^= xorKey;
        long key2 = key ^ 0xcff4970890eL;
        long key3 = key ^ 0xc864ed5e2dL;
        long key4 = key ^ 0x1a70b01a177eL;
        long key5 = key ^ 0x1171736ac72dL;
        int[] shared = getSharedState();
        AccessFilter filter = plugin.getConfigHolder(new Object[0]).getPacketHandler(new Object[0]);
        // inWindow is computed once and reused by the later rules.
        boolean inWindow = filter.isWithinLimit(new Object[]{packet.getElapsedTime(), key4});
        // With the filter disabled, a packet continues only if shared state exists and the packet
        // is within the limit.
        if (!filter.isEnabled(new Object[0]) && (shared == null || !inWindow)) {
            return;
        }
        String name = packet.getPlayerName();
        boolean nameListed = filter.isNameListed(new Object[]{name, key3});
        // With null shared state, only the name list decides at this step; otherwise a packet that
        // is neither name-listed nor in the window is dropped only when key is non-negative.
        if (shared == null) {
            if (!nameListed) {
                return;
            }
        } else {
            if (!nameListed && !inWindow && key >= 0L) {
                return;
            }
            // Packets inside the time window are only logged past the packet limit
            if (inWindow && player.getPacketCount() <= maxPackets) {
                return;
            }
        }
        String typeName = packet.getPacketType().getName();
        boolean typeListed = filter.isAltNameListed(new Object[]{typeName, key5});
        // In the null-state branch a listed type is excluded; otherwise an unlisted type must be
        // in the window and, for a non-negative key, heavy logging must also be allowed.
        if (shared == null) {
            if (typeListed) {
                return;
            }
        } else {
            if (!typeListed) {
                if (key < 0L) {
                    if (!inWindow) {
                        return;
                    }
                } else if (!inWindow || !plugin.canPacketLogHeavy()) {
                    return;
                }
            }
            // In the shared-state branch, kicked players are never logged.
            if (player.isKicked()) {
                return;
            }
        }
        PacketLogger logger = plugin.getReloadHandler(new Object[0]);
        logger.logReceivedPacket(new Object[]{packet, key2});
    }

    public static void setSharedState(int[] sharedState) {
        InjectedHandler.sharedState = sharedState;
    }

    public static int[] getSharedState() {
        return sharedState;
    }

    /**
     * Rethrows the given throwable unchanged, checked or not.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast has no effect at runtime, so the original throwable propagates; the
        // return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
