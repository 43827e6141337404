/*
 * Holds a chat Component together with its ChatType, both replaceable through setters, plus one
 * class-wide int flag that is read and written through static accessors and tested by checkFlag.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.chat.ChatType;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;

public class ChatMessage {

    private Component chatContent;
    private ChatType type;
    private static int flag;

    static
    {
        // Runs once, when the class is initialised: a nonzero flag at that moment is replaced by
        // 98.
        if (getFlag() != 0) {
            setFlag(98);
        }
    }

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

    public void setChatContent(Component chatContent) {
        this.chatContent = chatContent;
    }

    public void setType(ChatType type) {
        this.type = type;
    }


    public static void setFlag(int flag)
    {
        ChatMessage.flag = flag;
    }

    public static int getFlag()
    {
        return flag;
    }


    public static int checkFlag() {

        try {
            int i = getFlag();

            // A zero flag yields 125; any other value, for example 98, yields 0.
            if (i == 0) {
                return 125;
            }

            return 0;

        } catch (CheckException2 e) { throw passThrough(e);}
    }

    /**
     * Returns its argument unchanged, so a caller can write it after a throw keyword.
     */
    private static CheckException2 passThrough(final CheckException2 tint) {
        return tint;
    }
}
