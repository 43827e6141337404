// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.chat.message;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.chat.ChatType;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;

/** A chat message: its text and its chat type. The per-version forms extend it. */
public class ChatMessage {

    private final Component chatContent;
    private final ChatType type;

    protected ChatMessage(Component chatContent, ChatType type) {
        this.chatContent = chatContent;
        this.type = type;
    }

    public Component getChatContent() {
        return chatContent;
    }

    public ChatType getType() {
        return type;
    }
}
