// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The game profile of a connection: its id, name and texture properties. */
public class UserProfile {

    private UUID uuid;
    private String name;
    private final List<TextureProperty> textureProperties = new ArrayList<>();

    public UserProfile(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    /** Set when the server's login success names the player. */
    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The texture properties; the list is mutable. */
    public List<TextureProperty> getTextureProperties() {
        return textureProperties;
    }
}
