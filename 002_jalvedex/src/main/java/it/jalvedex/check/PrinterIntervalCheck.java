/*
 * Counts packet events per player with an IntervalCounter and punishes a player once the counter
 * reports its limit, while letting printer users through. loadOptions must run before counting
 * starts, since it builds the counter from two ints split out of its long argument and a config
 * integer read at a path built from a decrypted string. performCheck reorders its arguments and
 * calls performCheck4, which always returns ALLOW and only decides whether to call checkPunish.
 * Literal strings are DES-decrypted on first use through method-handle call sites and cached per
 * index, with cipher objects kept per thread.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.IntervalCounter;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;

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

import org.bukkit.configuration.file.FileConfiguration;

public class PrinterIntervalCheck extends BaseCheck<PacketEvent> {

    /**
     * Created in loadOptions; performCheck4 dereferences it whenever CommandIntervalCheck.getState
     * returns null and the player is not using the printer.
     */
    private IntervalCounter counter;
    /**
     * Seed XORed into derived longs, both for the static block's DES key and for performCheck4's
     * incoming argument.
     */
    private static final long key;
    /**
     * Encrypted strings by index, filled by the static block and decrypted lazily by
     * decryptString.
     */
    private static final String[] strings;
    /**
     * Decrypted forms of strings at the same indexes; a null slot means that index has not been
     * decrypted yet.
     */
    private static final String[] cache;
    /**
     * Holds a cipher, key factory and IV triple for each Thread.getId, so each thread reuses its
     * own Cipher instead of sharing one.
     */
    private static final Map cipherCache;

    static {
        key = 117840950894500L;
        try {
            cipherCache = new HashMap(13);
            // The 64-bit value d supplies the eight DES key bytes, most significant byte first.
            long d = key ^ 0x56f64e84fb19L;
            Cipher d2;
            Cipher cipher = d2 = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] key = new byte[8];
            key[0] = (byte)(d >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 and then right by 56 isolates byte i: for d =
                // 0x0102030405060708 and i = 2 this yields 0x03.
                key[i] = (byte)(d << i * 8 >>> 56);
            }
            DESKeySpec dESKeySpec = new DESKeySpec(key);
            SecretKey secretKey = secretKeyFactory.generateSecret(dESKeySpec);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, ivParameterSpec);
            String[] cacheArray = new String[2];
            String toDecrypt = "";
            int n = 0;
            int start = -1;
            int len = toDecrypt.length();
            int range = 16;
            // Each chunk is followed by the length of the next one
            while (true) {
                ++start;
                // Each chunk is read as ISO-8859-1 so every char maps to exactly one byte before
                // decryption, and the decoded result is interned.
                String decrypted = decodeUtf8(d2.doFinal(toDecrypt.substring(start, start + range).getBytes("ISO-8859-1"))).intern();
                cacheArray[n++] = decrypted;
                // start now points at the length character of the next chunk, and the loop ends
                // once it reaches the end of the input.
                if ((start += range) >= len) {
                    break;
                }
                range = toDecrypt.charAt(start);
            }
            strings = cacheArray;
            // Decrypted results start empty and are filled on demand by decryptString.
            cache = new String[2];
        }
        catch (Throwable throwable) {
            // Any failure, checked or not, is rethrown as is, so the JVM reports it as a failure
            // to initialise the class.
            throw PrinterIntervalCheck.sneakyThrow(throwable);
        }
    }

    public PrinterIntervalCheck(ProtocolPlayer owner, CheckOptions options) {
        // As with key itself, the third argument is a fixed XOR combination of key with two
        // constants.
        super(owner, options, (0x2726ce5ad575L ^ key) ^ 0xB3EC5823F64L);
    }

    @Override
    public void loadOptions(long l) {
        long l3 = l ^ 0x4344A7D50BCFL;
        // The high 32 bits of l3 become n and the low 32 bits n2, the first two IntervalCounter
        // arguments.
        int n = (int)(l3 >>> 32);
        int n2 = (int)(l3 << 32 >>> 32);
        long l4 = l ^ 0x62CAF2832F51L;
        FileConfiguration fileConfiguration = getConfig3(new Object[0]);
        // The decrypted string is the last element of the config path, and buildPath receives it
        // together with a derived long.
        String string = PrinterIntervalCheck.callDecryptString(13930, 0xE9D5B253AE7813BL ^ l);
        Object[] objectArray = new Object[2];
        objectArray[1] = string;
        objectArray[0] = l4;
        // A new counter replaces any earlier one, so reloading options discards the previous
        // count.
        this.counter = new IntervalCounter(n, n2, fileConfiguration.getInt(buildPath(objectArray)));
    }

    public CheckResult performCheck4(Object[] objectArray) {
        ProtocolPlayer protocolPlayer = (ProtocolPlayer)objectArray[0];
        long l = (Long)objectArray[1];
        PacketEvent packetEvent = (PacketEvent)objectArray[2];
        // The incoming long is first XORed with key, and every later value in this method is
        // derived from that result.
        l ^= key;
        long l2 = l ^ 0x662FE53639A2L;
        long l3 = l ^ 0x505FE40DFCB1L;
        int n = (int)(l3 >>> 32);
        // The split is the same as in GameModeCheck: the high 32 bits give n, the next 16 n2 and
        // the lowest 16 n3.
        int n2 = (int)(l3 << 32 >>> 48);
        int n3 = (int)(l3 << 48 >>> 48);
        long l4 = l ^ 0x3143ABD50E9BL;
        // A non-null state from CommandIntervalCheck disables the check: the counter is not
        // touched and the method returns ALLOW.
        int[] state = CommandIntervalCheck.getState();
        boolean bl = protocolPlayer.getPrinterData().isUsingPrinter(n, (short)n2, (short)n3);
        if (state == null) {
            if (bl) {
                return CheckResult.ALLOW;
            }
            // bl is reused, and from here it holds the result of increment instead of the printer
            // test.
            bl = this.counter.increment(l2);
        }
        if (state != null || !bl) return CheckResult.ALLOW;
        // Counter limit reached: flag the player
        FlagInfo[] flagInfoArray = new FlagInfo[]{FlagInfo.of(PrinterIntervalCheck.callDecryptStringAlt(24302, 0x2386ED8E615A875L ^ l), this.counter.getMaxCounter())};
        Object[] objectArray2 = new Object[3];
        objectArray2[2] = flagInfoArray;
        objectArray2[1] = packetEvent;
        objectArray2[0] = l4;
        this.checkPunish(objectArray2);
        // The packet is allowed even after punishment, and this method has no path that returns
        // DENY.
        return CheckResult.ALLOW;
    }

    @Override
    public CheckResult performCheck(Object[] objectArray) {
        ProtocolPlayer protocolPlayer = (ProtocolPlayer)objectArray[0];
        long l = (Long)objectArray[1];
        Object object = objectArray[2];
        long l2 = l ^ 0x38AA42E27B38L;
        PacketEvent packetEvent = (PacketEvent)object;
        // performCheck4 expects {player, long, event}.
        Object[] objectArray2 = new Object[3];
        objectArray2[2] = packetEvent;
        objectArray2[1] = l2;
        objectArray2[0] = protocolPlayer;
        return this.performCheck4(objectArray2);
    }

    private static CheckException2 unwrap(CheckException2 e) {
        return e;
    }

    /**
     * Decodes UTF-8 of one to three bytes per char without validation: bytes below 0xC0 are copied
     * as is, 0xC0 to 0xDF start a two-byte sequence and higher bytes a three-byte one. For bytes
     * 0xC3 0xA9 the result is (0x03<<6)|0x29 = 0xE9. A three-byte lead in the last two positions
     * is dropped, and i counts chars written, so the String can be shorter than the input.
     */
    private static String decodeUtf8(byte[] bl) {
        int i = 0;
        int n;
        int n2;
        char[] cArray = new char[n2 = bl.length];
        for (n = 0; n < n2; ++n) {
            int n3;
            if ((n3 = 255 & bl[n]) < 192) {
                cArray[i++] = (char)n3;
            } else if (n3 < 224) {
                cArray[i++] = (char)((char)((n3 & 0x1F) << 6) | (char)(bl[++n] & 0x3F));
            } else if (n < n2 - 2) {
                cArray[i++] = (char)((char)((n3 & 0xF) << 12) | (char)((bl[++n] & 0x3F) << 6) | (char)(bl[++n] & 0x3F));
            }
        }
        return new String(cArray, 0, i);
    }

    // Decrypts the string at the index derived from the arguments and caches it
    private static String decryptString(int n, long l) {
        try {
            // The index is n XOR the low 15 bits of l, then XOR 0x5858; for example n = 0x5859
            // with those low bits zero gives index 1. Only indexes 0 and 1 exist, and any other
            // throws out of bounds, which the outer catch rethrows.
            n ^= (int)(l & Short.MAX_VALUE);
            int n2 = n ^ 0x5858;
            if (PrinterIntervalCheck.cache[n2] == null) {
                Object[] objectArray;
                try {
                    Long l2 = Thread.currentThread().getId();
                    // Cipher instances must not be used by several threads at once, so each thread
                    // id gets its own cipher, factory and IV, created on its first call.
                    if ((objectArray = (Object[])PrinterIntervalCheck.cipherCache.get(l2)) == null) {
                        objectArray = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        PrinterIntervalCheck.cipherCache.put(l2, objectArray);
                    }
                }
                catch (Exception exception) {
                    throw new RuntimeException("", exception);
                }
                byte[] byArray = new byte[8];
                // The full 64-bit l, not just its low bits, becomes the DES key, byte by byte as
                // in the static block.
                byArray[0] = (byte)(l >>> 56);
                for (n = 1; n < 8; ++n) {
                    byArray[n] = (byte)(l << n * 8 >>> 56);
                }
                DESKeySpec dESKeySpec = new DESKeySpec(byArray);
                SecretKey secretKey = ((SecretKeyFactory)objectArray[1]).generateSecret(dESKeySpec);
                ((Cipher)objectArray[0]).init(2, secretKey, (IvParameterSpec)objectArray[2]);
                byArray = PrinterIntervalCheck.strings[n2].getBytes("ISO-8859-1");
                // The result is stored so later calls with the same index skip decryption.
                PrinterIntervalCheck.cache[n2] = PrinterIntervalCheck.decodeUtf8(((Cipher)objectArray[0]).doFinal(byArray));
            }
            return PrinterIntervalCheck.cache[n2];
        }
        catch (Throwable throwable) {
            throw PrinterIntervalCheck.sneakyThrow(throwable);
        }
    }

    /**
     * Runs on the first invocation through a call site. It decrypts the string from the two call
     * arguments and then retargets the site to a constant handle that ignores its int and long
     * arguments, so later calls return the string directly.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, Object[] objectArray) {
        String string2 = PrinterIntervalCheck.decryptString((Integer)objectArray[0], (Long)objectArray[1]);
        MethodHandle methodHandle = MethodHandles.dropArguments(MethodHandles.constant(String.class, string2), 0, Integer.TYPE, Long.TYPE);
        mutableCallSite.setTarget(methodHandle);
        return string2;
    }

    /**
     * Builds a MutableCallSite whose first target collects all call arguments into an Object[] and
     * passes them, after lookup, site and name, to the handle from linkHandle.
     * explicitCastArguments then adapts that handle to the requested type.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            MethodHandle methodHandle = PrinterIntervalCheck.linkHandle().asCollector(Object[].class, methodType.parameterCount());
            methodHandle = MethodHandles.insertArguments(methodHandle, 0, lookup, mutableCallSite, string);
            methodHandle = MethodHandles.explicitCastArguments(methodHandle, methodType);
            mutableCallSite.setTarget(methodHandle);
        }
        catch (Exception exception) {
            throw new RuntimeException("" + " : " + string + " : " + methodType.toString(), exception);
        }
        return mutableCallSite;
    }

    /**
     * Throws any Throwable without declaring it, by an unchecked cast to the type variable T; the
     * RuntimeException return type lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }


    /**
     * Links slot 0 of CallSiteLinkage.cells on first use and invokes its target with (n, l). A
     * linkage failure is stored too, so every later call rethrows the same error instead of
     * retrying.
     */
    private static String callDecryptString(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(PrinterIntervalCheck.bootstrapHandle(), MethodHandles.lookup(), "", PrinterIntervalCheck.decryptStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }


    /**
     * Caches in slot 1 the handle for the static bootstrap method, turning reflective lookup
     * failures into matching LinkageErrors through failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(PrinterIntervalCheck.class, "", PrinterIntervalCheck.bootstrapType());
                callSiteLinkage = CallSiteLinkage.keep(1, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    /**
     * The signature is (Lookup, String, MethodType) to CallSite, the shape of an invokedynamic
     * bootstrap method.
     */
    private static MethodType bootstrapType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, (Class<?>[]) classArray);
    }

    /**
     * The signature is (int, long) to String, the type that site requires the decrypting call
     * site's target to have.
     */
    private static MethodType decryptStringType() {
        Class[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, (Class<?>[]) classArray);
    }

    /**
     * This works like callDecryptString but uses its own slot 2, so the two call sites link and
     * retarget independently.
     */
    private static String callDecryptStringAlt(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(PrinterIntervalCheck.bootstrapHandle(), MethodHandles.lookup(), "", PrinterIntervalCheck.decryptStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }


    /**
     * Slot 3 caches the handle that bootstrapCallSite routes first calls through, typed by
     * linkType.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(PrinterIntervalCheck.class, "", PrinterIntervalCheck.linkType());
                callSiteLinkage = CallSiteLinkage.keep(3, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    /**
     * The signature is (Lookup, MutableCallSite, String, Object[]) to Object, matching bootstrap's
     * parameters.
     */
    private static MethodType linkType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, (Class<?>[]) classArray);
    }

    // Supporting type for invokedynamic
    private static final class CallSiteLinkage {
        /**
         * Four slots, one per cached value: 0 and 2 hold call sites, 1 and 3 method handles.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet keeps only the first value stored in a slot, so racing threads all get
         * that first value back.
         */
        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return cells.get(n);
        }

        /**
         * Returns the stored value, or rethrows the stored linkage error if one was kept.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes a bootstrap handle and checks that it returns a CallSite whose target type
         * equals the third argument. Errors pass unchanged, and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            Object object;
            try {
                object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first. It then invokes the handle and
         * passes the result through an identity handle for the class given as the third argument,
         * which casts it to that type.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            Object object;
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                object = methodHandle.invokeWithArguments(objectArray);
                return MethodHandles.identity((Class)objectArray[2]).invoke(object);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is;
         * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
         * their Error counterparts and anything else to IncompatibleClassChangeError, with the
         * cause, or the exception itself, attached.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Like sneakyThrow, this rethrows any Throwable without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
