// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.injector;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import it.jalvedex.check.PacketDecoder2;
import it.jalvedex.lpx.lib.com.github.retrooper.packetevents.util.SpigotReflectionUtil;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.UserDisconnectEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.protocol.ProtocolManager;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.UserProfile;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.PacketEventsImplHelper;
import org.bukkit.entity.Player;

import java.util.UUID;

/**
 * Puts the library's handlers into every connection: a handler in each of the server's listening channels
 * sees every channel the server accepts, gives it a user, the first commit's decoder (PacketDecoder2) for
 * what the client sends and an encoder for what the server writes. When the channel closes, the user goes
 * and the listeners are told with a UserDisconnectEvent.
 */
public class SpigotChannelInjector {

    private static final String DECODER = "pe-decoder";
    private static final String ENCODER = "pe-encoder";
    private static final String ACCEPTOR = "pe-acceptor";

    /** Puts the acceptor into each of the server's listening channels. */
    public void inject() {
        for (Channel channel : SpigotReflectionUtil.getServerChannels()) {
            if (channel.pipeline().get(ACCEPTOR) == null) {
                channel.pipeline().addFirst(ACCEPTOR, new Acceptor(this));
            }
        }
    }

    /** Gives an accepted channel its user and the library's handlers. */
    private void injectChannel(Channel channel) {
        User user = new User(channel, new UserProfile(null, null), null);
        ProtocolManager.USERS.put(channel, user);
        channel.pipeline().addFirst(ENCODER, new Encoder(user));
        channel.pipeline().addFirst(DECODER, new PacketDecoder2(user));
        channel.closeFuture().addListener(future -> {
            ProtocolManager.USERS.remove(channel, user);
            UUID uuid = user.getUUID();
            if (uuid != null) {
                ProtocolManager.CHANNELS.remove(uuid, channel);
            }
            PacketEvents.getAPI().getEventManager().callEvent(new UserDisconnectEvent(user));
        });
    }

    /**
     * Records that the player (org.bukkit.entity.Player) plays on the user's connection: the channel is
     * recorded for the player's UUID and the library's handlers of the channel know the player.
     */
    public void updatePlayer(User user, Object player) {
        Object channel = user.getChannel();
        if (!(channel instanceof Channel)) {
            return;
        }
        ProtocolManager.CHANNELS.put(((Player) player).getUniqueId(), channel);
        ChannelHandler decoder = ((Channel) channel).pipeline().get(DECODER);
        if (decoder instanceof PacketDecoder2) {
            ((PacketDecoder2) decoder).player = (Player) player;
        }
        ChannelHandler encoder = ((Channel) channel).pipeline().get(ENCODER);
        if (encoder instanceof Encoder) {
            ((Encoder) encoder).player = player;
        }
    }

    /** Sits first in a listening channel, whose pipeline reads each accepted channel. */
    @ChannelHandler.Sharable
    static final class Acceptor extends ChannelInboundHandlerAdapter {
        private final SpigotChannelInjector injector;

        Acceptor(SpigotChannelInjector injector) {
            this.injector = injector;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (msg instanceof Channel) {
                injector.injectChannel((Channel) msg);
            }
            super.channelRead(ctx, msg);
        }
    }

    /** Hands each packet the server writes to the listeners as a send event; a cancelled one is dropped. */
    static final class Encoder extends ChannelOutboundHandlerAdapter {
        private final User user;
        volatile Object player;

        Encoder(User user) {
            this.user = user;
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            if (msg instanceof ByteBuf && ((ByteBuf) msg).isReadable()) {
                PacketEventsImplHelper.handleClientBoundPacket(ctx.channel(), user, player, msg, promise);
                if (!((ByteBuf) msg).isReadable()) {
                    ((ByteBuf) msg).release();
                    promise.setSuccess();
                    return;
                }
            }
            super.write(ctx, msg, promise);
        }
    }
}
