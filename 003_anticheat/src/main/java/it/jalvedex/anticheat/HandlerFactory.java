/*
 * Builds one handler from a packed key and the connection, then caches it for getHandler, while
 * createHandler builds a new handler from a key the caller passes.
 */
package it.jalvedex.anticheat;

public class HandlerFactory {

    private final GridLayout handler;
    private final Connection connection;
    public static boolean flag;

    public HandlerFactory(int keyHigh, int keyMiddle, Connection connection, short keyLow) {
        // Packs the three parts into one 64-bit key
        long key = (((long) keyHigh) << 32 | (((long) keyMiddle) << 48 >>> 32 | (((long) keyLow) << 48) >>> 48)
                ^ 0x2883DEC9DD52L);
        this.connection = connection;
        this.handler = new ProtocolEncoder(connection).buildHandler(new Object[] { key });
    }

    public GridLayout createHandler(Object[] args) {
        long key = ((Long) args[0]).longValue();
        return new ProtocolDecoder((key ^ 0x745A12102BF8L), connection).resolveHandler(new Object[] { key ^ 0x654F1247DC2FL });
    }

    public GridLayout getHandler(Object[] args) {
        return this.handler;
    }
}
