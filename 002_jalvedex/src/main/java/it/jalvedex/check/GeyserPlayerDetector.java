/*
 * Reports whether a UUID is recognised by an API reached through reflection: a class is probed
 * once, a static method on it yields an instance, and a lookup method on a second class is called
 * on that instance with the UUID. The classes and methods are cached in static fields after first
 * resolution. Their names come from a table of DES-encrypted strings filled by the static
 * initializer; stringSite0 to stringSite3 each link a MutableCallSite through CallSiteLinkage,
 * whose first call decrypts one entry via decryptString and rebinds the site to that constant. The
 * static initializer must finish first, since decryption reads keySeed and both string tables.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class GeyserPlayerDetector {

    /**
     * Set once the first class probe has been attempted, whether or not it succeeded, so later
     * calls skip the probe.
     */
    private static boolean geyserChecked;
    /**
     * Outcome of that probe; only meaningful after geyserChecked is true.
     */
    private static boolean geyserFound;
    /**
     * Classes and methods resolved lazily by isGeyserPlayer and reused on later calls; each stays
     * null until resolved.
     */
    private static Class<?> geyserClass;
    private static Class<?> floodgateClass;
    private static Method geyserInstanceMethod;
    private static Method isPlayerMethod;
    /**
     * Base value XORed with per-use constants to form DES keys; it must be set before the first
     * decryption.
     */
    private static final long keySeed;
    /**
     * Ciphertext table filled by the static initializer and indexed by decryptString.
     */
    private static final String[] encryptedStrings;
    /**
     * Plaintext cache parallel to encryptedStrings; an entry stays null until it is first
     * decrypted.
     */
    private static final String[] decryptedStrings;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and zero IV, so cipher objects
     * are not shared between threads.
     */
    private static final Map keyCache;

    static
    {
        try
        {
            keySeed = 118732501233873L;
            keyCache = new HashMap(13);
            // The master key comes from XOR with a fixed constant and is expanded below into 8
            // big-endian bytes.
            long masterKeyValue = keySeed ^ 0x70a0a206be61L;
            Cipher consCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            byte[] bytes = new byte[8];
            // Big-endian split: for example 0x0102030405060708 yields bytes 1 through 8, which
            // DESKeySpec then uses as the key.
            bytes[0] = (byte) (masterKeyValue >>> 56);
            for (int i = 1; i < 8; i = i + 1)
            {
                bytes[i] = (byte) ((masterKeyValue << i * 8) >>> 56);
            }
            SecretKey key = skf.generateSecret(new DESKeySpec(bytes));
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, which the encryption
            // side must have used as well.
            consCipher.init(2, key, new IvParameterSpec(new byte[8]));
            // Four entries, matching the four string sites and the size of decryptedStrings.
            String[] constantArray = new String[4];
            int buffIdx = 0;
            String tempStr = "";
            int totalLength = "".length();
            // Length of the first chunk ('(' is char 40); each later length is read from the char
            // that precedes its chunk.
            int bufferSize = '(';
            int itPos = -1;
            // Each chunk is prefixed by its length; the decrypted chunks fill the constant table
            outer:
            while (true)
            {
                // The pre-increment steps past the length char, so the chunk covers the next
                // bufferSize chars.
                String chunk = tempStr.substring(++itPos, itPos + bufferSize);
                // Phase -1 reads the first source; phase 0, set after the reset below, reads the
                // second source and ends the whole loop.
                int processingPhase = -1;
                while (true)
                {
                    // ISO-8859-1 maps each char 0-255 to exactly one byte, so the ciphertext bytes
                    // come back unchanged.
                    byte[] strBytes = chunk.getBytes("ISO-8859-1");
                    byte[] decrypted = consCipher.doFinal(strBytes);
                    // Interned so that equal constants share one String instance.
                    String result = toJavaString(decrypted).intern();
                    switch (processingPhase)
                    {
                        case 0:
                            constantArray[buffIdx++] = result;
                            // After moving past the chunk, any remaining position holds the next
                            // chunk's length.
                            if ((itPos += bufferSize) < totalLength)
                            {
                                bufferSize = tempStr.charAt(itPos);
                                break;
                            }
                            // End of the second source: the decrypted table is published and both
                            // detection flags start out false.
                            encryptedStrings = constantArray;
                            decryptedStrings = new String[4];
                            geyserChecked = false;
                            geyserFound = false;
                            break outer;
                        default:
                            constantArray[buffIdx++] = result;
                            if ((itPos += bufferSize) < totalLength)
                            {
                                bufferSize = tempStr.charAt(itPos);
                                continue outer;
                            }
                            // End of the first source: the cursor state is reset, and the inner
                            // loop continues with phase 0.
                            tempStr = "";
                            totalLength = "".length();
                            bufferSize = '(';
                            itPos = -1;
                            break;
                    }
                    chunk = tempStr.substring(++itPos, itPos + bufferSize);
                    processingPhase = 0;
                }
            }
        }
        catch (Throwable e)
        {
            // Rethrown without wrapping; since this happens inside a static initializer, class
            // initialization fails.
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Returns true when the instance obtained by reflection maps the UUID to a non-null result.
     * The first class is probed once, while the second class and both methods are resolved on
     * first need and then cached. Reflection failures during invocation are printed and lead to
     * false.
     */
    public static boolean isGeyserPlayer(UUID uuid) {
        try
        {
            // Per-call mask; each stringSite call below XORs its own constant with it to form the
            // key for one name.
            long mask = keySeed ^ 0x264b024b1bc7L;
            PacketWrapper[] errReps = ReporterRegistry.getReporters();
            boolean returnValue = geyserChecked;
            if (errReps != null)
            {
                if (!returnValue)
                {
                    try
                    {
                        // A missing class is not an error here: geyserFound becomes false, and
                        // later calls return false without probing again.
                        geyserClass = Class.forName(stringSite0(15952, 0x6c0d8c6519e4fe5bL ^ mask));
                        geyserFound = true;
                    }
                    catch (ClassNotFoundException e)
                    {
                        geyserFound = false;
                    }
                    // Marked as checked on both outcomes, so the probe is not repeated.
                    geyserChecked = true;
                }
                returnValue = geyserFound;
            }
            // When no reporters are returned, nothing is loaded and the current geyserChecked flag
            // is returned.
            if (errReps == null) return returnValue;
            // Without the first class there is nothing to call, so the remaining lookups are
            // skipped.
            if (!returnValue) return false;
            Class<?> loadedClass = floodgateClass;
            if (errReps != null)
            {
                if (loadedClass == null)
                {
                    try
                    {
                        // Cached only on success; after a ClassNotFoundException the field stays
                        // null and the load is tried again on the next call.
                        loadedClass = Class.forName(stringSite1(2778, 0x7cf0b49094654ad2L ^ mask));
                        floodgateClass = loadedClass;
                    }
                    catch (ClassNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                floodgateClass = loadedClass;
            }
            Method method = geyserInstanceMethod;
            if (errReps != null)
            {
                if (method == null)
                {
                    // Resolved on geyserClass and cached in its field for later calls.
                    geyserInstanceMethod = ReflectUtil.getMethodExact(geyserClass, stringSite2(19248, 0x19239f920d3d0b3aL ^ mask), null);
                }
                // From here the local tracks the second method, so the null check below decides
                // whether that method still needs resolving.
                method = isPlayerMethod;
            }
            if (errReps == null)
            {
                isPlayerMethod = method;
            }
            else if (method == null)
            {
                // Resolved on the second class and cached for later calls.
                method = ReflectUtil.getMethod(floodgateClass, stringSite3(18740, 0x765ff481c852093dL ^ mask), 0);
                isPlayerMethod = method;
            }
            Object floodgateInstance = null;
            try
            {
                // Invoked with a null receiver, so it only succeeds for a static method; its
                // return value is the instance used for the lookup.
                floodgateInstance = geyserInstanceMethod.invoke(null);
            }
            catch (IllegalAccessException | InvocationTargetException e)
            {
                // On failure the instance stays null, the lookup below is skipped and the result
                // is false.
                e.printStackTrace();
            }
            Object isPlayer = null;
            try
            {
                if (errReps == null)
                {
                    isPlayer = floodgateInstance;
                }
                else if (floodgateInstance != null)
                {
                    // The UUID is the only argument passed to the lookup method.
                    isPlayer = isPlayerMethod.invoke(floodgateInstance, uuid);
                }
            }
            catch (IllegalAccessException | InvocationTargetException e)
            {
                e.printStackTrace();
            }
            // True exactly when the lookup returned a non-null object.
            return isPlayer != null;
        }
        catch (Throwable e)
        {
            throw rethrowUnchecked(e);
        }
    }
    
        private static ReflectiveOperationException unwrapChecked(ReflectiveOperationException roe) {
            return roe;
        }

        /**
         * Decodes modified-UTF-8 style bytes: a byte below 192 becomes one char, a byte from 192
         * to 223 starts a two-byte sequence, and 224 or above starts a three-byte sequence. For
         * example C3 A9 gives (3 << 6) | 0x29 = 0xE9. A three-byte lead in either of the last two
         * positions is dropped. The buffer is sized to the byte count, an upper bound on the chars
         * produced.
         */
        private static String toJavaString(byte[] data) {
            int maxIdx = 0;
            int length;
            char[] buffer = new char[length = data.length];
            for (int currentPos = 0; currentPos < length; currentPos++)
            {
                int curByte;
                // Masking with 255 turns the signed byte into the range 0-255 before the
                // comparisons.
                if ((curByte = 255 & data[currentPos]) < 192)
                {
                    buffer[maxIdx++] = (char) curByte;
                }
                else if (curByte < 224)
                {
                    char b = (char) ((char) (curByte & 31) << 6);
                    currentPos++;
                    char b2 = (char) (b | (char) (data[currentPos] & 63));
                    buffer[maxIdx++] = b2;
                }
                else if (currentPos < length - 2)
                {
                    char b = (char) ((char) (curByte & 15) << 12);
                    currentPos++;
                    char b2 = (char) (b | (char) (data[currentPos] & 63) << 6);
                    currentPos++;
                    char b3 = (char) (b2 | (char) (data[currentPos] & 63));
                    buffer[maxIdx++] = b3;
                }
            }
            // Only the filled prefix is used, since multibyte sequences produce fewer chars than
            // bytes.
            return new String(buffer, 0, maxIdx);
        }

        /**
         * Decrypts one encryptedStrings entry on the first request and returns the cached
         * plaintext after that. The table index is idx XORed with the low 15 bits of loadConstFlag
         * and then with a fixed constant; the whole loadConstFlag becomes the DES key.
         */
        private static String decryptString(int idx, long loadConstFlag) {
            try
            {
                idx = idx ^ (int) (loadConstFlag & 32767L);
                idx = idx ^ 27423;
                // A cached plaintext skips key setup and decryption entirely.
                if (decryptedStrings[idx] == null)
                {
                    long keyValue = loadConstFlag;
                    Object[] ciphers = null;
                    try
                    {
                        // Cipher objects are kept per thread id, so Cipher.init in one thread does
                        // not disturb a decryption running in another.
                        long threadId = Thread.currentThread().getId();
                        ciphers = (Object[]) GeyserPlayerDetector.keyCache.get(threadId);
                        if (ciphers == null)
                        {
                            ciphers = new Object[3];
                            ciphers[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                            ciphers[1] = SecretKeyFactory.getInstance("DES");
                            ciphers[2] = new IvParameterSpec(new byte[8]);
                            GeyserPlayerDetector.keyCache.put(threadId, ciphers);
                        }
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException("", e);
                    }

                    // Same big-endian 8-byte layout as in the static initializer.
                    byte[] keyData = new byte[8];
                    keyData[0] = (byte) (keyValue >>> 56);
                    for (int i = 1; i < 8; i = i + 1)
                    {
                        keyData[i] = (byte) ((keyValue << i * 8) >>> 56);
                    }

                    DESKeySpec dks = new DESKeySpec(keyData);
                    SecretKey key = ((SecretKeyFactory) ciphers[1]).generateSecret(dks);
                    Cipher c = (Cipher) ciphers[0];
                    // Re-initialised on every cache miss, because each string may use a different
                    // key.
                    c.init(2, key, (IvParameterSpec) ciphers[2]);
                    byte[] data = encryptedStrings[idx].getBytes("ISO-8859-1");
                    byte[] dec = c.doFinal(data);
                    String st = toJavaString(dec);
                    decryptedStrings[idx] = st;
                }
            }
            catch (Throwable e)
            {
                throw rethrowUnchecked(e);
            }
            return decryptedStrings[idx];
        }

        /**
         * Runs on the first call through a string site: params holds that call's int and long, the
         * string is decrypted, and the site is rebound to a constant. dropArguments makes the
         * constant accept and ignore (int, long), so the site keeps its type and later calls
         * return the string without decrypting. The first caller receives the value returned here.
         */
        private static Object bootstrapConstant(MethodHandles.Lookup l, MutableCallSite cs, String name, Object[] params) {
            String i = decryptString((Integer) params[0], (Long) params[1]);
            MethodHandle mh = MethodHandles.constant(String.class, i);
            cs.setTarget(MethodHandles.dropArguments(mh, 0, int.class, long.class));
            return i;
        }

        /**
         * Builds the call site for a string site. Its initial target passes the first call's
         * arguments, together with the lookup, the site itself and the name, to
         * constantBootstrapHandle, which then replaces the target.
         */
        private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType targetType) {
            MutableCallSite callSite = new MutableCallSite(targetType);
            try
            {
                // Adapt the bootstrap method handle to collect its trailing arguments into an Object[]
                MethodHandle bootstrapCollector = constantBootstrapHandle().asCollector(Object[].class, targetType.parameterCount());
                // Insert arguments into the bootstrap method handle collector
                MethodHandle bootstrapTarget = MethodHandles.insertArguments(bootstrapCollector, 0, lookup, callSite, name);
                // Cast the bootstrapTarget handle to the specified type
                MethodHandle boundBootstrapTarget = MethodHandles.explicitCastArguments(bootstrapTarget, targetType);
                // Set the bound bootstrap method handle as the target of the call site
                callSite.setTarget(boundBootstrapTarget);
            }
            catch (Exception exception)
            {
                // If an exception occurs, wrap it in a RuntimeException naming the call site and its type
                throw new RuntimeException(new StringBuilder().append("").append("").append(name).append("").append(targetType.toString()).toString(), exception);
            }
            // Return the configured call site
            return callSite;
        }

    /**
     * Throws any Throwable unchecked: the cast to T is erased, so a checked exception passes
     * through without being declared or wrapped. The return type only lets callers end a path with
     * throw rethrowUnchecked(e).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t)
        throws T
    {
        throw (T) t;
    }

    /**
     * Keeps the result of linking one item, either a value or the LinkageError raised while
     * producing it, so a failure is rethrown on each later use instead of retried.
     */
    private static final class CallSiteLinkage
        {

            /**
             * Slots 0, 2, 3 and 4 hold the call sites of stringSite0 to stringSite3; slot 1 holds
             * the string bootstrap handle and slot 5 the constant bootstrap handle.
             */
            static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(6);
            final Object value;
            final LinkageError error;

            CallSiteLinkage(Object value, LinkageError linkageError) {
                this.value = value;
                this.error = linkageError;
            }

            static CallSiteLinkage keep(int idx, Object value, LinkageError linkageError) {
                // compareAndSet keeps the first stored result when threads race; the losing result
                // is discarded and the winner's is returned.
                cells.compareAndSet(idx, null, new CallSiteLinkage(value, linkageError));
                return cells.get(idx);
            }

            Object get() {
                if (this.error != null) {
                    throw this.error;
                } else {
                    return this.value;
                }
            }

            /**
             * Invokes a bootstrap with (lookup, name, type) and checks that it produced a CallSite
             * whose target type equals args[2]. Errors pass through unchanged, and any other
             * Throwable is wrapped in BootstrapMethodError.
             */
            static Object site(MethodHandle bootstrap, Object... args) {
                try {
                    Object made = bootstrap.invokeWithArguments(args);

                    if (!(made instanceof CallSite)) {
                        throw new ClassCastException();
                    } else if (!((CallSite) made).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return made;
                    }
                } catch (Error error) {
                    throw error;
                } catch (Throwable thrown) {
                    throw new BootstrapMethodError(thrown);
                }
            }

            static Object constant(MethodHandle bootstrap, Object... args) {
                try {
                    MethodType bootstrapType = bootstrap.type();

                    if (bootstrapType.parameterCount() >= 2 && bootstrapType.parameterType(0) == MethodHandles.Lookup.class) {
                        return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                    } else {
                        throw new BootstrapMethodError();
                    }
                } catch (Error error) {
                    throw error;
                } catch (Throwable thrown) {
                    throw new BootstrapMethodError(thrown);
                }
            }

            /**
             * Converts a reflective exception into the matching LinkageError:
             * IllegalAccessException to IllegalAccessError, NoSuchMethodException to
             * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
             * IncompatibleClassChangeError. A cause that is already a LinkageError is returned
             * directly.
             */
            static LinkageError failure(ReflectiveOperationException thrown) {
                if (thrown.getCause() instanceof LinkageError) {
                    return (LinkageError) thrown.getCause();
                } else {
                    LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());

                    if (thrown instanceof IllegalAccessException) {
                        error = new IllegalAccessError(thrown.getMessage());
                    }

                    if (thrown instanceof NoSuchMethodException) {
                        error = new NoSuchMethodError(thrown.getMessage());
                    }

                    if (thrown instanceof NoSuchFieldException) {
                        error = new NoSuchFieldError(thrown.getMessage());
                    }

                    // The new error's cause is the underlying cause when there is one, otherwise
                    // the reflective exception itself.
                    error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
                    return error;
                }
            }

            /**
             * Unchecked rethrow like rethrowUnchecked, used by the string sites on failure.
             */
            static <T extends Throwable> RuntimeException pass(Throwable t2)
                    throws T {
                throw (T) t2;
            }
        }

    /**
     * Links slot 0 once, then calls its current target with (flag, i): the first call decrypts
     * through bootstrapConstant, and later calls return the bound constant. invokeExact requires
     * the exact (int, long)String type, which is why the result is cast to String.
     */
    private static String stringSite0(int flag, long i)
    {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(flag, i);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    /**
     * Looks up a static method of bootstrapType in this class once and caches it in slot 1. A
     * lookup failure is converted by failure and rethrown on every later call.
     */
    private static MethodHandle stringBootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(GeyserPlayerDetector.class, "", bootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException exception) {
                linked = CallSiteLinkage.keep(1, (Object) null, CallSiteLinkage.failure(exception));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, (Object) null, error);
            }
        }

        return (MethodHandle) linked.get();
    }
    /**
     * Parameter types match the three arguments that site passes: lookup, name and site type.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};

        return MethodType.methodType(CallSite.class, parameters);
    }
    /**
     * The (int, long)String type; each string site's target must keep exactly this type, both for
     * invokeExact and for the type check in site.
     */
    private static MethodType stringSiteType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};

        return MethodType.methodType(String.class, parameters);
    }
    /**
     * Works like stringSite0, backed by slot 2.
     */
    private static String stringSite1(int flag, long i)
    {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(flag, i);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    /**
     * Works like stringSite0, backed by slot 3.
     */
    private static String stringSite2(int flag, long i)
    {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(flag, i);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    /**
     * Works like stringSite0, backed by slot 4.
     */
    private static String stringSite3(int flag, long i)
    {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(flag, i);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    /**
     * Looks up a static method of constantBootstrapType once and caches it in slot 5, with the
     * same failure caching as stringBootstrapHandle.
     */
    private static MethodHandle constantBootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, MethodHandles.lookup().findStatic(GeyserPlayerDetector.class, "", constantBootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException exception) {
                linked = CallSiteLinkage.keep(5, (Object) null, CallSiteLinkage.failure(exception));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, (Object) null, error);
            }
        }

        return (MethodHandle) linked.get();
    }
    /**
     * Matches the parameters of bootstrapConstant; bootstrapCallSite collects a call's trailing
     * arguments into the Object[] parameter.
     */
    private static MethodType constantBootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};

        return MethodType.methodType(Object.class, parameters);
    }
}
