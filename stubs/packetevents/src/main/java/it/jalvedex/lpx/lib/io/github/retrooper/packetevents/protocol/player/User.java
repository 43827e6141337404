// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player;

import java.util.UUID;

/** One client connection: its netty channel, game profile and client version. */
public class User {

    private final Object channel;
    private final UserProfile profile;
    private final ClientVersion clientVersion;

    /**
     * @param channel       the connection's netty channel (io.netty.channel.Channel), may be null
     * @param profile       the game profile
     * @param clientVersion the client's version
     */
    public User(Object channel, UserProfile profile, ClientVersion clientVersion) {
        this.channel = channel;
        this.profile = profile;
        this.clientVersion = clientVersion;
    }

    public UserProfile getProfile() {
        return profile;
    }

    public UUID getUUID() {
        return profile == null ? null : profile.getUUID();
    }

    public String getName() {
        return profile == null ? null : profile.getName();
    }

    /** The netty channel, as Object (callers cast to io.netty.channel.Channel). */
    public Object getChannel() {
        return channel;
    }

    public ClientVersion getClientVersion() {
        return clientVersion;
    }
}
