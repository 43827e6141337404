// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.chat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The chat types by id. No mapping data is shipped, so no type has a name and an id means the same
 * in every version: getById(version, id) returns the type registered under that id, registering a
 * new unnamed one the first time the id is asked for, and its getId(version) gives the id back.
 */
public final class ChatTypes {

    private static final Map<Integer, ChatType> BY_ID = new ConcurrentHashMap<>();

    private ChatTypes() {
    }

    public static ChatType getById(ClientVersion version, int id) {
        return BY_ID.computeIfAbsent(id, ChatType::new);
    }
}
