/*
 * Reads and writes a legacy chat message as a text component followed by one byte holding the chat
 * type id. The id is mapped to and from a ChatType using the client version derived from the
 * wrapper's server version.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.chat.ChatType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.chat.ChatTypes;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.chat.message.ChatMessage;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.chat.message.ChatMessageLegacy;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.chat.message.reader.ChatMessageProcessor;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;

import org.jetbrains.annotations.NotNull;

public class ChatMessageCodec2 implements ChatMessageProcessor {

    @Override
    public ChatMessage readChatMessage(@NotNull PacketWrapper<?> errorReporter) {
        Component component = errorReporter.readComponent();

        // The type byte comes right after the component, so writeChatMessage must keep the same
        // order.
        int typeId = errorReporter.readByte();
        // Ids are version-specific, so the same byte can resolve to different types on different
        // client versions.
        ChatType type = ChatTypes.getById(errorReporter.getServerVersion().toClientVersion(), typeId);

        return new ChatMessageLegacy(component, type);
    }

    @Override
    public void writeChatMessage(@NotNull PacketWrapper<?> errorReporter, @NotNull ChatMessage message) {
        errorReporter.writeComponent(message.getChatContent());
        errorReporter.writeByte(message.getType().getId(errorReporter.getServerVersion().toClientVersion()));
    }
}
