/*
 * Flattens styled text into a legacy formatting string. A flattener calls pushStyle, component and
 * popStyle, and the builder keeps a stack of StyleState objects, one per nesting depth. Each text
 * run is appended after the format of the current top of the stack. append writes the serializer's
 * prefix and code for a format only when it differs from the one last written. Exception messages
 * come from siteCall0 and siteCall1, which link a call site once per slot and return a string
 * decrypted with DES from a static table, so the static initializer must finish before any of this
 * runs.
 */
package it.jalvedex.check;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import it.jalvedex.lpx.lib.kyori.adventure.text.flattener.FlattenerListener;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.Style;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.TextFormat;

final class LegacyStyleBuilder implements FlattenerListener {
private final StringBuilder builder;
final LegacySerializer serializer;
private final StyleState rootStyle;

/**
 * Slots above depth keep their StyleState objects, so a later push at that depth resets and reuses
 * them instead of allocating.
 */
private StyleState[] styleStack;
/**
 * Index of the current top of styleStack; -1 means no style is pushed.
 */
private int depth;
/**
 * Format most recently written through append, compared by identity to skip repeats.
 */
private @Nullable TextFormat lastComponent;

private LegacyStyleBuilder(final LegacySerializer serializer) {
    long key = seed ^ 0x7adad12bae03L;
    this.serializer = serializer;
    this.builder = new StringBuilder();
    this.rootStyle = new StyleState(this);
    // The initial stack length comes from capacity, which the static initializer computes.
    this.styleStack = new StyleState[(int) capacity];
    this.depth = -1;
}

@Override
public void pushStyle(final @NotNull Style style) {
    long key = seed ^ 0x2eeab0008a6fL;
    String token = FlowGuard.token();
    // Pre-increments depth, then doubles the array when the new index is out of bounds. For
    // example, a length of 4 with depth moving to 4 grows the array to 8.
    if (++this.depth >= this.styleStack.length) {
        this.styleStack = Arrays.copyOf(this.styleStack, this.styleStack.length * 2);
    }

    // Reuses the StyleState left at this depth by an earlier push and creates one only the first
    // time this depth is reached.
    StyleState st = this.styleStack[this.depth];
    if (st == null) {
        this.styleStack[this.depth] = st = new StyleState(this);
    }

    // A nested level copies its parent's state and is cleared only when FlowGuard.token() returned
    // null, so when a token exists the inherited formatting is kept.
    if (this.depth > 0) {
        st.set(this.styleStack[this.depth - 1]);
        if (token == null) {
            st.clear();
        }
    } else {
        // The outermost level always starts from a cleared state.
        st.clear();
    }

    st.apply(style);
}

@Override
public void component(final @NotNull String text) {
    long key = seed ^ 0x2cb2e026b022L;
    String token = FlowGuard.token();
    // The empty-text skip and the depth check that throws IllegalStateException run only when a
    // token is present.
    if (token != null) {
        if (text.isEmpty()) return;
        if (this.depth < 0) throw new IllegalStateException(siteCall1(9403, 0x55c8ba12b343bbccL ^ key));
    }
    // The top state's format is written before the text, so the legacy codes come before the run
    // they style.
    this.styleStack[this.depth].applyFormat();
    this.builder.append(text);
}

@Override
public void popStyle(final @NotNull Style s) {
    long key = seed ^ 0x48c334de8aa3L;
    // depth is compared before it is lowered, so only a pop with no pushed style (depth -1)
    // throws; the style argument is not read.
    if (this.depth-- < 0) throw new IllegalStateException(siteCall0(8124, 0x475882799e40ba4bL ^ key));
}

void append(final @NotNull TextFormat child) {
    long key = seed ^ 0x57dbed2df05cL;
    String token = FlowGuard.token();
    // Writes only when a token is present and child is a different object from the last format. A
    // null code returns early without recording child. In every other case, including no token,
    // lastComponent becomes child.
    if (token != null && this.lastComponent != child) {
        final String legacyCode = this.serializer.toLegacyCode(child);
        if (legacyCode == null) {
            return; // No code, skip
        }
        this.builder.append(this.serializer.prefix).append(legacyCode);
    }
    this.lastComponent = child;
}

@Override
public String toString() {
    // The builder is private and never reset, so each instance accumulates one output string.
    return this.builder.toString();
}

    private static final long seed;
    /**
     * Encrypted entries, one per slot, filled by the static initializer and read by decryptString.
     */
    private static final String[] strings;
    /**
     * Plaintext for each slot, filled lazily by decryptString; a null entry means that slot has
     * not been decrypted yet.
     */
    private static final String[] cache;
    /**
     * Holds a Cipher, SecretKeyFactory and IV for each thread, keyed by thread id, so each thread
     * reuses its own cipher objects.
     */
    private static final Map threadCiphers;
    private static final long capacity;
 static {
    try {
        seed = 5830728652372L;
        threadCiphers = new HashMap<>(13);
        // The DES key is the eight bytes of this long, most significant first. Byte 0 is key >>>
        // 56, and byte i is key shifted left 8*i bits and then right 56 bits.
        long key = seed ^ 0xa8bd763f674L;
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
        byte[] raw = new byte[8];
        raw[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; ++i) {
            raw[i] = (byte) (key << i * 8 >>> 56);
        }
        // Mode 2 is Cipher.DECRYPT_MODE; CBC chaining starts from a fixed IV.
        cipher.init(2, factory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int length = ""
                .length();
        char chunk = '8';
        int offset = -1;
        // Each chunk is preceded by its length character
        while (true) {
            // The first chunk's length is the initial value of chunk. After each decrypt, offset
            // moves past the chunk and the char found there gives the next length; the offset++ at
            // the top of the loop steps over that char.
            offset++;
            // ISO-8859-1 maps each char to exactly one byte. The decrypted bytes are turned into
            // text by decode and interned.
            String value = decode(cipher.doFinal(packed.substring(offset, offset + chunk).getBytes("ISO-8859-1"))).intern();
            decoded[count++] = value;
            if ((offset += chunk) >= length) {
                break;
            }
            chunk = packed.charAt(offset);
        }
        strings = decoded;
        cache = new String[2];
        Cipher rawCipher = Cipher.getInstance("DES/CBC/NoPadding");
        SecretKeyFactory rawFactory = SecretKeyFactory.getInstance("DES");
        byte[] rawKey = new byte[8];
        rawKey[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; ++i) {
            rawKey[i] = (byte) (key << i * 8 >>> 56);
        }
        rawCipher.init(2, rawFactory.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));
        long involks = 3293533429452593657L;
        byte[] bytes = rawCipher.doFinal(new byte[]{});
        // Packs the first eight decrypted bytes into one long, most significant first. Masking
        // with 0xff stops negative bytes from sign-extending.
        capacity = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16 | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
    } catch (Throwable thrown) {
        // rethrow lets checked exceptions escape unchanged without a throws clause.
        throw rethrow(thrown);
    }
 }

/**
 * Package-visible way to build an instance from a serializer; it delegates to the private
 * constructor.
 */
LegacyStyleBuilder(LegacySerializer serializer, Marker obj) {
	this(serializer);
}

/**
 * Static accessors let other code read rootStyle and lastComponent of a given builder.
 */
static StyleState getRootStyle(LegacyStyleBuilder builder) {
    return builder.rootStyle;
}

static TextFormat getLastComponent(LegacyStyleBuilder builder) {
    return builder.lastComponent;
}

private static IllegalStateException eval(final IllegalStateException ex) {
    return ex;
}

/**
 * Decodes bytes in a UTF-8-like scheme. Values below 192 map to themselves. Values from 192 to 223
 * start a two-byte sequence (5 + 6 bits). Values of 224 and up start a three-byte sequence (4 + 6
 * + 6 bits), but only if two more bytes remain; otherwise the lead byte is dropped. For example,
 * 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
 */
private static String decode(final byte[] bytes) {
    int len = 0;
    final int length = bytes.length;
    // Output never has more chars than the input has bytes, so length is an upper bound and len
    // trims the result.
    final char[] chars = new char[length];
    for (int ii = 0; ii < length; ii++) {
        final int value = 0xFF & bytes[ii];
        if (value < 192) {
            chars[len++] = (char) value;
        } else if (value < 224) {
            char c = (char) ((char) (value & 0x1F) << 6);
            ii++;
            chars[len++] = (char) (c | (char) (bytes[ii] & 0x3F));
        } else if (ii < length - 2) {
            char c = (char) ((char) (value & 0xF) << 12);
            ii++;
            char c2 = (char) (c | (char) (bytes[ii] & 0x3F) << 6);
            ii++;
            chars[len++] = (char) (c2 | (char) (bytes[ii] & 0x3F));
        }
    }
    return new String(chars, 0, len);
}

/**
 * Turns index and the low 15 bits of seedss into a slot by XOR. It decrypts strings[slot] once,
 * using a DES key built from the eight bytes of seedss, and caches the text so later calls for
 * that slot return it directly.
 */
private static String decryptString(int index, long seedss) {
    try {
        final int slot = index ^ (int) (seedss & 0x7FFFL) ^ 0x3901;
        if (LegacyStyleBuilder.cache[slot] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            IvParameterSpec iv;
            try {
                final Long threadId = Thread.currentThread().getId();
                Object[] context = (Object[]) LegacyStyleBuilder.threadCiphers.get(threadId);
                if (context == null) {
                    context = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
                    LegacyStyleBuilder.threadCiphers.put(threadId, context);
                }
                cipher = (Cipher) context[0];
                factory = (SecretKeyFactory) context[1];
                iv = (IvParameterSpec) context[2];
            }
            catch (Exception ex) {
                throw new RuntimeException("", ex);
            }
            final byte[] raw = new byte[8];
            raw[0] = (byte) (seedss >>> 56);
            for (int i = 1; i < 8; ++i) {
                raw[i] = (byte) (seedss << 8 * i >>> 56);
            }
            final DESKeySpec desKeySpec = new DESKeySpec(raw);
            final SecretKey key2 = factory.generateSecret(desKeySpec);
            // The cipher is re-initialized with this call's key every time, because a thread's
            // cipher is shared across slots and keys.
            cipher.init(2, key2, iv);
            final byte[] inputBytes = LegacyStyleBuilder.strings[slot].getBytes("ISO-8859-1");
            LegacyStyleBuilder.cache[slot] = decode(cipher.doFinal(inputBytes));
        }
        return LegacyStyleBuilder.cache[slot];
    } catch (Throwable thrown) {
        throw rethrow(thrown);
    }
}

/**
 * Runs on the first invocation through a call site. It decrypts the string, then swaps the site's
 * target for a constant handle that ignores the int and long arguments, so later calls skip
 * decryption.
 */
private static Object bootstrapString(final MethodHandles.Lookup lookup, final MutableCallSite callsite, final String methodName, final Object[] args) {
    final String decryptedValue = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
    callsite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, decryptedValue), 0, int.class, long.class));
    return decryptedValue;
}

/**
 * The initial target collects the call arguments into an Object[] and passes them, with lookup,
 * call site and name prepended, to the handle from siteHandle1. explicitCastArguments adapts that
 * handle to the requested type.
 */
private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String methodName, final MethodType type) {
    final MutableCallSite callsite = new MutableCallSite(type);
    try {
        MethodHandle handle = siteHandle1().asCollector(Object[].class, type.parameterCount());
        handle = MethodHandles.insertArguments(handle, 0, lookup, callsite, methodName);
        callsite.setTarget(MethodHandles.explicitCastArguments(handle, type));
        return callsite;
    }
    catch (Exception ex) {
        throw new RuntimeException("" + " : " + methodName + " : " + type.toString(), ex);
    }
}

/**
 * The cast to T is erased, so any Throwable, checked or not, is thrown as-is, while callers can
 * still write throw rethrow(...) to satisfy the compiler.
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
}

/**
 * Links slot 0 once by invoking the bootstrap handle from siteHandle0 with an (int, long) to
 * String type, and caches either the site or the LinkageError in Linkage.cells. Each call then
 * invokes the site's current target with both arguments.
 */
private static String siteCall1(int int0, long long0) {
    Linkage keptAdvice = Linkage.cells.get(0);
    if (keptAdvice == null) {
        try {
            keptAdvice = Linkage.keep(0, Linkage.site(siteHandle0(), MethodHandles.lookup(), "", decryptType()), null);
        }
        catch (LinkageError error) {
            keptAdvice = Linkage.keep(0, null, error);
        }
    }
    try {
        return (String) ((CallSite) keptAdvice.get()).getTarget().invokeExact(int0, long0);
    }
    catch (Throwable error) {
        throw Linkage.pass(error);
    }
}

/**
 * Looks up the static method of type siteType0 once and caches it in slot 1. A reflection failure
 * is converted and cached, so every later call rethrows the same LinkageError.
 */
private static MethodHandle siteHandle0() {
    Linkage keptAdvice = Linkage.cells.get(1);
    if (keptAdvice == null) {
        try {
            keptAdvice = Linkage.keep(1, MethodHandles.lookup().findStatic(LegacyStyleBuilder.class, "", siteType0()), null);
        }
        catch (ReflectiveOperationException error) {
            keptAdvice = Linkage.keep(1, null, Linkage.failure(error));
        }
        catch (LinkageError error2) {
            keptAdvice = Linkage.keep(1, null, error2);
        }
    }
    return (MethodHandle) keptAdvice.get();
}

private static MethodType siteType0() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
}

private static MethodType decryptType() {
    return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
}

/**
 * Works like siteCall1 but caches its call site in slot 2, so the two message sites link
 * independently.
 */
private static String siteCall0(int int0, long long0) {
    Linkage keptAdvice = Linkage.cells.get(2);
    if (keptAdvice == null) {
        try {
            keptAdvice = Linkage.keep(2, Linkage.site(siteHandle0(), MethodHandles.lookup(), "", decryptType()), null);
        }
        catch (LinkageError error) {
            keptAdvice = Linkage.keep(2, null, error);
        }
    }
    try {
        return (String) ((CallSite) keptAdvice.get()).getTarget().invokeExact(int0, long0);
    }
    catch (Throwable error) {
        throw Linkage.pass(error);
    }
}

/**
 * Same caching as siteHandle0, for a method of type linkType, kept in slot 3.
 */
private static MethodHandle siteHandle1() {
    Linkage keptAdvice = Linkage.cells.get(3);
    if (keptAdvice == null) {
        try {
            keptAdvice = Linkage.keep(3, MethodHandles.lookup().findStatic(LegacyStyleBuilder.class, "", linkType()), null);
        }
        catch (ReflectiveOperationException error) {
            keptAdvice = Linkage.keep(3, null, Linkage.failure(error));
        }
        catch (LinkageError error2) {
            keptAdvice = Linkage.keep(3, null, error2);
        }
    }
    return (MethodHandle) keptAdvice.get();
}

private static MethodType linkType() {
    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
}

/**
 * Holds one linked value or the LinkageError from linking it. keep uses compareAndSet, so when
 * threads race the first stored result wins and the others return the winner's entry.
 */
private static final class Linkage
{
    static final AtomicReferenceArray<Linkage> cells;
    final Object value;
    final LinkageError error;
    
    Linkage(final Object value, final LinkageError error) {
        this.value = value;
        this.error = error;
    }
    
    static Linkage keep(final int n, final Object o, final LinkageError error) {
        Linkage.cells.compareAndSet(n, null, new Linkage(o, error));
        return Linkage.cells.get(n);
    }
    
    /**
     * Rethrows a cached linking failure on every access instead of retrying.
     */
    Object get() {
        if (this.error != null) {
            throw this.error;
        }
        return this.value;
    }
    
    /**
     * Accepts only a CallSite whose target type equals the requested type in array[2]. Any other
     * result or failure becomes a BootstrapMethodError, while Errors pass through unchanged.
     */
    static Object site(final MethodHandle methodHandle, final Object... array) {
        try {
            final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
            if (invokeWithArguments instanceof CallSite) {
                if (((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    return invokeWithArguments;
                }
                throw new WrongMethodTypeException();
            }
            else {
                throw new ClassCastException();
            }
        }
        catch (Error error) {
            throw error;
        }
        catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }
    
    /**
     * Requires a handle with at least two parameters whose first is a Lookup. It invokes that
     * handle and passes the result through an identity handle of the class in array[2], which
     * casts it to that type.
     */
    static Object constant(final MethodHandle methodHandle, final Object... array) {
        try {
            if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
        }
        catch (Error error) {
            throw error;
        }
        catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }
    
    /**
     * A LinkageError cause is returned directly. Otherwise IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException become their matching Errors, and anything
     * else becomes IncompatibleClassChangeError, with the original cause attached.
     */
    static LinkageError failure(final ReflectiveOperationException ex) {
        if (ex.getCause() instanceof LinkageError) {
            return (LinkageError)ex.getCause();
        }
        LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
        if (ex instanceof IllegalAccessException) {
            error = new IllegalAccessError(ex.getMessage());
        }
        if (ex instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(ex.getMessage());
        }
        if (ex instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(ex.getMessage());
        }
        error.initCause(((Throwable)((ex.getCause() == null) ? ex : ex.getCause())));
        return error;
    }
    
    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
        throw (T) t;
    }
    
    static {
        cells = new AtomicReferenceArray<Linkage>(4);
    }
}
}
