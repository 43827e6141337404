/*
 * Implements a component serializer whose serialize and deserialize both throw
 * UnsupportedOperationException, with message text recovered at run time from DES-encrypted data.
 * The static initializer decrypts a packed string into per-slot ciphertexts. getRuntimeInfo then
 * decrypts a slot a second time with a caller-supplied key and caches the text. Text is requested
 * through the linkedString methods, which build a MutableCallSite once per slot; its first call
 * resolves the text and rebinds the site to a constant. LinkageCell keeps each built call site,
 * method handle or linkage error in a shared atomic array, so later calls reuse it.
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

import org.jetbrains.annotations.NotNull;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;
import it.jalvedex.lpx.lib.kyori.adventure.text.serializer.ComponentSerializer;

final class StringDecryptor implements ComponentSerializer<Component, Component, String> {
    /**
     * Shared instance, created last in the static initializer, after every table it depends on is
     * filled.
     */
    static final ComponentSerializer<Component, Component, String> INSTANCE;

    private static final String decodedText;

    /**
     * Base value; each use XORs it with a different constant to form the long from which a DES key
     * is built.
     */
    private final static long seed = 87204181201555L;

    /**
     * Results of the first decryption pass, one per slot. Each is still ciphertext, held as chars
     * that getRuntimeInfo turns back into the same bytes through ISO-8859-1.
     */
    private final static String[] encryptedStrings;

    /**
     * Second-pass plaintexts, filled lazily and indexed like encryptedStrings; a null entry means
     * the slot has not been resolved yet.
     */
    private final static String[] decryptedCache;

    static {
        try {
            final long keyValue = seed ^ 0x3b49153a5034L;
            // Must be assigned before linkedString0 runs below, because resolving a string looks
            // up the per-thread cipher in this map.
            threadCipherCache = new HashMap<>(13);
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            secretKeyFactory = SecretKeyFactory.getInstance("DES");
            // The DES key is the big-endian byte form of the long value
            final byte[] key = new byte[8];
            key[0] = (byte) (keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 and then right by 56 isolates byte i counted from the top,
                // so 0x0102030405060708 gives the key bytes 01 to 08.
                key[i] = (byte) ((keyValue << i * 8) >>> 56);
            }
            // This pass and getRuntimeInfo both decrypt with DES in CBC mode, PKCS5 padding and an
            // IV of eight zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Three slots, matching decryptedCache; the data must hold at most three chunks.
            final String[] strings = new String[3];
            int count = 0;
            final String data = "";
            final int length = data.length();
            // Each chunk after the first is preceded by a char holding its length
            char chunkLength = 320;
            // position marks the length char before the next chunk; starting at -1 makes the first
            // chunk begin at index 0.
            int position = -1;
            while (true) {
                int start = position + 1;
                // ISO-8859-1 maps each char from 0 to 255 to one byte, so the chunk becomes
                // exactly its ciphertext bytes.
                strings[count++] = decodeModifiedUtf8(cipher.doFinal(data.substring(start, start + chunkLength).getBytes("ISO-8859-1"))).intern();
                int end = start + chunkLength;
                // Stops once a chunk reaches the end of the data. Otherwise the char right after
                // it gives the next length: a chunk spanning 0 to 319 is followed by a length char
                // at 320, and the next chunk starts at 321.
                if (end >= length) {
                    break;
                }
                chunkLength = data.charAt(end);
                position = end;
            }
            encryptedStrings = strings;
            decryptedCache = new String[3];
            // Runs only after encryptedStrings and decryptedCache are set, since resolving text
            // goes through getRuntimeInfo.
            decodedText = linkedString0(8837, 0x6386fd49fd1b751L ^ keyValue);
            INSTANCE = new StringDecryptor();
        } catch (Throwable e) {
            // rethrowUnchecked throws e itself, so a checked exception needs no wrapping here. The
            // JVM still reports it as ExceptionInInitializerError.
            throw rethrowUnchecked(e);
        }
    }

    // Decodes modified UTF-8 bytes into a string
    private static String decodeModifiedUtf8(final byte[] data) {
        final char[] unicode = new char[data.length];
        int count = 0;
        int length;
        int i = 0;
        while (i < (length = data.length)) {
            final int value;
            // Bytes below 0xC0 are copied as one char each, which covers ASCII and also passes
            // lone 0x80 to 0xBF bytes through unchanged.
            if ((value = (0xFF & data[i])) < 0xC0) {
                unicode[count++] = (char) value;
            } else if (value < 0xE0) {
                char acc = (char) value;
                acc = (char) (acc & 0x1F);
                acc = (char) (acc << 6);
                acc |= (char) (data[++i] & 0x3F);
                unicode[count++] = acc;
            } else if (i < length - 2) {
                char acc = (char) value;
                acc = (char) (acc & 0xF);
                acc = (char) (acc << 12);
                acc |= (char) ((data[++i] & 0x3F) << 6);
                acc |= (char) (data[++i] & 0x3F);
                unicode[count++] = acc;
            }
            i++;
        }
        // count can be below data.length, since each multi-byte sequence yields one char.
        return new String(unicode, 0, count);
    }

    // Cipher objects per thread, keyed by thread id
    private static final Map threadCipherCache;

    private static String getRuntimeInfo(final int index, long keyValue) {
        try {
            // XORs the index with the low 15 bits of keyValue and a fixed constant. The result
            // must be 0 to 2, or the array access throws and the exception is rethrown.
            final int i = (int) (index ^ (keyValue & 32767) ^ 0x1771);
            // Only the first request for a slot decrypts; later requests return the cached text,
            // whatever key they supply.
            if (decryptedCache[i] == null) {
                Object[] contextInfo;
                try {
                    // Each thread gets its own Cipher, factory and IV, stored together in an
                    // Object array, because the Cipher holds state between init and doFinal.
                    final Long threadIdentifier = Thread.currentThread().getId();
                    contextInfo = (Object[]) threadCipherCache.get(threadIdentifier);
                    if (contextInfo == null) {
                        Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        SecretKeyFactory sdesFactory = SecretKeyFactory.getInstance("DES");
                        IvParameterSpec vp = new IvParameterSpec(new byte[8]);
                        threadCipherCache.put(threadIdentifier, contextInfo = new Object[]{c, sdesFactory, vp});
                    }
                } catch (Exception ex) {
                    throw new RuntimeException("", ex);
                }
                // Rebuilt big-endian from keyValue as in the static initializer, so this second
                // layer can use a different key.
                final byte[] key = new byte[8];
                key[0] = (byte) (keyValue >>> 56);
                for (int j = 1; j < 8; j++) {
                    key[j] = (byte) ((keyValue << j * 8) >>> 56);
                }
                final DESKeySpec sdesKeySpec = new DESKeySpec(key);
                final SecretKey sdesKey = ((SecretKeyFactory) contextInfo[1]).generateSecret(sdesKeySpec);
                ((Cipher) contextInfo[0]).init(Cipher.DECRYPT_MODE, sdesKey, (IvParameterSpec) contextInfo[2]);
                // Turns the stored chars back into the first pass's plaintext bytes, which are the
                // ciphertext for this pass.
                final byte[] encryptedBytes = encryptedStrings[i].getBytes("ISO-8859-1");
                decryptedCache[i] = decodeModifiedUtf8(((Cipher) contextInfo[0]).doFinal(encryptedBytes));
            }
            return decryptedCache[i];
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    // Resolves the string once, then binds the call site to the constant result
    private static Object bootstrapObject(MethodHandles.Lookup lookup, MutableCallSite handle, String name, Object[] args) {
        String value = getRuntimeInfo(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        // From now on the site ignores its int and long arguments and returns value, so
        // getRuntimeInfo runs once per site. dropArguments keeps the site type (int, long)String,
        // as setTarget requires.
        handle.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, new Class[]{Integer.TYPE, Long.TYPE}));
        return value;
    }

    /**
     * Returns RuntimeException so callers can write throw rethrowUnchecked(e). The unchecked cast
     * to T lets any Throwable, checked ones included, propagate unchanged.
     */
    private static final <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Conversion is unsupported in both directions; each method's exception message comes from its
     * own call site slot and key.
     */
    @Override
    public @NotNull String serialize(final @NotNull Component component) {
        long keyValue = seed ^ 0x4631ded8fbc9L;
        throw new UnsupportedOperationException(linkedString2(31080, 0x41d77a053bcb4742L ^ keyValue));
    }

    /**
     * The site's first target is the handle from bootstrapObjectHandle. Lookup, the site itself
     * and name are bound as leading arguments, and the call's own arguments are gathered into an
     * Object array. explicitCastArguments then adapts the result to the site type.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite handle = new MutableCallSite(type);
        try {
            handle.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapObjectHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, handle, name}), type));
            return handle;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
    }

    @Override
    public @NotNull Component deserialize(final @NotNull String s) {
        long keyValue = seed ^ 0x48aa3bd4addcL;
        throw new UnsupportedOperationException(linkedString1(7275, 0x7fc9ea36c80b7455L ^ keyValue));
    }

    /**
     * Slot 0 holds this method's call site, built on first use. A LinkageError during building is
     * stored as well, so every later call rethrows it instead of retrying.
     */
    private static String linkedString0(int index, long keyValue) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", getRuntimeInfoType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String, which the String cast and the int and
            // long arguments supply. Anything thrown is rethrown unchanged through pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyValue);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 1 caches a handle to a static method of this class of type bootstrapCallSiteType. A
     * reflective failure is converted by failure and cached like any other LinkageError.
     */
    private static MethodHandle bootstrapCallSiteHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(StringDecryptor.class, "", bootstrapCallSiteType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapCallSiteType() {
        return MethodType.methodType(CallSite.class, (Class[]) new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType getRuntimeInfoType() {
        return MethodType.methodType(String.class, (Class[]) new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same pattern as linkedString0, with its own call site in slot 2, so its string is cached
     * apart from the others.
     */
    private static String linkedString1(int index, long keyValue) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", getRuntimeInfoType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyValue);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, using slot 3.
     */
    private static String linkedString2(int index, long keyValue) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", getRuntimeInfoType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyValue);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 4 caches a handle of type bootstrapObjectType, which bootstrapCallSite uses as each
     * site's first target.
     */
    private static MethodHandle bootstrapObjectHandle() {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, MethodHandles.lookup().findStatic(StringDecryptor.class, "", bootstrapObjectType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(4, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapObjectType() {
        return MethodType.methodType(Object.class, (Class[]) new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }

    // Caches a linked value or the linkage error per call site slot
    private static final class LinkageCell {
        /**
         * Five slots: 0, 2 and 3 for the linkedString call sites, 1 and 4 for the two bootstrap
         * handles.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first cell stored in a slot. A thread that loses a race
         * gets the winner's cell back, so all threads share one value or one error per slot.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached LinkageError on every call when linking failed; otherwise returns
         * the linked value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Accepts only a CallSite whose target type equals the requested type in arguments[2].
         * Errors pass through as they are, and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... arguments) {
            try {
                Object made = handle.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle handle, Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(handle.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type selects
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
         * IncompatibleClassChangeError. The new error's cause is the original cause, or the
         * exception itself if it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, applied to throwables from call site
         * targets.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
