/*
 * Tracks a running byte count against a fixed limit and checks a buffer's readable bytes, throwing
 * IllegalArgumentException with messages built from decrypted text. The text comes from
 * stringSite, stringSite1 and stringSite2, each of which links a MutableCallSite once through
 * bootstrap and caches the outcome in its own LinkageCell slot. On a site's first call its target
 * runs constantBootstrap, which gets the string from decryptEntry and then swaps the target for a
 * constant handle, so later calls skip decryption. decryptEntry depends on the table and cache
 * arrays that the static initializer fills, so that initializer must complete first.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.netty.buffer.ByteBufHelper;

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

public class ByteBudget {
    /**
     * The buffer passed to ByteBufHelper.readableBytes, held as Object so this class is not tied
     * to one buffer type.
     */
    private final Object target;
    private final int limit;
    /**
     * Accumulates every amount passed to increment, starting at zero.
     */
    private int count;

    public ByteBudget(Object stream, int limit) {
        this.target = stream;
        this.limit = limit;
    }

    public void increment(int amount) {
        // Per-method key: XORed with the literal given to stringSite, it yields the long that
        // decryptEntry uses both to pick the table slot and as DES key bytes.
        long siteKey = key ^ 0x29f4812a2c9dL;
        count += amount;

        // The check follows the addition, so the message reports the total that went over, e.g.
        // limit 100, count 90, amount 20 gives 110/100.
        if (count > limit) {
            throw new IllegalArgumentException(stringSite(16695, 0x4daeb220cdcdb72bL ^ siteKey) + count + "/" + limit + ")");
        }
    }

    public void checkReadability(int bytes) {
        long siteKey = key ^ 0x11373716d48aL;
        // readableBytes is queried once for the comparison and again when the message is built.
        if (bytes > ByteBufHelper.readableBytes(target)) {
            throw new IllegalArgumentException(stringSite1(29023, 0x46931c9342eaff57L ^ siteKey) + bytes + stringSite2(24923, 0x1608096c1f7cef51L ^ siteKey) + ByteBufHelper.readableBytes(target));
        }
    }

    /**
     * First-layer results from the static initializer, which decryptEntry decrypts again with the
     * key its caller passes.
     */
    private static final String[] strings;

    private static final long key = 25822999061628L;

    /**
     * Final strings per slot; an entry stays null until decryptEntry first fills it.
     */
    private static final String[] cache;

    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV, created on the thread's
     * first cache miss in decryptEntry.
     */
    private static final Map threadCache;

    // Decodes modified UTF-8 bytes into a string
    private static String decodeUtf8(byte[] bytes) {
        char[] buf = new char[bytes.length];
        int cptr, bptr;
        int b;
        cptr = 0;
        bptr = 0;
        int len = bytes.length;

        while (bptr < len) {

            if ((b = 0xff & bytes[bptr]) < 0xC0)
                buf[cptr++] = (char) b;
            else if (b < 0xE0) {
                char cc = (char) (b & 0x1F);
                cc <<= 6;
                cc |= (char) (bytes[++bptr] & 0x3F);
                buf[cptr++] = cc;
            } else if (bptr < len - 2) {
                char cc = (char) (b & 0x0F);
                cc <<= 12;

                char ccc = (char) (bytes[++bptr] & 0x3F);
                ccc <<= 6;
                cc |= ccc;

                cc |= (char) (bytes[++bptr] & 0x3F);
                buf[cptr++] = cc;
            }
            bptr++;
        }

        return new String(buf, 0, cptr);
    }

    static {
        try {
            char ch;
            threadCache = new HashMap(13);
            long k1 = key ^ 0x25e334dd31cbL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] data = new byte[8];
            data[0] = (byte) (k1 >>> 56);
            for (int i = 1; i < 8; i++) {
                data[i] = (byte) ((k1 << (i * 8)) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(data);
            SecretKey secretKey = factory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivSpec);
            // Each table entry is prefixed by its length in one char
            strings = new String[3];String str = "";
            // i starts before the first char, so the first pass takes the opening entry from
            // position 0, with ch as its length; the space char makes that length 32.
            int n = str.length(), i = -1, j = 0;
            ch = ' ';
            while (true) {
                i++;
                String s = str.substring(i, i + ch);
                // Decrypted with the initializer's key and interned before being stored in the
                // table.
                String v = decodeUtf8(cipher.doFinal(s.getBytes("ISO-8859-1"))).intern();
                strings[j++] = v;
                // The loop stops once the position after an entry reaches the end; otherwise the
                // char there gives the next entry's length, and the loop's i++ steps past it.
                if ((i += ch) >= n) {
                    break;
                }
                ch = str.charAt(i);
            }
            // Same length as strings, so every slot index valid for the table is valid for the
            // cache.
            cache = new String[3];
        } catch (Throwable th) {
            throw rethrow(th);
        }

    }

    // Decrypts the table entry selected by index and key once, then serves it from the cache
    private static String decryptEntry(int index, long key) {
        try {
            // Slot selection, e.g. index 0x7efd with key low bits 0 gives 0x7efd ^ 0x7efc = 1.
            final int idx = index ^ (int) (key & 0x7fff) ^ 0x7efc;
            if (cache[idx] == null) {
                Object[] det;
                try {
                    // A Cipher is not meant to be shared between threads, so each thread keeps its
                    // own set keyed by its id.
                    Long threadId = Thread.currentThread().getId();
                    det = (Object[]) threadCache.get(threadId);
                    if (det == null) {
                        det = new Object[3];
                        det[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        det[1] = SecretKeyFactory.getInstance("DES");
                        det[2] = new IvParameterSpec(new byte[8]);
                        threadCache.put(threadId, det);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }
                // The caller's long supplies the DES key bytes, most significant first, so each
                // slot is decrypted with the key its call site passes.
                byte[] data = new byte[8];
                data[0] = (byte)(key >>> 56);
                for (int k = 1; k < 8; k++) {
                    data[k] = (byte)((key << k * 8) >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(data);
                SecretKey sk = ((SecretKeyFactory) det[1]).generateSecret(spec);
                ((Cipher) det[0]).init(Cipher.DECRYPT_MODE, sk, (IvParameterSpec)det[2]);
                byte[] originalBytes = strings[idx].getBytes("ISO-8859-1");
                byte[] decodedBytes = ((Cipher) det[0]).doFinal(originalBytes);
                // Stored without intern, unlike the initializer's values.
                cache[idx] = decodeUtf8(decodedBytes);
            }
            return cache[idx];
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    private static Object constantBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, Object[] args) {
        // args holds the int and long passed at the call site, collected into an array by
        // asCollector.
        String s = decryptEntry((Integer) args[0], (Long)args[1]);
        MethodHandle fixed = MethodHandles.constant(String.class, s);
        // Relinks the site to a constant that ignores its int and long arguments, so every later
        // invocation returns s without decrypting.
        callSite.setTarget(MethodHandles.dropArguments(fixed, 0, int.class, long.class));
        return s;
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The first target collects the call's arguments into an Object[] and hands them, with
        // lookup, site and name prepended, to constantBootstrap.
        MutableCallSite cs = new MutableCallSite(type);
        try {
            MethodHandle delegate = MethodHandles.insertArguments(constantBootstrapHandle()
                    .asCollector(Object[].class,type.parameterCount()), 0, lookup, cs, name);

            // explicitCastArguments adapts the Object result of the delegate to the site's
            // declared String return type.
            cs.setTarget(MethodHandles.explicitCastArguments(delegate, type));
            return cs;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds the one-time outcome of resolving a handle or site: either a value or the LinkageError
     * rethrown on every later use. Slots 0, 2 and 3 hold the three string sites; slots 1 and 4
     * hold the two bootstrap handles.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(5);

        final Object value;

        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps only the first cell stored in a slot, so racing callers all use
            // the winning outcome, which the get returns.
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object[] arguments) {
            try {
                // The result is accepted only if it is a CallSite whose target type equals the
                // type passed in arguments[2].
                Object returned = bootstrap.invokeWithArguments(arguments);
                if (!(returned instanceof CallSite)) throw new ClassCastException();
                if (((CallSite)returned).getTarget().type().equals(arguments[2])) return returned;
                throw new WrongMethodTypeException();
            } catch (Error incorrect) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw incorrect;
            } catch (Throwable internal) {
                throw new BootstrapMethodError(internal);
            }
        }

        static Object constant(MethodHandle bootstrap, Object[] arguments) {
            try {
                // Requires at least two parameters with a Lookup first, then casts the result to
                // the class in arguments[2] through an identity handle.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object returned = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(returned);
            } catch (Error incorrect) {
                throw incorrect;
            } catch (Throwable internal) {
                throw new BootstrapMethodError(internal);
            }
        }

        static LinkageError failure(ReflectiveOperationException reason) {
            // A LinkageError cause is reused as is; otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to their Error counterparts,
            // anything else maps to IncompatibleClassChangeError, and the cause is attached.
            if (reason.getCause() instanceof LinkageError) return (LinkageError)reason.getCause();
            LinkageError generic = new IncompatibleClassChangeError(reason.getMessage());
            if (reason instanceof IllegalAccessException) generic = new IllegalAccessError(reason.getMessage());
            if (reason instanceof NoSuchMethodException) generic = new NoSuchMethodError(reason.getMessage());
            if (reason instanceof NoSuchFieldException) generic = new NoSuchFieldError(reason.getMessage());
            generic.initCause(reason.getCause() != null ? reason.getCause() : reason);
            return generic;
        }

        static <T extends Throwable> RuntimeException pass(Throwable raised) throws T {
            // The same erased-cast rethrow as rethrow, letting checked throwables from invokeExact
            // escape unchanged.
            throw (T)raised;
        }
    }

    private static String stringSite(int i, long k) {
        // A stored failure is rethrown by cell.get on each call, so a failed link is never
        // retried.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
            } catch (LinkageError reason) {
                cell = LinkageCell.keep(0, null, reason);
            }
        }
        try {
            // invokeExact requires the exact static type (int, long)String, hence the String cast
            // on the result.
            return (String)((CallSite)cell.get()).getTarget().invokeExact(i, k);
        } catch (Throwable raised) {
            throw (RuntimeException) LinkageCell.pass(raised);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                // Slot 1 caches the bootstrap handle shared by all three string sites.
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ByteBudget.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reason) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(reason));
            } catch (LinkageError reason) {
                cell = LinkageCell.keep(1, null, reason);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class }); }

    private static MethodType stringSiteType() { return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class }); }

    /**
     * Works like stringSite but uses slot 2, so this message fragment gets its own call site and
     * constant.
     */
    private static String stringSite1(int i, long k) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
            } catch (LinkageError reason) {
                cell = LinkageCell.keep(2, null, reason);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(i, k);
        } catch (Throwable raised) {
            throw (RuntimeException) LinkageCell.pass(raised);
        }
    }

    /**
     * Works like stringSite but uses slot 3 for the second fragment of the readability message.
     */
    private static String stringSite2(int i, long k) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
            } catch (LinkageError reason) {
                cell = LinkageCell.keep(3, null, reason);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(i, k);
        } catch (Throwable raised) {
            throw (RuntimeException) LinkageCell.pass(raised);
        }
    }

    private static MethodHandle constantBootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                // Slot 4 caches the constantBootstrap handle used by every site's first target.
                cell = LinkageCell.keep(4, MethodHandles.lookup().findStatic(ByteBudget.class, "", constantBootstrapType()), null);
            } catch (ReflectiveOperationException reason) {
                cell = LinkageCell.keep(4, null, LinkageCell.failure(reason));
            } catch (LinkageError reason) {
                cell = LinkageCell.keep(4, null, reason);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Matches constantBootstrap's parameters: bootstrap fills lookup, site and name and collects
     * the call's arguments into the Object[].
     */
    private static MethodType constantBootstrapType() { return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class }); }

}
