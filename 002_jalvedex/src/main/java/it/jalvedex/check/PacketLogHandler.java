/*
 * Decides whether a received packet gets logged and, if so, writes one line built from its player
 * name, packet type, elapsed time, size and the packet itself. The choice combines the sink's
 * packet-log filter, a process-wide enabled flag and a per-call long key passed in the argument
 * array. The text pieces between those values come from lazily linked call sites. On first use,
 * each site decrypts an entry of a DES-encrypted string table filled by the static initializer,
 * then returns that string for good. Shared static state is the flag, the table and its caches,
 * and the linkage cells.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.api.protocol.ReceivedPacket;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketLogHandler {
    /**
     * XORed with fixed constants to derive every per-purpose key here, both from the caller's key
     * and for the message text seeds.
     */
    private static final long key = 128919989300591L;
    private final ProtocolGuard sink;

    /**
     * Process-wide switch read by every handler instance, set to true by the static initializer
     * and rewritten by the constructor.
     */
    private static boolean enabled;

    /**
     * Encrypted table entries produced by the static initializer, indexed by the slot computed in
     * decrypt.
     */
    private static final String[] encStrings;
    /**
     * Decrypted strings by slot, filled on first request so each slot is decrypted once.
     */
    private static final String[] strCache;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and zero IV, so a thread reuses
     * its own cipher objects.
     */
    private static final Map cipherCache = new HashMap<>( 13 );

    // Decodes the string table used for the log message parts.
    static {
        try {
            setEnabled(true);
            long seed = key ^ 0x7dd82f3d8d22L;
            Cipher cipher = Cipher.getInstance( "DES/CBC/PKCS5Padding" );
            SecretKeyFactory factory = SecretKeyFactory.getInstance( "DES" );
            byte[] keyBytes = new byte[8];
            for(int i = 0; i < keyBytes.length; i++) {
                // Takes byte i of the seed counting from the most significant end, e.g. seed
                // 0x0102030405060708 gives key bytes 01, 02, ... 08.
                keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
            }
            // CBC with an all-zero IV, so every chunk is decrypted independently with the same
            // key.
            cipher.init( Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]) );
            String[] decoded = new String[ 4 ];
            int count = 0;
            for (String data : new String[] { "", "" }) {
                int length = data.length();
                // The first chunk is 16 chars long; each later chunk's length is the char code
                // stored just before it.
                int chunk = 16;
                int pos = 0;
                while (true) {
                    String part = data.substring(pos, pos + chunk);
                    // Chars are mapped one-to-one to bytes via ISO-8859-1 before decryption, and
                    // results are interned.
                    decoded[ count++ ] = decodeUtf8(cipher.doFinal(part.getBytes( "ISO-8859-1" ))).intern();
                    pos += chunk;
                    if (pos >= length) break;
                    // Reads the next chunk length and skips past that length char.
                    chunk = data.charAt(pos);
                    pos++;
                }
            }
            encStrings = decoded;
            // Starts empty; decrypt fills slots on demand.
            strCache = new String[ 4 ];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public PacketLogHandler(long randomkey, ProtocolGuard sink) {
        // Read before anything else so the same value can be written back below.
        boolean disabled = isDisabled();
        this.sink = sink;
        // With no current flow state the flag is left alone; otherwise setEnabled(!disabled)
        // stores the value just read, leaving it unchanged.
        if (FlowState.current() == null) return;
        setEnabled(!disabled);
    }

    /**
     * Expects args[0] to be a boxed Long key and args[1] the ReceivedPacket; other types fail with
     * ClassCastException on the casts.
     */
    public void logPacket(Object[] args) {
        long randomkey = (long) args[0];
        ReceivedPacket packet = (ReceivedPacket) args[1];
        // Every derived key below depends on the caller key combined with the static key, and the
        // sign and zero tests later use this combined value.
        randomkey ^= key;
        long heavyKey = randomkey ^ 0x3aecc42176aL;
        long elapsedKey = randomkey ^ 0x5673efaf43eaL;
        long expiryKey = randomkey ^ 0x3d46705de0f3L;
        long typeKey = randomkey ^ 0x27424248854bL;
        long playerKey = randomkey ^ 0x120da94e6939L;

        // The enabled flag can override the filter's enabled and player checks, but only when the
        // packet also passed the expiry test.
        int active = isEnabled() ? 1 : 0;

        PluginFilter plugLogFilter = sink.getConfig(new Object[0]).getPacketLogFilter(new Object[0]);

        // Asks the filter whether the packet's elapsed time counts as expired; that result gates
        // the overrides below.
        boolean _canLog = plugLogFilter.isExpired(new Object[] { packet.getElapsedTime(elapsedKey), expiryKey });
        if (!plugLogFilter.isEnabled(new Object[0]) && (active != 1 || !_canLog)) return;

        var packetPlayer = packet.getPlayerName();
        // The player check has the same override as the enabled check: skipped only when active
        // and _canLog are both true.
        if (!plugLogFilter.isInFirstList(new Object[] { playerKey, packetPlayer }) && (active != 1 || !_canLog)) return;

        var packetClass = packet.getPacketType().getName();
        // Packet type membership becomes passed (1 or 0); it no longer ends the call and is
        // weighed later.
        int passed = plugLogFilter.isInSecondList(new Object[] { packetClass, typeKey }) ? 1 : 0;
        // A negative combined key never logs: it only resets flow state and returns.
        if (randomkey < 0L) {
            if (active == 1) {
                // While active, a listed type is re-checked with canPacketLogHeavy, and an
                // unlisted one becomes 1.
                passed = passed != 0 ? (sink.canPacketLogHeavy(heavyKey) ? 1 : 0) : active;
            }
            FlowState.reset(new String[passed]);
            return;
        }

        boolean log = passed != 0;
        // Active with an unlisted type: logs only if _canLog holds and canPacketLogHeavy agrees,
        // e.g. active=1, passed=0, _canLog=true and canPacketLogHeavy true give log=true.
        if (active == 1 && !log) {
            if (!_canLog) return;
            log = sink.canPacketLogHeavy(heavyKey);
            // A zero combined key returns here without logging, resetting flow state first when
            // the heavy check refused.
            if (randomkey == 0L) {
                if (!log) FlowState.reset(new String[5]);
                return;
            }
        } else if (active == 0 && randomkey == 0L && log) {
            return;
        }

        if (log) {
            // The message is passed as a supplier, so it is only built when the logger asks for
            // it.
            sink.getPlugin().getLogger().info(() -> {
                long textKey = key ^ 0x1249be1aa2aeL;
                long formatKey = textKey ^ 0x3179f921c6eeL;
                return packetPlayer + afterPlayerText(31392, 0x3cd52ba280ac21c6L ^ textKey) + packetClass
                        + afterTypeText(12157, 0x3d161a4e1ed7f41aL ^ textKey) + packet.getFormattedElapsedTime(formatKey)
                        + afterElapsedText(29035, 0xc3b7c08913a2a0fL ^ textKey) + packet.getSize()
                        + afterSizeText(27699, 0x28a954106d31b756L ^ textKey) + packet;
            });
        }
        // Runs after any logging whenever the flag was off at entry.
        if (active == 0) {
            FlowState.reset(new String[5]);
        }
    }

    public static void setEnabled(boolean enabled) { PacketLogHandler.enabled = enabled; }
    public static boolean isEnabled() { return enabled; }
    public static boolean isDisabled() {
        var enabled = isEnabled();
        return !enabled;
    }

    private static String decrypt( int index, long seed ) {
        try {
            // Maps the call's index and the seed's low 15 bits to a table slot, e.g. index 1 and
            // low bits 0x54A4 give 1 ^ 0x54A4 ^ 0x54A5 = 0.
            int slot = index ^ (int) (seed & 0x7FFFL) ^ 0x54A5;

            // If there is no cached string...
            if ( strCache[ slot ] == null ) {
                Object[] objs;
                try {
                    // Per-thread cipher objects are created on this thread's first miss and reused
                    // after that.
                    Long longObj = Thread.currentThread().getId();
                    objs = (Object[]) cipherCache.get( longObj );
                    if ( objs == null ) {
                        objs = new Object[ 3 ];
                        objs[ 0 ] = Cipher.getInstance( "DES/CBC/PKCS5Padding" );
                        objs[ 1 ] = SecretKeyFactory.getInstance( "DES" );
                        objs[ 2 ] = new IvParameterSpec( new byte[8] );
                        cipherCache.put( longObj, objs );
                    }
                } catch (Exception e) {
                    throw new RuntimeException( "", e );
                }
                // Same big-endian byte extraction as the static initializer, here using the
                // caller's seed.
                byte[] keyBytes = new byte[8];
                for(int i = 0; i < keyBytes.length; i++) {
                    keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) objs[ 1 ]).generateSecret(keySpec);
                ((Cipher) objs[ 0 ]).init( Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) objs[ 2 ] );
                byte[] encBytes = encStrings[ slot ].getBytes( "ISO-8859-1" );
                // The result is cached, so later calls for this slot skip the cipher entirely.
                strCache[ slot ] = decodeUtf8(((Cipher) objs[ 0 ]).doFinal( encBytes ));
            }
            return strCache[ slot ];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static String decodeUtf8(byte[] in)
    {
        // Output never has more chars than input bytes, so the array sized to the input always
        // fits.
        char[] out = new char[in.length];
        int ilen = in.length;
        int outlen = 0;
        int n;
        int c;
        for (n = 0; n < ilen; n++)
        {
            c = 0xff & in[n];

            // Bytes below 0xC0, including stray continuation bytes, are copied as single chars.
            if (c < 0xc0) {
                out[outlen++] = (char) c;
            } else if (c < 0xe0) {
                // Two-byte form, e.g. 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                out[outlen++] = (char) (((char) (c & 0x1f) << 6) | (char) (in[++n] & 0x3f));
            } else if (n < ilen - 2) {
                // Three-byte form, applied only when two more bytes follow; a lead byte too close
                // to the end yields no char.
                out[outlen++] = (char) (((char) (c & 0x0f) << 12) | ((char) (in[++n] & 0x3f) << 6) | (char) (in[++n] & 0x3f));
            }
        }
        return new String(out, 0, outlen);
    }

    /**
     * Creates a mutable call site whose initial target forwards every call to the site bootstrap
     * method along with the lookup, the site and its name.
     */
    private static CallSite bootstrapSite( MethodHandles.Lookup caller, String name, MethodType type ) {
        MutableCallSite csite = new MutableCallSite(type);
        try {
            // The site's arguments are gathered into one Object[] and placed after the three fixed
            // leading arguments.
            MethodHandle binder = MethodHandles.insertArguments( siteBootstrapHandle().asCollector( Object[].class, type.parameterCount() ), 0, caller, csite, name );
            // Casts arguments and return value so the target matches the site's declared type
            // exactly.
            csite.setTarget( MethodHandles.explicitCastArguments( binder, type ));
        } catch ( Exception e ) {
            throw new RuntimeException( "" + "" + name + "" + type.toString(), e );
        }
        return csite;
    }

    /**
     * Runs on the first call through a string site: decrypts using that call's index and seed,
     * then rebinds the site.
     */
    private static Object bootstrapString( MethodHandles.Lookup caller, MutableCallSite csite, String name, Object[] params ) {
        String str = decrypt( ((Integer) params[ 0 ]).intValue()
                ,
                ((Long) params[ 1 ]).longValue() );
        // Later calls on this site return the cached string and drop both arguments, so any index
        // and seed they pass are ignored.
        MethodHandle handle = MethodHandles.constant( String.class, str );
        handle = MethodHandles.dropArguments( handle, 0, int.class, long.class );
        csite.setTarget( handle);
        return str;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds this site; a LinkageError during linking is cached too, so every later call
     * rethrows the same error.
     */
    private static String afterPlayerText(int index, long seed) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int,long)String, which site() checks
            // when linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the looked-up static bootstrap method, or the LinkageError from failing to
     * find it.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(PacketLogHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as afterPlayerText, using cell 2.
     */
    private static String afterTypeText(int index, long seed) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 3.
     */
    private static String afterElapsedText(int index, long seed) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 4.
     */
    private static String afterSizeText(int index, long seed) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 5 caches the static method with siteBootstrapType's signature, or the lookup failure.
     */
    private static MethodHandle siteBootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, MethodHandles.lookup().findStatic(PacketLogHandler.class, "", siteBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(5, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType siteBootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds either a resolved linkage value or the error from resolving it, in one of six shared
     * slots.
     */
    private static final class LinkageCell {
        /**
         * One slot for each of cells 0 to 5 used above.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5 + 1);

        final Object value;
        final LinkageError error;

        LinkageCell( Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first stored cell wins; a losing thread gets the
         * winner's cell back, not its own.
         */
        static LinkageCell keep( int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every access instead of retrying the lookup.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Args are lookup, name and type; the bootstrap result must be a CallSite whose target
         * type equals the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object res = bootstrap.invokeWithArguments(args);
                if (!(res instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) res).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return res;
            } catch (Error e) {
                // Errors propagate unchanged; other throwables are wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup, then passes its
         * result through an identity handle of the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError, e.g.
         * NoSuchMethodException becomes NoSuchMethodError and IllegalAccessException becomes
         * IllegalAccessError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            // A cause that is already a LinkageError is returned as is.
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used when invoking a linked site fails.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            @SuppressWarnings("unchecked") T typed = (T) throwable;
            throw typed;
        }
    }
}
