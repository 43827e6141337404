// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.ConnectionState;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;

/** Packet types by connection state and direction (Client = serverbound, Server = clientbound). */
public final class PacketType {

    private PacketType() {
    }

    /**
     * The type with the given id in a state and direction (serverbound: sent by the client), for the
     * given client version; null when no known type has that id.
     */
    public static PacketTypeCommon getById(boolean serverbound, ConnectionState state, ClientVersion version, int packetId) {
        if (state == null || packetId < 0) {
            return null;
        }
        PacketTypeCommon[] types;
        switch (state) {
            case HANDSHAKING:
                types = serverbound ? Handshaking.Client.values() : new PacketTypeCommon[0];
                break;
            case LOGIN:
                types = serverbound ? Login.Client.values() : Login.Server.values();
                break;
            case CONFIGURATION:
                types = serverbound ? new PacketTypeCommon[0] : Configuration.Server.values();
                break;
            case PLAY:
                types = serverbound ? Play.Client.values() : Play.Server.values();
                break;
            default:
                return null;
        }
        for (PacketTypeCommon type : types) {
            if (type.getId(version) == packetId) {
                return type;
            }
        }
        return null;
    }

    /**
     * A play packet's id for a version: ids are given for two protocols only, 47 (1.8 to 1.8.9) and 765
     * (1.20.3 and 1.20.4); -1 (unknown) for any other version, or where the packet is not in that protocol.
     */
    private static int playId(ClientVersion version, int v1_8, int v1_20_4) {
        if (version == null || version == ClientVersion.UNKNOWN) {
            return -1;
        }
        int protocol = version.toServerVersion().getProtocolVersion();
        return protocol == 47 ? v1_8 : protocol == 765 ? v1_20_4 : -1;
    }

    public static final class Handshaking {

        private Handshaking() {
        }

        public enum Client implements PacketTypeCommon {
            HANDSHAKE(0);

            private final int id;

            Client(int id) {
                this.id = id;
            }

            /** The packet id; the same in every version. */
            @Override
            public int getId(ClientVersion version) {
                return id;
            }

            @Override
            public String getName() {
                return name();
            }
        }
    }

    public static final class Login {

        private Login() {
        }

        public enum Client implements PacketTypeCommon {
            LOGIN_START(0);

            private final int id;

            Client(int id) {
                this.id = id;
            }

            /** The packet id; login packet ids are the same in every version. */
            public int getId() {
                return id;
            }

            @Override
            public int getId(ClientVersion version) {
                return id;
            }

            @Override
            public String getName() {
                return name();
            }
        }

        public enum Server implements PacketTypeCommon {
            ENCRYPTION_REQUEST(1),
            LOGIN_SUCCESS(2);

            private final int id;

            Server(int id) {
                this.id = id;
            }

            /** The packet id; the same in every version. */
            @Override
            public int getId(ClientVersion version) {
                return id;
            }

            @Override
            public String getName() {
                return name();
            }
        }
    }

    public static final class Configuration {

        private Configuration() {
        }

        public enum Server implements PacketTypeCommon {
            RESOURCE_PACK_SEND,
            STORE_COOKIE;

            @Override
            public String getName() {
                return name();
            }
        }
    }

    public static final class Play {

        private Play() {
        }

        /** Ids in 1.8 and in 1.20.4 (see playId); a constant without them has none given. */
        public enum Client implements PacketTypeCommon {
            CLICK_WINDOW(0x0E, 0x0D),
            CRAFT_RECIPE_REQUEST(-1, 0x1F),
            CREATIVE_INVENTORY_ACTION(0x10, 0x2F),
            EDIT_BOOK(-1, 0x11),
            PICK_ITEM_FROM_BLOCK(-1, -1),
            PICK_ITEM_FROM_ENTITY(-1, -1),
            PLAYER_BLOCK_PLACEMENT(0x08, 0x35),
            PLAYER_DIGGING(0x07, 0x21),
            PLAYER_FLYING(0x03, 0x1A),
            PLAYER_INPUT,
            PLAYER_POSITION(0x04, 0x17),
            PLAYER_POSITION_AND_ROTATION(0x06, 0x18),
            PLAYER_ROTATION(0x05, 0x19),
            PLUGIN_MESSAGE(0x17, 0x10),
            SELECT_BUNDLE_ITEM(-1, -1),
            SET_DISPLAYED_RECIPE(-1, 0x26),
            STEER_VEHICLE,
            TAB_COMPLETE(0x14, 0x0A),
            UPDATE_SIGN(0x12, 0x32);

            private final int v1_8;
            private final int v1_20_4;

            Client() {
                this(-1, -1);
            }

            Client(int v1_8, int v1_20_4) {
                this.v1_8 = v1_8;
                this.v1_20_4 = v1_20_4;
            }

            @Override
            public int getId(ClientVersion version) {
                return playId(version, v1_8, v1_20_4);
            }

            @Override
            public String getName() {
                return name();
            }
        }

        /** Ids in 1.8 and in 1.20.4 (see playId); a constant without them has none given. */
        public enum Server implements PacketTypeCommon {
            DISCONNECT(0x40, 0x1B),
            DISPLAY_SCOREBOARD,
            ENTITY_EQUIPMENT,
            MULTI_BLOCK_CHANGE,
            PARTICLE,
            SPAWN_PAINTING,
            TAB_COMPLETE(0x3A, 0x10),
            WORLD_BORDER_WARNING_DELAY;

            private final int v1_8;
            private final int v1_20_4;

            Server() {
                this(-1, -1);
            }

            Server(int v1_8, int v1_20_4) {
                this.v1_8 = v1_8;
                this.v1_20_4 = v1_20_4;
            }

            @Override
            public int getId(ClientVersion version) {
                return playId(version, v1_8, v1_20_4);
            }

            @Override
            public String getName() {
                return name();
            }
        }
    }
}
