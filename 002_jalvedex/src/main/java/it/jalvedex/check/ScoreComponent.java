/*
 * Holds an immutable score component made of a name, an objective and an optional deprecated
 * value, layered on the children and style kept by StyleRegistry. Each setter-style method funnels
 * into create, which null-checks style, name and objective and builds a new instance; the name,
 * objective and value setters return this when the value already matches. The null-check messages
 * and the hashCode multipliers come from the stringSite and intSite methods. Each links a
 * MutableCallSite once through Linker.cells, and the site's first call decrypts a value with DES
 * in decryptString or decryptInt, caches it and rebinds itself to a constant.
 */
package it.jalvedex.check;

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
import it.jalvedex.lpx.lib.kyori.adventure.internal.Internals;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;
import it.jalvedex.lpx.lib.kyori.adventure.text.ComponentLike;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.Style;

/**
 * Instances never change after construction; every modifying call yields either this or a fresh
 * object from create.
 */
final class ScoreComponent extends StyleRegistry implements it.jalvedex.lpx.lib.kyori.adventure.text.ScoreComponent {
    private final String scoreName;
    private final String objectiveName;
    @Deprecated
    private final @Nullable String scoreValue;

    /**
     * Single entry point that validates arguments; children are converted through
     * ComponentLike.asComponents with the IS_NOT_EMPTY predicate before being stored.
     */
    static it.jalvedex.lpx.lib.kyori.adventure.text.ScoreComponent create(final @NotNull List<? extends ComponentLike> children, final @NotNull Style style, final @NotNull String name, final @NotNull String objective, final @Nullable String value) {
        // Each second argument below is a constant XORed with this siteKey, so the key handed to a
        // site depends on seed as well as on the literal.
        long siteKey = seed ^ 0x6d11dc3cccbeL;
        // Java evaluates all arguments before the constructor call, so all three message strings
        // are resolved even when nothing is null; only the first resolution of each site pays for
        // decryption.
        return new ScoreComponent(ComponentLike.asComponents(children, IS_NOT_EMPTY), Objects.requireNonNull(style, stringSite0(28880, 0x50bfa72cc18717caL ^ siteKey)), Objects.requireNonNull(name, stringSite1(7542, 0x71849ba378877a6fL ^ siteKey)), Objects.requireNonNull(objective, stringSite2(25968, 0x7918da4b87ad826bL ^ siteKey)), value);
    }

    /**
     * Performs no null checks itself, so callers other than create must supply non-null style,
     * name and objective or hashCode will later throw on scoreName or objectiveName.
     */
    ScoreComponent(final @NotNull List<Component> children, final @NotNull Style style, final @NotNull String name, final @NotNull String objective, final @Nullable String value) {
        super(children, style);
        this.scoreName = name;
        this.objectiveName = objective;
        this.scoreValue = value;
    }

    @Override
    public @NotNull String name() {
        return this.scoreName;
    }

    @Override
    public @NotNull it.jalvedex.lpx.lib.kyori.adventure.text.ScoreComponent name(final @NotNull String name) {
        // Returning this on an equal name avoids allocating an identical copy; Objects.equals
        // keeps the comparison null-tolerant.
        if (Objects.equals(this.scoreName, name)) {
            return this;
        }

        return create(this.children, this.style, name, this.objectiveName, this.scoreValue);
    }

    @Override
    public @NotNull String objective() {
        return this.objectiveName;
    }

    @Override
    public @NotNull it.jalvedex.lpx.lib.kyori.adventure.text.ScoreComponent objective(final @NotNull String objective) {
        if (Objects.equals(this.objectiveName, objective)) {
            return this;
        }

        return create(this.children, this.style, this.scoreName, objective, this.scoreValue);
    }

    @Override
    @Deprecated
    public @Nullable String value() {
        return this.scoreValue;
    }

    @Override
    @Deprecated
    public @NotNull it.jalvedex.lpx.lib.kyori.adventure.text.ScoreComponent value(final @Nullable String value) {
        if (Objects.equals(this.scoreValue, value)) {
            return this;
        }

        return create(this.children, this.style, this.scoreName, this.objectiveName, value);
    }

    @Override
    public @NotNull it.jalvedex.lpx.lib.kyori.adventure.text.ScoreComponent children(final @NotNull List<? extends ComponentLike> children) {
        // Unlike the name, objective and value setters, this one never short-circuits, so it
        // always allocates a new instance even for the same list.
        return create(children, this.style, this.scoreName, this.objectiveName, this.scoreValue);
    }

    @Override
    public @NotNull it.jalvedex.lpx.lib.kyori.adventure.text.ScoreComponent style(final @NotNull Style style) {
        return create(this.children, style, this.scoreName, this.objectiveName, this.scoreValue);
    }

    @Override
    public boolean equals(final @Nullable Object other) {
        if (this == other)
            return true;
        // Matches against the public interface rather than this class, so any implementation with
        // equal fields and an equal superclass state compares equal.
        if (!(other instanceof final it.jalvedex.lpx.lib.kyori.adventure.text.ScoreComponent that) || !super.equals(other))
            return false;

        // Reads the other side through its accessors, which lets non-identical implementations
        // participate; value is compared with Objects.equals because it may be null.
        return Objects.equals(this.scoreName, that.name()) && Objects.equals(this.objectiveName, that.objective()) && Objects.equals(this.scoreValue, that.value());
    }

    @Override
    public int hashCode() {
        // Same keying scheme as in create; each intSite call returns the multiplier used at that
        // step.
        long siteKey = seed ^ 0x7763bab3982fL;
        // Starts from the superclass hash so children and style also contribute before the three
        // fields are folded in.
        int h = super.hashCode();
        h = intSite0(5302, 0x60b647ec5249fb43L ^ siteKey) * h + this.scoreName.hashCode();
        h = intSite1(29851, 0x49a913d870969b6fL ^ siteKey) * h + this.objectiveName.hashCode();
        // Objects.hashCode maps a null value to 0, so components without a value still hash
        // without throwing.
        h = intSite2(29851, 0x49a913d870969b6fL ^ siteKey) * h + Objects.hashCode(this.scoreValue);
        return h;
    }

    @Override
    public String toString() {
        return Internals.toString(this);
    }

    @Override
    public @NotNull it.jalvedex.lpx.lib.kyori.adventure.text.ScoreComponent.Builder toBuilder() {
        return new ObjectiveBuilder(this);
    }


    /**
     * Base XORed into every site key and into the static initializer's key; changing it changes
     * every derived DES key in the class.
     */
    private static final long seed = 132437025075547L;
    /**
     * Ciphertexts as ISO-8859-1 strings, indexed by the slot computed in decryptString.
     */
    private static final String[] encryptedStrings;
    /**
     * Lazily filled plaintext cache, parallel to encryptedStrings; a null entry means that slot
     * has not been decrypted yet.
     */
    private static final String[] decryptedStrings;
    private static final long[] encryptedKeys;
    /**
     * Boxed so null can mark a slot not yet decrypted; parallel to encryptedKeys.
     */
    private static final Integer[] decryptedInts;
    /**
     * Per-thread Cipher, key factory and IV triples keyed by thread id, because a Cipher holds
     * state between init and doFinal.
     */
    private static final Map threadDesCiphers;
    private static final Map threadNoPadCiphers;

    static {
        try {
            threadDesCiphers = new HashMap<Long, Object[]>(13);
            long key = seed ^ 0x767fa5323639L;
            Cipher stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory stringKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits the long into eight big-endian bytes: for key 0x0102030405060708 the loop
            // yields 01, 02, 03, 04, 05, 06, 07, 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i1 = 1; i1 < 8; i1++)
                keyBytes[i1] = (byte) (key << i1 * 8 >>> 56);
            // The IV is eight zero bytes, matching the IvParameterSpec reused later in
            // decryptString.
            stringCipher.init(Cipher.DECRYPT_MODE, stringKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Packed blocks, each prefixed by its length
            String[] strings = new String[3];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            // Only the first block's length is given here; each later length is the char stored
            // just after the previous block.
            char chunkLength = '\u0018';
            int offset = -1;
            while (true) {
                // Pre-incrementing skips the length char so the substring starts at the block's
                // first data char; starting at -1 makes the first block begin at 0.
                offset++;
                // Each block is decrypted on its own, decoded and interned, so equal strings share
                // one instance.
                strings[count++] = decodeUtf8(stringCipher.doFinal(packed.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
                // After consuming a block, offset points at the next length char; reaching the end
                // of the packed text stops the loop.
                if ((offset += chunkLength) >= packedLength)
                    break;
                chunkLength = packed.charAt(offset);
            }
            encryptedStrings = strings;
            decryptedStrings = new String[3];

            threadNoPadCiphers = new HashMap<Long, Object[]>(13);
            // NoPadding means the input length must be a whole number of 8-byte DES blocks, which
            // the 8-char grouping below supplies.
            Cipher intCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory intKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] intKeyBytes = new byte[8];
            intKeyBytes[0] = (byte) (key >>> 56);
            for (int i1 = 1; i1 < 8; i1++)
                intKeyBytes[i1] = (byte) (key << i1 * 8 >>> 56);
            intCipher.init(Cipher.DECRYPT_MODE, intKeyFactory.generateSecret(new DESKeySpec(intKeyBytes)), new IvParameterSpec(new byte[8]));

            // Packed 8-byte blocks
            long[] keys = new long[2];
            int keyCount = 0;
            String packedKeys = "";
            int packedKeysLength = "".length();
            int end = 0;
            do {
                int start = end;
                end += 8;
                // ISO-8859-1 maps each char in 0 to 255 to exactly one byte, so 8 chars become 8
                // bytes.
                byte[] bytes = packedKeys.substring(start, end).getBytes("ISO-8859-1");
                int index = keyCount++;
                long raw = (bytes[0] & 0xFFL) << 56 | (bytes[1] & 0xFFL) << 48 | (bytes[2] & 0xFFL) << 40
                        | (bytes[3] & 0xFFL) << 32 | (bytes[4] & 0xFFL) << 24 | (bytes[5] & 0xFFL) << 16
                        | (bytes[6] & 0xFFL) << 8 | bytes[7] & 0xFFL;
                byte[] block = intCipher.doFinal(new byte[]{});
                // Packs the first eight output bytes big-endian into one long per slot.
                keys[index] = (block[0] & 0xFFL) << 56 | (block[1] & 0xFFL) << 48 | (block[2] & 0xFFL) << 40
                        | (block[3] & 0xFFL) << 32 | (block[4] & 0xFFL) << 24 | (block[5] & 0xFFL) << 16
                        | (block[6] & 0xFFL) << 8 | block[7] & 0xFFL;
            } while (end < packedKeysLength);
            encryptedKeys = keys;
            decryptedInts = new Integer[2];
        } catch (Throwable t) {
            // Any failure surfaces unchanged through rethrow, so class initialization fails and
            // later use of the class reports that error.
            throw rethrow(t);
        }
    }

    /**
     * Minimal UTF-8 decoder for 1-, 2- and 3-byte sequences; for bytes C3 A9 the second branch
     * gives ((0xC3 & 31) << 6) | (0xA9 & 63) = 192 | 41 = 233.
     */
    private static String decodeUtf8(final byte[] bytes) {
        char[] c = new char[bytes.length];
        int i, j, v;
        for (i = j = 0; j < c.length; j++)
            if ((v = bytes[j] & 0xFF) < 192)
                c[i++] = (char) v;
            else if (v < 224)
                c[i++] = (char) (((v & 31) << 6) | (bytes[++j] & 63));
            else if (j < c.length - 2)
                c[i++] = (char) (((v & 15) << 12) | ((bytes[++j] & 63) << 6) | (bytes[++j] & 63));
        return new String(c, 0, i);
    }

    private static String decryptString(final int slot, final long key1) {
        try {
            // Recovers the table index from the slot and the low 15 bits of the key; for slot
            // 0x1AFC and key low bits 0x0001 the index is 0x1AFC ^ 0x0001 ^ 0x1AFE = 3.
            int z = slot ^ (int) (key1 & 0x7FFFL) ^ 0x1AFE;
            if (decryptedStrings[z] == null) {
                Object[] ciphers;
                try {
                    // Keying the cache by thread id gives each thread its own Cipher, so
                    // concurrent callers do not interleave init and doFinal on one object.
                    Long threadId = Thread.currentThread().getId();
                    ciphers = (Object[]) threadDesCiphers.get(threadId);
                    if (ciphers == null) {
                        ciphers = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]),};
                        threadDesCiphers.put(threadId, ciphers);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }

                byte[] keyBytes = new byte[8];
                // Same big-endian split of the key into eight DES key bytes as in the static
                // initializer.
                keyBytes[0] = (byte) (key1 >>> 56);
                for (int i1 = 1; i1 < 8; i1++)
                    keyBytes[i1] = (byte) (key1 << i1 * 8 >>> 56);
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey key = ((SecretKeyFactory) ciphers[1]).generateSecret(keySpec);
                ((Cipher) ciphers[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec) ciphers[2]);

                byte[] input = encryptedStrings[z].getBytes("ISO-8859-1");
                // Stores the plaintext so later calls for this slot skip the cipher entirely.
                decryptedStrings[z] = decodeUtf8(((Cipher) ciphers[0]).doFinal(input));
            }

            return decryptedStrings[z];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * First-call target of a string site: decrypts once, then rebinds the site so future calls
     * return the result directly.
     */
    private static Object bootstrapString(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String name, final Object[] args) {
        String value = decryptString((java.lang.Integer) args[0], (java.lang.Long) args[1]);

        // dropArguments makes the constant accept and ignore the (int, long) arguments, keeping
        // the call site type unchanged as MutableCallSite.setTarget requires.
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));

        return value;
    }

    /**
     * Builds the call site with a generic first target: the (int, long) arguments are collected
     * into an Object[], lookup, site and name are prepended, and explicitCastArguments adapts the
     * handle back to mt.
     */
    private static CallSite bootstrapStringSite(final MethodHandles.Lookup lookup, final String name, final MethodType mt) {

        MutableCallSite callSite = new MutableCallSite(mt);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(stringBootstrap().asCollector(Object[].class, mt.parameterCount()), 0, lookup, callSite, name), mt));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + mt.toString(), e);
        }

        return callSite;
    }

    private static int decryptInt(final int slot, final long key1) {
        // Same slot recovery as decryptString but with its own XOR constant, so the two tables use
        // separate index spaces.
        int z = slot ^ (int) (key1 & 0x7FFFL) ^ 0x4681;
        if (decryptedInts[z] == null) {
            byte[] input = {};
            long key = encryptedKeys[z];
            byte[] keyBytes = {};
            byte[] output;
            try {
                Long threadId = Thread.currentThread().getId();
                Object[] ciphers = (Object[]) threadNoPadCiphers.get(threadId);
                if (ciphers == null) {
                    ciphers = new Object[]{Cipher.getInstance("DES/CBC/NoPadding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]),};
                    threadNoPadCiphers.put(threadId, ciphers);
                }

                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) ciphers[1]).generateSecret(keySpec);
                Cipher cipher1 = (Cipher) ciphers[0];
                cipher1.init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) ciphers[2]);
                output = cipher1.doFinal(input);
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }

            // Only the low four of the eight decrypted bytes form the int, read big-endian.
            int value = (output[4] & 0xFF) << 24 | (output[5] & 0xFF) << 16 | (output[6] & 0xFF) << 8 | (output[7] & 0xFF);
            decryptedInts[z] = value;
        }

        return decryptedInts[z];
    }

    /**
     * Integer counterpart of bootstrapString: resolves once and pins the site to a constant int.
     */
    private static int bootstrapInt(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String name, final Object[] args) {
        int value = decryptInt((java.lang.Integer) args[0], (java.lang.Long) args[1]);

        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, Integer.valueOf(value)), 0, int.class, long.class));

        return value;
    }

    private static CallSite bootstrapIntSite(final MethodHandles.Lookup lookup, final String name, final MethodType mt) {

        MutableCallSite callSite = new MutableCallSite(mt);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(intBootstrap().asCollector(Object[].class, mt.parameterCount()), 0, lookup, callSite, name), mt));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + mt.toString(), e);
        }

        return callSite;
    }

    /**
     * Generic cast erasure lets a checked Throwable escape without being declared; the
     * RuntimeException return type lets callers write throw rethrow(t) so the compiler sees the
     * branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links the call site in cell 0 on first use and invokes it afterwards; a LinkageError from
     * linking is cached so every later call rethrows the same error.
     */
    private static String stringSite0(final int p0, final long p1) {
        Linker binder = Linker.cells.get(0);
        if (binder == null) {
            try {
                binder = Linker.keep(0, Linker.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError error) {
                binder = Linker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type; the String cast and the
            // primitive parameters make the call match stringDecryptType.
            return (String) ((CallSite) binder.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linker.pass(t);
        }
    }

    /**
     * Caches the bootstrap handle in cell 1, converting reflective failures into LinkageErrors so
     * they can be cached like other link errors.
     */
    private static MethodHandle stringSiteBootstrap() {
        Linker binder = Linker.cells.get(1);
        if (binder == null) {
            try {
                binder = Linker.keep(1, MethodHandles.lookup().findStatic(ScoreComponent.class, "", siteBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                binder = Linker.keep(1, null, Linker.failure(error));
            } catch (LinkageError error) {
                binder = Linker.keep(1, null, error);
            }
        }
        return (MethodHandle) binder.get();
    }

    /**
     * Standard bootstrap signature (Lookup, String, MethodType) returning a CallSite, shared by
     * both site bootstraps.
     */
    private static MethodType siteBootstrapType() {
        Class<?>[] paramTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, paramTypes);
    }

    private static MethodType stringDecryptType() {
        Class<?>[] paramTypes = {int.class, long.class};
        return MethodType.methodType(String.class, paramTypes);
    }

    /**
     * Same pattern as stringSite0, using cell 2.
     */
    private static String stringSite1(final int p0, final long p1) {
        Linker binder = Linker.cells.get(2);
        if (binder == null) {
            try {
                binder = Linker.keep(2, Linker.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError error) {
                binder = Linker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) binder.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linker.pass(t);
        }
    }

    /**
     * Same pattern as stringSite0, using cell 3.
     */
    private static String stringSite2(final int p0, final long p1) {
        Linker binder = Linker.cells.get(3);
        if (binder == null) {
            try {
                binder = Linker.keep(3, Linker.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError error) {
                binder = Linker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) binder.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linker.pass(t);
        }
    }

    /**
     * Integer counterpart of stringSite0, using cell 4 and the int site bootstrap from cell 5.
     */
    private static int intSite0(final int p0, final long p1) {
        Linker binder = Linker.cells.get(4);
        if (binder == null) {
            try {
                binder = Linker.keep(4, Linker.site(intSiteBootstrap(), MethodHandles.lookup(), "", intDecryptType()), null);
            } catch (LinkageError error) {
                binder = Linker.keep(4, null, error);
            }
        }
        try {
            // The (int) cast makes the invokeExact descriptor return int, matching intDecryptType.
            return (int) ((CallSite) binder.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linker.pass(t);
        }
    }

    private static MethodHandle intSiteBootstrap() {
        Linker binder = Linker.cells.get(5);
        if (binder == null) {
            try {
                binder = Linker.keep(5, MethodHandles.lookup().findStatic(ScoreComponent.class, "", siteBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                binder = Linker.keep(5, null, Linker.failure(error));
            } catch (LinkageError error) {
                binder = Linker.keep(5, null, error);
            }
        }
        return (MethodHandle) binder.get();
    }

    private static MethodType intDecryptType() {
        Class<?>[] paramTypes = {int.class, long.class};
        return MethodType.methodType(int.class, paramTypes);
    }

    /**
     * Same pattern as intSite0, using cell 6.
     */
    private static int intSite1(final int p0, final long p1) {
        Linker binder = Linker.cells.get(6);
        if (binder == null) {
            try {
                binder = Linker.keep(6, Linker.site(intSiteBootstrap(), MethodHandles.lookup(), "", intDecryptType()), null);
            } catch (LinkageError error) {
                binder = Linker.keep(6, null, error);
            }
        }
        try {
            return (int) ((CallSite) binder.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linker.pass(t);
        }
    }

    /**
     * Same pattern as intSite0, using cell 7.
     */
    private static int intSite2(final int p0, final long p1) {
        Linker binder = Linker.cells.get(7);
        if (binder == null) {
            try {
                binder = Linker.keep(7, Linker.site(intSiteBootstrap(), MethodHandles.lookup(), "", intDecryptType()), null);
            } catch (LinkageError error) {
                binder = Linker.keep(7, null, error);
            }
        }
        try {
            return (int) ((CallSite) binder.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linker.pass(t);
        }
    }

    /**
     * Handle to the per-call string resolver, cached in cell 8; its type matches bootstrapString's
     * signature.
     */
    private static MethodHandle stringBootstrap() {
        Linker binder = Linker.cells.get(8);
        if (binder == null) {
            try {
                binder = Linker.keep(8, MethodHandles.lookup().findStatic(ScoreComponent.class, "", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                binder = Linker.keep(8, null, Linker.failure(error));
            } catch (LinkageError error) {
                binder = Linker.keep(8, null, error);
            }
        }
        return (MethodHandle) binder.get();
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] paramTypes = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, paramTypes);
    }

    /**
     * Handle to the per-call int resolver, cached in cell 9; its type matches bootstrapInt's
     * signature.
     */
    private static MethodHandle intBootstrap() {
        Linker binder = Linker.cells.get(9);
        if (binder == null) {
            try {
                binder = Linker.keep(9, MethodHandles.lookup().findStatic(ScoreComponent.class, "", intBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                binder = Linker.keep(9, null, Linker.failure(error));
            } catch (LinkageError error) {
                binder = Linker.keep(9, null, error);
            }
        }
        return (MethodHandle) binder.get();
    }

    private static MethodType intBootstrapType() {
        Class<?>[] paramTypes = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(int.class, paramTypes);
    }

    /**
     * One-shot holder for either a linked value or the LinkageError that linking produced.
     */
    private static final class Linker {
        final Object value;
        final LinkageError error;
        /**
         * Cells 0, 2 and 3 hold string sites, 1 their bootstrap, 4, 6 and 7 int sites, 5 their
         * bootstrap, 8 and 9 the resolver handles.
         */
        static final AtomicReferenceArray<Linker> cells = new AtomicReferenceArray<>(10);

        Linker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linker keep(int cell, Object value, LinkageError error) {
            // compareAndSet only replaces null, so when threads race the first stored Linker wins
            // and every caller reads back that same one.
            cells.compareAndSet(cell, (Linker) null, new Linker(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on each access, so a site that failed to link keeps
            // failing consistently.
            if (error != null)
                throw error;

            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type), then checks the result is a CallSite
         * whose target type equals args[2].
         */
        static Object site(final MethodHandle cb, final Object... args) {
            try {
                if (!(cb.invokeWithArguments(args) instanceof CallSite site))
                    throw new ClassCastException();
                else if (!site.getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();

                return site;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle cb, final Object... args) {
            try {
                if (cb.type().parameterCount() < 2 || !cb.type().parameterType(0).equals(MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>) args[2]).invoke(cb.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective exception into the matching LinkageError; when the cause already
         * is one it is returned as is.
         */
        static LinkageError failure(final ReflectiveOperationException op) {
            if (op.getCause() instanceof LinkageError cause)
                return cause;

            LinkageError error = new IncompatibleClassChangeError(op.getMessage());

            // Later checks overwrite earlier ones, and a NoSuchMethodException becomes
            // NoSuchMethodError instead of the IncompatibleClassChangeError default.
            if (op instanceof IllegalAccessException)
                error = new IllegalAccessError(op.getMessage());
            if (op instanceof NoSuchMethodException)
                error = new NoSuchMethodError(op.getMessage());
            if (op instanceof NoSuchFieldException)
                error = new NoSuchFieldError(op.getMessage());

            // The cause is the original cause when present, otherwise the reflective exception
            // itself.
            error.initCause(null != op.getCause() ? op.getCause() : op);

            return error;
        }

        /**
         * Same unchecked rethrow trick as rethrow, used by the site methods around invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T) throwable;
        }

    }

}
