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
            ENCRYPTION_REQUEST,
            LOGIN_SUCCESS;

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

        public enum Client implements PacketTypeCommon {
            CLICK_WINDOW,
            CRAFT_RECIPE_REQUEST,
            CREATIVE_INVENTORY_ACTION,
            EDIT_BOOK,
            PICK_ITEM_FROM_BLOCK,
            PICK_ITEM_FROM_ENTITY,
            PLAYER_BLOCK_PLACEMENT,
            PLAYER_DIGGING,
            PLAYER_FLYING,
            PLAYER_INPUT,
            PLAYER_POSITION,
            PLAYER_POSITION_AND_ROTATION,
            PLAYER_ROTATION,
            PLUGIN_MESSAGE,
            SELECT_BUNDLE_ITEM,
            SET_DISPLAYED_RECIPE,
            STEER_VEHICLE,
            TAB_COMPLETE,
            UPDATE_SIGN;

            @Override
            public String getName() {
                return name();
            }
        }

        public enum Server implements PacketTypeCommon {
            DISCONNECT,
            DISPLAY_SCOREBOARD,
            ENTITY_EQUIPMENT,
            MULTI_BLOCK_CHANGE,
            PARTICLE,
            SPAWN_PAINTING,
            TAB_COMPLETE,
            WORLD_BORDER_WARNING_DELAY;

            @Override
            public String getName() {
                return name();
            }
        }
    }
}
