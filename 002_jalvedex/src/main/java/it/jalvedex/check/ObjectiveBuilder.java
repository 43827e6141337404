/*
 * Builds score components. The builder holds a name, an objective and an optional value, and
 * copies them from an existing component when given one. build() checks them before calling
 * ScoreComponent.create with the inherited children and style. Exception messages come from an
 * encrypted string table, reached through lazily linked method-handle call sites. The first call
 * on a site decrypts the message, then rebinds the site to a constant. Linked handles and link
 * errors are kept in six CallSiteLinkage cells shared by all threads.
 */
package it.jalvedex.check;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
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
import it.jalvedex.lpx.lib.kyori.adventure.text.AbstractKeybindBuilder;
import it.jalvedex.lpx.lib.kyori.adventure.text.ScoreComponent.Builder;

final class ObjectiveBuilder extends AbstractKeybindBuilder<it.jalvedex.lpx.lib.kyori.adventure.text.ScoreComponent, Builder> implements Builder {
    @Nullable
    private String title;
    @Nullable
    private String objectiveName;
    @Nullable
    private String valueText;

    ObjectiveBuilder() {
    }

    ObjectiveBuilder(@NotNull final it.jalvedex.lpx.lib.kyori.adventure.text.ScoreComponent score) {
        super(score);
        this.title = score.name();
        this.objectiveName = score.objective();
        this.valueText = score.value();
    }

    @Override
    @NotNull
    public Builder name(@NotNull final String name) {
        // The per-method constant mixed with keySeed, then XORed with a second constant, gives the
        // id that is passed with the slot to the resolver.
        final long key = keySeed ^ 0x3080eeec834aL;
        // The message is resolved as an argument, so it is fetched on every call, even for a
        // non-null name. A null name throws NullPointerException.
        this.title = Objects.requireNonNull(name, resolveString0(17899, 0x124d2b6938bb1446L ^ key));
        return this;
    }

    @Override
    @NotNull
    public Builder objective(@NotNull final String objective) {
        final long key = keySeed ^ 0x37ce4a6bd374L;
        this.objectiveName = Objects.requireNonNull(objective, resolveString1(26310, 0x6e3526d74dca6756L ^ key));
        return this;
    }

    @Override
    @Deprecated
    @NotNull
    public Builder value(@Nullable final String value) {
        // Unlike name and objective, a null value is accepted and stored.
        this.valueText = value;
        return this;
    }

    @Override
    @NotNull
    public it.jalvedex.lpx.lib.kyori.adventure.text.ScoreComponent build() {
        final long key = keySeed ^ 0x4e79275aa8b0L;
        final FlowState[] states = FlowStateHolder.states();
        // With no flow states both fields are required: a null name fails here, and a null
        // objective fails at the next check.
        if (states == null && this.title == null) {
            throw new IllegalStateException(resolveString2(18247, 0x5d21f04d07bf3d12L ^ key));
        }
        // With flow states present only the name is checked, using the second message.
        if (states == null ? this.objectiveName == null : this.title == null) {
            throw new IllegalStateException(resolveString3(3114, 0x38a60ecaaac6f67cL ^ key));
        }
        // valueText may still be null at this point.
        return ScoreComponent.create(this.children, this.buildStyle(), this.title, this.objectiveName, this.valueText);
    }



    // ---------------------------------------------------------------------
    // Encrypted string resolver.
    // ---------------------------------------------------------------------

    private static final long keySeed;
    /**
     * Four strings produced by the first decryption pass below. decryptString runs a second DES
     * pass over one of them, keyed by the caller's id.
     */
    private static final String[] encodedStrings;

    static {
        try {
            keySeed = 4272064640526L;
            final long key = keySeed ^ 0x660d03e5856L;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // The key is split big-endian, with b[i] the i-th byte from the top. For example,
            // 0x0102030405060708 gives the bytes 01 through 08.
            final byte[] b = new byte[8];
            b[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                b[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. CBC runs with a fixed IV of eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
            final String[] table = new String[4];
            int tableIndex = 0;
            String s = "";
            int n = s.length();
            char chunkLength = '0';
            int offset = -1;
            boolean lastPart = false;
            // Each chunk is prefixed by its length; two encoded parts are read one after another.
            while (true) {
                offset++;
                // A char used as a length counts by its code value. The preceding offset++ steps
                // over that length char to the chunk's first char.
                final String substring = s.substring(offset, offset + chunkLength);
                // ISO-8859-1 maps each char from 0 to 255 to one byte, so the ciphertext bytes
                // come back unchanged. Interning makes equal results share one instance.
                table[tableIndex++] = decodeUtf8(cipher.doFinal(substring.getBytes("ISO-8859-1"))).intern();
                // After a chunk, the offset points at the next length char if one remains.
                // Otherwise the loop ends on the second part, or switches to it after the first.
                if ((offset += chunkLength) < n) {
                    chunkLength = s.charAt(offset);
                    continue;
                }
                if (lastPart) {
                    break;
                }
                s = "";
                n = s.length();
                chunkLength = ' ';
                offset = -1;
                lastPart = true;
            }
            encodedStrings = table;
        } catch (final Throwable thrown) {
            // rethrow lets the original throwable out without wrapping. The class then fails to
            // initialise, and a non-Error is wrapped in ExceptionInInitializerError by the JVM.
            throw rethrow(thrown);
        }
    }

    /**
     * A reduced UTF-8 decoder: each 1-, 2- or 3-byte unit becomes one char. Output never exceeds
     * the input length, so an array of src.length chars is enough. For example, bytes C3 A9 give
     * (0x03 << 6) | 0x29 = 0xE9.
     */
    private static String decodeUtf8(final byte[] src) {
        final char[] out = new char[src.length];
        int o = 0;
        for (int i = 0, len = src.length; i < len; ++i) {
            final int c = src[i] & 0xFF;
            if (c < 192) {
                out[o++] = (char)c;
                // ASCII (or invalid lead byte, passed through as-is).
            } else if (c < 224) {
                // 2-byte sequence: 110xxxxx 10xxxxxx -> up to U+07FF.
                out[o++] = (char)(((c & 0x1F) << 6) | (src[++i] & 0x3F));
            } else if (i < len - 2) {
                // 3-byte sequence: 1110xxxx 10xxxxxx 10xxxxxx.
                out[o++] = (char)(((c & 0xF) << 12) | ((src[++i] & 0x3F) << 6) | (src[++i] & 0x3F));
            }
            // A three-byte lead too close to the end is dropped.
        }
        // Only the filled prefix of the buffer forms the string.
        return new String(out, 0, o);
    }

    /** Cached decrypted strings, indexed by slot. */
    private static final String[] decodedCache = new String[4];

    /** Cipher objects per thread id: [Cipher, SecretKeyFactory, IvParameterSpec]. */
    private static final Map cipherCache = new HashMap(13);

    /**
     * The cache index is the slot XORed with the id's low 15 bits and 25832. The result must fall
     * in 0..3, or the array access throws.
     */
    private static String decryptString(final int slot, final long id) {
        try {
            final int n = slot ^ (int)(id & 0x7FFFL) ^ 25832;
            // Each slot is decrypted once and then served from decodedCache. A racing thread may
            // repeat the work, but it writes the same result.
            if (decodedCache[n] == null) {
                final Object[] tl_triple;
                try {
                    // Cipher instances keep state, so each thread id gets its own cipher, key
                    // factory and IV, created on first use.
                    final Long threadId = Thread.currentThread().getId();
                    final Object[] existing = (Object[])cipherCache.get(threadId);
                    if (existing == null) {
                        final Object[] created = new Object[3];
                        created[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        created[1] = javax.crypto.SecretKeyFactory.getInstance("DES");
                        created[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, tl_triple = created);
                    } else {
                        tl_triple = existing;
                    }
                } catch (Exception cause) {
                    // A missing DES provider is wrapped here, then passed on unchanged by the
                    // outer catch.
                    throw new RuntimeException("", cause);
                }
                // Here the id itself is the key material, split big-endian as in the static
                // initializer.
                final byte[] b = new byte[8];
                b[0] = (byte)(id >>> 56);
                for (int i = 1; i < b.length; ++i) {
                    b[i] = (byte)(id << i * 8 >>> 56);
                }
                final DESKeySpec desKeySpec = new DESKeySpec(b);
                final SecretKey secretKey = ((SecretKeyFactory)tl_triple[1]).generateSecret(desKeySpec);
                ((Cipher)tl_triple[0]).init(2, secretKey, (IvParameterSpec)tl_triple[2]);
                // This is the second decryption pass over the table entry, and its result is
                // cached under index n.
                decodedCache[n] = decodeUtf8(((Cipher)tl_triple[0]).doFinal(encodedStrings[n].getBytes("ISO-8859-1")));
            }
            return decodedCache[n];
        } catch (final Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Throws the given throwable unwrapped. The unchecked cast to T lets checked exceptions
     * through without a throws clause. The RuntimeException return type exists only so that
     * callers can write throw rethrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Fetches a message through the call site in cell 0. On first use it links a site of type
     * (int, long) String from the handle in cell 1. A LinkageError is stored instead, so later
     * calls rethrow that same error.
     */
    private static String resolveString0(int slot, long id) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(resolveHandle0(), MethodHandles.lookup(), "", resolveType1()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static type (int, long) String, which is why the result
            // is cast to String.
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(slot, id);
        } catch (Throwable error) {
            // pass rethrows any throwable from the target unchanged.
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same as resolveString0, but it keeps its call site in cell 2.
     */
    private static String resolveString1(int slot, long id) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(resolveHandle0(), MethodHandles.lookup(), "", resolveType1()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(slot, id);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same as resolveString0, but it uses cell 3.
     */
    private static String resolveString2(int slot, long id) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(resolveHandle0(), MethodHandles.lookup(), "", resolveType1()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(slot, id);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same as resolveString0, but it uses cell 4.
     */
    private static String resolveString3(int slot, long id) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(resolveHandle0(), MethodHandles.lookup(), "", resolveType1()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(slot, id);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Looks up a static method of this class with the resolveType0 shape and caches the handle in
     * cell 1. A reflective failure is turned into a LinkageError and stored in its place.
     */
    private static MethodHandle resolveHandle0() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ObjectiveBuilder.class, "", resolveType0()), null);
            } catch (ReflectiveOperationException error) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite is the shape that bootstrap below has.
     */
    private static MethodType resolveType0() {
        final Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Every string call site has this type, and it matches decryptString's (slot, id) parameters.
     */
    private static MethodType resolveType1() {
        final Class[] parameters = new Class[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like resolveHandle0, using cell 5 and the resolveType2 shape. bootstrap collects its
     * call arguments into this handle.
     */
    private static MethodHandle resolveHandle1() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, MethodHandles.lookup().findStatic(ObjectiveBuilder.class, "", resolveType2()), null);
            } catch (ReflectiveOperationException error) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    /**
     * This is the shape of bootstrapString: lookup, site, name and packed arguments, returning
     * Object.
     */
    private static MethodType resolveType2() {
        final Class[] parameters = new Class[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Lazily linked, race-safe cell holding either a linked value or the error raised while linking it.
     */
    private static final class CallSiteLinkage {
        /**
         * Cells 0, 2, 3 and 4 hold the four resolvers' call sites, and cells 1 and 5 hold the two
         * looked-up handles.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet lets the first stored result win. A thread that loses the race drops
            // its own result and returns the stored one, so every caller sees the same cell.
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage)cells.get(slot);
        }
        /**
         * A stored error is rethrown on every access, so a failed link fails each later call the
         * same way.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * Runs a bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals args[2]. Errors pass through, and any other throwable becomes
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }
        /**
         * Requires a bootstrap with at least two parameters, the first being Lookup. It calls the
         * bootstrap and casts the result through identity on the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }
        /**
         * Maps reflective exceptions to matching linkage errors: access, method and field failures
         * map to their Error twins, and the rest to IncompatibleClassChangeError. A cause that is
         * already a LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError)error.getCause();
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) result = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) result = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) result = new NoSuchFieldError(error.getMessage());
            // The kept cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }
        static RuntimeException pass(Throwable error) { return CallSiteLinkage.<RuntimeException>unchecked(error); }
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException unchecked(Throwable error) throws T { throw (T)error; }
    }

    private static Object bootstrapString(MethodHandles.Lookup lookup, MutableCallSite site,
            String bootstrapName, Object[] args) {
        // args holds the call's own slot and id, boxed by the collector that bootstrap builds.
        int slot = (Integer)args[0];
        long id = (Long)args[1];
        String value = decryptString(slot, id);
        // Rebind the call site to the decrypted constant so later calls skip decryption.
        site.setTarget(MethodHandles.dropArguments(
                MethodHandles.constant(String.class, value), 0, int.class, long.class));
        return value;
    }

    /**
     * Creates a MutableCallSite of the requested type. Its first target packs the call arguments
     * into Object[] and calls the resolveHandle1 handle, with the lookup, the site and the name
     * put in front.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String bootstrapName, MethodType callType) {
        MutableCallSite site = new MutableCallSite(callType);
        try {
            // With a call type of (int, long), asCollector packs both arguments into an Object[2],
            // which fills the trailing Object[] parameter.
            MethodHandle collector = resolveHandle1()
                    .asCollector(Object[].class, callType.parameterCount());
            MethodHandle target = MethodHandles.insertArguments(
                    collector, 0, lookup, site, bootstrapName);
            // explicitCastArguments adapts the Object result back to String and boxes the int and
            // long arguments.
            site.setTarget(MethodHandles.explicitCastArguments(target, callType));
            return site;
        } catch (Exception ignored) {
            // The exception message carries the bootstrap name and the call type.
            throw new RuntimeException(
                    "" + "" + bootstrapName + "" + callType.toString(), ignored);
        }
    }


}
