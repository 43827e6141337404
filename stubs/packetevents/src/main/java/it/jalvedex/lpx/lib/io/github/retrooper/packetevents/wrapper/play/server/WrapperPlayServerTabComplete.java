// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.server;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketSendEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's completions for a chat or command input. Before 1.13 only the texts; from 1.13 on
 * also the transaction id, the replaced range and an optional tooltip per completion.
 */
public class WrapperPlayServerTabComplete extends PacketWrapper<WrapperPlayServerTabComplete> {

    private int transactionId;
    private int start;
    private int length;
    private List<CommandMatch> commandMatches;

    public WrapperPlayServerTabComplete(PacketSendEvent event) {
        super(event);
    }

    @Override
    public void read() {
        boolean modern = serverVersion.isNewerThanOrEquals(ServerVersion.V_1_13);
        if (modern) {
            transactionId = readVarInt();
            start = readVarInt();
            length = readVarInt();
        }
        int count = readVarInt();
        commandMatches = new ArrayList<>(Math.min(count, 256));
        for (int i = 0; i < count; i++) {
            String text = readString();
            Component tooltip = modern ? readOptional(PacketWrapper::readComponent) : null;
            commandMatches.add(new CommandMatch(text, tooltip));
        }
    }

    @Override
    public void write() {
        boolean modern = serverVersion.isNewerThanOrEquals(ServerVersion.V_1_13);
        if (modern) {
            writeVarInt(transactionId);
            writeVarInt(start);
            writeVarInt(length);
        }
        writeVarInt(commandMatches.size());
        for (CommandMatch match : commandMatches) {
            writeString(match.getText());
            if (modern) {
                writeOptional(match.tooltip, PacketWrapper::writeComponent);
            }
        }
    }

    /** The completions; the list may be changed. */
    public List<CommandMatch> getCommandMatches() {
        return commandMatches;
    }

    /** One completion and its tooltip. */
    public static class CommandMatch {

        private final String text;
        private final Component tooltip;

        public CommandMatch(String text, Component tooltip) {
            this.text = text;
            this.tooltip = tooltip;
        }

        public String getText() {
            return text;
        }
    }
}
