/*
 * Reads and writes a signed chat message as a fixed sequence of fields, so a PacketWrapper can
 * hand chat payloads to this ChatMessageProcessor. readChatMessage reads content, optional
 * unsigned content, type id, sender UUID, display name, optional team name, timestamp, salt and
 * signature, in that order. writeChatMessage writes the same fields in the same order, so the two
 * methods must be changed together.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.chat.ChatType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.chat.ChatTypes;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.chat.message.ChatMessage;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.chat.message.ChatMessage_v1_19;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.chat.message.reader.ChatMessageProcessor;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;

import java.time.Instant;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChatMessageCodec implements ChatMessageProcessor {
    @Override
    public ChatMessage readChatMessage(@NotNull PacketWrapper<?> buffer) {
        Component chatContent = buffer.readComponent();
        Component unsignedChatContent = buffer.readOptional(PacketWrapper::readComponent);
        int typeId = buffer.readVarInt();
        // The type id is resolved against the client version derived from the buffer's server
        // version. Writing calls getId with that same version, so both directions agree on
        // numbering.
        ChatType type = ChatTypes.getById(buffer.getServerVersion().toClientVersion(), typeId);

        UUID senderUuid = buffer.readUUID();
        Component senderDisplayName = buffer.readComponent();
        // Nullable because the team name is optional in the payload and is read through
        // readOptional.
        @Nullable Component teamName = buffer.readOptional(PacketWrapper::readComponent);
        Instant timestamp = buffer.readTimestamp();
        long salt = buffer.readLong();
        byte[] signature = buffer.readByteArray();

        return new ChatMessage_v1_19(chatContent, unsignedChatContent, type, senderUuid, senderDisplayName, teamName, timestamp, salt, signature);
    }

    @Override
    public void writeChatMessage(@NotNull PacketWrapper<?> buffer, @NotNull ChatMessage message) {
        // The cast means any ChatMessage that is not a ChatMessage_v1_19 fails with
        // ClassCastException before any field is written.
        final ChatMessage_v1_19 signed = (ChatMessage_v1_19) message;

        buffer.writeComponent(signed.getChatContent());
        buffer.writeOptional(signed.getUnsignedChatContent(), PacketWrapper::writeComponent);
        buffer.writeVarInt(signed.getType().getId(buffer.getServerVersion().toClientVersion()));
        buffer.writeUUID(signed.getSenderUUID());
        buffer.writeComponent(signed.getSenderDisplayName());
        buffer.writeOptional(signed.getTeamName(), PacketWrapper::writeComponent);
        buffer.writeTimestamp(signed.getTimestamp());
        buffer.writeLong(signed.getSalt());
        buffer.writeByteArray(signed.getSignature());
    }
}
