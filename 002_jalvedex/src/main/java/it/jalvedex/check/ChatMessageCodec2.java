package it.jalvedex.check;

import org.jetbrains.annotations.NotNull;

public class ChatMessageCodec2 implements ChatCodec {

    @Override
    public ChatMessage readChatMessage(@NotNull ErrorReporter<?> errorReporter) {
        Component component = errorReporter.readComponent();

        int typeId = errorReporter.readByte();
        ChatType type = ChatTypes.getById(errorReporter.getServerVersion().toClientVersion(), typeId);

        return new SimpleChatMessage(component, type);
    }

    @Override
    public void writeChatMessage(@NotNull ErrorReporter<?> errorReporter, @NotNull ChatMessage message) {
        errorReporter.writeComponent(message.getChatContent());
        errorReporter.writeByte(message.getType().getId(errorReporter.getServerVersion().toClientVersion()));
    }
}
