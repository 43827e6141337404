// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.crypto;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;

/**
 * The chat signing key a 1.19 client sends at login: expiry, RSA public key and Mojang's signature.
 */
public class SignatureData {

    private final Instant timestamp;
    private final PublicKey publicKey;
    private final byte[] signature;

    public SignatureData(Instant timestamp, PublicKey publicKey, byte[] signature) {
        this.timestamp = timestamp;
        this.publicKey = publicKey;
        this.signature = signature;
    }

    public static SignatureData read(PacketWrapper<?> wrapper) {
        Instant timestamp = Instant.ofEpochMilli(wrapper.readLong());
        byte[] encodedKey = wrapper.readByteArray(512);
        PublicKey publicKey;
        try {
            publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Malformed public key", e);
        }
        return new SignatureData(timestamp, publicKey, wrapper.readByteArray(4096));
    }

    public static void write(PacketWrapper<?> wrapper, SignatureData data) {
        wrapper.writeLong(data.timestamp.toEpochMilli());
        wrapper.writeByteArray(data.publicKey.getEncoded());
        wrapper.writeByteArray(data.signature);
    }
}
