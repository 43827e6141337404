package it.jalvedex.lpx.api.protocol.packets;

/**
 * A server packet wrapped in a form the checks of the NMS-based build can read.
 */
public abstract class WrappedPacket {
    /**
     * Obfuscator flow counters; the plugin's code reads and bumps them.
     */
    public static int packetSerial;
    public static int counter;
    public static int mode;

    private final Object packet;

    protected WrappedPacket(Object packet) {
        this.packet = packet;
    }

    /**
     * Gets the key the checks of this packet are registered under: the wrapper's class.
     * @return The key.
     */
    public Class<? extends WrappedPacket> getType() {
        return getClass();
    }
}
