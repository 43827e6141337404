/*
 * Collects an id, a URI and a hash for a ResourcePackInfo and turns them into a HashedResource,
 * either directly through build or through computeHashAndBuild, which first hashes the URI on a
 * given executor. The messages passed to the null checks are not literals. Each comes from a
 * stringSite method that links a MutableCallSite once through bootstrap. The first call through
 * that site decrypts a DES-encrypted entry of the static string table via decryptString, and
 * bootstrapConstant then rebinds the site to return that string as a constant. LinkageCell slots
 * keep each linked site or handle, or the error raised while linking it, so later calls reuse the
 * first outcome.
 */
package it.jalvedex.check;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;
import it.jalvedex.lpx.lib.kyori.adventure.resource.ResourcePackInfo;

/**
 * Builds resource keys from an id, a URI and a hash.
 */
final class ResourceKeyBuilder implements ResourcePackInfo.Builder {

    /**
     * Stays null until id() or uri() sets it; build() passes on whatever is here.
     */
    private UUID uuid;
    private URI uri;
    private String hash;
    private static final long key = 32446323208741L;
    /**
     * Encrypted entries, indexed by the slot that decryptString derives from its two arguments.
     */
    private static final String[] strings;
    /**
     * Decrypted entries in the same slots as strings; an entry is filled on its first request and
     * reused afterwards.
     */
    private static final String[] cache;
    /**
     * Maps a thread id to a three-element array holding that thread's Cipher, SecretKeyFactory and
     * IvParameterSpec.
     */
    private static final Map threadCiphers = new HashMap(13);

    // Decrypts the encrypted string table of this class.
    static {
        try {
            long seed = key ^ 0x195B60CAC4D1L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // The 8 key bytes are the seed in big-endian order: a seed of 0x0102030405060708 gives
            // the bytes 01, 02, …, 08.
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int n = 1; n < 8; n++) {
                keyBytes[n] = (byte) (int) (seed << n * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decrypted = new String[4];
            int count = 0;
            String data = "";
            int length = "".length();
            // The first chunk is 16 chars long; the length of each later chunk is read from the
            // char that follows the previous chunk.
            char chunkLength = '\u0010';
            int position = -1;
            outer: while (true) {
                position++;
                String chunk = data.substring(position, position + chunkLength);
                int pass = -1;
                while (true) {
                    // ISO-8859-1 turns each char in the range 0–255 into exactly one byte, so the
                    // string carries the raw ciphertext bytes.
                    String value = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (pass) {
                        case 0:
                            decrypted[count++] = value;
                            if ((position += chunkLength) < length) {
                                chunkLength = data.charAt(position);
                                break;
                            }
                            strings = decrypted;
                            cache = new String[4];
                            break outer;
                        default:
                            // The default branch walks the first data segment. When that segment
                            // is used up it loads the next one, and the inner loop continues with
                            // pass 0, whose last chunk publishes the table.
                            decrypted[count++] = value;
                            if ((position += chunkLength) < length) {
                                chunkLength = data.charAt(position);
                                continue outer;
                            }
                            data = "";
                            length = "".length();
                            chunkLength = '\u0010';
                            position = -1;
                            break;
                    }
                    position++;
                    chunk = data.substring(position, position + chunkLength);
                    pass = 0;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable, checked or not; the JVM wraps anything that is not
            // an Error in ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    @Override
    @NotNull
    public ResourcePackInfo.Builder id(@NotNull final UUID id) {
        // The message is computed before the null check runs, on every call; after the first call
        // it comes from the already linked constant.
        this.uuid = Objects.requireNonNull(id, stringSite0(30970, 0x5E3175BBBA8ED420L ^ key ^ 0x405E5EC14B35L));
        return this;
    }

    @Override
    @NotNull
    public ResourcePackInfo.Builder uri(@NotNull final URI uri) {
        String[] state = FlowGuard.state();
        this.uri = Objects.requireNonNull(uri, stringSite1(30699, 0x24F9E003CBC59655L ^ key ^ 0x26F233F78652L));
        // With a non-null state the method returns before any id is derived from the URI.
        if (state != null) {
            return this;
        }
        // Only an id left unset by an earlier id() call is replaced. nameUUIDFromBytes gives a
        // type-3 (MD5) UUID, so the same URI string always yields the same id. An id() call made
        // after uri() overwrites it.
        if (this.uuid == null)
            this.uuid = UUID.nameUUIDFromBytes(uri.toString().getBytes(StandardCharsets.UTF_8));
        return this;
    }

    @Override
    @NotNull
    public ResourcePackInfo.Builder hash(@NotNull final String hash) {
        this.hash = Objects.requireNonNull(hash, stringSite2(8696, 0x2F5152972E479703L ^ key ^ 0x2DD99DAD116L));
        return this;
    }

    @Override
    @NotNull
    public ResourcePackInfo build() {
        // No field is checked here, so any field still null reaches HashedResource as null.
        return new HashedResource(uuid, uri, hash);
    }

    @Override
    @NotNull
    public CompletableFuture<ResourcePackInfo> computeHashAndBuild(@NotNull final Executor executor) {
        // uri must already be set; without it the call fails at once instead of inside the future.
        return HashedResource
                .computeHash(Objects.requireNonNull(uri, stringSite3(1919, 0x30A0F659A055D119L ^ key ^ 0x330FC6533188L)), executor)
                .thenApply(hash -> {
                    // The computed hash is stored on this builder through hash() before building,
                    // so the builder itself keeps the hash afterwards.
                    this.hash(hash);
                    return this.build();
                });
    }

    // Decodes UTF-8 style byte sequences into chars.
    private static String decodeModifiedUtf8(byte[] ba) {
        int      len = ba.length;
        // The byte count is an upper bound on the char count, because each char takes at least one
        // byte; count records how many chars are used.
        char[]   ca  = new char[len];
        int      count = 0;
        for (int i = 0;
                 i < len; i++) {
            int value;
            // Bytes below 0xC0 map directly to the char with the same value.
            if ((value = ba[i] & 0xFF) < 192) {
                ca[count++] = (char) value;
            } else if (value < 224) {
                ++i;
                // Two-byte form: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                ca[count++] = (char) (((value & 0x1F) << 6) | (ba[i] & 0x3F));
            } else if (i < len - 2) {
                ++i;
                int second = ba[i] & 0x3F;
                ++i;
                ca[count++] = (char) (((value & 0x0F) << 12) |
                        (second << 6) |
                        (ba[i] & 0x3F));
            }
        }
        return new String(ca, 0, count);
    }

    // Decrypts one entry of the string table with a per-thread cipher and caches the result.
    private static String decryptString(final int i, final long j) {

        try {
            // Example: i = 0x0001 and low 15 bits of j = 0x55C9 give k = 0x0001 ^ 0x55C9 ^ 0x55C8
            // = 0.
            int k = i ^ (0x7FFF & (int) j) ^ 0x55C8;

            if (cache[k] == null) {
                Object[] cipherData;
                try {
                    // The cipher objects are kept per thread because one Cipher carries state from
                    // init through doFinal.
                    Long threadId = Thread.currentThread().getId();
                    cipherData = (Object[]) threadCiphers.get(threadId);

                    if (cipherData == null) {
                        cipherData = new Object[3];
                        cipherData[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherData[1] = SecretKeyFactory.getInstance("DES");
                        cipherData[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, cipherData);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }

                // The DES key is taken from j in the same big-endian order used by the static
                // initialiser.
                byte[] key = new byte[8];
                key[0] = (byte) (int) (j >>> 56);
                for (int n = 1; n < 8; n++) {
                    key[n] = (byte) (int) (j << n * 8 >>> 56);
                }

                DESKeySpec  keySpec   = new DESKeySpec(key);
                SecretKey   secretKey = ((SecretKeyFactory) cipherData[1]).generateSecret(keySpec);

                ((Cipher) cipherData[0]).init(2, secretKey, (IvParameterSpec) cipherData[2]);

                byte[] b = strings[k].getBytes("ISO-8859-1");

                cache[k] = decodeModifiedUtf8(((Cipher) cipherData[0]).doFinal(b));
            }

            return cache[k];

        } catch (Throwable thrown) {throw rethrow(thrown);}

    }

    private static Object bootstrapConstant(final MethodHandles.Lookup
                                            lookup,
                                            final MutableCallSite callSite,
                                            final String s, final Object[] args) {

        // args holds the int and the long that the call site received.
        final String o = decryptString((int) args[0], (long) args[1]);

        // Rebinds the site to a constant that accepts and ignores the (int, long) pair, so later
        // calls return the string with no decryption.
        callSite.setTarget(MethodHandles.dropArguments(
                MethodHandles.constant(String.class, o),
                0,
                int.class,
                long.class));
        // The first call through the site also receives the decrypted string.
        return o;
    }

    private static CallSite bootstrap(final MethodHandles.Lookup lookup,
                                      final String name, final MethodType type)  {
        final MutableCallSite callSite = new MutableCallSite(type);

        try {
            // insertArguments binds lookup, callSite and name as the first three parameters of
            // bootstrapConstant. asCollector gathers the call's own parameters into its Object[].
            // explicitCastArguments adapts the boxing and the Object result to the site's type,
            // such as (int, long) to String.
            callSite.setTarget(MethodHandles.explicitCastArguments(
                MethodHandles.insertArguments(
                    constantHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name), type));
        } catch (Exception e) {
            throw new RuntimeException("" + "" + name + "" + type.toString(), e);
        }

        return callSite;
    }

    private static CheckException2 passThrough(final CheckException2 tint) {
        return tint;
    }


    private static final class LinkageCell {
        /**
         * Six slots: 0, 2, 3 and 4 for the string sites, 1 for the bootstrap handle and 5 for the
         * constant handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(6);
        final Object v;
        final LinkageError e;

        LinkageCell(Object v, LinkageError e) {
            this.v = v;
            this.e = e;
        }

        static LinkageCell keep(int index, Object v, LinkageError e) {
            // compareAndSet lets only the first stored cell win when threads race; every caller
            // then reads that winner.
            cells.compareAndSet(index, null, new LinkageCell(v, e));
            return cells.get(index);
        }

        Object get() {
            // A stored linkage error is thrown again on each use, so a failed link fails the same
            // way every time.
            if (e != null) {
                throw e;
            }
            return v;
        }

        static Object site(MethodHandle boot, Object... args) {
            try {
                Object csObj = boot.invokeWithArguments(args);
                // The bootstrap result must be a CallSite whose target type equals the requested
                // MethodType passed as args[2].
                if (!( csObj instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((CallSite) csObj).getTarget().type().equals(args[2]))) {
                    throw new WrongMethodTypeException();
                }
                return csObj;
            } catch (Error err) {
                throw err;
            } catch (Throwable th) {
                // Errors pass through as they are; any other throwable is wrapped as a
                // BootstrapMethodError.
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                // The bootstrap method must take at least two parameters, the first being a
                // Lookup.
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in args[2] casts the bootstrap result to that
                // class.
                return MethodHandles.identity((Class) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException roe) {
            // A LinkageError cause is returned as it is. Otherwise the exception maps to a
            // matching error: IllegalAccessException to IllegalAccessError, NoSuchMethodException
            // to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, anything else to
            // IncompatibleClassChangeError.
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                le = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(roe.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, else the
            // exception itself.
            le.initCause(roe.getCause() == null ? roe : roe.getCause());
            return le;
        }

        static <X extends Throwable> RuntimeException pass(Throwable t) throws X {
            // The unchecked cast lets a checked throwable escape without a throws clause. The
            // RuntimeException return type lets callers write throw pass(t), so the compiler sees
            // the path end.
            throw (X) t;
        }
    }

    /**
     * Works like LinkageCell.pass, for this class's own methods.
     */
    private static <X extends Throwable> RuntimeException rethrow(Throwable e) throws X {
        throw (X) e;
    }

    private static String stringSite0(int value, long seed) {
        // On first use the site is linked and kept in slot 0, or the LinkageError raised while
        // linking is kept there instead.
        LinkageCell c = LinkageCell.cells.get(0);
        if (c == null) {
            try {
                c = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "" ,decryptType()), null);
            } catch (LinkageError e) {
                c = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs exactly (int, long) returning String, which is the type from
            // decryptType used to link the site.
            return (String) ((CallSite) c.get()).getTarget().invokeExact(value, seed);
        } catch (Throwable th) {
            // Any throwable from the target, including its first-call decryption, is rethrown
            // unchanged.
            throw LinkageCell.pass(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell c = LinkageCell.cells.get(1);
        if (c == null) {
            try {
                // Looks up a static method of this class with the bootstrapType signature and
                // keeps the handle in slot 1; a lookup failure is kept as the matching
                // LinkageError.
                c = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ResourceKeyBuilder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException roe) {
                c = LinkageCell.keep(1, null, LinkageCell.failure(roe));
            } catch (LinkageError e) {
                c = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) c.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameters of bootstrap.
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        // The signature that each string site exposes to its callers.
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    private static String stringSite1(int value, long seed) {
        // Same linking as stringSite0, kept in slot 2.
        LinkageCell c = LinkageCell.cells.get(2);
        if (c == null) {
            try {
                c = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "" ,decryptType()), null);
            } catch (LinkageError e) {
                c = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(value, seed);
        } catch (Throwable th) {
            throw LinkageCell.pass(th);
        }
    }

    private static String stringSite2(int value, long seed) {
        // Same linking as stringSite0, kept in slot 3.
        LinkageCell c = LinkageCell.cells.get(3);
        if (c == null) {
            try {
                c = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "" ,decryptType()), null);
            } catch (LinkageError e) {
                c = LinkageCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(value, seed);
        } catch (Throwable th) {
            throw LinkageCell.pass(th);
        }
    }

    private static String stringSite3(int value, long seed) {
        // Same linking as stringSite0, kept in slot 4.
        LinkageCell c = LinkageCell.cells.get(4);
        if (c == null) {
            try {
                c = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "" ,decryptType()), null);
            } catch (LinkageError e) {
                c = LinkageCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(value, seed);
        } catch (Throwable th) {
            throw LinkageCell.pass(th);
        }
    }

    private static MethodHandle constantHandle() {
        LinkageCell c = LinkageCell.cells.get(5);
        if (c == null) {
            try {
                // Looks up the static method that bootstrap binds and keeps it in slot 5; a
                // failure is kept as a LinkageError.
                c = LinkageCell.keep(5, MethodHandles.lookup().findStatic(ResourceKeyBuilder.class, "", constantType()), null);
            } catch (ReflectiveOperationException roe) {
                c = LinkageCell.keep(5, null, LinkageCell.failure(roe));
            } catch (LinkageError e) {
                c = LinkageCell.keep(5, null, e);
            }
        }
        return (MethodHandle) c.get();
    }

    private static MethodType constantType() {
        // Matches the parameters of bootstrapConstant.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }

}
