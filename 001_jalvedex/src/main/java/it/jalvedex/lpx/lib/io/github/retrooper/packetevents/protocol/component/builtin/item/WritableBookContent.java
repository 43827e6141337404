/*
 * Holds a writable book's pages as a list of filterable strings, moves them to and from a packet
 * wrapper, and bases equality and hashing on that list. When a page string is read or written, an
 * int argument is passed along with it. That int comes from a lazily linked call site rather than
 * a literal. The first call bootstraps a MutableCallSite whose target collects its arguments and
 * decrypts a cached int with DES, then rebinds the site to a constant so later calls skip
 * decryption. Each linkage result, including a failure, is stored once per slot in a shared atomic
 * array, so once a slot is set every caller sees the same outcome.
 */
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.component.builtin.item;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.Filterable;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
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

import org.jetbrains.annotations.Nullable;

public class WritableBookContent {

    // base value every per-site cipher key is derived from
    private static final long seed = 59612936808243L;

    /**
     * Encrypted 64-bit entries filled by the static initializer; decodeInt uses the recovered site
     * key as the index into this table.
     */
    private static final long[] keyTable;
    /**
     * Decoded ints per table slot, null until decodeInt fills that slot; sized to match keyTable.
     */
    private static final Integer[] valueCache;
    /**
     * Maps a thread id to that thread's Cipher, key factory and zero IV, so each thread
     * initialises its own Cipher instance.
     */
    private static final Map threadCiphers;

    /**
     * Resolves the decoder handle once and caches it in slot 3; later calls return the cached
     * handle or rethrow the cached LinkageError from get().
     */
    private static MethodHandle linkDecoder() {
        final Class<?> owner = WritableBookContent.class;
        CallSiteLinkage logic = CallSiteLinkage.cells.get(3);
        if (logic == null) {
            try {
                logic = CallSiteLinkage.set(3, MethodHandles.lookup().findStatic(
                        owner,
                        "",
                        decoderType()
                ), null);
            } catch (final ReflectiveOperationException ex) {
                // Reflection failures become the matching LinkageError so the slot can hold an
                // Error that get() throws directly on every later call.
                logic = CallSiteLinkage.set(3, null, CallSiteLinkage.failure(ex));
            } catch (final LinkageError er) {
                logic = CallSiteLinkage.set(3, null, er);
            }
        }
        return (MethodHandle) logic.get();
    }
    
    /**
     * Lookup, call site, name, then the call's own arguments collected into an Object array, the
     * same shape as bootstrapDecode.
     */
    private static MethodType decoderType() {
        return MethodType.methodType(
                int.class,
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                Object[].class
        );
    }
    
    /**
     * Same resolve-once pattern as linkDecoder, using slot 1, for a handle with the
     * bootstrap-method shape.
     */
    private static MethodHandle linkBootstrap() {
        final Class<?> owner = WritableBookContent.class;
        CallSiteLinkage logic = CallSiteLinkage.cells.get(1);
        if (logic == null) {
            try {
                logic = CallSiteLinkage.set(1, MethodHandles.lookup().findStatic(
                        owner,
                        "",
                        bootstrapType()
                ), null);
            } catch (final ReflectiveOperationException ex) {
                logic = CallSiteLinkage.set(1, null, CallSiteLinkage.failure(ex));
            } catch (final LinkageError er) {
                logic = CallSiteLinkage.set(1, null, er);
            }
        }
        return (MethodHandle) logic.get();
    }
    
    /**
     * The usual bootstrap signature of lookup, name and type returning a CallSite, which is how
     * bootstrap is declared.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                CallSite.class,
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        );
    }

    // decrypts the key table used to resolve the int constants of the call sites
    static {
        threadCiphers = new HashMap<>(13);
        
        // The initializer's DES key is the shared seed XORed with a fixed mask, so the key never
        // appears as a literal.
        long cipherKey = seed ^ 0x4433BD7733EEL;
        
        try {
            final Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            final SecretKeyFactory provider = SecretKeyFactory.getInstance("DES");
            
            // Splits the long into eight big-endian bytes, with the top byte first.
            final byte[] desKey = new byte[8];
            desKey[0] = (byte) (cipherKey >>> 56);
            for (int index = 1; index < 8; index++) {
                // Shifting left by 8*index and then unsigned right by 56 isolates byte number
                // index from the top; for 0x0102030405060708 and index 1 this gives 0x02.
                desKey[index] = (byte) (cipherKey << (8 * index) >>> 56);
            }
            
            // CBC with an all-zero IV and no padding, so every input must be a whole 8-byte block.
            cipher.init(Cipher.DECRYPT_MODE, provider.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
            
            // One slot per decrypted 64-bit entry; counter picks the slot for each block.
            final long[] values = new long[2];
            byte[] buffer;
            int counter = 0;
            
            final String str = "";
            
            final int strLength = str.length();
            int strIndex = 0;
            do {
                // Takes eight characters at a time; ISO-8859-1 maps each char to exactly one byte,
                // so eight chars yield one DES block.
                buffer = str.substring(strIndex, strIndex += 8).getBytes("ISO-8859-1");
                
                final int pos = counter++;
                // Packs the eight bytes back into a long in big-endian order, the reverse of the
                // desKey split above.
                long decryptedValue = (buffer[0] & 0xFFL) << 56
                        | (buffer[1] & 0xFFL) << 48
                        | (buffer[2] & 0xFFL) << 40
                        | (buffer[3] & 0xFFL) << 32
                        | (buffer[4] & 0xFFL) << 24
                        | (buffer[5] & 0xFFL) << 16
                        | (buffer[6] & 0xFFL) << 8
                        | buffer[7] & 0xFFL;
                
                buffer = cipher.doFinal(new byte[]{});
                decryptedValue = (buffer[0] & 0xFFL) << 56
                        | (buffer[1] & 0xFFL) << 48
                        | (buffer[2] & 0xFFL) << 40
                        | (buffer[3] & 0xFFL) << 32
                        | (buffer[4] & 0xFFL) << 24
                        | (buffer[5] & 0xFFL) << 16
                        | (buffer[6] & 0xFFL) << 8
                        | buffer[7] & 0xFFL;
                
                // Stores the block's value in the slot chosen by counter, which the loop advances
                // once per block.
                values[pos] = decryptedValue;
            } while (strIndex < strLength);
            keyTable = values;
            
            // Two cache slots, one per keyTable entry.
            valueCache = new Integer[2];
        } catch (final Throwable e) {
            // Throws the original Throwable unchanged; the JVM reports it as
            // ExceptionInInitializerError unless it is already an Error.
            throw rethrowChecked(e);
        }
    }
    
    /**
     * Target of each call site on its first call: arguments[0] is the int key and arguments[1] the
     * long cipher key, as collected by the handle that bootstrap builds.
     */
    private static int bootstrapDecode(Lookup caller, MutableCallSite site, String name, Object[] arguments) {
        final int key = ((Integer) arguments[0]);
        final long cipherKey = ((Long) arguments[1]);
        final int providedValue = decodeInt(key, cipherKey);
        // Rebinds the site to a constant that ignores its (int, long) arguments, so only the first
        // call per site pays for decryption; this call still returns the value.
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, providedValue), 0, int.class, long.class));
        return providedValue;
    }
    
    // decrypts the int constant for the given site key once and caches it
    private static int decodeInt(int key, long cipherKey) {
        // Recovers the table index by XORing in the low 15 bits of cipherKey and then a fixed
        // mask; any result outside 0..1 throws ArrayIndexOutOfBoundsException on the lookups
        // below.
        key ^= (int) (cipherKey & 0x7FFFL);
        key ^= 0x14D8;
        
        if (valueCache[key] == null) {
            byte[] buffer;
            final byte[] keyBytes = new byte[]{};
            final long encKey = keyTable[key];
            buffer = new byte[]{};
            
            byte[] desKey;
            
            // Cipher objects are looked up per thread id, and a thread's entry is created on its
            // first decode.
            final Long threadID = Thread.currentThread().getId();
            Object[] threadObjects = (Object[]) threadCiphers.get(threadID);
            try {
                if (threadObjects == null) {
                    threadObjects = new Object[]{
                            Cipher.getInstance("DES/CBC/NoPadding"),
                            SecretKeyFactory.getInstance("DES"),
                            new IvParameterSpec(new byte[8]),
                    };
                    threadCiphers.put(threadID, threadObjects);
                }
                
                desKey = keyBytes;
                
                final DESKeySpec pbeDesKeySpec = new DESKeySpec(desKey);
                final SecretKey keySpec = ((SecretKeyFactory) threadObjects[1]).generateSecret(pbeDesKeySpec);
                final Cipher cipher = (Cipher) threadObjects[0];
                // Reinitialised on each decode because the key spec is rebuilt for every entry.
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ((IvParameterSpec) threadObjects[2]));
                
                buffer = cipher.doFinal(buffer);
            } catch (final Exception e) {
                // The message carries the class path so the failing class can be identified from
                // the stack trace.
                throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/protocol/component/builtin/item/WritableBookContent", e);
            }
            
            // Only the low four bytes of the decrypted block form the int, in big-endian order;
            // bytes 0 to 3 are ignored.
            final int decodedValue = (buffer[4] & 0xFF) << 24
                    | (buffer[5] & 0xFF) << 16
                    | (buffer[6] & 0xFF) << 8
                    | buffer[7] & 0xFF;
            valueCache[key] = decodedValue;
        }
        return valueCache[key];
    }
    
    /**
     * Call site for the page read, linked once into slot 0 through the bootstrap handle with
     * decodeType.
     */
    private static int readSite(int key, long cipherKey) {
        CallSiteLinkage logic = CallSiteLinkage.cells.get(0);
        if (logic == null) {
            try {
                logic = CallSiteLinkage.set(
                        0,
                        CallSiteLinkage.site(linkBootstrap(), MethodHandles.lookup(), "", decodeType()),
                        null
                );
            } catch (final LinkageError x) {
                logic = CallSiteLinkage.set(0, null, x);
            }
        }
        
        try {
            // invokeExact needs exactly (int, long) returning int, which matches decodeType; the
            // first call runs the collecting target, and later calls hit the constant.
            return (int) ((CallSite) logic.get()).getTarget().invokeExact(key, cipherKey);
        } catch (final Throwable x) {
            // Rethrows the Throwable unchanged, without wrapping, through the unchecked generic
            // cast.
            throw CallSiteLinkage.pass(x);
        }
    }
    
    private static MethodType decodeType() {
        return MethodType.methodType(
                int.class,
                int.class,
                long.class
        );
    }
    
    /**
     * Separate call site in slot 2 for the page write, so the read and write constants are each
     * linked and cached on their own.
     */
    private static int writeSite(int key, long cipherKey) {
        CallSiteLinkage logic = CallSiteLinkage.cells.get(2);
        if (logic == null) {
            try {
                logic = CallSiteLinkage.set(
                        2,
                        CallSiteLinkage.site(linkBootstrap(), MethodHandles.lookup(), "", decodeType()),
                        null
                );
            } catch (final LinkageError x) {
                logic = CallSiteLinkage.set(2, null, x);
            }
        }
        
        try {
            return (int) ((CallSite) logic.get()).getTarget().invokeExact(key, cipherKey);
        } catch (final Throwable x) {
            throw CallSiteLinkage.pass(x);
        }
    }
    
    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown without being declared;
     * the return type lets callers write throw rethrowChecked(e).
     */
    private static <T extends Throwable> RuntimeException rethrowChecked(final Throwable e) throws T {
        throw (T) e;
    }

    // hands the exception back unchanged
    private static RuntimeException passThrough(RuntimeException e) {
        return e;
    }
    
    /**
     * Builds a MutableCallSite of the requested type whose target first routes every call to the
     * decoder.
     */
    private static CallSite bootstrap(final Lookup caller, final String name, final MethodType type) {
        final MutableCallSite site = new MutableCallSite(type);
        
        try {
            // Collects all call arguments into an Object array, prepends caller, site and name,
            // then casts to the site's type so invokeExact with (int, long) matches.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkDecoder().asCollector(Object[].class, type.parameterCount()), 0, caller, site, name), type));
            return site;
        } catch (final Exception e) {
            // Wraps any failure with the name and the method type so the failing link can be
            // traced.
            throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/protocol/component/builtin/item/WritableBookContent" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Immutable holder of either a linked value or the LinkageError raised while linking it.
     */
    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError cached;
        /**
         * Four slots: 0 is the read site, 1 the bootstrap handle, 2 the write site and 3 the
         * decoder handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        
        CallSiteLinkage(Object logic, LinkageError e) {
            value = logic;
            cached = e;
        }
        
        Object get() {
            if (cached != null) {
                throw cached;
            } else {
                return value;
            }
        }
        
        static CallSiteLinkage set(int index, Object logic, LinkageError cached) {
            // compareAndSet keeps the first holder stored; a thread that loses the race gets back
            // the winner's holder, so a slot never changes once set.
            cells.compareAndSet(index, null, new CallSiteLinkage(logic, cached));
            return cells.get(index);
        }
        
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
        
        /**
         * A LinkageError cause is returned as is; otherwise the checks run in order, so the last
         * matching exception type picks the Error subclass, defaulting to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError) {
                return (LinkageError) x.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException) {
                e = new IllegalAccessError(x.getMessage());
            }
            if (x instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(x.getMessage());
            }
            if (x instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(x.getMessage());
            }
            
            // The cause is the original cause when there is one, else the reflective exception
            // itself.
            e.initCause((x.getCause() == null) ? x : x.getCause());
            return e;
        }
        
        /**
         * Invokes a bootstrap handle and accepts the result only if it is a CallSite whose target
         * type equals args[2], the requested MethodType.
         */
        static Object site(MethodHandle entry, Object... args) {
            Object site = null;
            try {
                site = entry.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (final Error e) {
                // Errors pass through unchanged; any other Throwable is wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (final Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }
        
        /**
         * Accepts only a handle whose first parameter is a Lookup and that takes at least two
         * parameters, then casts its result to the class given in args[2].
         */
        static Object constant(MethodHandle entry, Object... args) {
            Object site = null;
            try {
                if (entry.type().parameterCount() < 2 || entry.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                site = entry.invokeWithArguments(args);
                return MethodHandles.identity((Class) args[2]).invoke(site);
            } catch (final Error e) {
                throw e;
            } catch (final Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }
    }

    /**
     * Held by reference and not copied; addPage and getPages act directly on the caller's list.
     */
    private List<Filterable<String>> pages;

    public WritableBookContent(List<Filterable<String>> pages) {
        this.pages = pages;
    }

    public static WritableBookContent read(PacketWrapper<?> wrapper) {
        // Reads a length-prefixed list, and each element is a Filterable whose string values are
        // read by the inner lambda.
        List<Filterable<String>> pagesList = wrapper.readList((wrapper1) -> Filterable.read(wrapper1, (wrapper2) -> {

            long cipherKey = seed ^ 0x769ABB2A88E9L;
            // The int passed to readString comes from the read call site; cipherKey is recomputed
            // on each call but always has the same value.
            return wrapper2.readString(readSite(24426, 0x83FF39077AAE468L ^ cipherKey));}));
        return new WritableBookContent(pagesList);
    }

    public static void write(PacketWrapper<?> wrapper, WritableBookContent content) {
        wrapper.writeList(content.pages, (wrapper1, writableParsedText) -> {
            Filterable.write(wrapper1, writableParsedText, (wrapper2, s) -> {

                long cipherKey = seed ^ 0x3259C3A67D1EL;
                // Mirrors read, taking the int argument for writeString from the write call site.
                wrapper2.writeString(s, writeSite(17820, 0x13F23249D41F8B68L ^ cipherKey));

            });
        });
    }

    @Nullable
    public Filterable<String> getPage(int index) {

        long cipherKey = seed ^ 0x459E271AAB4BL;
        // The result of ItemAdventurePredicate.N_() changes only how a negative index is handled.
        PacketWrapper[] wrappers = ItemAdventurePredicate.N_();
        try {
            // An index at or past the list size returns null; a negative index also returns null
            // when the returned array is non-null.
            if (wrappers == null || index >= 0) {
                if (index < this.pages.size()) {
                    return this.pages.get(index);
                }
                else {
                    return null;
                }
            }
            else {
                return null;
            }
        } catch (RuntimeException e) {
            // Rethrows the RuntimeException unchanged through passThrough.
            throw passThrough(e);
        }
    }

    public void addPage(Filterable<String> page) {
        this.pages.add(page);
    }

    public List<Filterable<String>> getPages() {
        return this.pages;
    }

    public void setPages(List<Filterable<String>> pages) {
        this.pages = pages;
    }

    @Override
    public boolean equals(Object obj) {
        long cipherKey = seed ^ 0x17D2524B5D4FL;
        PacketWrapper[] wrappers = ItemAdventurePredicate.N_();
        Object other = this;
        try {
            // When the array is non-null, the usual checks apply: the same instance is equal and
            // any object that is not a WritableBookContent is not.
            if (wrappers != null) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof WritableBookContent)) {
                    return false;
                }
                other = obj;
            }
        } catch (RuntimeException e) {
            throw passThrough(e);
        }
        WritableBookContent that = (WritableBookContent) other;
        // List.equals compares pages element by element, in order, using Filterable's equals.
        return this.pages.equals(that.pages);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null list; otherwise it uses the list's hash, which
        // agrees with the list comparison in equals.
        return Objects.hashCode(pages);
    }
}
