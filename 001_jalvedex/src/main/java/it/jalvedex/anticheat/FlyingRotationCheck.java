/*
 * Flags movement packets whose yaw is NaN or whose magnitude exceeds a configured limit. It also
 * carries its own lazy string decryption, used for the config path and the flag label. Strings
 * come through mutable call sites: the first call on a site decrypts an entry with DES in CBC
 * mode, then rebinds the site to a constant so later calls return the cached text. Linkage results
 * and linkage errors are each stored once per slot in a four-slot atomic array shared by all
 * threads.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;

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

public class FlyingRotationCheck extends AbstractCheck<WrapperPlayClientPlayerFlying> {

    /**
     * Upper bound on the absolute yaw, read from config in loadOptions. It stays 0 until then, so
     * any nonzero yaw would exceed it.
     */
    private int maxYaw;

    public FlyingRotationCheck(final ProtocolPlayer player, final CheckOptions options) {
        super(player, options);
    }

    @Override
    public void loadOptions() {
        // Each key passed on is this value XORed with another constant, so changing xorKey changes
        // every derived key.
        final long key = xorKey ^ 0x5AEDBD8C556L;
        // The config path is built from a derived key and a decrypted segment. This uses call-site
        // slot 0, separate from the flag label's slot 2, because each site keeps the first string
        // it decrypts.
        this.maxYaw = this.getConfig(new Object[0])
                .getInt(this.buildPath(new Object[] {
                        key ^ 0x12B60861D41CL,
                        decryptViaSite(835, 0x3DC45D1C3618AB46L ^ key)
                }));
    }

    @Override
    public CheckResult performCheck(final Object[] array) {
        final ProtocolPlayer player = (ProtocolPlayer) array[0];
        final long key = (Long) array[1];
        final WrapperPlayClientPlayerFlying wrapper = (WrapperPlayClientPlayerFlying) array[2];
        // The argument order changes again here: checkRotation reads the key first and the wrapper
        // third.
        return this.checkRotation(new Object[] {key ^ 0x42F435F0A0A3L, player, wrapper});
    }

    public CheckResult checkRotation(final Object[] array) {
        final long key = xorKey ^ (Long) array[0];
        final WrapperPlayClientPlayerFlying wrapper = (WrapperPlayClientPlayerFlying) array[2];

        // Packets without a new rotation are allowed without looking at the yaw.
        if (!wrapper.hasRotationChanged()) {
            return CheckResult.ALLOW;
        }

        final float yaw = wrapper.getLocation().getYaw();
        // NaN needs its own test because Math.abs(NaN) > maxYaw is false. For example, with maxYaw
        // 360, a yaw of -400 gives 400 > 360 and is denied, while 359.9 passes.
        if (Float.isNaN(yaw) || Math.abs(yaw) > this.maxYaw) {
            this.handleViolation(new Object[] {
                    key ^ 0x7090A7DB048FL,
                    wrapper,
                    new FlagInfo[] {FlagInfo.of(decryptViaSiteRotation(3438, 0x17AE9F1C9AA8E4F9L ^ key), yaw)}
            });
            return CheckResult.DENY;
        }

        return CheckResult.ALLOW;
    }

    // Decrypts an encrypted string lazily, using a cipher cached per thread
    private static String decryptString(final int n, final long n2) {
        try {
            // Index into the string tables: n XOR the low 15 bits of n2 XOR a fixed mask. The same
            // n2 also becomes the DES key below, so one long both selects the entry and decrypts
            // it.
            final int n3 = (n ^ (int) (n2 & Short.MAX_VALUE) ^ 0x8FC);

            // A null slot means the entry is not yet decrypted; once a result is stored, later
            // calls return it without touching the cipher.
            if (FlyingRotationCheck.decryptedStrings[n3] == null) {
                Object[] array;
                try {
                    // Cipher objects are kept per thread: each thread id gets its own Cipher, key
                    // factory and 8-byte IV.
                    final Long value = Thread.currentThread().getId();

                    array = (Object[]) FlyingRotationCheck.cipherCache.get(value);

                    if (array == null) {
                        FlyingRotationCheck.cipherCache.put(value, array = new Object[] {
                                Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                SecretKeyFactory.getInstance("DES"),
                                new IvParameterSpec(new byte[8])
                        });
                    }
                } catch (final Exception cause) {
                    throw new RuntimeException("", cause);
                }

                // The key is n2's eight bytes, most significant first, since n2 << i*8 >>> 56
                // isolates byte i. For example, 0x0102030405060708 yields {1,2,3,4,5,6,7,8}.
                final byte[] key = new byte[8];
                key[0] = (byte) (n2 >>> 56);
                for (int i = 1; i < 8; ++i) {
                    key[i] = (byte) (n2 << i * 8 >>> 56);
                }
                final DESKeySpec desKeySpec = new DESKeySpec(key);

                final SecretKey secretKey = ((SecretKeyFactory) array[1]).generateSecret(desKeySpec);
                ((Cipher) array[0]).init(2, secretKey, (IvParameterSpec) array[2]);

                // ISO-8859-1 maps each char 0–255 to exactly one byte, so the stored string turns
                // back into the ciphertext bytes unchanged.
                final byte[] bytes = FlyingRotationCheck.encryptedStrings[n3].getBytes("ISO-8859-1");
                FlyingRotationCheck.decryptedStrings[n3] = decodeUtf8(((Cipher) array[0]).doFinal(bytes));
            }
            return FlyingRotationCheck.decryptedStrings[n3];
        } catch (final Throwable t) {
            // Checked exceptions from the crypto calls escape unchanged through rethrow rather
            // than being wrapped.
            throw rethrow(t);
        }
    }

    private static String decryptViaSite(final int n, final long n2) {
        // Slot 0 holds either this site or the LinkageError from building it. A failure is stored
        // too, so later calls rethrow the same error instead of retrying.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (final LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String signature that decryptType supplied
            // when the site was built. The first call runs bootstrapDecrypt, and later calls run
            // the constant it installs.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable thrown) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it.
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decryptViaSiteRotation(final int n, final long n2) {
        // Same pattern as decryptViaSite but on slot 2, so the flag label gets its own call site
        // and its own constant.
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (final LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Base key for every derived key. Static initialisers run in textual order, and this one
     * precedes the string-table block, so xorKey is set before that block reads it.
     */
    private static final long xorKey;

    static {
        xorKey = 124157692011950L;
    }

    /**
     * Public static holder that class initialisation sets to null.
     */
    private static String[] cachedStrings;

    public static void setCachedStrings(final String[] cachedStrings) {
        FlyingRotationCheck.cachedStrings = cachedStrings;
    }

    public static String[] getCachedStrings() {
        return FlyingRotationCheck.cachedStrings;
    }

    /**
     * Runs on a site's first call: it decrypts the entry for the (int,long) pair, then retargets
     * the site to a constant that drops both arguments. Every later call on this site therefore
     * returns this string whatever it passes.
     */
    private static Object bootstrapDecrypt(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final Object[] array) {
        final String decryptString = decryptString((int) array[0], (long) array[1]);
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, decryptString), 0, int.class, long.class));
        return decryptString;
    }

    private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType type) {
        final MutableCallSite mutableCallSite = new MutableCallSite(type);
        try {
            // The initial target is bootstrapDecrypt with lookup, site and name pre-bound and the
            // caller's arguments gathered into an Object[]. explicitCastArguments adapts it back
            // to the site's type so invokeExact matches.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapDecryptHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, mutableCallSite, s), type));
            return (CallSite) mutableCallSite;
        } catch (final Exception cause) {
            throw new RuntimeException("" + " : " + s + " : " + type.toString(), cause);
        }
    }

    /**
     * The unchecked cast to T lets any Throwable leave without a throws clause. The
     * RuntimeException return type lets callers write throw rethrow(t), so the branch visibly
     * ends.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[] {
                Integer.TYPE,
                Long.TYPE
        });
    }

    private static MethodHandle bootstrapDecryptHandle() {
        // Slot 3 caches the handle found with bootstrapDecryptType; lookup failures are converted
        // by failure and stored like any other linkage error.
        CallLinkage value = CallLinkage.cells.get(3);
        if (value == null) {
            try {
                value = CallLinkage.keep(3, MethodHandles.lookup().findStatic(FlyingRotationCheck.class, "", bootstrapDecryptType()), null);
            } catch (ReflectiveOperationException ex) {
                value = CallLinkage.keep(3, null, CallLinkage.failure(ex));
            } catch (LinkageError ex2) {
                value = CallLinkage.keep(3, null, ex2);
            }
        }
        return (MethodHandle) value.get();
    }

    private static MethodType bootstrapDecryptType() {
        return MethodType.methodType(Object.class, new Class[] {
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                Object[].class
        });
    }

    private static MethodHandle bootstrapCallSiteHandle() {
        // Slot 1 caches the call-site bootstrap handle, which both decrypt sites share.
        CallLinkage value = CallLinkage.cells.get(1);
        if (value == null) {
            try {
                value = CallLinkage.keep(1, MethodHandles.lookup().findStatic(FlyingRotationCheck.class, "", bootstrapCallSiteType()), null);
            } catch (ReflectiveOperationException ex) {
                value = CallLinkage.keep(1, null, CallLinkage.failure(ex));
            } catch (LinkageError ex2) {
                value = CallLinkage.keep(1, null, ex2);
            }
        }
        return (MethodHandle) value.get();
    }

    private static MethodType bootstrapCallSiteType() {
        return MethodType.methodType(CallSite.class, new Class[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        });
    }

    /**
     * Write-once holder for a linkage result or for the error that replaced it.
     */
    private static final class CallLinkage {
        /**
         * Four slots: 0 and 2 are the decrypt call sites, 1 is the call-site bootstrap handle, and
         * 3 is the decrypt bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells;
        final Object value;
        final LinkageError error;

        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(final int n, final Object o, final LinkageError linkageError) {
            // compareAndSet from null means the first thread to finish wins. Later threads discard
            // their result and return the stored one, so all threads see a single value.
            CallLinkage.cells.compareAndSet(n, null, new CallLinkage(o, linkageError));
            return CallLinkage.cells.get(n);
        }

        Object get() {
            // A stored failure is thrown on every access, not just the first.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // array[2] is the requested MethodType. A site whose target has any other type is
                // rejected here rather than failing later at invokeExact.
                if (!((CallSite) invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) array[2]).invoke(methodHandle.invokeWithArguments(array));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as-is. Otherwise the exception type picks the
            // matching error, defaulting to IncompatibleClassChangeError; for example,
            // NoSuchMethodException becomes NoSuchMethodError.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // The original cause is preferred over the wrapper itself, keeping the deepest known
            // cause for diagnostics.
            linkageError.initCause((ex.getCause() != null) ? ex.getCause() : ex);
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }

        static {
            cells = new AtomicReferenceArray<>(4);
        }
    }

    // Decodes one-, two- and three-byte sequences into characters
    private static String decodeUtf8(final byte[] array) {
        int length = 0;
        final int n = array.length;
        // Each char consumes at least one byte, so n chars is always enough; length trims the
        // unused tail.
        final char[] chars = new char[n];
        for (int i = 0; i < n; i++) {
            final int value = 0xFF & array[i];
            // Values below 192 include the 128–191 continuation range, which is copied as a raw
            // char rather than rejected.
            if (value < 192) {
                chars[length++] = (char) value;
            } else if (value < 224) {
                final char high = (char) ((char) (value & 0x1F) << 6);
                i++;
                chars[length++] = (char) (high | (char) (array[i] & 0x3F));
            } else if (i < n - 2) {
                final char high = (char) ((char) (value & 0xF) << 12);
                i++;
                final char middle = (char) (high | (char) (array[i] & 0x3F) << 6);
                i++;
                chars[length++] = (char) (middle | (char) (array[i] & 0x3F));
            }
        }
        return new String(chars, 0, length);
    }

    private static final String[] encryptedStrings;

    private static final String[] decryptedStrings;

    private static final Map cipherCache;

    static {
        try {
            // One entry is added per thread that decrypts, keyed by thread id.
            cipherCache = new HashMap(13);
            setCachedStrings(null);

            // The table key is derived from xorKey, so this block depends on the earlier static
            // block having assigned it.
            final long n = xorKey ^ 0x406DEE96949AL;
            final Cipher instance2 = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory instance3 = SecretKeyFactory.getInstance("DES");

            final byte[] key = new byte[8];
            key[0] = (byte) (n >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte) (n << i * 8 >>> 56);
            }
            final DESKeySpec desKeySpec = new DESKeySpec(key);

            final SecretKey secretKey = instance3.generateSecret(desKeySpec);

            // Decrypt mode with an 8-byte IV, matching the per-entry ciphers built in
            // decryptString.
            instance2.init(2, secretKey, new IvParameterSpec(new byte[8]));

            // The blob holds length-prefixed chunks; each decrypted chunk is one entry
            final String[] strings = new String[2];
            int n3 = 0;
            final String s = "";
            // n4 is the blob length, n5 the next chunk length (16 for the first chunk), and n6 the
            // read position. n6 starts at -1 so the pre-increment lands on 0.
            int n4 = "".length(), n5 = 16, n6 = -1;
            while (true) {
                ++n6;
                // Each chunk is read from just after its length char; the first chunk has no
                // length char, so it starts at 0.
                final String intern = decodeUtf8(instance2.doFinal(s.substring(n6, n6 + n5).getBytes("ISO-8859-1"))).intern();
                strings[n3++] = intern;
                n6 += n5;
                // Stops once the position reaches the end. Otherwise the char at n6 gives the next
                // chunk's length; for example, a char of value 24 means the next 24 chars.
                if (n6 >= n4) {
                    break;
                }

                n5 = s.charAt(n6);
            }
            // encryptedStrings and decryptedStrings are parallel arrays of two entries each,
            // indexed by decryptString's n3.
            encryptedStrings = strings;
            decryptedStrings = new String[2];
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }
}
