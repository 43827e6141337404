// Stand-in for the ProtocolSupport plugin's API (host): only what the plugin calls.
package protocolsupport.utils.netty;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.DelegatingByteBuf;

// A ByteBuf over another buffer.
public class WrappingBuffer extends DelegatingByteBuf {

    public WrappingBuffer(ByteBuf buf) {
        super(buf);
    }
}
