// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.chat.message;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.chat.ChatType;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;

/** A chat message before 1.19: only its text and chat type. */
public class ChatMessageLegacy extends ChatMessage {

    public ChatMessageLegacy(Component chatContent, ChatType type) {
        super(chatContent, type);
    }
}
