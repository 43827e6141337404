// Stand-in for the ProtocolSupport plugin's API (host): only what the plugin calls.
package protocolsupport.api;

import java.net.SocketAddress;
import org.bukkit.entity.Player;

public class ProtocolSupportAPI {

    public static ProtocolVersion getProtocolVersion(SocketAddress address) {
        return ProtocolVersion.UNKNOWN;
    }

    public static ProtocolVersion getProtocolVersion(Player player) {
        return ProtocolVersion.UNKNOWN;
    }
}
