/*
 * Registers packet checks with the inherited CheckManager. Each registration pairs a wrapped
 * packet class, a factory lambda and a CheckType. NETTY_A is registered unconditionally, and every
 * other listed check only when WrappedWindowClick.windowClickTracked is false. The server
 * version's own check set then adds its registrations, the list is sorted by priority, and the
 * shared WrappedPacket.packetSerial is updated according to the key's sign and the tracked flag.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.abstraction.CheckManager;
import it.jalvedex.lpx.api.check.enums.CheckType;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;
import it.jalvedex.lpx.api.protocol.packets.types.CommonPacket;
import it.jalvedex.lpx.api.protocol.packets.types.GenericPacket;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedBlockPlace;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedByteBuf;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedLegacyNBT;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedPayload;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedPosition;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedSetSlot;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedTabComplete;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedWindowClick;

public class PacketCheckManager extends CheckManager
{
    public PacketCheckManager(final long sad, final Connection connection) {
        // The base manager is bound to the connection's plugin before any register call.
        super(connection.getPlugin());
        // each version call receives its own derived key
        final long upperKey = sad ^ 0x437c48a810f4L;
        final long checksKey = sad ^ 0xe48716822b5L;
        final long lowerKey = sad ^ 0x26834c898197L;
        // The shared flag is read once, so every branch below, including the final serial update,
        // sees the same value.
        final boolean tracked = WrappedWindowClick.windowClickTracked;
        // Each factory casts its two arguments to ProtocolPlayer and CheckOptions, so the manager
        // must pass those types when it builds a check.
        this.register(WrappedByteBuf.class, (protocolPlayer, checkOptions) -> new NettyCheckA((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.NETTY_A);
        if (!tracked) {
            // Servers older than 1.12 skip both the early return and WINDOW_B, but they still get
            // every check from WINDOW_C on.
            if (Connection.serverVersion.isAtLeast(new Object[] { lowerKey, ProtocolVersion2.V1_12 })) {
                // With a negative key on 1.12 or newer, the constructor leaves before the version
                // checks are added and before sorting, so the manager holds only NETTY_A.
                if (sad < 0L) {
                    // a negative key skips all remaining registrations
                    WrappedPacket.packetSerial = 1;
                    return;
                }
                // Combined with the outer test, WINDOW_B is registered only on servers that pass
                // both the 1.12 lower bound and the 1.18.2 upper bound.
                if (Connection.serverVersion.isAtMost(new Object[] { upperKey, ProtocolVersion2.V1_18_2 })) {
                    this.register(WrappedWindowClick.class, (protocolPlayer, checkOptions) -> new WindowCheckB((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.WINDOW_B);
                }
            }
            // Several checks share one packet class: up to three for window clicks, six for
            // set-slot packets, and four each for position and payload packets. A single wrapped
            // packet type can therefore feed multiple checks.
            this.register(WrappedWindowClick.class, (protocolPlayer, checkOptions) -> new WindowCheckC((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.WINDOW_C);
            this.register(WrappedWindowClick.class, (protocolPlayer, checkOptions) -> new WindowCheckD((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.WINDOW_D);
            this.register(WrappedSetSlot.class, (protocolPlayer, checkOptions) -> new CreativeCheckA((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.CREATIVE_A);
            this.register(WrappedSetSlot.class, (protocolPlayer, checkOptions) -> new CreativeCheckB((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.CREATIVE_B);
            this.register(WrappedSetSlot.class, (protocolPlayer, checkOptions) -> new CreativeCheckC((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.CREATIVE_C);
            this.register(WrappedSetSlot.class, (protocolPlayer, checkOptions) -> new CreativeCheckD((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.CREATIVE_D);
            this.register(WrappedSetSlot.class, (protocolPlayer, checkOptions) -> new CreativeCheckF((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.CREATIVE_F);
            this.register(WrappedSetSlot.class, (protocolPlayer, checkOptions) -> new CreativeCheckG((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.CREATIVE_G);
            this.register(WrappedBlockPlace.class, (protocolPlayer, checkOptions) -> new PlaceCheckA((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.PLACE_A);
            // GenericPacket backs three checks here (PLACE_B, FLOOD_F and COMMAND_A), and
            // CommonPacket backs FLOOD_A and FLOOD_B.
            this.register(GenericPacket.class, (protocolPlayer, checkOptions) -> new PlaceCheckB((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.PLACE_B);
            this.register(CommonPacket.class, (protocolPlayer, checkOptions) -> new FloodCheckA((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.FLOOD_A);
            this.register(CommonPacket.class, (protocolPlayer, checkOptions) -> new FloodCheckB((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.FLOOD_B);
            this.register(WrappedLegacyNBT.class, (protocolPlayer, checkOptions) -> new FloodCheckC((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.FLOOD_C);
            this.register(GenericPacket.class, (protocolPlayer, checkOptions) -> new FloodCheckF((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.FLOOD_F);
            this.register(WrappedPosition.class, (protocolPlayer, checkOptions) -> new PositionCheckA((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.POSITION_A);
            this.register(WrappedPosition.class, (protocolPlayer, checkOptions) -> new PositionCheckB((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.POSITION_B);
            this.register(WrappedPosition.class, (protocolPlayer, checkOptions) -> new PositionCheckC((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.POSITION_C);
            this.register(WrappedPosition.class, (protocolPlayer, checkOptions) -> new PositionCheckD((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.POSITION_D);
            this.register(WrappedPayload.class, (protocolPlayer, checkOptions) -> new PayloadCheckA((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.PAYLOAD_A);
            this.register(WrappedPayload.class, (protocolPlayer, checkOptions) -> new PayloadCheckB((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.PAYLOAD_B);
            this.register(WrappedPayload.class, (protocolPlayer, checkOptions) -> new PayloadCheckC((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.PAYLOAD_C);
            this.register(WrappedPayload.class, (protocolPlayer, checkOptions) -> new PayloadCheckD((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.PAYLOAD_D);
            this.register(WrappedTabComplete.class, (protocolPlayer, checkOptions) -> new TabCheckA((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.TAB_A);
            this.register(GenericPacket.class, (protocolPlayer, checkOptions) -> new CommandCheckA((ProtocolPlayer) protocolPlayer, (CheckOptions) checkOptions), CheckType.COMMAND_A);
        }
        // Runs on every path that does not return early, tracked or not, so the server version's
        // check set can add its registrations through this manager.
        Connection.serverVersion.getVersionChecks(new Object[] { checksKey }).registerChecks(this);
        // Sorting comes after every registration, including the version checks, so the priority
        // order covers the full list.
        this.sortByPriority();
        // With a non-negative key the serial grows by one only when tracking is on. With a
        // negative key it is set outright, to 2 when tracked and 1 otherwise; for example, tracked
        // gives 1 + 1 = 2.
        if (sad >= 0L) {
            if (tracked) {
                WrappedPacket.packetSerial++;
            }
        } else {
            WrappedPacket.packetSerial = (tracked ? 1 : 0) + 1;
        }
    }
}
