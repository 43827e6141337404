// Stand-in for the ProtocolSupport plugin's API (host): only what the plugin calls.
// ProtocolSupport's serializer for the 1.8 server: the server's serializer over a wrapping buffer.
package protocolsupport.protocol;

import protocolsupport.api.ProtocolVersion;
import protocolsupport.utils.netty.WrappingBuffer;

public class PacketDataSerializer extends net.minecraft.server.v1_8_R3.PacketDataSerializer {

    private final ProtocolVersion version;

    public PacketDataSerializer(WrappingBuffer buffer, ProtocolVersion version) {
        super(buffer);
        this.version = version;
    }
}
