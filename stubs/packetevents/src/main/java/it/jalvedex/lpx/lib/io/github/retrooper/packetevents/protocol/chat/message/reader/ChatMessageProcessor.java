// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.chat.message.reader;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.chat.message.ChatMessage;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Reads and writes the chat message of a chat packet in one version's form. */
public interface ChatMessageProcessor {

    ChatMessage readChatMessage(PacketWrapper<?> wrapper);

    void writeChatMessage(PacketWrapper<?> wrapper, ChatMessage message);
}
