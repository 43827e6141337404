/*
 * Holds the shared state of an NBT text component: a path string, an interpret flag and an
 * optional separator. These are exposed through the component accessors and compared in equals and
 * hashCode, on top of the style data kept by the superclass. The multipliers hashCode uses are not
 * literals. Each comes from an int-returning call site that is linked lazily and cached in a
 * CallSiteLinkage cell. On its first call, a site's target decrypts its constant with DES through
 * decodeInt and then rewires itself to return that value directly. The static initializer must run
 * first, because it builds the keys and cache arrays that decodeInt indexes.
 */
package it.jalvedex.check;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;
import it.jalvedex.lpx.lib.kyori.adventure.text.NBTComponent;
import it.jalvedex.lpx.lib.kyori.adventure.text.NBTComponentBuilder;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.Style;

/**
 * C and B tie the component to its builder type, so the NBTComponent contract is typed per
 * concrete subclass.
 */
abstract class AbstractNbtPath<C extends NBTComponent<C, B>, B extends NBTComponentBuilder<C, B>> extends StyleRegistry implements NBTComponent<C, B> {

    static final boolean trace = false;
    final String path;
    final boolean interpretable;
    /**
     * May be null; equals and hashCode go through the Objects helpers, so two null separators
     * compare equal and hash the same.
     */
    final @Nullable Component separator;
    /**
     * Base value that every seed in this class is derived from, by XOR with a per-use constant.
     */
    private static final long key;
    /**
     * Decrypted 64-bit values filled by the static block and read by decodeInt at the same index
     * it uses for cache.
     */
    private static final long[] keys;
    /**
     * Lazily filled decoded ints; with two slots, the index decodeInt computes must be 0 or 1.
     */
    private static final Integer[] cache;
    /**
     * Maps a thread id to that thread's cipher, key factory and IV, so each thread initializes its
     * own Cipher.
     */
    private static final Map ciphers;

    static {
        try {
            key = 59640939845038L;

            ciphers = new HashMap(13);
            long seed = key ^ 0x62e42f3c98feL;
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            int i = 0;
            // Fills keyBytes big-endian from seed: byte i is (seed << 8i) >>> 56, so a seed of
            // 0x0102030405060708 gives bytes 1 through 8. The i++ inside the shift advances i only
            // after the shift amount has been computed.
            keyBytes[i++] = (byte)(seed >>> 56);
            while (i < 8) {
                keyBytes[i] = (byte)(seed << i++ * 8 >>> 56);
            }
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            long[] decodedKeys = new long[2];
            int index = 0;
            int offset = 0;
            String encoded = "";
            int length = encoded.length();
            // Walks the encoded text eight characters at a time; ISO-8859-1 maps each char below
            // 256 to one byte, so each slice is one 8-byte DES block.
            do {
                offset += 8;
                byte[] block = encoded.substring(offset - 8, offset).getBytes("ISO-8859-1");
                // Packs the block big-endian into a long; the & 0xff masks stop sign extension, so
                // byte -1 contributes 0xff rather than all ones.
                long blockValue = (((long)block[0] & 0xff) << 56) | (((long)block[1] & 0xff) << 48) | (((long)block[2] & 0xff) << 40) | (((long)block[3] & 0xff) << 32) | (((long)block[4] & 0xff) << 24) | (((long)block[5] & 0xff) << 16) | (((long)block[6] & 0xff) << 8) | ((long)block[7] & 0xff);
                byte[] out = cipher.doFinal(new byte[0]);
                // Each decrypted block supplies the next entry of decodedKeys, read in the same
                // big-endian way.
                decodedKeys[index++] = (((long)out[0] & 0xff) << 56) | (((long)out[1] & 0xff) << 48) | (((long)out[2] & 0xff) << 40) | (((long)out[3] & 0xff) << 32) | (((long)out[4] & 0xff) << 24) | (((long)out[5] & 0xff) << 16) | (((long)out[6] & 0xff) << 8) | ((long)out[7] & 0xff);
            } while (offset < length);

            keys = decodedKeys;
            cache = new Integer[2];
        } catch (Throwable throwable) {
            // rethrow lets a checked exception leave the initializer unchanged; the throw keyword
            // only tells the compiler that the final fields need no further assignment.
            throw rethrow(throwable);
        }
    }

    AbstractNbtPath(@NotNull final List<Component> style,
                    @NotNull final Style parent, final String path,
                    final boolean interpretable, @Nullable final Component separator) {
        super(style, parent);
        this.path = path;
        this.interpretable = interpretable;
        this.separator = separator;
    }

    @Override
    public @NotNull String nbtPath() {
        return this.path;
    }

    @Override
    public boolean interpret() {
        return this.interpretable;
    }

    /**
     * Accepts any NBTComponent, not just this class, as long as super.equals agrees and the path,
     * interpret flag and separator all match.
     */
    @Override
    public boolean equals(@Nullable final Object other) {
        return this == other || other instanceof NBTComponent && super.equals(other)
                && Objects.equals(this.path, ((NBTComponent<?, ?>) other).nbtPath())
                && this.interpretable == ((NBTComponent<?, ?>) other).interpret()
                && Objects.equals(this.separator, ((NBTComponent<?, ?>) other).separator());
    }

    /**
     * Uses a multiply-and-add fold, result = m * result + fieldHash, for each field in turn, with
     * each m taken from its own linked call site. The second and third sites receive the same
     * field and seed, so decodeInt maps them to the same cache slot and they yield the same
     * multiplier.
     */
    public int hashCode() {
        long seed = key ^ 0x8906e06771L;
        int result = super.hashCode();
        result = decodeSite0(0x4000, seed ^ 0x6938c2daabff18bL) * result + this.path.hashCode();
        result = decodeSite1(0x3831, seed ^ 0x251afcebecc489bbL) * result + Boolean.hashCode(this.interpretable);
        result = decodeSite2(0x3831, seed ^ 0x251afcebecc489bbL) * result + Objects.hashCode(this.separator);
        return result;
    }

    private static CheckException2 unwrap(CheckException2 exception) {
        return exception;
    }

    // Decrypts the constant selected by the given pair once and caches it.
    private static int decodeInt(int field, long seed) {
        // Turns the pair into a slot by XORing the low 15 bits of seed with field and a fixed
        // mask; the result indexes both keys and cache.
        int index = field ^ (int)(seed & 0x7fffL) ^ 0x4355;
        if (cache[index] == null) {
            byte[] keyBytes = {};
            long fieldKey = keys[index];
            byte[] encrypted = {};
            // Cipher sessions are created on a thread's first use and then reused by that thread.
            Long threadId = Thread.currentThread().getId();
            Object[] session = (Object[])ciphers.get(threadId);
            byte[] decrypted;
            try {
                if (session == null) {
                    session = new Object[]{Cipher.getInstance("DES/CBC/NoPadding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                    ciphers.put(threadId, session);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secret = ((SecretKeyFactory)session[1]).generateSecret(keySpec);
                Cipher cipher = (Cipher)session[0];
                // Re-initializing before each doFinal resets the CBC chain, so every decrypt
                // starts from the same IV.
                cipher.init(Cipher.DECRYPT_MODE, secret, (IvParameterSpec)session[2]);
                decrypted = cipher.doFinal(encrypted);
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }
            // Only the last four decrypted bytes form the int, big-endian: bytes 4 to 7 of 00 00
            // 01 02 give 258.
            cache[index] = (((int)decrypted[4] & 0xff) << 24) | (((int)decrypted[5] & 0xff) << 16) | (((int)decrypted[6] & 0xff) << 8) | (int)decrypted[7] & 0xff;
        }
        return cache[index].intValue();
    }

    /**
     * Runs on a site's first invocation: it decodes the value and then points the site at a
     * constant handle that ignores the (int, long) arguments. Later calls therefore return the
     * value without reaching decodeInt.
     */
    private static int bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        int value = decodeInt(((Integer)args[0]).intValue(), ((Long)args[1]).longValue());
        MethodHandle constant = MethodHandles.constant(Integer.TYPE, Integer.valueOf(value));
        site.setTarget(MethodHandles.dropArguments(constant, 0, Integer.TYPE, Long.TYPE));
        return value;
    }

    /**
     * The initial target collects the call's arguments into an Object[] and passes them, with
     * lookup, site and name prepended, to the constant handle. explicitCastArguments boxes the
     * (int, long) arguments and unboxes the int result so the target matches the site's type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle collector = constantHandle().asCollector(Object[].class, type.parameterCount());
            MethodHandle bound = MethodHandles.insertArguments(collector, 0, lookup, site, name);
            site.setTarget(MethodHandles.explicitCastArguments(bound, type));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return site;
    }

    /**
     * Generic trick that throws any Throwable, checked or not, without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links cell 0 on first use and records a LinkageError instead of a site if linking fails, so
     * later calls rethrow that error from get without retrying. The arguments and the (int) cast
     * must match decodeType exactly, or invokeExact throws WrongMethodTypeException.
     */
    private static int decodeSite0(int field, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(decodeHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (int)((CallSite)linkage.get()).getTarget().invokeExact(field, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Caches in cell 1 the static bootstrap handle with bootstrapType's signature; a reflective
     * failure is converted by failure into the matching LinkageError and cached as well.
     */
    private static MethodHandle decodeHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AbstractNbtPath.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Same pattern as decodeSite0 but in cell 2, so this caller has an independent site.
     */
    private static int decodeSite1(int field, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(decodeHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (int)((CallSite)linkage.get()).getTarget().invokeExact(field, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern again, in cell 3.
     */
    private static int decodeSite2(int field, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(decodeHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (int)((CallSite)linkage.get()).getTarget().invokeExact(field, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 4 holds the (Lookup, MutableCallSite, String, Object[]) to int handle that bootstrap
     * binds as every new site's first target.
     */
    private static MethodHandle constantHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, MethodHandles.lookup().findStatic(AbstractNbtPath.class, "", constantType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType constantType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Write-once holder for a linked value or for the LinkageError raised while linking it. Cells
     * 0, 2 and 3 hold call sites, cell 1 the bootstrap handle and cell 4 the constant handle.
     */
    private static final class CallSiteLinkage {

        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(5);

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result; a thread that loses a race drops its
            // own and returns the winner's, so all threads share one entry per cell.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A recorded failure is rethrown on every access instead of linking again.
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes a bootstrap handle and applies the checks the JVM applies to an invokedynamic
         * bootstrap result: the result must be a CallSite whose target type equals
         * bootstrapArguments[2]. Errors pass through, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle argument, Object... bootstrapArguments) {
            try {
                Object made = argument.invokeWithArguments(bootstrapArguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(bootstrapArguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters, the first a Lookup, invokes it, and
         * casts the result to the class in bootstrapArguments[2] through an identity handle.
         */
        static Object constant(MethodHandle argument, Object... bootstrapArguments) {
            try {
                if (argument.type().parameterCount() < 2
                        || argument.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)bootstrapArguments[2])
                        .invoke(argument.invokeWithArguments(bootstrapArguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            IncompatibleClassChangeError base = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                base = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                base = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                base = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            base.initCause(cause.getCause() == null ? cause : cause.getCause());
            return base;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
