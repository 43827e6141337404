// Stand-in for the Minecraft server's internals (host, 1.17 to 1.19 R3, one class for all): only what the plugin calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.Packet;

public class PacketPlayOutKickDisconnect implements Packet<Object> {

    private final IChatBaseComponent reason;

    public PacketPlayOutKickDisconnect(IChatBaseComponent reason) {
        this.reason = reason;
    }
}
