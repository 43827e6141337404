// Stand-in for the Minecraft server's internals (host, 1.17 to 1.19 R3, one class for all): only what the plugin calls.
package net.minecraft.network.chat;

public interface IChatBaseComponent {

    class ChatSerializer {

        // Parses a chat component from its JSON text; the stand-in keeps the text as it is.
        public static IChatMutableComponent a(String json) {
            return new Serialized(json);
        }

        private static final class Serialized implements IChatMutableComponent {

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
