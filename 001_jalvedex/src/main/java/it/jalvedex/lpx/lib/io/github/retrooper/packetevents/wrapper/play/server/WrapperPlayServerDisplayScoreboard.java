/*
 * Wraps the server packet that shows a scoreboard objective, holding a display position and a
 * score name that read() fills from the buffer and write() sends back out. Both methods pick their
 * encoding from the server version and from whether WrapperPlayServerTeams.getFlags() returns
 * non-null. On the older string path, the length limit comes from readLimit or writeLimit. Each of
 * those links a call site once, resolves an int through decryptConstant, and then pins the site to
 * that constant. The static block must fill CONSTANTS before any of this runs, and CACHE, CIPHERS
 * and Linkage.barriers are static state shared by all instances.
 */
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.server;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketSendEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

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
import javax.crypto.SecretKeyFactory;

public class WrapperPlayServerDisplayScoreboard extends PacketWrapper<WrapperPlayServerDisplayScoreboard> {
    /**
     * Read as a VarInt or as a single byte, depending on the version check; no range is enforced
     * here.
     */
    private int position;
    private String scoreName;
    /**
     * XORed with a constant in each method to form per-call keys, and once in the static block to
     * form the DES key bytes.
     */
    private static final long SEED = 112793649355515L;
    /**
     * Filled once in the static block and indexed by the slot that decryptConstant derives.
     */
    private static final long[] CONSTANTS;

    // Derives a DES key from the seed and fills the constant table
    static {
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            {
                SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
                byte[] t = new byte[8];
                t[0] = (byte) ((SEED ^ 0x709927FA283AL) >>> 56);
                // Big-endian split: shifting left by i*8 and then unsigned right by 56 leaves byte
                // i, with byte 0 the most significant.
                for (int i = 1; i < 8; i++) t[i] = (byte) (((SEED ^ 0x709927FA283AL) << i * 8) >>> 56);
                // Uses a zero IV, and with CBC and NoPadding every input must be a multiple of 8
                // bytes.
                cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new javax.crypto.spec.DESKeySpec(t)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            }
            // d is the next CONSTANTS slot, and z is the byte offset into the table string, which
            // advances 8 bytes per entry.
            int d = 0;
            CONSTANTS = new long[2];
            int z = 0;
            int len = "".length();
            // Runs at least once, even for an empty table string
            do {
                byte[] in = "".substring(z, z + 8).getBytes("ISO-8859-1");
                // Packs 8 bytes into a long in big-endian order.
                long encoded = (in[0] & 0xFFL) << 56 | (in[1] & 0xFFL) << 48 | (in[2] & 0xFFL) << 40 | (in[3] & 0xFFL) << 32 | (in[4] & 0xFFL) << 24 | (in[5] & 0xFFL) << 16 | (in[6] & 0xFFL) << 8 | (in[7] & 0xFFL);
                in = cipher.doFinal(new byte[]{});
                // Packs the cipher output the same big-endian way into the current slot.
                CONSTANTS[d] = (in[0] & 0xFFL) << 56 | (in[1] & 0xFFL) << 48 | (in[2] & 0xFFL) << 40 | (in[3] & 0xFFL) << 32 | (in[4] & 0xFFL) << 24 | (in[5] & 0xFFL) << 16 | (in[6] & 0xFFL) << 8 | (in[7] & 0xFFL);
                z += 8;
                d++;
            } while (z < len);
        } catch (Throwable thrown) {
            // Lets any throwable leave the initializer unwrapped, where it surfaces as a failure
            // to initialize the class.
            throw rethrow(thrown);
        }
    }

    /**
     * Holds each decrypted int by slot, and null marks a slot that has not been computed yet.
     */
    private static final Integer[] CACHE = new Integer[2];
    /**
     * Maps a thread id to that thread's cipher, key factory and IV, so each thread builds them
     * only once.
     */
    private static final Map CIPHERS = new HashMap(13);
    /**
     * Wraps an intercepted send event, and in this code position and scoreName are assigned only
     * by read().
     */
    public WrapperPlayServerDisplayScoreboard(PacketSendEvent event) {
        super(event);
    }

    /**
     * Builds a new outgoing packet whose fields are serialized by write().
     */
    public WrapperPlayServerDisplayScoreboard(int position, String scoreName) {
        super(PacketType.Play.Server.DISPLAY_SCOREBOARD);
        this.position = position;
        this.scoreName = scoreName;
    }

    @Override
    public void read() {
        // This per-method seed becomes part of readLimit's key, so the resolved limit depends on
        // both this seed and the literal.
        long seed = SEED ^ 0x3ec0e710317L;
        String[] flags = WrapperPlayServerTeams.getFlags();
        // From 1.20.2 on, the position is a VarInt, and otherwise it is a single byte.
        if (flags != null && serverVersion.isNewerThanOrEquals(ServerVersion.V_1_20_2)) {
            this.position = readVarInt();
        } else {
            this.position = readByte();
        }
        // From 1.18 on, the default string read is used, and otherwise the read takes an explicit
        // maximum length.
        if (flags != null && serverVersion.isNewerThanOrEquals(ServerVersion.V_1_18)) {
            this.scoreName = readString();
        } else {
            // The first argument to readLimit is the index handed to decryptConstant, and the
            // returned int is the maximum string length.
            this.scoreName = readString(readLimit(8576, 0x554f410b8907ea13L ^ seed));
        }
    }

    @Override
    public void write() {
        long seed = SEED ^ 0x41a9fd7eab73L;
        String[] flags = WrapperPlayServerTeams.getFlags();
        // Mirrors read() so that the sender and the receiver agree on the position width.
        if (flags != null && serverVersion.isNewerThanOrEquals(ServerVersion.V_1_20_2)) {
            writeVarInt(position);
        } else {
            writeByte(position);
        }
        // Uses the same 1.18 split as read(), and the older path needs an explicit length limit.
        if (flags != null && serverVersion.isNewerThanOrEquals(ServerVersion.V_1_18)) {
            writeString(scoreName);
        } else {
            // Goes through a separate call site from readLimit, so this limit is resolved and
            // pinned on its own.
            writeString(scoreName, writeLimit(12632, 0x1136bf85aac852aeL ^ seed));
        }
    }

    @Override
    public void copy(WrapperPlayServerDisplayScoreboard wrapper) {
        // Shallow copy, where the String reference is shared, which is harmless because strings
        // are immutable.
        position = wrapper.position;
        scoreName = wrapper.scoreName;
    }

    /**
     * The position that the score should be displayed in.
     */
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * The name of the score to be displayed.
     */
    public String getScoreName() {
        return scoreName;
    }

    public void setScoreName(String scoreName) {
        this.scoreName = scoreName;
    }

    /**
     * Returns its argument unchanged.
     */
    private static RuntimeException unwrap(RuntimeException rethrowable) {
        return rethrowable;
    }

    /**
     * The slot is (index ^ low 15 bits of seed) ^ 0x527E, and it must land in 0..1 for the
     * two-element arrays. For example, index 5 with low seed bits 0x527B gives 0x527E, which
     * becomes 0.
     */
    private static int decryptConstant(int index, long seed) {
        int key = (index ^ (int) (seed & 0x7FFFL)) ^ 0x527E;
        if (CACHE[key] == null) {
            byte[] keyData = {};
            long constant = CONSTANTS[key];
            byte[] data = {};
            // Keys the cipher trio by thread so that threads do not share one Cipher instance.
            Long key2 = Thread.currentThread().getId();
            Object[] cipher = (Object[]) CIPHERS.get(key2);
            try {
                if (cipher == null) {
                    CIPHERS.put(key2, cipher = new Object[]{Cipher.getInstance("DES/CBC/NoPadding"), SecretKeyFactory.getInstance("DES"), new javax.crypto.spec.IvParameterSpec(new byte[8])});
                }
                ((Cipher) cipher[0]).init(Cipher.DECRYPT_MODE, ((SecretKeyFactory) cipher[1]).generateSecret(new javax.crypto.spec.DESKeySpec(keyData)), (javax.crypto.spec.IvParameterSpec) cipher[2]);
                data = ((Cipher) cipher[0]).doFinal(data);
            } catch (Exception exc) {
                throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/play/server/WrapperPlayServerDisplayScoreboard", exc);
            }
            // Only bytes 4 to 7 of the decrypted block form the int, in big-endian order.
            int value = (data[4] & 0xFF) << 24 | (data[5] & 0xFF) << 16 | (data[6] & 0xFF) << 8 | data[7] & 0xFF;
            CACHE[key] = value;
        }
        return CACHE[key];
    }

    /**
     * Runs on the first call through a site: it computes the value and then retargets the site so
     * later calls skip decryption entirely.
     */
    private static int resolveConstant(MethodHandles.Lookup caller, MutableCallSite cs, String name, Object[] arguments) {
        int value = decryptConstant((Integer) arguments[0], (Long) arguments[1]);
        MethodType type = MethodType.methodType(int.class, int.class, long.class);
        // Builds an (int,long)int handle that ignores both arguments and always returns the
        // resolved value.
        MethodHandle target = MethodHandles.dropArguments(MethodHandles.constant(int.class, value), 0, type.parameterType(0), type.parameterType(1));
        cs.setTarget(target);
        return value;
    }

    /**
     * Builds the site's first target, which collects the (int,long) arguments into an Object[] and
     * forwards them with caller, cs and name to resolveConstant's handle.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite cs = new MutableCallSite(type);
        try {
            MethodHandle m;
            m = constantBootstrapHandle().asCollector(Object[].class, type.parameterCount());
            m = MethodHandles.insertArguments(m, 0, caller, cs, name);
            // Casts the collector's boxed signature back to the exact call-site type so that
            // invokeExact matches.
            m = MethodHandles.explicitCastArguments(m, type);
            cs.setTarget(m);
            return cs;
        } catch (Exception exc) {
            throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/play/server/WrapperPlayServerDisplayScoreboard"
                    + " : " + name + " : " + type.toString(), exc);
        }
    }

    /**
     * The cast is erased at runtime, so any throwable is thrown as-is without being wrapped or
     * declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable rethrowable) throws T {
        throw (T) rethrowable;
    }

    private static int readLimit(int len, long key) {
        // Slot 0 holds the read site, which the first caller links, and a LinkageError stored here
        // is rethrown on every later call.
        Linkage linked = Linkage.barriers.get(0);
        if (linked == null) {
            try {
                linked = Linkage.barrier(Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(int.class, int.class, long.class)), 0, null);
            } catch (LinkageError error) {
                linked = Linkage.barrier(null, 0, error);
            }
        }
        try {
            // invokeExact needs exactly (int,long)int, a type that Linkage.site checked when
            // linking.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(len, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle that readLimit and writeLimit share.
        Linkage linked = Linkage.barriers.get(1);
        if (linked == null) {
            try {
                linked = Linkage.barrier(MethodHandles.lookup().findStatic(WrapperPlayServerDisplayScoreboard.class, "", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class)), 1, null);
            } catch (ReflectiveOperationException re) {
                LinkageError err = Linkage.failure(re);
                linked = Linkage.barrier(null, 1, err);
            } catch (LinkageError error) {
                linked = Linkage.barrier(null, 1, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static int writeLimit(int len, long key) {
        // Slot 2 is kept apart from slot 0 so that the write site keeps its own constant.
        Linkage linked = Linkage.barriers.get(2);
        if (linked == null) {
            try {
                linked = Linkage.barrier(Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(int.class, int.class, long.class)), 2, null);
            } catch (LinkageError error) {
                linked = Linkage.barrier(null, 2, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(len, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 3 holds the handle that bootstrap passes its collected arguments to.
     */
    private static MethodHandle constantBootstrapHandle() {
        Linkage linked = Linkage.barriers.get(3);
        if (linked == null) {
            try {
                linked = Linkage.barrier(MethodHandles.lookup().findStatic(WrapperPlayServerDisplayScoreboard.class, "", MethodType.methodType(int.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class)), 3, null);
            } catch (ReflectiveOperationException re) {
                LinkageError err = Linkage.failure(re);
                linked = Linkage.barrier(null, 3, err);
            } catch (LinkageError error) {
                linked = Linkage.barrier(null, 3, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Write-once holder for a linked object or for the error that prevented linking.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> barriers = new AtomicReferenceArray(4);
        final Object site;
        final LinkageError error;

        Linkage(Object site, LinkageError error) {
            this.site = site;
            this.error = error;
        }

        static Linkage barrier(Object site, int index, LinkageError error) {
            // compareAndSet lets the first result win, so a thread that loses a race discards its
            // own and returns the stored one.
            barriers.compareAndSet(index, null, new Linkage(site, error));
            return barriers.get(index);
        }

        Object get() {
            if (error != null) {
                // A failed link rethrows the same error instance on every later access.
                throw error;
            }
            return site;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and rejects any result that is not a
         * CallSite of that type.
         */
        static Object site(MethodHandle destination, Object... bootstrapArgs) {
            try {
                Object site = destination.invokeWithArguments(bootstrapArgs);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // bootstrapArgs[2] is the MethodType requested by the caller.
                if (!((CallSite) site).getTarget().type().equals(bootstrapArgs[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                // Errors propagate unchanged, while any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle destination, Object... bootstrapArgs) {
            try {
                // Accepts only a destination with at least two parameters whose first parameter is
                // a Lookup.
                if (destination.type().parameterCount() >= 2 && destination.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // The identity handle for the class in bootstrapArgs[2] casts the result to
                    // that type.
                    return MethodHandles.identity((Class) bootstrapArgs[2]).invoke(destination.invokeWithArguments(bootstrapArgs));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError, returning the cause
         * directly when it already is one.
         */
        static LinkageError failure(ReflectiveOperationException exc) {
            if (exc.getCause() instanceof LinkageError) {
                return (LinkageError) exc.getCause();
            }
            // IncompatibleClassChangeError is the default, and the checks below replace it for
            // access, method and field failures.
            LinkageError error = new IncompatibleClassChangeError(exc.getMessage());
            if (exc instanceof IllegalAccessException) {
                error = new IllegalAccessError(exc.getMessage());
            }
            if (exc instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exc.getMessage());
            }
            if (exc instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exc.getMessage());
            }
            // Records the underlying cause when there is one, and otherwise the exception itself.
            error.initCause(exc.getCause() == null ? exc : exc.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as the outer class, usable as throw Linkage.pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
