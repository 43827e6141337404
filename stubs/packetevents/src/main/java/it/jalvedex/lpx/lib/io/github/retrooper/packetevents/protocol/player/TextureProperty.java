// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player;

/** One signed property of a game profile (for example the skin textures). */
public class TextureProperty {

    private final String name;
    private final String value;
    private final String signature;

    public TextureProperty(String name, String value, String signature) {
        this.name = name;
        this.value = value;
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /** The signature, or null when the property is unsigned. */
    public String getSignature() {
        return signature;
    }
}
