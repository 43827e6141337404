package it.jalvedex.lpx.api.server;

/**
 * Creates the NMS adapter of one server version.
 */
public interface NMSSupplier {
    Object get();
}
