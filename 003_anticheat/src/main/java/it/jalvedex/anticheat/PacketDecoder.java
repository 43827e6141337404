/*
 * Netty inbound decoder that reads a packet id, decodes the packet with executeDecode and wraps it
 * using the provider that the server registers for that id. It runs the player's checks on the
 * wrapped packet and forwards it downstream, either as the decoded object or as a copy of the raw
 * bytes, depending on the replaced flag. Denied or failed packets add nothing to out and have
 * their buffers released. Exceptions are logged and the channel context is passed to
 * NbtSizeUtil.closeAndFlushContext.
 */
package it.jalvedex.anticheat;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.EmptyByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import it.jalvedex.lpx.api.LPX;
import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.LPXPacketDataSerializer;
import it.jalvedex.lpx.api.protocol.PacketToWrapped;
import it.jalvedex.lpx.api.protocol.handlers.LPXAbstractDecoder;
import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedItemPacket;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedPayload;
import it.jalvedex.lpx.api.server.NMS;

import java.util.List;
import java.util.logging.Level;

/**
 * Decodifica i pacchetti in ingresso
 */
public abstract class PacketDecoder extends ByteToMessageDecoder implements LPXAbstractDecoder {

    private static final String LOG_PREFIX;

    static {
        // Decifra il prefisso del messaggio di log
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 105;
                    break;
                case 4:
                    key = 79;
                    break;
                case 5:
                    key = 117;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        LOG_PREFIX = new String(chars).intern();
    }

    private final LPX api;
    protected final ProtocolPlayer player;
    /**
     * When true, the decoded object is forwarded. When false, the packet is re-read from its start
     * and forwarded as a byte copy. It starts true and changes only through setReplaced.
     */
    private boolean replaced = true;
    private final NMS server;

    protected PacketDecoder(LPX api, NMS server, ProtocolPlayer player, long seed) {
        this.api = api;
        this.server = server;
        this.player = player;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) throws Exception {
        // Empty or already released buffers are skipped without adding to out, so this call
        // produces no message.
        if (buf instanceof EmptyByteBuf || buf.readableBytes() == 0 || buf.refCnt() < 1) {
            return;
        }

        ByteBuf buffer = null;
        int bufferReaderIndex = 0;
        // Saved before the id varint is read, so the raw path can rewind to the start of the
        // packet, id included.
        int readerIndex = buf.readerIndex();
        
        LPXPacketDataSerializer serializer = createDataSerialize(buf);
        
        int packetId = serializer.getVarInt();
        Object result = executeDecode(ctx, buf, out, serializer, packetId);
        
        try {
            // A null result means nothing was decoded, so buf is released and nothing is
            // forwarded.
            if (result == null) {
                releaseBuffers(buf);
                return;
            }

            PacketToWrapped provider = server.getProviderByPacketId(packetId);

            // Packets without a provider skip every check and are forwarded according to the
            // replaced flag.
            if (provider == null) {
                
                if (replaced) {
                    out.add(result);
                    return;
                }
                buf.readerIndex(readerIndex);
                out.add(buf.readBytes(buf.readableBytes()));
                return;
            }

            WrappedPacket packet = provider.apply(result);

            // Payload packets carry their own buffer. Its reader index is recorded because checks
            // may read from it, and it is rewound before forwarding.
            if (packet instanceof WrappedPayload) {
                buffer = ((WrappedPayload) packet).getByteBuf();
                bufferReaderIndex = buffer.readerIndex();
            }

            // Any result other than DENY lets the packet through. On DENY, both buffers go to the
            // release helpers and out stays empty.
            boolean checkResult = player.handleChecks(packet.getType(), packet) != CheckResult.DENY;
            
            if (!checkResult) {
                processBuffer(buffer);
                releaseBuffers(buf);
                return;
            }
            
            // Item packets with a non-null stack get a second check keyed on
            // WrappedItemPacket.class. A packet can pass its type check and still be dropped here.
            if (packet instanceof WrappedItemPacket) {
                WrappedItemPacket wrappedItemPacket = (WrappedItemPacket) packet;
                if (wrappedItemPacket.getItemStack() != null) {
                    boolean itemCheckResult = player.handleChecks(WrappedItemPacket.class, packet) != CheckResult.DENY;
                    if (!itemCheckResult) {
                        processBuffer(buffer);
                        releaseBuffers(buf);
                        return;
                    }
                }
            }
            
            if (replaced && buffer != null) {
                buffer.readerIndex(bufferReaderIndex);
            }
            
            if (replaced) {
                out.add(result);
            } else {
                // Only the copied bytes of buf go downstream, so the payload buffer is handed to
                // processBuffer. readBytes returns a new buffer covering the whole packet from the
                // saved index.
                processBuffer(buffer);
                buf.readerIndex(readerIndex);
                out.add(buf.readBytes(buf.readableBytes()));
            }

        } catch (Exception e) {
            // The message is built lazily as the prefix followed by the player's username.
            api.getLogger().log(Level.SEVERE, e, () -> LOG_PREFIX + player.getUsername());
            processBuffer(buffer);
            releaseBuffers(buf);
            NbtSizeUtil.closeAndFlushContext(new Object[]{ctx});
        }
    }

    @Override
    public void setReplaced(boolean replaced) {
        this.replaced = replaced;
    }

    /**
     * Null entries are skipped, and each remaining buffer is passed with a 0L argument.
     */
    private void releaseBuffers(ByteBuf... buffers) {
        for (ByteBuf buffer : buffers) {
            if (buffer != null) {
                NbtSizeUtil.releaseReadableBuffer(new Object[]{buffer, 0L});
            }
        }
    }
    
    private void processBuffer(ByteBuf buffer) {
        // The buffer is null for every non-payload packet, so null is expected here.
        if (buffer == null) {
            return;
        }
        NbtSizeUtil.releaseBuffer(new Object[]{buffer, 0L});
    }
}
