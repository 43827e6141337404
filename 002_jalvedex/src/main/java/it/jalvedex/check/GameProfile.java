/*
 * Mutable holder of a profile's UUID, name and texture property list, with a getter and setter for
 * each.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.TextureProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GameProfile {
    private UUID uuid;
    private String name;
    private List<TextureProperty> textureProperties;

    public GameProfile(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
        // Starts with an empty, mutable list, so profiles built this way never return a null
        // texture list.
        this.textureProperties = new ArrayList<>();
    }

    public GameProfile(UUID uuid, String name, List<TextureProperty> textureProperties) {
        this.uuid = uuid;
        this.name = name;
        // Stores the caller's list reference as given, so later changes to that list show up here.
        this.textureProperties = textureProperties;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<TextureProperty> getTextureProperties() {
        // Returns the stored list itself; changes made by the caller alter this profile.
        return textureProperties;
    }

    public void setTextureProperties(List<TextureProperty> textureProperties) {
        this.textureProperties = textureProperties;
    }
}
