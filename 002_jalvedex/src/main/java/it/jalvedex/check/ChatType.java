// The packet library's chat type (ChatType), as ChatMessage holds it: ChatMessage only keeps it.
package it.jalvedex.check;

public class ChatType {
}
