/*
 * Supplies two legacy component serializers whose fallback format characters are produced at run
 * time from encrypted integer constants. The static initializer derives a DES key from cipherKey,
 * decrypts an encoded table into decodedWords in 8-byte blocks, and only then builds both
 * serializers. Each character comes from an intSite method that lazily links its own
 * MutableCallSite. The site's first invocation computes the int through decryptInt, caches it in
 * resultCache and rewires the site to a constant. CallSiteLinkage memoizes each linked handle,
 * call site or linkage error in one of six atomic slots.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import it.jalvedex.lpx.lib.com.github.retrooper.packetevents.adventure.serializer.legacy.LegacyComponentSerializer;

final class DynamicConstants {

    /**
     * Mixed into the initializer's key material and into the second argument of each intSite call,
     * so changing it changes every decrypted value.
     */
    private static final long cipherKey = 34751795545826L;
    /**
     * Filled once by the static initializer; the table array it receives has four slots.
     */
    private static final long[] decodedWords;
    /**
     * One lazily filled slot per index decryptInt can produce; null means not computed yet, and an
     * index outside 0..3 throws.
     */
    private static final Integer[] resultCache;
    /**
     * Per-thread cipher objects keyed by Thread.getId(): a DES/CBC/NoPadding cipher, a DES key
     * factory and a zero-filled 8-byte IV.
     */
    private static final Map cipherByThread;
    static final LegacyComponentSerializer LEGACY_SECTION;
    static final LegacyComponentSerializer LEGACY_AMPERSAND;

    /**
     * Throws any Throwable unchecked by erasing T; the return type lets callers write throw
     * rethrow(t) so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static int decryptInt(int cacheKey, long key) {
        byte[] dummy;
        // Maps the pair to a cache index: cacheKey 5 with a key whose low 15 bits are 18492 gives
        // 5 ^ 18492 ^ 18489 = 0.
        int normalized = cacheKey ^ (int)(key & 32767L) ^ 18489;
        if (resultCache[normalized] == null) {
            dummy = new byte[]{};
            long encryptedValue = decodedWords[normalized];
            byte[] previousDecrypt = new byte[]{};
            Object[] objects = null;
            byte[] out = null;
            Long threadId = Thread.currentThread().getId();
            // Reuses this thread's cipher triple; the first call on a thread creates and registers
            // it.
            Object[] objArray = objects = (Object[])cipherByThread.get(threadId);
            try {
                if (objects == null) {
                    objArray = objects = new Object[]{Cipher.getInstance("DES/CBC/NoPadding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                    cipherByThread.put(threadId, (Object)objArray);
                }
                DESKeySpec keySpec = new DESKeySpec(dummy);
                SecretKey key2 = ((SecretKeyFactory)objArray[1]).generateSecret(keySpec);
                Cipher cipher = (Cipher)objArray[0];
                // Mode 2 is Cipher.DECRYPT_MODE, and the same IV object is reused on every call.
                cipher.init(2, key2, (IvParameterSpec)objArray[2]);
                out = cipher.doFinal(previousDecrypt);
            }
            catch (Exception e) {
                throw new RuntimeException("", e);
            }
            // Only bytes 4 to 7 of the decrypted block are used, big-endian: bytes 00 00 01 2C
            // give 300.
            int result = (out[4] & 255) << 24 | (out[5] & 255) << 16 | (out[6] & 255) << 8 | out[7] & 255;
            // Once stored, later calls that map to the same index skip decryption entirely.
            resultCache[normalized] = result;
        }
        return resultCache[normalized];
    }

    private static int bootstrapInt(MethodHandles.Lookup caller, MutableCallSite mutableCallSite, String dispatcherName, Object[] args) {
        int value = DynamicConstants.decryptInt((Integer)args[0], (Long)args[1]);
        // Rewires the site to a constant that drops the (int, long) arguments, so later calls
        // through this site return value without reaching decryptInt.
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(Integer.TYPE, value), 0, Integer.TYPE, Long.TYPE));
        return value;
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite mutableCallSite = new MutableCallSite(type);
        try {
            // The site first targets the bootstrapIntHandle handle, with caller, site and name
            // bound up front and the call's own arguments gathered into an Object[], cast to the
            // site's type.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(DynamicConstants.bootstrapIntHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, mutableCallSite, name), type));
        }
        catch (Exception e) {
            throw new RuntimeException("" + "" + name + "" + type.toString(), e);
        }
        return mutableCallSite;
    }

    private static int intSite0(int cacheKey, long key) {
        // Slot 0 holds this site's linkage; slots 1 to 5 belong to the other lookups, so indices
        // must stay distinct.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(DynamicConstants.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", DynamicConstants.decryptIntType()), null);
            } catch (LinkageError e) {
                // A linkage failure is memoized too, so every later call rethrows the same error
                // instead of retrying.
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to int type, which site() verified when
            // linking.
            return (int) ((CallSite)linkage.get()).getTarget().invokeExact(cacheKey, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapCallSiteHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // Resolves a static method of this class with bootstrapCallSiteType's signature;
                // reflective failures are turned into LinkageErrors by failure().
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(DynamicConstants.class, "", DynamicConstants.bootstrapCallSiteType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static int intSite1(int cacheKey, long key) {
        // Same pattern as intSite0 on slot 2; each intSite owns a separate call site, so each
        // caches its own constant.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(DynamicConstants.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", DynamicConstants.decryptIntType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (int) ((CallSite)linkage.get()).getTarget().invokeExact(cacheKey, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static int intSite2(int cacheKey, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(DynamicConstants.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", DynamicConstants.decryptIntType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (int) ((CallSite)linkage.get()).getTarget().invokeExact(cacheKey, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static int intSite3(int cacheKey, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(DynamicConstants.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", DynamicConstants.decryptIntType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (int) ((CallSite)linkage.get()).getTarget().invokeExact(cacheKey, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType bootstrapIntType() {
        return MethodType.methodType(Integer.TYPE, (Class<?>[])new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }

    private static MethodHandle bootstrapIntHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                // Slot 5: a handle with bootstrapIntType's signature, used as the initial target
                // of every call site.
                linkage = CallSiteLinkage.keep(5, MethodHandles.lookup().findStatic(DynamicConstants.class, "", DynamicConstants.bootstrapIntType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(5, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(5, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * The shape shared by decryptInt and every intSite method.
     */
    private static MethodType decryptIntType() {
        return MethodType.methodType(Integer.TYPE, (Class<?>[])new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static MethodType bootstrapCallSiteType() {
        return MethodType.methodType(CallSite.class, (Class<?>[])new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    static {
        try {
            cipherByThread = new HashMap(13);
            // The loop below writes sLand big-endian into 8 bytes: dummy[j] holds bits 63-8j down
            // to 56-8j, so dummy[7] is its lowest byte.
            long sLand = cipherKey ^ 0x5A7C19A01EB6L;
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory kf = SecretKeyFactory.getInstance("DES");
            byte[] dummy = new byte[8];
            dummy[0] = (byte)(sLand >>> 56);
            int j = 1;
            while (j < 8) {
                dummy[j] = (byte)(sLand << j * 8 >>> 56);
                ++j;
            }
            cipher.init(2, kf.generateSecret(new DESKeySpec(dummy)), new IvParameterSpec(new byte[8]));
            long[] out = new long[4];
            int k = 0;
            String convert = "";
            int convertLength = convert.length();
            int cont = 0;
            // Decrypts the encoded table in 8-byte blocks into the word array
            block10: while (true) {
                cont += 8;
                byte[] tmp = convert.substring(cont - 8, cont).getBytes("ISO-8859-1");
                int tmpCounter = k++;
                // Packs one 8-char chunk into a big-endian long; ISO-8859-1 maps each char to
                // exactly one byte.
                long newChunk = ((long)tmp[0] & 255L) << 56 | ((long)tmp[1] & 255L) << 48 | ((long)tmp[2] & 255L) << 40 | ((long)tmp[3] & 255L) << 32 | ((long)tmp[4] & 255L) << 24 | ((long)tmp[5] & 255L) << 16 | ((long)tmp[6] & 255L) << 8 | (long)tmp[7] & 255L;
                // State -1 handles the first source string; when it runs out the source is swapped
                // and state 0 handles the second, leaving the whole loop at its end.
                int state = -1;
                while (true) {
                    byte[] newBytes = cipher.doFinal(new byte[0]);
                    long decoded = ((long)newBytes[0] & 255L) << 56 | ((long)newBytes[1] & 255L) << 48 | ((long)newBytes[2] & 255L) << 40 | ((long)newBytes[3] & 255L) << 32 | ((long)newBytes[4] & 255L) << 24 | ((long)newBytes[5] & 255L) << 16 | ((long)newBytes[6] & 255L) << 8 | (long)newBytes[7] & 255L;
                    switch (state) {
                        case 0: {
                            // k counts blocks across both sources, so their combined block count
                            // must not exceed the four slots of out.
                            out[tmpCounter] = decoded;
                            if (cont >= convertLength) break block10;
                            break;
                        }
                        default: {
                            out[tmpCounter] = decoded;
                            if (cont >= convertLength) {
                                convert = "";
                                convertLength = convert.length();
                                cont = 0;
                                break;
                            }
                            continue block10;
                        }
                    }
                    cont += 8;
                    tmp = convert.substring(cont - 8, cont).getBytes("ISO-8859-1");
                    tmpCounter = k++;
                    newChunk = ((long)tmp[0] & 255L) << 56 | ((long)tmp[1] & 255L) << 48 | ((long)tmp[2] & 255L) << 40 | ((long)tmp[3] & 255L) << 32 | ((long)tmp[4] & 255L) << 24 | ((long)tmp[5] & 255L) << 16 | ((long)tmp[6] & 255L) << 8 | (long)tmp[7] & 255L;
                    state = 0;
                }
            }
            decodedWords = out;
            resultCache = new Integer[4];
            // Must run after decodedWords and resultCache are set, since the fallback reads them.
            // A present LegacySerializer.INSTANCE is mapped through LegacyMapper::legacySection;
            // otherwise a serializer is built from characters from intSite0 and intSite1, with
            // basic styles and default mode.
            LEGACY_SECTION = LegacySerializer.INSTANCE.map(LegacyMapper::legacySection).orElseGet(() -> new LegacySerializer((char)DynamicConstants.intSite0(8065, 0x2F0F49B2C071BDB2L ^ (cipherKey ^ 0x4A1163912CEAL)), (char)DynamicConstants.intSite1(12414, 0x2FE3D5056F2A124FL ^ (cipherKey ^ 0x4A1163912CEAL)), null, false, false, Styles.basic(), Modes.DEFAULT));
            // Same construction with the ampersand mapper and characters from intSite2 and
            // intSite3.
            LEGACY_AMPERSAND = LegacySerializer.INSTANCE.map(LegacyMapper::legacyAmpersand).orElseGet(() -> new LegacySerializer((char)DynamicConstants.intSite2(1452, 0x15AB58EED392E44BL ^ (cipherKey ^ 0x4FDE13B46F3DL)), (char)DynamicConstants.intSite3(31215, 0x572BCFECB7AB180AL ^ (cipherKey ^ 0x4FDE13B46F3DL)), null, false, false, Styles.basic(), Modes.DEFAULT));
        }
        catch (Throwable throwable) {
            // Propagates the original throwable, so class initialization fails with it rather than
            // a wrapper made here.
            throw DynamicConstants.rethrow(throwable);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * Six slots: 0, 2, 3 and 4 for the intSite call sites, 1 and 5 for the two bootstrap
         * handles.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(6);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            // A stored error is rethrown on every get, so a failed link is never retried.
            if (this.error != null) throw this.error;
            return this.value;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // Only the first writer wins; a thread losing the race gets the value already stored,
            // so all callers see one linkage per slot.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage)cells.get(index);
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // Rejects a result whose target type differs from the requested MethodType in
                // args[2].
                if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Non-Error failures are wrapped in BootstrapMethodError; Errors pass through
                // unchanged.
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                // Requires at least two parameters with a Lookup first; the bootstrap result is
                // then converted to the class in args[2] through an identity handle.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is.
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError fail = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) fail = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) fail = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) fail = new NoSuchFieldError(e.getMessage());
            // A NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is the
            // exception itself.
            fail.initCause(e.getCause() == null ? e : e.getCause());
            return fail;
        }
    }
}
