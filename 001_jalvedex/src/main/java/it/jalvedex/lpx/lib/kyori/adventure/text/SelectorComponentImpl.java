/*
 * Implements an immutable selector text component that holds a pattern string and an optional
 * separator component on top of the children and style kept by AbstractComponent. Every
 * with-method and BuilderImpl.build end in create, which checks the pattern and style for null,
 * unboxes the separator and filters children before making a new instance. hashCode mixes the
 * parent hash, the pattern and the separator with two multipliers that lookupValueA and
 * lookupValueB fetch through lazily linked MutableCallSites. On their first call those sites run
 * lookupValue, which DES-decrypts a slot of cipherWords (filled by the static initializer) and
 * caches the int in cachedValues. After that, each site is retargeted to a constant handle.
 * Several methods read ComponentFlags.controlFlags() and take a shorter path when it returns null.
 */
package it.jalvedex.lpx.lib.kyori.adventure.text;

import it.jalvedex.lpx.lib.kyori.adventure.internal.Internals;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.Style;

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

final class SelectorComponentImpl extends AbstractComponent implements SelectorComponent {
    /**
     * Never null when built through create, which calls requireNonNull; the package-private
     * constructor does not check it.
     */
    private final String pattern;
    private final @Nullable Component separator;

    static SelectorComponent create(final @NotNull List<? extends ComponentLike> children, final @NotNull Style style, final @NotNull String pattern, final @Nullable ComponentLike separator) {
        // Every instance made by the with-methods and the builder passes through here, so these
        // null checks apply to all of them.
        return new SelectorComponentImpl(ComponentLike.asComponents(children, IS_NOT_EMPTY), Objects.requireNonNull(style, "style"), Objects.requireNonNull(pattern, "pattern"), ComponentLike.unbox(separator));
    }

    SelectorComponentImpl(final @NotNull List<Component> children, final @NotNull Style style, final @NotNull String pattern, final @Nullable Component separator) {
        super(children, style);
        this.pattern = pattern;
        this.separator = separator;
    }

    @Override
    public @NotNull String pattern() {
        return this.pattern;
    }

    @Override
    public @NotNull SelectorComponent pattern(final @NotNull String pattern) {
        // For example, a null argument with flags present fails Objects.equals against the
        // non-null field, so create throws a NullPointerException with the message "pattern".
        final int[] flags = ComponentFlags.controlFlags();
        // without flags the component is returned unchanged
        if(flags == null) return this;
        // Returning this for an equal pattern avoids allocating an identical copy.
        if(Objects.equals(this.pattern, pattern)) return this;
        return create(this.children, this.style, pattern, this.separator);
    }

    @Override
    public @Nullable Component separator() {
        return this.separator;
    }

    @Override
    public @NotNull SelectorComponent separator(final @Nullable ComponentLike separator) {
        // Unlike pattern(String), this always allocates a new instance, even when the separator is
        // unchanged.
        return create(this.children, this.style, this.pattern, separator);
    }

    @Override
    public @NotNull SelectorComponent children(final @NotNull List<? extends ComponentLike> children) {
        return create(children, this.style, this.pattern, this.separator);
    }

    @Override
    public @NotNull SelectorComponent style(final @NotNull Style style) {
        return create(this.children, style, this.pattern, this.separator);
    }

    @Override
    public boolean equals(final @Nullable Object other) {
        final int[] flags = ComponentFlags.controlFlags();
        // without flags only the patterns are compared
        if(flags == null) {
            final SelectorComponent that = (SelectorComponent) other;
            return Objects.equals(this.pattern, that.pattern());
        }
        // The identity shortcut skips the parent comparison and the field comparisons.
        if(this == other) return true;
        if(other instanceof SelectorComponent && super.equals(other)) {
            final SelectorComponent that = (SelectorComponent) other;
            // Objects.equals treats two null separators as equal, so components without a
            // separator can still match.
            return Objects.equals(this.pattern, that.pattern())
                && Objects.equals(this.separator, that.separator());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The seed is derived from keySeed, and each call below xors it with its own constant to
        // form the seed argument for that lookup.
        final long seed = keySeed ^ 0x1c2e243a8e16L;
        int result = super.hashCode();
        // The layout is result = m1 * parentHash + pattern.hashCode(), where m1 is the int
        // returned by lookupValueA.
        result = lookupValueA(1576, 0x6e3cbf0b947ea3ecL ^ seed) * result + this.pattern.hashCode();
        // A null separator contributes 0 through Objects.hashCode, so here result = m2 * previous.
        result = lookupValueB(4766, 0x28af56439fb7b75bL ^ seed) * result + Objects.hashCode(this.separator);
        return result;
    }

    @Override
    public String toString() {
        return Internals.toString(this);
    }

    @Override
    public @NotNull Builder toBuilder() {
        return new BuilderImpl(this);
    }

    static final class BuilderImpl extends AbstractComponentBuilder<SelectorComponent, Builder> implements SelectorComponent.Builder {
        private @Nullable String pattern;
        private @Nullable Component separator;

        /**
         * Leaves pattern null, so build has to be preceded by pattern(String) when flags are
         * present.
         */
        BuilderImpl() {
        }

        BuilderImpl(final @NotNull SelectorComponent component) {
            // The parent constructor copies children and style, and this constructor copies the
            // two selector fields.
            super(component);
            this.pattern = component.pattern();
            this.separator = component.separator();
        }

        @Override
        public @NotNull Builder pattern(final @NotNull String pattern) {
            // Rejects null here, at set time, rather than later in build.
            this.pattern = Objects.requireNonNull(pattern, "pattern");
            return this;
        }

        @Override
        public @NotNull Builder separator(final @Nullable ComponentLike separator) {
            this.separator = ComponentLike.unbox(separator);
            return this;
        }

        @Override
        public @NotNull SelectorComponent build() {
            final int[] flags = ComponentFlags.controlFlags();
            // the pattern check only runs when flags are present
            if(flags != null && this.pattern == null) throw new IllegalStateException("pattern must be set");
            // Even when the flags check is skipped, a null pattern still fails in create's
            // requireNonNull with the message "pattern".
            return create(this.children, buildStyle(), this.pattern, this.separator);
        }
    }

    /**
     * Base value combined by xor with per-call constants in hashCode and the static initializer to
     * form seeds.
     */
    private static final long keySeed = 96525839359233L;
    /**
     * Holds the 64-bit words produced by the static initializer, one per constant slot.
     */
    private static final long[] cipherWords;
    /**
     * Each slot is null until lookupValue decrypts it, and it keeps the int from then on; its
     * length matches cipherWords.
     */
    private static final Integer[] cachedValues;
    /**
     * Maps a thread id to that thread's reusable trio of Cipher, SecretKeyFactory and zero IV.
     */
    private static final Map threadCiphers;

    // decrypts the constant of the given slot once and caches it
    private static int lookupValue(int index, long seed) {
        // Because & binds tighter than ^, only the low 15 bits of seed take part; the result must
        // fall within the two-element arrays or indexing throws.
        int arrayIndex = (int)((long)index ^ seed & 32767L ^ 30418L);
        if(cachedValues[arrayIndex] == null) {
            byte[] data = new byte[]{};
            long segment = cipherWords[arrayIndex];
            byte[] states = new byte[]{};

            Long threadId = Long.valueOf(Thread.currentThread().getId());
            Object[] objectArray = (Object[])threadCiphers.get(threadId);

            try {
                // The trio is built once per thread id and reused on later misses from that
                // thread.
                if(objectArray == null) {
                    objectArray = new Object[3];
                    objectArray[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    objectArray[1] = SecretKeyFactory.getInstance("DES");
                    objectArray[2] = new IvParameterSpec(new byte[8]);
                    threadCiphers.put(threadId, objectArray);
                }

                DESKeySpec keySpec = new DESKeySpec(data);
                SecretKey key = ((SecretKeyFactory)objectArray[1]).generateSecret(keySpec);
                Cipher cipher = (Cipher)objectArray[0];
                // Mode 2 is Cipher.DECRYPT_MODE, and it is used with the cached all-zero IV.
                cipher.init(2, key, (IvParameterSpec)objectArray[2]);
                states = cipher.doFinal(states);
            } catch (Exception ex) {
                // Any checked or runtime failure in the cipher setup is wrapped, with the class
                // path as the message.
                throw new RuntimeException("it/jalvedex/lpx/lib/kyori/adventure/text/SelectorComponentImpl", ex);
            }

            // Bytes 4 to 7 of the output are packed big-endian, so byte 4 becomes the top 8 bits
            // of the int.
            int result = (states[4] & 255) << 24 | (states[5] & 255) << 16 | (states[6] & 255) << 8 | states[7] & 255;
            cachedValues[arrayIndex] = Integer.valueOf(result);
        }

        return cachedValues[arrayIndex].intValue();
    }

    private static int bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        // args[0] and args[1] are the boxed index and seed collected from the first invokeExact
        // call.
        int value = lookupValue(((Integer)args[0]).intValue(), ((Long)args[1]).longValue());
        MethodHandle target = MethodHandles.constant(int.class, Integer.valueOf(value));
        // Dropping the leading int and long parameters makes the constant handle match the site's
        // (int,long)int type, so later calls skip lookupValue entirely.
        site.setTarget(MethodHandles.dropArguments(target, 0, int.class, long.class));
        // The first call gets its value from this return; only later calls go through the new
        // target.
        return value;
    }

    private static CallSite bootstrapSite(MethodHandles.Lookup callerClass, String name, MethodType type) {
        MutableCallSite desired = new MutableCallSite(type);

        try {
            // The collector gathers the site's parameters into the trailing Object[] of
            // bootstrapConstant.
            MethodHandle bootstrapFactory = bootstrapConstantHandle().asCollector(Object[].class, type.parameterCount());
            // Binds the lookup, the site itself and the name in front, so only the collected call
            // arguments remain.
            bootstrapFactory = MethodHandles.insertArguments(bootstrapFactory, 0, callerClass, desired, name);
            MethodHandle bootstrapResult = MethodHandles.explicitCastArguments(bootstrapFactory, type);

            // The site must have this target before it is returned; otherwise the first invocation
            // would have nothing to run.
            desired.setTarget(bootstrapResult);
            return desired;
        } catch (Exception ex) {
            throw new RuntimeException("it/jalvedex/lpx/lib/kyori/adventure/text/SelectorComponentImpl" + " : " + name + " : " + type.toString(), ex);
        }
    }

    /**
     * A generic cast lets a checked Throwable escape unwrapped, and the declared return type
     * allows writing throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static int lookupValueA(int index, long seed) {
        // Cell 0 caches either the linked CallSite or the LinkageError from the first attempt, so
        // a failure is rethrown on every later call.
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if(link == null) {
            try {
                link = CallSiteLinkage.store(0, CallSiteLinkage.bootstrap(bootstrapSiteHandle(), MethodHandles.lookup(), "", lookupValueType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.store(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int,long)int type; CallSiteLinkage.bootstrap checks the
            // target against lookupValueType before the site is stored.
            return (int)((CallSite)link.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // The original throwable is rethrown as is, without being wrapped.
            throw CallSiteLinkage.passThrough(thrown);
        }
    }

    private static MethodHandle bootstrapSiteHandle() {
        // Cell 1 caches the handle of the static method that has the bootstrapSite signature.
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if(link == null) {
            try {
                link = CallSiteLinkage.store(1, MethodHandles.lookup().findStatic(SelectorComponentImpl.class, "", bootstrapSiteType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is turned into a LinkageError so that it can be cached and
                // rethrown like a direct linkage error.
                link = CallSiteLinkage.store(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                link = CallSiteLinkage.store(1, null, error);
            }
        }

        return (MethodHandle)link.get();
    }

    private static MethodType bootstrapSiteType() {
        Class[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType lookupValueType() {
        Class[] types = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(Integer.TYPE, types);
    }

    private static int lookupValueB(int index, long seed) {
        // Cell 2 gives this lookup its own call site, so its constant is linked and cached apart
        // from lookupValueA's.
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if(link == null) {
            try {
                link = CallSiteLinkage.store(2, CallSiteLinkage.bootstrap(bootstrapSiteHandle(), MethodHandles.lookup(), "", lookupValueType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.store(2, null, error);
            }
        }

        try {
            return (int)((CallSite)link.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.passThrough(thrown);
        }
    }

    private static MethodHandle bootstrapConstantHandle() {
        // Cell 3 caches the handle that bootstrapSite wraps as the initial target of each site.
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if(link == null) {
            try {
                link = CallSiteLinkage.store(3, MethodHandles.lookup().findStatic(SelectorComponentImpl.class, "", bootstrapConstantType()), null);
            } catch (ReflectiveOperationException error) {
                link = CallSiteLinkage.store(3, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                link = CallSiteLinkage.store(3, null, error);
            }
        }

        return (MethodHandle)link.get();
    }

    private static MethodType bootstrapConstantType() {
        Class[] types = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Integer.TYPE, types);
    }

    static {
        try {
            // Created before any lookup, because lookupValue reads it on every cache miss.
            threadCiphers = new HashMap(13);
            long seed = keySeed ^ 0x6b3c6bdd2e0dL;
            long key = seed;
            long[] segments = new long[2];
            byte[] segment;
            int i = 0;
            String group = "";
            int offset = 0;
            int count = "".length();

            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory kf = SecretKeyFactory.getInstance("DES");
            byte[] keyData = new byte[8];
            // The key bytes are big-endian: byte 0 holds bits 63 to 56 of key.
            keyData[0] = (byte)((int)(key >>> 56));

            for(int index = 1; index < 8; ++index) {
                // Shifting left by 8*index and then right by 56 isolates one byte; for index 1
                // that is bits 55 to 48.
                keyData[index] = (byte)((int)(key << (8 * index) >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyData);
            SecretKey secretKey = kf.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, iv);

            do {
                int start = offset;
                // Each pass consumes eight characters and fills one slot of segments, in order.
                offset += 8;
                segment = group.substring(start, offset).getBytes("ISO-8859-1");
                int slot = i++;
                long inputWord = ((long)segment[0] & 255L) << 56 | ((long)segment[1] & 255L) << 48 | ((long)segment[2] & 255L) << 40 | ((long)segment[3] & 255L) << 32 | ((long)segment[4] & 255L) << 24 | ((long)segment[5] & 255L) << 16 | ((long)segment[6] & 255L) << 8 | (long)segment[7] & 255L;
                segment = cipher.doFinal(new byte[0]);
                // The eight bytes the cipher returns are packed big-endian into one long.
                long b = ((long)segment[0] & 255L) << 56 | ((long)segment[1] & 255L) << 48 | ((long)segment[2] & 255L) << 40 | ((long)segment[3] & 255L) << 32 | ((long)segment[4] & 255L) << 24 | ((long)segment[5] & 255L) << 16 | ((long)segment[6] & 255L) << 8 | (long)segment[7] & 255L;
                segments[slot] = b;
            } while(offset < count);

            cipherWords = segments;
            // Sized to match the two words in cipherWords, with every entry starting as null.
            cachedValues = new Integer[2];
        } catch (Throwable thrown) {
            // A failure here surfaces as a class initialization error, and the class cannot be
            // used after it.
            throw rethrow(thrown);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * Four cells, one per lazily linked value: the two call sites and the two bootstrap
         * handles.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage store(int cell, Object value, LinkageError error) {
            // compareAndSet from null means the first writer wins; a racing caller gets back the
            // entry already stored.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if(this.error != null) {
                // A cached linkage failure is thrown again on each access instead of retrying the
                // linkage.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object bootstrap(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if(!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if(!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constantBootstrap(MethodHandle bootstrap, Object... args) {
            try {
                // Accepts only handles that take a Lookup first and have at least two parameters.
                if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object result = bootstrap.invokeWithArguments(args);
                    // An identity handle of the class in args[2] converts or checks the result
                    // against that type.
                    return MethodHandles.identity((Class)args[2]).invoke(result);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A cause that is already a LinkageError is returned as is instead of being wrapped
            // again.
            if(exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            } else {
                // IncompatibleClassChangeError is the default, replaced by a more specific subtype
                // when the exception kind matches.
                LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
                if(exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception.getMessage());
                }

                if(exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception.getMessage());
                }

                if(exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception.getMessage());
                }

                // The cause chain points at the original cause when there is one, and otherwise at
                // the exception itself.
                error.initCause(exception.getCause() == null?exception:exception.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
            throw (T) t;
        }
    }
}
