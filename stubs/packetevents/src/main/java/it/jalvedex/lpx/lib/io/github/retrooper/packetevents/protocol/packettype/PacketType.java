// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype;

/** Packet types by connection state and direction (Client = serverbound, Server = clientbound). */
public final class PacketType {

    private PacketType() {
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
            public String getName() {
                return name();
            }
        }

        public enum Server implements PacketTypeCommon {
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
            SPAWN_PAINTING,
            TAB_COMPLETE;

            @Override
            public String getName() {
                return name();
            }
        }
    }
}
