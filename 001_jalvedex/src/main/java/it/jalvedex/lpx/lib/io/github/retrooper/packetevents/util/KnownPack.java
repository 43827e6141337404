/*
 * Holds a namespace, id and version with value equality, and derives at run time the integer
 * constants that hashCode and toString use. The static block decrypts 8-byte chunks with DES in
 * CBC mode, under a key built from seed, into the keys table. Each linkInt method lazily builds a
 * call site and stores it in a CallSiteLinker slot. That site's first invocation reaches decodeInt
 * through a handle shaped like bootstrapInt, which then rebinds the site to the decoded constant.
 * decodeInt decrypts with a per-thread cipher and memoizes each int in cache.
 */
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util;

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

public class KnownPack {
    private final String namespace;
    private final String id;
    private final String version;
    /**
     * XORed with per-use constants to form the DES key material and the masks passed to the
     * linkInt methods.
     */
    private static final long seed;
    /**
     * Decrypted longs, one per decodeInt index; assigned once, when the static block finishes both
     * encoded strings.
     */
    private static final long[] keys;
    /**
     * Memoized results of decodeInt, indexed like keys; an entry stays null until its first
     * decode.
     */
    private static final Integer[] cache;
    /**
     * Maps a thread id to an Object[] of Cipher, SecretKeyFactory and IvParameterSpec, so each
     * thread reuses its own stateful Cipher instead of sharing one.
     */
    private static final Map cipherByThread;

    static {
        try {
            seed = 95844924937991L;
            cipherByThread = new HashMap<>(13);
            // The eight bytes of u, most significant first, become the DES key bytes below.
            long u = seed ^ 0x67b66287e9c0L;
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            // The IV is eight zero bytes, so every doFinal call starts from the same chaining
            // state.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance("DES")
                            .generateSecret(
                                    new DESKeySpec(
                                            new byte[] {(byte) (u >>> 56),
                                                    (byte) (u << 8 >>> 56),
                                                    (byte) (u << 16 >>> 56),
                                                    (byte) (u << 24 >>> 56),
                                                    (byte) (u << 32 >>> 56),
                                                    (byte) (u << 40 >>> 56),
                                                    (byte) (u << 48 >>> 56),
                                                    (byte) (u << 56 >>> 56)})),
                    new IvParameterSpec(new byte[8]));
            String encoded = "";
            byte[]
                    chunk,
                    plain;
            // One slot per 8-byte chunk across both encoded strings; index keeps counting when the
            // loop switches to the second string.
            long[] decoded = new long[5];
            int index = 0,

                    start,
                    length =
                            encoded.length();
            int offset = 0;
            // two encoded strings are read one after the other
            boolean secondPart = false;
            // Each pass takes the next eight characters, turns them into bytes through ISO-8859-1
            // (one byte per character), and advances offset by eight.
            while (true) {
                start =
                        offset;
                offset += 8;
                chunk =
                        encoded
                                .substring(
                                        start,
                                        offset)
                                .getBytes("ISO-8859-1");
                // Packs the chunk big-endian; for example, bytes 01 02 03 04 05 06 07 08 give
                // 0x0102030405060708.
                long packed =
                        ((long) chunk[0] & 255L)
                                << 56
                                | ((long) chunk[1] & 255L)
                                << 48
                                | ((long) chunk[2] & 255L)
                                << 40
                                | ((long) chunk[3] & 255L)
                                << 32
                                | ((long) chunk[4] & 255L)
                                << 24
                                | ((long) chunk[5] & 255L)
                                << 16
                                | ((long) chunk[6] & 255L)
                                << 8
                                | (long) chunk[7] & 255L;
                plain =
                        cipher.doFinal(
                                new byte[0]);
                // The cipher output's first eight bytes are packed big-endian the same way and
                // stored as the next decoded long.
                long u1 =
                        ((long) plain[0]
                                & 255L)
                                << 56
                                | ((long) plain[1]
                                & 255L)
                                << 48
                                | ((long) plain[2]
                                & 255L)
                                << 40
                                | ((long) plain[3]
                                & 255L)
                                << 32
                                | ((long) plain[4]
                                & 255L)
                                << 24
                                | ((long) plain[5]
                                & 255L)
                                << 16
                                | ((long) plain[6]
                                & 255L)
                                << 8
                                | (long) plain[7]
                                & 255L;
                decoded[index++] =
                        u1;
                // Once the current string is used up, the loop either finishes after the second
                // string, publishing decoded as keys and sizing cache to match, or resets offset
                // and length and switches to the second string.
                if (offset >=
                        length) {
                    if (secondPart) {
                        keys =
                                decoded;
                        cache = new Integer[5];
                        break;
                    }
                    encoded =
                            "";
                    length =
                            "".length();
                    offset = 0;
                    secondPart = true;
                }
            }
        } catch (Throwable thrown) {
            // A checked exception thrown here escapes the initializer unchanged, and the JVM then
            // reports it as an ExceptionInInitializerError.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Stores the three fields without checks; equals and hashCode call methods on all three, so
     * callers must pass non-null strings.
     */
    public KnownPack(String namespace, String id, String version) {
        this.namespace = namespace;
        this.id = id;
        this.version = version;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object object) {
        KnownPack other;

        // Short-circuit && means other is assigned only after instanceof succeeds; all three
        // strings must match.
        return this == object
                || object
                instanceof KnownPack
                && namespace.equals(
                (other =
                        (KnownPack)
                                object)
                        .namespace)
                && id.equals(other.id)
                && version.equals(
                other.version);
    }

    @Override
    public int hashCode() {
        // Computes (namespace.hashCode() * a + id.hashCode()) * b + version.hashCode() with int
        // overflow wrapping. Here a and b come from linkInt0 and linkInt1 and are fixed for the
        // life of the class, so equal packs always hash alike.
        long mask = seed ^ 0x3f5e8f860862L;

        return ((namespace.hashCode()
                * linkInt0(
                0x7EA2,
                0x4bc0ceb1d871ca49L ^ mask))
                + id.hashCode())
                * linkInt1(
                0x3AE,
                0x4b587004f791b744L ^ mask)
                + version.hashCode();
    }

    @Override
    public String toString() {
        // Literal segments are interleaved with single characters that linkInt2 to linkInt5
        // return. linkInt3 and linkInt4 get identical arguments but link through separate slots.
        long mask = seed ^ 0x52a3456952d4L;

        return "KnownPack{namespace=\'"
                + namespace
                + (char) linkInt2(
                0x1AFB,
                0x3696578aaeec74a2L ^ mask)
                + ""
                + id
                + (char) linkInt3(
                0x7A42,
                0x6cd19c4ec479141dL ^ mask)
                + ", version=\'"
                + version
                + (char) linkInt4(
                0x7A42,
                0x6cd19c4ec479141dL ^ mask)
                + (char) linkInt5(
                0x351C,
                0x26fdfbc3df2c5b42L ^ mask);
    }

    /**
     * The index is key XOR the low 15 bits of mask XOR 27534, and it must land within the
     * five-entry table. For example, when key XOR the low 15 bits equals 27534, the index is 0.
     */
    private static int decodeInt(int key,
                                 long mask) {
        int index =
                (key)
                        ^ ((int) (mask
                        & 32767))
                        ^ 27534;
        // Only the first request for an index decrypts; later calls return the cached boxed value.
        if (cache[index] == null) {
            byte[] keyBytes =
                    new byte[0];
            long keyEntry =
                    keys[index];
            byte[] data =
                    new byte[] {};
            Long threadId =
                    Thread.currentThread().getId();
            // Looks up this thread's cipher objects by thread id; a thread with no entry gets a
            // new set below.
            Object[] tools =
                    (Object[])
                            cipherByThread.get(
                                    threadId);
            byte[] result;
            try {
                if (tools == null) {
                    tools =
                            new Object[] {
                                    Cipher.getInstance("DES/CBC/NoPadding"),
                                    SecretKeyFactory.getInstance("DES"),
                                    new IvParameterSpec(new byte[8])
                            };
                    cipherByThread.put(
                            threadId,
                            tools);
                }
                // Builds a fresh key and re-initializes the cipher on every decode, so nothing
                // from this thread's previous use carries over.
                SecretKey secretKey =
                        ((SecretKeyFactory)
                                tools[
                                        1])
                                .generateSecret(
                                        new DESKeySpec(keyBytes));
                Cipher cipher =
                        (Cipher) tools[0];
                cipher.init(
                        Cipher.DECRYPT_MODE,
                        secretKey,
                        (IvParameterSpec)
                                tools[2]);
                result =
                        cipher.doFinal(
                                data);
            } catch (Exception exc) {
                // Wraps any crypto failure, with the class path as the message.
                throw new RuntimeException(
                        "it/jalvedex/lpx/lib/io/github/retrooper/packetevents/util/KnownPack",
                        exc);
            }
            // Takes bytes 4 to 7 of the decrypted block big-endian, the low 32 bits; for example,
            // trailing bytes 00 00 01 00 give 256.
            int value =
                    (result[4] & 255) << 24
                            | (result[5] & 255)
                            << 16
                            | (result[6] & 255)
                            << 8
                            | (result[7]
                            & 255);
            cache[index] =
                    value;
        }
        return cache[index];
    }

    /**
     * Returns a MutableCallSite of the requested type. Its target is linkHandle1's handle with the
     * call arguments gathered into an Object[] and lookup, site and name bound in front.
     * explicitCastArguments then adapts that handle to the site type, so (int, long) callers pass
     * through.
     */
    private static CallSite bootstrapCall(MethodHandles.Lookup lookup,
                                          String name,
                                          MethodType type) {
        MutableCallSite site =
                new MutableCallSite(type);
        try {
            MethodHandle handle =
                    linkHandle1()
                            .asCollector(
                                    Object[].class,
                                    type
                                            .parameterCount());
            handle =
                    MethodHandles.insertArguments(
                            handle,
                            0,
                            lookup,
                            site,
                            name);
            handle =
                    MethodHandles.explicitCastArguments(
                            handle,
                            type);
            site.setTarget(handle);
        } catch (Exception exc) {
            throw new RuntimeException(
                    "it/jalvedex/lpx/lib/io/github/retrooper/packetevents/util/KnownPack"
                            + " : "
                            + name
                            + " : "
                            + type
                            .toString(),
                    exc);
        }
        return site;
    }

    private static int bootstrapInt(MethodHandles.Lookup lookup,
                                    MutableCallSite site,
                                    String name,
                                    Object[] args) {
        // The collector boxes the call's int key and long mask; these casts unbox them in that
        // order.
        int value =
                decodeInt(
                        (int) args[0],
                        (long) args[1]);
        // Rebinds the site to a constant that ignores its (int, long) arguments, so later
        // invocations skip decodeInt; this first call returns the value directly.
        site.setTarget(
                MethodHandles.dropArguments(
                        MethodHandles.constant(
                                int.class, value),
                        0,
                        new Class[] {int.class, long.class}));
        return value;
    }

    /**
     * Each slot holds either a linked object or the LinkageError from trying to link it. Slots 0
     * and 2 to 6 hold call sites for linkInt0 to linkInt5; slots 1 and 7 hold the handles from
     * linkHandle0 and linkHandle1.
     */
    private static final class CallSiteLinker {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLinker> cells =
                new AtomicReferenceArray<>(8);

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first writer wins; racing threads all read back the
         * same stored cell, so a slot settles once, even on failure.
         */
        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(
                    slot, null, new CallSiteLinker(value, error));
            return cells.get(slot);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails each later use the same
         * way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap handle with (lookup, name, type), then requires a CallSite whose
         * target type equals params[2], the requested type. Errors propagate as they are, and any
         * other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle target, Object... params) {
            try {
                Object site = target.invokeWithArguments(params);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site)
                        .getTarget()
                        .type()
                        .equals(params[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle target, Object... params) {
            try {
                if (target.type().parameterCount() >= 2
                        && target.type().parameterType(0)
                        == MethodHandles.Lookup.class) {
                    return MethodHandles
                            .identity((Class) params[2])
                            .invoke(target.invokeWithArguments(params));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Reuses the cause if it is already a LinkageError. Otherwise it maps
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the matching
         * Error, and anything else to IncompatibleClassChangeError. The new error's cause is the
         * original cause, or the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() != null
                    && failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error =
                    new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            error.initCause(
                    failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so any Throwable is rethrown unchanged without being declared.
         * The return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t)
                throws T {
            throw (T) t;
        }
    }

    /**
     * Links slot 0 on first use; break leaves the do-while(false) whether linking succeeded or
     * failed. Later calls go straight to the stored site.
     */
    private static int linkInt0(int key, long cipher) {
        Object value;
        CallSiteLinker result = CallSiteLinker.cells.get(0);
        boolean linked = result != null;
        do {
            if (!linked) {
                try {
                    value =
                            CallSiteLinker.site(
                                    linkHandle0(),
                                    MethodHandles.lookup(),
                                    "",
                                    linkType1());
                    result = CallSiteLinker.keep(0, value, null);
                    break;
                } catch (LinkageError error) {
                    result = CallSiteLinker.keep(0, null, error);
                    break;
                }
            }
        } while (false);
        try {
            MethodHandle target = ((CallSite) result.get()).getTarget();
            // invokeExact needs the static call type to be exactly (int, long) int, matching
            // linkType1; the (int) cast is part of that type.
            return (int) target.invokeExact(key, cipher);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Caches in slot 1 a static handle of type linkType0, the bootstrap shape that bootstrapCall
     * has, or the LinkageError from the lookup.
     */
    private static MethodHandle linkHandle0() {
        CallSiteLinker f = CallSiteLinker.cells.get(1);
        boolean call = f != null;
        do {
            if (!call) {
                try {
                    MethodHandle handle =
                            MethodHandles
                                    .lookup()
                                    .findStatic(
                                            KnownPack.class,
                                            "",
                                            linkType0());
                    f = CallSiteLinker.keep(1, handle, null);
                    break;
                } catch (ReflectiveOperationException e) {
                    f = CallSiteLinker.keep(
                            1, null, CallSiteLinker.failure(e));
                    break;
                } catch (LinkageError e) {
                    f = CallSiteLinker.keep(1, null, e);
                    break;
                }
            }
        } while (false);
        return (MethodHandle) f.get();
    }

    private static MethodType linkType0() {
        return MethodType.methodType(
                CallSite.class,
                new Class[] {
                        MethodHandles.Lookup.class, String.class, MethodType.class
                });
    }

    /**
     * The (int, long) int type shared by the linkInt call sites, bootstrapInt's rebound constant,
     * and decodeInt's arguments.
     */
    private static MethodType linkType1() {
        return MethodType.methodType(
                int.class, new Class[] {int.class, long.class});
    }

    /**
     * Same steps as linkInt0, but slot 2 gives this caller its own call site, which decodes and
     * rebinds on its own.
     */
    private static int linkInt1(int key, long cipher) {
        Object value;
        CallSiteLinker result = CallSiteLinker.cells.get(2);
        boolean linked = result != null;
        do {
            if (!linked) {
                try {
                    value =
                            CallSiteLinker.site(
                                    linkHandle0(),
                                    MethodHandles.lookup(),
                                    "",
                                    linkType1());
                    result = CallSiteLinker.keep(2, value, null);
                    break;
                } catch (LinkageError error) {
                    result = CallSiteLinker.keep(2, null, error);
                    break;
                }
            }
        } while (false);
        try {
            MethodHandle target = ((CallSite) result.get()).getTarget();
            return (int) target.invokeExact(key, cipher);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same steps as linkInt0, with slot 3.
     */
    private static int linkInt2(int key, long cipher) {
        Object value;
        CallSiteLinker result = CallSiteLinker.cells.get(3);
        boolean linked = result != null;
        do {
            if (!linked) {
                try {
                    value =
                            CallSiteLinker.site(
                                    linkHandle0(),
                                    MethodHandles.lookup(),
                                    "",
                                    linkType1());
                    result = CallSiteLinker.keep(3, value, null);
                    break;
                } catch (LinkageError error) {
                    result = CallSiteLinker.keep(3, null, error);
                    break;
                }
            }
        } while (false);
        try {
            MethodHandle target = ((CallSite) result.get()).getTarget();
            return (int) target.invokeExact(key, cipher);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same steps as linkInt0, with slot 4.
     */
    private static int linkInt3(int key, long cipher) {
        Object value;
        CallSiteLinker result = CallSiteLinker.cells.get(4);
        boolean linked = result != null;
        do {
            if (!linked) {
                try {
                    value =
                            CallSiteLinker.site(
                                    linkHandle0(),
                                    MethodHandles.lookup(),
                                    "",
                                    linkType1());
                    result = CallSiteLinker.keep(4, value, null);
                    break;
                } catch (LinkageError error) {
                    result = CallSiteLinker.keep(4, null, error);
                    break;
                }
            }
        } while (false);
        try {
            MethodHandle target = ((CallSite) result.get()).getTarget();
            return (int) target.invokeExact(key, cipher);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same steps as linkInt0, with slot 5.
     */
    private static int linkInt4(int key, long cipher) {
        Object value;
        CallSiteLinker result = CallSiteLinker.cells.get(5);
        boolean linked = result != null;
        do {
            if (!linked) {
                try {
                    value =
                            CallSiteLinker.site(
                                    linkHandle0(),
                                    MethodHandles.lookup(),
                                    "",
                                    linkType1());
                    result = CallSiteLinker.keep(5, value, null);
                    break;
                } catch (LinkageError error) {
                    result = CallSiteLinker.keep(5, null, error);
                    break;
                }
            }
        } while (false);
        try {
            MethodHandle target = ((CallSite) result.get()).getTarget();
            return (int) target.invokeExact(key, cipher);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same steps as linkInt0, with slot 6.
     */
    private static int linkInt5(int key, long cipher) {
        Object value;
        CallSiteLinker result = CallSiteLinker.cells.get(6);
        boolean linked = result != null;
        do {
            if (!linked) {
                try {
                    value =
                            CallSiteLinker.site(
                                    linkHandle0(),
                                    MethodHandles.lookup(),
                                    "",
                                    linkType1());
                    result = CallSiteLinker.keep(6, value, null);
                    break;
                } catch (LinkageError error) {
                    result = CallSiteLinker.keep(6, null, error);
                    break;
                }
            }
        } while (false);
        try {
            MethodHandle target = ((CallSite) result.get()).getTarget();
            return (int) target.invokeExact(key, cipher);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Caches in slot 7 a static handle of type linkType2, the shape bootstrapInt has, which
     * bootstrapCall adapts into each site's first target.
     */
    private static MethodHandle linkHandle1() {
        CallSiteLinker f = CallSiteLinker.cells.get(7);
        boolean call = f != null;
        do {
            if (!call) {
                try {
                    MethodHandle handle =
                            MethodHandles
                                    .lookup()
                                    .findStatic(
                                            KnownPack.class,
                                            "",
                                            linkType2());
                    f = CallSiteLinker.keep(7, handle, null);
                    break;
                } catch (ReflectiveOperationException e) {
                    f = CallSiteLinker.keep(
                            7, null, CallSiteLinker.failure(e));
                    break;
                } catch (LinkageError e) {
                    f = CallSiteLinker.keep(7, null, e);
                    break;
                }
            }
        } while (false);
        return (MethodHandle) f.get();
    }

    /**
     * Lookup, call site, name and collected arguments, then an int result, in the order
     * bootstrapCall binds and collects them.
     */
    private static MethodType linkType2() {
        return MethodType.methodType(
                int.class,
                new Class[] {
                        MethodHandles.Lookup.class,
                        MutableCallSite.class,
                        String.class,
                        Object[].class
                });
    }


    /**
     * The unchecked cast to T is erased, so a checked exception propagates without a throws
     * clause.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
