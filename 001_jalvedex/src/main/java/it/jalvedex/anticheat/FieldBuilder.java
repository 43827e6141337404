/*
 * A chainable builder that stores a name, identifier, value, color, a header pair, date text,
 * label, slot, a three-part spec and a growing list of check entries; every public accessor takes
 * its inputs positionally from an Object[] and each setter returns this. setIdentifier is the one
 * setter that needs extra strings, and it gets them through callFirst and callSecond. Each of
 * those lazily links a MutableCallSite via bootstrap and resolveString; lookupString then
 * DES-decrypts one of the strings prepared by the static initializer and caches it. CallLinkage
 * cells memoize the call sites and method handles, keeping the first result or linkage error per
 * cell.
 */
package it.jalvedex.anticheat;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Arguments are cast by position, so a wrong type in args throws ClassCastException and a
 * too-short array throws ArrayIndexOutOfBoundsException before any field changes.
 */
public class FieldBuilder {

    /**
     * Only addEntry grows this list, and getEntries hands out this same instance, so a caller's
     * changes to it show up here.
     */
    private final List<CheckInfo> entries = new ArrayList<>();
    private String name;
    private String identifier;
    private String value;
    private Color color;
    private StringPair header;
    private String date;
    private ValueHolder label;
    private LabelHolder slot;
    private NameTriple spec;

    public String getName(Object[] args) {
        return this.name;
    }

    public FieldBuilder setName(Object[] args) {
        final String name = (String) args[0];
        this.name = name;
        return this;
    }

    public String getIdentifier(Object[] args) {
        return this.identifier;
    }

    public FieldBuilder setIdentifier(Object[] args) {
        final String rawId = (String) args[0];
        // The seed is unboxed in the XOR below, so a null second argument throws
        // NullPointerException.
        final Long seed = (Long) args[1];
        // Mixes the class key with the caller's seed; each lookup below XORs this with its own
        // constant to form the secret it passes on.
        final long l = key ^ seed;
        // Newlines are replaced first, so the second replace also sees text inserted by the first,
        // and each match of the second lookup's string becomes an underscore.
        this.identifier = rawId.replace("\n", callSecond(16870, (0x47b66037d9349aebL ^ l))).replace(
                callFirst(6659, (0x5556bd1cd2ad410fL ^ l)), "_");
        return this;
    }

    public String getValue(Object[] args) {
        return this.value;
    }

    public FieldBuilder setValue(Object[] args) {
        final String val = (String) args[0];
        this.value = val;
        return this;
    }

    public Color getColor(Object[] args) {
        return this.color;
    }

    public FieldBuilder setColor(Object[] args) {
        final Color color = (Color) args[0];
        this.color = color;
        return this;
    }

    public StringPair getHeader(Object[] args) {
        return this.header;
    }

    public String getDate(Object[] args) {
        return this.date;
    }

    public FieldBuilder setDate(Object[] args) {
        final TemporalAccessor dt = (TemporalAccessor) args[0];
        // Only the accessor's toString text is kept, not the object itself; a null argument throws
        // NullPointerException here.
        this.date = dt.toString();
        return this;
    }

    public ValueHolder getLabel(Object[] args) {
        return this.label;
    }

    public FieldBuilder setLabel(Object[] args) {
        final String lbl = (String) args[0];
        // Each call wraps the label in a fresh ValueHolder, replacing any earlier one.
        this.label = new ValueHolder(lbl);
        return this;
    }

    public LabelHolder getSlot(Object[] args) {
        return this.slot;
    }

    public FieldBuilder setSlot(Object[] args) {
        final String slotId = (String) args[0];
        this.slot = new LabelHolder(slotId);
        return this;
    }

    public NameTriple getSpec(Object[] args) {
        return this.spec;
    }

    /**
     * Returns the live list as a raw List, not a copy.
     */
    public List getEntries(Object[] args) {
        return this.entries;
    }

    public FieldBuilder setHeader(Object[] args) {
        final String hA = (String) args[0];
        final String hB = (String) args[1];
        // Both header parts are replaced together as one pair.
        this.header = new StringPair(hA, hB);
        return this;
    }

    public FieldBuilder setSpec(Object[] args) {
        final String ha1 = (String) args[0];
        final String ha2 = (String) args[1];
        final String ha3 = (String) args[2];
        this.spec = new NameTriple(ha1, ha2, ha3);
        return this;
    }

    public FieldBuilder addEntry(Object[] args) {
        final String ba = (String) args[0];
        final String bb = (String) args[1];
        final Boolean bc = (Boolean) args[2];
        // Entries are appended in call order, and duplicates are kept.
        this.entries.add(new CheckInfo(ba, bb, bc));
        return this;
    }

    /**
     * Shared by setIdentifier and the static initializer; each XORs it with a different value, so
     * they derive different keys from it.
     */
    private final static long key = 120692815972415L;

    // Encrypted strings, decrypted again on first use by lookupString
    private final static String[] encryptedStrings;

    // String cache, to avoid decrypting strings many times
    private static final String[] decryptedStrings;

    // Per-thread cipher objects used by lookupString
    private static final Map cacheByThread;

    static {
        try {
            cacheByThread = new HashMap(13);
            // Source of the eight DES key bytes built just below.
            long l = key ^ 0x3a7ba88e3ae3L;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (l >>> 56);
            // Key bytes are taken big-endian: byte i holds bits 63-8i down to 56-8i, so l =
            // 0x0102030405060708 gives bytes 01 02 03 04 05 06 07 08.
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (l << i * 8 >>> 56);
            // The eight-byte zero IV matches the one lookupString builds, so both decryption
            // passes use the same CBC setup.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Two slots, matching decryptedStrings; lookupString's derived index must fall in
            // 0..1.
            final String[] strings = new String[2];
            int count = 0;
            final String packed = "";
            final int length = packed.length();
            // each packed entry is preceded by its length; the first one is 16
            char chunk = '\u0010';
            int offset = -1;
            while (true) {
                offset++;
                strings[count++] = decodeUtf8(cipher.doFinal(
                        packed.substring(offset, offset + chunk).getBytes("ISO-8859-1"))).intern();
                if ((offset += chunk) >= length) {
                    break;
                }
                chunk = packed.charAt(offset);
            }
            // The stored text is the output of this first pass, which lookupString decrypts again
            // with a key derived from its caller's secret.
            encryptedStrings = strings;
            decryptedStrings = new String[2];
        } catch (Throwable t) {
            // Any failure escapes the initializer unwrapped, so the JVM reports it as an
            // initialization failure of this class.
            throw rethrow(t);
        }
    }

    /**
     * Decodes only the one-, two- and three-byte UTF-8 forms; bytes below 0xC0 are copied straight
     * to chars.
     */
    private static String decodeUtf8(byte[] b) {
        int j = 0;
        char[] c = new char[b.length];
        for (int i = 0, l = b.length, c1, c2, c3; i < l; i++) {
            if ((c1 = (0xff & b[i])) < 0xC0) {
                c[j++] = (char) c1;
            } else if (c1 < 0xE0) {
                // Two-byte form: bytes C3 A9 give ((0x03)<<6)|0x29 = 0xE9.
                c[j++] = (char) (((char) (c1 & 0x1F)) << 6 | (char) (b[++i] & 0x3F));
            } else if (i < l - 2) {
                c[j++] =
                    (char)
                        (((char) (c1 & 0xF)) << 12
                            | (char) (b[++i] & 0x3F) << 6
                            | (char) (b[++i] & 0x3F));
            }
        }
        // j can be less than b.length because multi-byte sequences yield one char each.
        return new String(c, 0, j);
    }

    // decrypts the strings, response is cached
    private static String lookupString(int arg, long secret) {
        try {
            // Only the low 15 bits of the secret feed the index.
            int num2 = (int) (secret & 32767L);
            // For example, arg 10631 with low secret bits 0 gives idx 10631 ^ 0 ^ 10630 = 1.
            int idx = (arg ^ num2) ^ 10630;
            if (decryptedStrings[idx] == null) {
                // creating here instead of using ThreadLocal class
                Object[] objects;

                try {
                    // Ciphers are kept per thread id because a Cipher holds state between init and
                    // doFinal.
                    final Long id = Thread.currentThread().getId();
                    objects = (Object[]) cacheByThread.get(id);

                    if (objects == null) {
                        final Object[] arr = new Object[3];
                        arr[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        arr[1] = SecretKeyFactory.getInstance("DES");
                        arr[2] = new IvParameterSpec(new byte[8]);
                        cacheByThread.put(id, arr);
                        objects = arr;
                    }
                } catch (Exception e) {
                    // Wraps a provider lookup failure; the outer catch rethrows it as is.
                    throw new RuntimeException("", e);
                }

                byte[] keyBytes = new byte[8];
                // Same big-endian byte layout as the static initializer, here taken from the
                // caller's secret.
                keyBytes[0] = (byte) (secret >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (secret << i * 8 >>> 56);
                }
                DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) objects[1]).generateSecret(desKeySpec);
                ((Cipher) objects[0]).init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) objects[2]);
                byte[] bytes = encryptedStrings[idx].getBytes("ISO-8859-1");
                decryptedStrings[idx] = decodeUtf8(((Cipher) objects[0]).doFinal(bytes));
            }
            return decryptedStrings[idx];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Resolves the string once and pins the call site to it as a constant.
    private static Object resolveString(MethodHandles.Lookup lookup, MutableCallSite callSite, String methodName1, Object[] arguments) {
        // The two values arrive packed by asCollector in bootstrap: the int index first, then the
        // long secret.
        int arg = (Integer) arguments[0];
        long secret = (Long) arguments[1];
        String methodName2 = lookupString(arg, secret);
        MethodHandle constant1 = MethodHandles.constant(String.class, methodName2);
        // dropArguments makes the constant accept and ignore (int, long), so it matches the call
        // site's type.
        MethodHandle methodHandle1 = MethodHandles.dropArguments(constant1, 0, int.class, long.class);
        // After the first call this site returns the same string for any later arguments, skipping
        // lookupString.
        callSite.setTarget(methodHandle1);
        return methodName2;
    }

    // Bootstrap called on the first use of each string; routes the call site
    // through resolveString with the call arguments collected into an array
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            MethodHandle methodHandle1 = resolveHandle();
            // For the (int, long)String type, this is 2, so both call arguments are collected into
            // the Object[] resolveString reads.
            int paramCount = methodType.parameterCount();
            MethodHandle methodHandle2 = methodHandle1.asCollector(Object[].class, paramCount);
            // Binds the lookup, the site itself and the name as resolveString's first three
            // parameters.
            MethodHandle methodHandle3 = MethodHandles.insertArguments(methodHandle2, 0, lookup, callSite, methodName);
            // Adapts the Object result back to String and the Object[] collector to (int, long),
            // so the handle's type equals the site's type, as setTarget requires.
            MethodHandle methodHandle4 = MethodHandles.explicitCastArguments(methodHandle3, methodType);
            callSite.setTarget(methodHandle4);
        } catch (Exception e) {
            throw new RuntimeException(
                "" + " : " + methodName + " : " + methodType.toString(), e);
        }
        return callSite;
    }

    /**
     * The cast is unchecked, so the original throwable, checked or not, is thrown without
     * wrapping.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * One memo cell per linked item: cells 0 and 2 hold call sites for callFirst and callSecond,
     * and cells 1 and 3 hold the method handles for bootstrap and resolveString.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells =
            new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer win; a losing thread gets the winner's
            // record back from the get below.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every later use instead of retrying the link.
            if (error != null) throw error;
            return value;
        }

        /**
         * arguments[2] is the requested MethodType; the returned site's target must have exactly
         * that type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (((CallSite) made)
                    .getTarget()
                    .type()
                    .equals(arguments[2]))
                    return made;
                throw new WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two parameters with a Lookup first; the identity handle then
                // casts the result to the class given in arguments[2].
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class) arguments[2])
                    .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is reused as is; otherwise the exception is mapped to its matching
         * error, for example NoSuchMethodException to NoSuchMethodError, with
         * IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError linkage = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                linkage = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) linkage = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) linkage = new NoSuchFieldError(e.getMessage());
            // Prefers the underlying cause, falling back to the exception itself.
            linkage.initCause(e.getCause() == null ? e : e.getCause());
            return linkage;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    private static String callFirst(int idx, long param) {
        // The check and the keep below can race; keep settles which record wins.
        CallLinkage cached = CallLinkage.cells.get(0);
        if (cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType stringType = lookupType();
                Object cs = CallLinkage.site(bootstrap, lookup, "", stringType);
                cached = CallLinkage.keep(0, cs, null);
            } catch (LinkageError e) {
                cached = CallLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which the String cast and the
            // primitive arguments provide.
            return (String)
                ((CallSite) cached.get())
                    .getTarget()
                    .invokeExact(idx, param);
        } catch (Throwable error) {
            throw CallLinkage.pass(error);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallLinkage cached = CallLinkage.cells.get(1);
        if (cached == null) {
            try {
                MethodType bootstrapType = bootstrapType();
                // Looked up with the (Lookup, String, MethodType)CallSite type that bootstrap
                // declares.
                MethodHandle mh =
                    MethodHandles.lookup().findStatic(FieldBuilder.class, "", bootstrapType);
                cached = CallLinkage.keep(1, mh, null);
            } catch (ReflectiveOperationException e) {
                cached = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                cached = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        Class[] params = new Class[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        return MethodType.methodType(java.lang.invoke.CallSite.class, params);
    }

    /**
     * The type each linked call site must expose, which is also the type of callFirst and
     * callSecond.
     */
    private static MethodType lookupType() {
        Class[] params = new Class[2];
        params[0] = int.class;
        params[1] = long.class;
        return MethodType.methodType(String.class, params);
    }

    private static String callSecond(int idx, long param) {
        // Same linking steps as callFirst, but with a separate cell, so the two lookups never
        // share a call site.
        CallLinkage cached = CallLinkage.cells.get(2);
        if (cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType stringType = lookupType();
                Object cs = CallLinkage.site(bootstrap, lookup, "", stringType);
                cached = CallLinkage.keep(2, cs, null);
            } catch (LinkageError e) {
                cached = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String)
                ((CallSite) cached.get())
                    .getTarget()
                    .invokeExact(idx, param);
        } catch (Throwable error) {
            throw CallLinkage.pass(error);
        }
    }

    private static MethodHandle resolveHandle() {
        CallLinkage cached = CallLinkage.cells.get(3);
        if (cached == null) {
            try {
                MethodType bootstrapType = resolveType();
                MethodHandle mh =
                    MethodHandles.lookup().findStatic(FieldBuilder.class, "", bootstrapType);
                cached = CallLinkage.keep(3, mh, null);
            } catch (ReflectiveOperationException e) {
                cached = CallLinkage.keep(3, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                cached = CallLinkage.keep(3, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * Matches resolveString's parameters; the Object[] slot is filled by asCollector in bootstrap.
     */
    private static MethodType resolveType() {
        Class[] params = new Class[4];
        params[0] = MethodHandles.Lookup.class;
        params[1] = MutableCallSite.class;
        params[2] = String.class;
        params[3] = Object[].class;
        return MethodType.methodType(Object.class, params);
    }
}
