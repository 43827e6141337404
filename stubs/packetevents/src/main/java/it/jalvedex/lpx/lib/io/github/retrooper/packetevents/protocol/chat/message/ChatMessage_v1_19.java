// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.chat.message;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.chat.ChatType;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;

import java.time.Instant;
import java.util.UUID;

/** A signed chat message of 1.19: text, sender, time, salt and signature. */
public class ChatMessage_v1_19 extends ChatMessage {

    private final Component unsignedChatContent;
    private final UUID senderUUID;
    private final Component senderDisplayName;
    private final Component teamName;
    private final Instant timestamp;
    private final long salt;
    private final byte[] signature;

    public ChatMessage_v1_19(Component chatContent, Component unsignedChatContent, ChatType type, UUID senderUUID,
                             Component senderDisplayName, Component teamName, Instant timestamp, long salt,
                             byte[] signature) {
        super(chatContent, type);
        this.unsignedChatContent = unsignedChatContent;
        this.senderUUID = senderUUID;
        this.senderDisplayName = senderDisplayName;
        this.teamName = teamName;
        this.timestamp = timestamp;
        this.salt = salt;
        this.signature = signature;
    }

    /** The unsigned text, or null when none is sent. */
    public Component getUnsignedChatContent() {
        return unsignedChatContent;
    }

    public UUID getSenderUUID() {
        return senderUUID;
    }

    public Component getSenderDisplayName() {
        return senderDisplayName;
    }

    /** The sender's team name, or null when none is sent. */
    public Component getTeamName() {
        return teamName;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public long getSalt() {
        return salt;
    }

    public byte[] getSignature() {
        return signature;
    }
}
