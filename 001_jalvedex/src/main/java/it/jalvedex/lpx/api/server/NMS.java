package it.jalvedex.lpx.api.server;

import it.jalvedex.lpx.api.LPX;
import it.jalvedex.lpx.api.check.abstraction.CheckManager;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.PacketToWrapped;
import it.jalvedex.lpx.api.protocol.handlers.LPXAbstractDecoder;
import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The adapter of one server version: wraps its packets, reaches its internals and adds its checks.
 */
public abstract class NMS {
    private final Map<Integer, PacketToWrapped> converters = new HashMap<>();
    private final NMSAccessor nmsAccessor;

    protected NMS() {
        registerPacketConverters();
        this.nmsAccessor = registerNmsAccessor();
    }

    /**
     * Registers a converter for every packet id this version wraps.
     */
    protected abstract void registerPacketConverters();

    /**
     * Creates the accessor of this version's internals.
     * @return The accessor.
     */
    protected abstract NMSAccessor registerNmsAccessor();

    /**
     * Registers the converter that wraps the packets of one id.
     * @param packetId The packet id.
     * @param type The class of the wrapper.
     * @param converter Wraps a packet.
     */
    @SuppressWarnings("unchecked")
    protected <P, W extends WrappedPacket> void registerPacketConverter(int packetId, Class<W> type, Function<P, W> converter) {
        converters.put(packetId, packet -> converter.apply((P) packet));
    }

    /**
     * Gets the converter of a packet id.
     * @param packetId The packet id.
     * @return The converter, or null if packets of this id are not wrapped.
     */
    public PacketToWrapped getProviderByPacketId(int packetId) {
        return converters.get(packetId);
    }

    public abstract LPXAbstractDecoder getDecoder(LPX lpx, ProtocolPlayer player);

    /**
     * Gets a decoder that depends on a protocol flag (is17). Versions that have no such decoder
     * use their normal one.
     */
    public LPXAbstractDecoder getProtocolDecoder(LPX lpx, ProtocolPlayer player, boolean is17) throws Exception {
        return getDecoder(lpx, player);
    }

    public abstract void registerChecks(CheckManager manager);

    /**
     * Gets the NBT entries of a server item stack.
     * @param itemStack The server item stack.
     * @return The entries by key.
     */
    public abstract Map getNBTs(Object itemStack);
}
