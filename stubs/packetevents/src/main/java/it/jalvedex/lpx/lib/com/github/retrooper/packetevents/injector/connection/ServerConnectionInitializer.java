// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.com.github.retrooper.packetevents.injector.connection;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;

/** Keeps the library's decoder in its place in a connection's pipeline. */
public final class ServerConnectionInitializer {

    private ServerConnectionInitializer() {
    }

    /**
     * Moves the decoder behind the server's decompressor (the handler named "decompress"), so that it reads
     * uncompressed packets. A handler that is not sharable can't be added twice, so a copy made with the
     * decoder's copy constructor takes its place under the same name. Does nothing when the decoder is not in
     * the pipeline or the server has no decompressor.
     */
    public static void relocateHandlers(Channel channel, ChannelHandler decoder, User user) {
        ChannelPipeline pipeline = channel.pipeline();
        ChannelHandlerContext context = pipeline.context(decoder);
        if (context == null || pipeline.get("decompress") == null) {
            return;
        }
        ChannelHandler copy;
        try {
            copy = decoder.getClass().getConstructor(decoder.getClass()).newInstance(decoder);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The decoder can't be copied", e);
        }
        String name = context.name();
        pipeline.remove(decoder);
        pipeline.addAfter("decompress", name, copy);
    }
}
