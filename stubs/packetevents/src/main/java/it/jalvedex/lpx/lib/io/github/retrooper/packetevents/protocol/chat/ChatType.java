// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.chat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;

/** A chat type (where and how a chat message shows), known by its id; see {@link ChatTypes}. */
public final class ChatType {

    private final int id;

    ChatType(int id) {
        this.id = id;
    }

    /** The id on the wire; no mapping data is shipped, so it is the same in every version. */
    public int getId(ClientVersion version) {
        return id;
    }

    @Override
    public String toString() {
        return "chat_type#" + id;
    }
}
