// Stand-in for the Minecraft server's internals (host, 1.8 R3): only what the plugin calls.
package net.minecraft.server.v1_8_R3;

public interface IChatBaseComponent {

    class ChatSerializer {

        // Parses a chat component from its JSON text; the stand-in keeps the text as it is.
        public static IChatBaseComponent a(String json) {
            return new Serialized(json);
        }

        private static final class Serialized implements IChatBaseComponent {

            private final String json;

            private Serialized(String json) {
                this.json = json;
            }

            @Override
            public String toString() {
                return json;
            }
        }
    }
}
