/*
 * Reads a Gson string value as a text style, resolving it to a color, a decoration, or a reset
 * marker, and rejecting anything else with a JsonParseException. Writing always throws, so the
 * adapter only deserializes. Its message strings are stored DES-encrypted in pooled form and
 * decrypted on first use. Each decryptCall method links its own MutableCallSite through bootstrap,
 * whose first invocation runs failsafe to decrypt and cache the string. failsafe then repoints the
 * site to a constant, and CallSiteCell keeps each linkage result or error in a shared slot array.
 */
package it.jalvedex.check;

import java.io.IOException;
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
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.NamedTextColor;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.TextColor;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.TextDecoration;

final class ColorTypeAdapter extends TypeAdapter<ResultHolder> {

    /**
     * Assigned last in the static block, after strings and decryptCache exist, so the single
     * instance never runs before its string tables are ready.
     */
    static final ColorTypeAdapter INSTANCE;

    private ColorTypeAdapter() {

    }

    @Override
    public void write(JsonWriter out, ResultHolder value) {
        long key = seed ^ 0x728462cbdb49L;
        // Writing is unsupported; every call throws, with a message decrypted from a fixed index
        // and seed pair.
        throw new CheckException2(decryptCall0(15339, 0x3f060154d8497eb1L ^ key));
    }


    @Override
    public ResultHolder read(JsonReader in) throws IOException {
        // XOR with the class seed turns each encoded constant below back into the fixed seed that
        // its decryptCall site expects.
        long key = seed ^ 0x57d44561bce1L;
        String colorName = in.nextString();

        // colorName could be of the form rgb color hex
        TextColor color = colorFromString(colorName);
        // Yields null for a name that is not a decoration, and the null checks below rely on that.
        TextDecoration format = TextDecoration.NAMES.value(colorName);
        // Reset is only recognised when the name is not already a decoration.
        boolean isReset = format == null && colorName.equals(decryptCall1(4345, 0x209ec3b97fee3208L ^ key));

        // The input is rejected only when it is none of a color, a decoration or reset; the error
        // message includes the reader path so the bad entry can be located.
        if (color == null) {
            if (format == null) {
                if (!isReset) {
                    throw new JsonParseException(decryptCall2(16653, 0x7f512f83810e3fdL ^ key) + colorName + decryptCall3(23647, 0x49c436a5086b7eacL ^ key) + in.getPath());
                }
            }
        }
        
        // Color and decoration are both passed through, so a name matching both lookups sets both
        // fields.
        return new ResultHolder(color, format, isReset);
    }

    TextColor colorFromString(String color) {
        // A name with the checked prefix is parsed as hex and anything else is looked up by color
        // name; either lookup can give null, which read treats as not a color.
        return color.startsWith("") ? TextColor.fromHexString(color) : NamedTextColor.NAMES.value(color);
    }

    private static final long seed;
    private static final String[] strings;
    private static final String[] decryptCache;
    /**
     * Maps a thread id to that thread's own Cipher, SecretKeyFactory and IV, so decryptString does
     * not reinitialise a cipher another thread is using.
     */
    private static final Map threadCiphers;
    static {
        try {
            seed = 30859335253024L;
            threadCiphers = new HashMap<>(13);
            long temp = seed ^ 0x148810695c8bL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretFactory = SecretKeyFactory.getInstance("DES");
            // Same big-endian split as in decryptString: 0x0102030405060708 becomes bytes 01
            // through 08.
            byte[] tb = new byte[8];
            tb[0] = (byte) (temp >>> 56);
            for (int i = 1; i < 8; i++) {
                tb[i] = (byte) (temp << 8 * i >>> 56);
            }
            DESKeySpec tDesKeySpec = new DESKeySpec(tb);
            SecretKey tSecretKey = secretFactory.generateSecret(tDesKeySpec);
            IvParameterSpec tiv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, tSecretKey, tiv);
            {
                // len (string) = 4
                String[] pools = new String[4];
                {
                    int i = 0;
                    String pool = "";
                    int pl = pool.length();
                    // The first entry of each pool is always 16 chars long; every later entry's
                    // length is the char just before it.
                    char pc = 16;
                    int beg = -1;
                    boolean lastPool = false;
                    // the strings sit in two pools; after the first entry, each entry's length is the char before it
                    while (true) {
                        // With pool A×16 + (char)8 + B×8: beg goes to 0 and the 16 A's are
                        // decrypted, beg becomes 16 and pc = 8; next pass beg = 17, the 8 B's are
                        // read, beg = 25 reaches the length, and parsing moves to the second pool.
                        beg++;
                        String helper = pool.substring(beg, beg + pc);
                        byte[] b1 = helper.getBytes("ISO-8859-1");
                        pools[i++] = decodeModifiedUtf8(cipher.doFinal(b1)).intern();
                        beg += pc;
                        if (beg < pl) {
                            pc = pool.charAt(beg);
                            continue;
                        }
                        // After the second pool is exhausted the loop stops; the pools together
                        // must hold exactly as many entries as the array has slots.
                        if (lastPool) {
                            break;
                        }
                        pool = "";
                        pl = pool.length();
                        pc = 16;
                        beg = -1;
                        lastPool = true;
                    }
                    strings = pools;
                    decryptCache = new String[4];
                }
                INSTANCE = new ColorTypeAdapter();
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Decrypts the pooled string picked by index and seed once and caches it
    private static final String decryptString(int index, long seed) {
        try {
            // The slot is index ^ (seed & 0x7fff) ^ 8752; with index 5 and a seed whose low 15
            // bits equal 8752, the two cancel and the slot is 5.
            int cid = index ^ (int) (seed & 0x7fff) ^ 8752;
            if (decryptCache[cid] == null) {
                Object[] tl = null;
                try {
                    // Boxed thread ids key the map, so each thread gets one cipher set, created on
                    // that thread's first miss.
                    Long threadId = Thread.currentThread().getId();
                    tl = (Object[]) threadCiphers.get(threadId);
                    if (tl == null) {
                        tl = new Object[3];
                        tl[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        tl[1] = SecretKeyFactory.getInstance("DES");
                        tl[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, tl);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }
                byte[] b = new byte[8];
                // The 64-bit seed itself is the DES key, split most significant byte first.
                b[0] = (byte) (seed >>> 56);
                for (int i = 1; i < 8; i++) {
                    b[i] = (byte) (seed << 8 * i >>> 56);
                }
                DESKeySpec desKeySpec = new DESKeySpec(b);
                SecretKey secretKey = ((SecretKeyFactory) tl[1]).generateSecret(desKeySpec);
                ((Cipher) tl[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) tl[2]);

                // The stored string's chars become one byte each before decryption, matching how
                // the pools were decrypted in the static block.
                b = strings[cid].getBytes("ISO-8859-1");
                decryptCache[cid] = decodeModifiedUtf8(((Cipher) tl[0]).doFinal(b));
            }
            return decryptCache[cid];
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * The cast to an erased type parameter lets any checked exception escape undeclared; the
     * return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


/**
 * One cell per linkage slot stores either a resolved value or the LinkageError that resolving it
 * raised.
 */
private static final class CallSiteCell {
    /**
     * Slots 0, 2, 3 and 4 hold the decryptCall sites, 1 the bootstrap handle and 5 the failsafe
     * handle.
     */
    static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(6);
    final Object value;
    final LinkageError error;

    CallSiteCell(Object _value, LinkageError _error) {
    value = _value;
    error = _error;
    }

    static CallSiteCell keep(int index, Object value, LinkageError error) {
    // compareAndSet keeps only the first stored cell; a thread that loses the race returns the
    // winner's cell, so every caller sees one result.
    cells.compareAndSet(index, null, new CallSiteCell(value, error));
    return cells.get(index);
    }

    Object get() {
    // A stored failure is rethrown on every later use instead of retrying the lookup.
    if (error != null) throw error;
        return value;
    }

    /**
     * Invokes the bootstrap and checks that it returned a CallSite whose target type equals the
     * requested type; errors pass unchanged and other throwables become BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object caller, Object name, Object type) {
    try {
        Object cs = bootstrap.invokeWithArguments(caller, name, type);
        if (!CallSite.class.isInstance(cs)) throw new ClassCastException();
        if (!((CallSite) cs).getTarget().type().equals(type)) throw new WrongMethodTypeException();
        return cs;
    } catch (Error ex) {
        throw ex;
    } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
    }
    }

    /**
     * Requires a bootstrap of at least two parameters with a Lookup first, invokes it, and
     * converts the result through an identity handle for the class in arguments[2].
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
    try {
        if (bootstrap.type().parameterCount() < 2
        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
    } catch (Error ex) {
        throw ex;
    } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
    }
    }

    /**
     * A LinkageError cause is returned as is; otherwise the exception type chooses the error,
     * defaulting to IncompatibleClassChangeError, with the original cause attached.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
    if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
    LinkageError re = new IncompatibleClassChangeError(ex.getMessage());
    if (ex instanceof IllegalAccessException) re = new IllegalAccessError(ex.getMessage());
    if (ex instanceof NoSuchMethodException) re = new NoSuchMethodError(ex.getMessage());
    if (ex instanceof NoSuchFieldException) re = new NoSuchFieldError(ex.getMessage());
    re.initCause(ex.getCause() == null ? ex : ex.getCause());
    return re;
    }

    static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
    throw (T) ex;
    }
}

private static final MethodHandle failsafe() {
    // Resolves the failsafe method handle once; a lookup failure is cached in slot 5 and rethrown
    // on every call.
    CallSiteCell cell = CallSiteCell.cells.get(5);
    if (cell == null) {
    CallSiteCell cc;
    try {
        MethodHandles.Lookup l = MethodHandles.lookup();
        cc = CallSiteCell.keep(5, l.findStatic(ColorTypeAdapter.class, "", failsafeType()), null);
    } catch (ReflectiveOperationException ex) {
        cc = CallSiteCell.keep(5, null, CallSiteCell.failure(ex));
    } catch (LinkageError ex) {
        cc = CallSiteCell.keep(5, null, ex);
    }
    cell = cc;
    }
    return (MethodHandle) cell.get();
}

private static final MethodType failsafeType() {
    Class<?>[] args = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class };
    return MethodType.methodType(Object.class, args);
}

// Resolves the string once and then pins the call site to it
private static final Object failsafe(MethodHandles.Lookup lookup, MutableCallSite cs, String nsm, Object[] fm) {
    // Arguments arrive boxed in an array: fm[0] is the int index and fm[1] the long seed.
    int n = (int) ((Integer) (fm[0]));
    long n2 = (long) ((Long) (fm[1]));
    String sval = decryptString(n, n2);
    // The site now returns the decrypted string and ignores its arguments, so each decryptCall
    // site must always be invoked with the same index and seed pair.
    cs.setTarget(
        MethodHandles.dropArguments(MethodHandles.constant(String.class, sval),
        0, int.class, long.class)
    );
    return sval;
}

private static final MethodHandle bootstrap() {
    // Same caching scheme as failsafe(), in slot 1, for the bootstrap handle.
    CallSiteCell cell = CallSiteCell.cells.get(1);
    if (cell == null) {
    CallSiteCell cc;
    try {
        MethodHandles.Lookup l = MethodHandles.lookup();
        cc = CallSiteCell.keep(1, l.findStatic(ColorTypeAdapter.class, "", bootstrapType()), null);
    } catch (ReflectiveOperationException ex) {
        cc = CallSiteCell.keep(1, null, CallSiteCell.failure(ex));
    } catch (LinkageError ex) {
        cc = CallSiteCell.keep(1, null, ex);
    }
    cell = cc;
    }
    return (MethodHandle) cell.get();
}

private static final MethodType bootstrapType() {
    Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, args);
}

private static final CallSite bootstrap(MethodHandles.Lookup lookup, String nsm, MethodType mt) {
    // Each linked site starts with failsafe as its target and later replaces that target with a
    // constant.
    MutableCallSite cs = new MutableCallSite(mt);
    try {
    MethodHandle f = failsafe();
    // Binding lookup, the site and the name leaves only the trailing Object[] open for the call's
    // own arguments.
    f = MethodHandles.insertArguments(f, 0, lookup, cs, nsm);
    // Collects the site's (int, long) arguments into that Object[], boxing them.
    f = f.asCollector(Object[].class, mt.parameterCount());
    // Makes the handle's type exactly mt, so invokeExact with (int, long) returning String
    // matches.
    f = MethodHandles.explicitCastArguments(f, mt);
    cs.setTarget(f);
    return cs;
    } catch(Exception e) {
    throw new RuntimeException(
        new StringBuilder()
        .append("")
        .append("")
        .append(nsm)
        .append("")
        .append(mt.toString())
    .toString(), e);
    }
}

private static final MethodType decryptType() {
    // Must match the invokeExact call shape; otherwise site throws WrongMethodTypeException when
    // it links.
    Class<?>[] args = { int.class, long.class };
    return MethodType.methodType(String.class, args);
}

private static String decryptCall0(int index, long seed) {
    // Slot 0 holds this method's call site: it is linked on the first call, and a linkage error is
    // stored and rethrown from then on.
    CallSiteCell cell = CallSiteCell.cells.get(0);
    if (cell == null) {
    CallSiteCell cc;
    try {
        MethodHandle f = bootstrap();
        MethodHandles.Lookup l = MethodHandles.lookup();
        String n = "";
        MethodType t = decryptType();
        Object cs = CallSiteCell.site(f, l, n, t);
        cc = CallSiteCell.keep(0, cs, null);
    } catch (LinkageError ex) {
        cc = CallSiteCell.keep(0, null, ex);
    }
    cell = cc;
    }
    try {
    CallSite cs = (CallSite) cell.get();
    MethodHandle f = cs.getTarget();
    // The first call goes through failsafe and decrypts; later calls hit the constant target
    // directly.
    return (String) f.invokeExact(index, seed);
    } catch (Throwable ex) {
    throw CallSiteCell.pass(ex);
    }
}

private static String decryptCall1(int index, long seed) {
    // Same pattern as decryptCall0, using slot 2.
    CallSiteCell cell = CallSiteCell.cells.get(2);
    if (cell == null) {
    CallSiteCell cc;
    try {
        MethodHandle f = bootstrap();
        MethodHandles.Lookup l = MethodHandles.lookup();
        String n = "";
        MethodType t = decryptType();
        Object cs = CallSiteCell.site(f, l, n, t);
        cc = CallSiteCell.keep(2, cs, null);
    } catch (LinkageError ex) {
        cc = CallSiteCell.keep(2, null, ex);
    }
    cell = cc;
    }
    try {
    CallSite cs = (CallSite) cell.get();
    MethodHandle f = cs.getTarget();
    return (String) f.invokeExact(index, seed);
    } catch (Throwable ex) {
    throw CallSiteCell.pass(ex);
    }
}

private static String decryptCall2(int index, long seed) {
    // Same pattern as decryptCall0, using slot 3.
    CallSiteCell cell = CallSiteCell.cells.get(3);
    if (cell == null) {
    CallSiteCell cc;
    try {
        MethodHandle f = bootstrap();
        MethodHandles.Lookup l = MethodHandles.lookup();
        String n = "";
        MethodType t = decryptType();
        Object cs = CallSiteCell.site(f, l, n, t);
        cc = CallSiteCell.keep(3, cs, null);
    } catch (LinkageError ex) {
        cc = CallSiteCell.keep(3, null, ex);
    }
    cell = cc;
    }
    try {
    CallSite cs = (CallSite) cell.get();
    MethodHandle f = cs.getTarget();
    return (String) f.invokeExact(index, seed);
    } catch (Throwable ex) {
    throw CallSiteCell.pass(ex);
    }
}

private static String decryptCall3(int index, long seed) {
    // Same pattern as decryptCall0, using slot 4.
    CallSiteCell cell = CallSiteCell.cells.get(4);
    if (cell == null) {
    CallSiteCell cc;
    try {
        MethodHandle f = bootstrap();
        MethodHandles.Lookup l = MethodHandles.lookup();
        String n = "";
        MethodType t = decryptType();
        Object cs = CallSiteCell.site(f, l, n, t);
        cc = CallSiteCell.keep(4, cs, null);
    } catch (LinkageError ex) {
        cc = CallSiteCell.keep(4, null, ex);
    }
    cell = cc;
    }
    try {
    CallSite cs = (CallSite) cell.get();
    MethodHandle f = cs.getTarget();
    return (String) f.invokeExact(index, seed);
    } catch (Throwable ex) {
    throw CallSiteCell.pass(ex);
    }
}

/**
 * The same decoder as in ByteArrayTag: C3 A9 yields 0xE9, and a three-byte lead too near the end
 * adds no char.
 */
private static String decodeModifiedUtf8(byte[] bytes) {
    int di = 0;
    int length = bytes.length;
    char[] value = new char[length];
    for (int i = 0; i < length; i++) {
        int ch = 0xff & bytes[i];
        if (ch < 0xC0) {
        value[di++] = (char) ch;
        } else if (ch < 0xE0) {
        char cp2 = (char)(ch & 0x1f);
        char cp3 = (char)(bytes[++i] &0x3f);
        value[di++] = (char) ((cp2 << 6) | cp3);
        } else if (i < length - 2) {
        char cp1 = (char) (ch & 0xf);
        char cp2 = (char) (bytes[++i] & 0x3f);
        char cp3 = (char)((cp2 << 6)  | (bytes[++i] & 0x3f));
        value[di++] = (char) ((cp1 << 12) | cp3);
        }
    }
    return new String(value, 0, di);
    }
}
