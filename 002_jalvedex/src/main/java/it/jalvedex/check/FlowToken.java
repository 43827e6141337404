package it.jalvedex.check;

/**
 * Obfuscator flow-state holder: a token that nothing changes. Its one reader, ParticlePacket, reads a
 * packet in the protocol's form only when the token is set, so it is set; the obfuscator also uses the
 * class as the element type of a flow array.
 */
final class FlowToken {
    private static String token = "";

    private FlowToken() {
    }

    static String current() {
        return token;
    }
}
