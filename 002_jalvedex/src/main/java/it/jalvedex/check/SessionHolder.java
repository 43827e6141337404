/*
 * Holds a ProtocolGuard and a Connection built once in the constructor, and builds further
 * Connections on request. The constructor derives a token from the seed by XOR with fixed
 * constants and builds the delegate through AdminMenu. openSession reads its raw value from
 * params[0] and derives both a seed and a token for a FlagInfoMenu.
 */
package it.jalvedex.check;

public class SessionHolder {

    private final ProtocolGuard context;
    private final Connection delegate;

    private static ErrorReporter[] args;
    private static final long key = 49782725387664L;
    static{
        if (getArgs() == null){
            setArgs(new ErrorReporter[2]);
        }
    }

    public SessionHolder(ProtocolGuard context, long seed) {
        seed = SessionHolder.key ^ seed;
        long token = seed ^ 0x194f581f371aL;
        this.context = context;
        this.delegate = new AdminMenu(context).buildInfoEntry(new Object[]{token});

    }

    public Connection openSession(Object[] params) {
        // params[0] must be a Long, or the cast throws ClassCastException.
        long raw = (Long) params[0];
        raw = SessionHolder.key ^ raw;
        long token = raw ^ 0x5d2e652461eeL;
        long seed = raw ^ 0x5380e79ffaf7L;
        return new FlagInfoMenu(context, seed).createMenu(new Object[]{token});
    }

    public Connection getDelegate(Object[] params) {
        // params is not read; every call returns the same delegate.
        return delegate;
    }

    public static void setArgs(ErrorReporter[] args) {
        SessionHolder.args = args;
    }

    public static ErrorReporter[] getArgs() {
        return args;
    }
}
