// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.exception;

/** A packet from a client could not be read. */
public class PacketProcessException extends Exception {

    public PacketProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
