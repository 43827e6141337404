/*
 * Checks a client book-edit packet by passing the book's NBT and item to the player's NBT-decode
 * and item-decode checks, and writes the possibly changed pages back into the packet. performCheck
 * unpacks the player, a long and the packet wrapper, XORs the long with a constant and forwards
 * them to handleEditBook. handleEditBook XORs that long again with the class seed, and the result
 * both picks the branches taken and keys the DES decryption of the NBT tag name it reads. Tag
 * names are held as ciphertext in encodedStrings, decrypted on demand into decodedStrings, and
 * reached through mutable call sites cached in BootstrapLinkage.cells.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.ItemStackDecodeEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.NBTDecodeEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTList;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTString;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEditBook;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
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

public class BookEditCheck3 extends AbstractCheck<WrapperPlayClientEditBook> {
    /**
     * Maps a thread id to that thread's Object[3] of Cipher, SecretKeyFactory and zero IV, filled
     * lazily by decryptString so each thread reuses its own Cipher instance.
     */
    private static final Map cipherByThread;
    /**
     * Plaintext cache indexed like encodedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static final String[] decodedStrings;
    /**
     * Ciphertexts left by the static initializer's first decryption pass, kept as ISO-8859-1
     * strings so each char maps back to exactly one byte.
     */
    private static final String[] encodedStrings;
    /**
     * XORed with the caller's long in handleEditBook, and with a constant to form the static
     * initializer's key.
     */
    private static final long seed;

    static {
        try {
            seed = 128661545991195L;
            cipherByThread = new HashMap(13);
            // The key long is spread big-endian over eight bytes: byte 0 takes the top 8 bits, and
            // byte k shifts left by 8k and keeps the top 8, so 0x0102030405060708 gives the bytes
            // 01 through 08.
            final long keySeed = seed ^ 0x48c1136b5036L;
            final Cipher cipherInstance = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keySeed >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (keySeed << k * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes; each doFinal call
            // handles one chunk on its own.
            cipherInstance.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Two slots, matching the size of decodedStrings, so decrypted index n lines up with
            // cached index n.
            final String[] array = new String[2];
            int i = 0;
            String encoded = "";
            final int length = encoded.length();
            char c2 = '\u0010';
            // Starting at -1 lets the increment at the top of the loop skip the length char after
            // each chunk: a 16-char first chunk spans 0 to 15, its successor's length sits at 16,
            // and that chunk starts at 17.
            int offset = -1;
            // Each chunk is prefixed by its length; the first one is 16 chars long
            while (true) {
                offset++;
                // ISO-8859-1 turns each char into one byte, restoring the raw ciphertext; the
                // decoded result is interned.
                final String temp = decodeModifiedUtf86(cipherInstance.doFinal(encoded.substring(offset, offset + c2).getBytes("ISO-8859-1"))).intern();
                array[i++] = temp;
                // The end test comes before the next length char is read, so charAt is never
                // called past the end of the string.
                if ((offset += c2) >= length) {
                    break;
                }
                c2 = encoded.charAt(offset);
            }
            encodedStrings = array;
            decodedStrings = new String[2];
        } catch (Throwable undeclared) {
            // rethrow throws the original Throwable unchecked, so a checked crypto exception
            // leaves the initializer without wrapping and the JVM reports it as an
            // ExceptionInInitializerError.
            throw rethrow(undeclared);
        }
    }

    public BookEditCheck3(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }

    /**
     * Decodes one-, two- and three-byte UTF-8-style sequences into chars. Bytes below 0xC0,
     * continuation bytes included, become a char of the same value. Lead bytes below 0xE0 take two
     * bytes: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9. Longer leads take three bytes, E2 82 AC giving
     * 0x20AC, but only when two more bytes follow. Otherwise the lead byte is skipped.
     */
    private static String decodeModifiedUtf86(final byte[] array) {
        int length = 0;
        // Each char uses at least one byte, so the output can never be longer than the input.
        final char[] array2 = new char[array.length];
        int i = 0;
        while (true) {
            final int length2 = array.length;
            if (i >= length2) {
                break;
            }
            final int n = array[i] & 0xFF;
            if (n < 192) {
                array2[length++] = (char) n;
            } else if (n < 224) {
                array2[length++] = (char) (((char) ((n & 0x1F) << 6)) | (char) (array[++i] & 0x3FL));
            } else if (i < length2 - 2) {
                array2[length++] = (char) (((char) ((n & 0xF) << 12)) | (char) ((char) (array[++i] & 0x3F) << 6) | (char) (array[++i] & 0x3FL));
            }
            ++i;
        }
        // Only the first length slots are filled, so the rest of the buffer is left out.
        return new String(array2, 0, length);
    }

    private static RuntimeException passThrough(RuntimeException arg) {
        return arg;
    }

    /**
     * The cache index uses only the low 15 bits of j, while all 64 bits of j become the DES key.
     * Once a slot is filled, later calls with the same index return the cached string whatever j
     * is.
     */
    private static String decryptString(int i, long j) {
        try {
            final int n = i ^ (int) (j & 0x7FFFL) ^ 0x6878;
            if (BookEditCheck3.decodedStrings[n] == null) {
                Object[] array;
                try {
                    // Keying by thread id gives each thread its own Cipher, which is stateful
                    // between init and doFinal.
                    long id = Thread.currentThread().getId();
                    array = (Object[]) cipherByThread.get(id);
                    if (array == null) {
                        array = new Object[3];
                        array[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        array[1] = SecretKeyFactory.getInstance("DES");
                        array[2] = new IvParameterSpec(new byte[8]);

                        cipherByThread.put(id, array);
                    }
                } catch (Exception arg) {
                    throw new RuntimeException("", arg);
                }
                // Same big-endian byte split as the static initializer, here applied to j itself.
                DESKeySpec spec = new DESKeySpec(new byte[]{(byte) (j >>> 56), (byte) (j << 8 >>> 56), (byte) (j << 16 >>> 56), (byte) (j << 24 >>> 56), (byte) (j << 32 >>> 56), (byte) (j << 40 >>> 56), (byte) (j << 48 >>> 56), (byte) (j << 56 >>> 56)});
                SecretKey key = ((SecretKeyFactory) array[1]).generateSecret(spec);
                ((Cipher) array[0]).init(2, key, (IvParameterSpec) array[2]);
                BookEditCheck3.decodedStrings[n] = decodeModifiedUtf86(((Cipher) array[0]).doFinal(BookEditCheck3.encodedStrings[n].getBytes("ISO-8859-1")));
            }
            return BookEditCheck3.decodedStrings[n];
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * On the first call through a site, this decrypts using the boxed int and long collected in
     * arg4. It then retargets the site to a constant handle that ignores (int, long), so later
     * calls return the same string without decrypting.
     */
    private static Object bootstrapString(MethodHandles.Lookup arg, MutableCallSite arg2, String arg3, Object[] arg4) {
        String string = decryptString(((Integer) arg4[0]).intValue(), ((Long) arg4[1]).longValue());
        arg2.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, string), 0, new Class[]{Integer.TYPE, Long.TYPE}));
        return string;
    }

    /**
     * The site's first target is bootstrapStringHandle with lookup, site and name bound in front
     * and the remaining arguments collected into an Object[]. explicitCastArguments boxes the int
     * and long and casts the Object result to String so the target matches arg3.
     */
    private static CallSite bootstrapSite(MethodHandles.Lookup arg, String arg2, MethodType arg3) {
        MutableCallSite mutableCallSite = new MutableCallSite(arg3);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapStringHandle().asCollector(Object[].class, arg3.parameterCount()), 0, new Object[]{arg, mutableCallSite, arg2}), arg3));
            return mutableCallSite;
        } catch (Exception arg5) {
            throw new RuntimeException("" + " : " + arg2 + " : " + arg3.toString(), arg5);
        }
    }

    /**
     * Cell 0 holds this method's call site, or the LinkageError from building it. keep lets only
     * the first stored result win, so racing threads share one site. invokeExact needs the exact
     * (int, long)String type, which site() has already checked against decryptType.
     */
    private static String decryptViaSite0(int p0, long p1) {
        BootstrapLinkage linków = BootstrapLinkage.cells.get(0);
        if (linków == null) {
            try {
                linków = BootstrapLinkage.keep(0, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linków = BootstrapLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linków.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable failure) {
            // pass rethrows whatever the target threw, unchecked and unwrapped.
            throw BootstrapLinkage.pass(failure);
        }
    }

    /**
     * Cell 1 caches the handle to the call-site bootstrap. A reflective failure is turned into a
     * LinkageError by failure and cached too, so every later call throws that same error from
     * get().
     */
    private static MethodHandle bootstrapHandle() {
        BootstrapLinkage linków = BootstrapLinkage.cells.get(1);
        if (linków == null) {
            try {
                linków = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(BookEditCheck3.class, "", bootstrapSiteType()), null);
            } catch (ReflectiveOperationException error) {
                linków = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(error));
            } catch (LinkageError error) {
                linków = BootstrapLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linków.get();
    }

    /**
     * Same shape as bootstrapSite: (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType bootstrapSiteType() {
        Class clazz = MethodHandles.Lookup.class;
        Class clazz2 = String.class;
        Class clazz3 = MethodType.class;
        return MethodType.methodType(CallSite.class, new Class[]{clazz, clazz2, clazz3});
    }

    /**
     * The (int, long)String type shared by the three decryptViaSite methods and their call sites.
     */
    private static MethodType decryptType() {
        Class clazz = Integer.TYPE;
        Class clazz2 = Long.TYPE;
        return MethodType.methodType(String.class, new Class[]{clazz, clazz2});
    }

    /**
     * Same steps as decryptViaSite0 on cell 2, so this caller caches its own constant separately.
     */
    private static String decryptViaSite1(int p0, long p1) {
        BootstrapLinkage linków = BootstrapLinkage.cells.get(2);
        if (linków == null) {
            try {
                linków = BootstrapLinkage.keep(2, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linków = BootstrapLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linków.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable failure) {
            throw BootstrapLinkage.pass(failure);
        }
    }

    /**
     * Same steps again on cell 3.
     */
    private static String decryptViaSite2(int p0, long p1) {
        BootstrapLinkage linków = BootstrapLinkage.cells.get(3);
        if (linków == null) {
            try {
                linków = BootstrapLinkage.keep(3, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linków = BootstrapLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linków.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable failure) {
            throw BootstrapLinkage.pass(failure);
        }
    }

    /**
     * Cell 4 caches the handle to bootstrapString, looked up with bootstrapStringType, following
     * the same error caching as cell 1.
     */
    private static MethodHandle bootstrapStringHandle() {
        BootstrapLinkage linków = BootstrapLinkage.cells.get(4);
        if (linków == null) {
            try {
                linków = BootstrapLinkage.keep(4, MethodHandles.lookup().findStatic(BookEditCheck3.class, "", bootstrapStringType()), null);
            } catch (ReflectiveOperationException error) {
                linków = BootstrapLinkage.keep(4, null, BootstrapLinkage.failure(error));
            } catch (LinkageError error) {
                linków = BootstrapLinkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linków.get();
    }

    private static MethodType bootstrapStringType() {
        Class clazz = MethodHandles.Lookup.class;
        Class clazz2 = MutableCallSite.class;
        Class clazz3 = String.class;
        Class clazz4 = Object[].class;
        return MethodType.methodType(Object.class, new Class[]{clazz, clazz2, clazz3, clazz4});
    }

    /**
     * T is inferred as RuntimeException at each call, so checked throwables pass without a throws
     * clause. The return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Five-slot, write-once cache; each slot keeps either a linked value or the LinkageError from
     * the first attempt.
     */
    private static final class BootstrapLinkage {
        static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        BootstrapLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills a slot only while it is still null, and re-reading returns whichever
         * instance won.
         */
        static BootstrapLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new BootstrapLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type). It needs a CallSite whose target type
         * equals arguments[2], wraps a non-Error failure in BootstrapMethodError and lets Errors
         * pass unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first. Its result goes
         * through an identity handle for the class in arguments[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: IllegalAccess, NoSuchMethod
         * and NoSuchField each get their own kind, and anything else becomes
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

    }

    /**
     * Expects objects as [player, Long, wrapper]; the long is XORed with a constant before
     * handleEditBook mixes it with the class seed.
     */
    @Override
    public CheckResult performCheck(Object[] objects) {
        ProtocolPlayer player = (ProtocolPlayer) objects[0];
        long seed = (long) objects[1];
        Object object = objects[2];
        return handleEditBook(new Object[]{player, seed ^ 0x5d60eecf239dL, (WrapperPlayClientEditBook) object});
    }

    @Override
    public boolean isPreVia() {
        return true;
    }

    public CheckResult handleEditBook(Object[] objects) {
        ProtocolPlayer player = (ProtocolPlayer) objects[0];
        long seed = (long) objects[1];
        WrapperPlayClientEditBook wrapper = (WrapperPlayClientEditBook) objects[2];
        // From here seed's sign decides the branches: a positive value lets pages be added, marks
        // the payload and allows the write-back.
        seed = BookEditCheck3.seed ^ seed;
        int level = CheckFlags.getLevel();
        ItemStack itemStack2 = wrapper.getItemStack();
        NBTList<NBTString> pages = new NBTList<>(NBTType.STRING);
        NBTCompound itemStackBookNBT;
        boolean markSent = true;
        if (level != 0 && itemStack2 == null) {
            // No item in the packet: build a writable book holding the sent pages
            itemStackBookNBT = new NBTCompound();
            boolean allPagesAdded = true;
            // When seed is not positive, the loop stops after the first page and allPagesAdded
            // turns false. With no pages at all it stays true.
            for (String page : wrapper.getPages()) {
                pages.addTag(new NBTString(page));
                if (seed <= 0L) {
                    allPagesAdded = false;
                    break;
                }
            }
            if (allPagesAdded) {
                itemStackBookNBT.setTag(decryptViaSite0(13264, 0x5ef50a870161e048L ^ seed), pages);
                itemStack2 = ItemStack.builder().type(ItemTypes.WRITABLE_BOOK).nbt(itemStackBookNBT).amount(1).build();
                // In this branch the payload is marked only for a positive seed. If allPagesAdded
                // is false, itemStack2 stays null and the compound stays empty.
                markSent = seed > 0L;
            }
        } else {
            itemStackBookNBT = itemStack2.getNBT();
            // A non-positive seed or level zero puts the item's NBT back unchanged and keeps the
            // empty pages list.
            if (seed <= 0L || level == 0) {
                itemStack2.setNBT(itemStackBookNBT);
            } else if (itemStackBookNBT == null) {
                // A missing NBT compound is replaced by an empty one on the item, so the NBT check
                // gets a compound.
                itemStackBookNBT = new NBTCompound();
                itemStack2.setNBT(itemStackBookNBT);
            } else {
                // Use the item's own page list when it has one
                NBTList<NBTString> bookPages = itemStackBookNBT.getStringListTagOrNull(decryptViaSite1(918, 0x40c7e864ea7f500fL ^ seed));
                if (bookPages != null) {
                    // Both sites get the same index and the same key (XOR commutes), so this
                    // rereads the list just found.
                    pages = itemStackBookNBT.getStringListTagOrNull(decryptViaSite2(918, seed ^ 0x40c7e864ea7f500fL));
                }
            }
        }
        if (markSent) {
            player.setSentPayload(true);
        }

        // The NBT check runs first; at a non-zero level a DENY from it stops the item check from
        // running.
        CheckResult checkResult = player.handleChecks(NBTDecodeEvent.class, new NBTDecodeEvent(null, itemStackBookNBT), isPreVia());
        CheckResult result;
        if (level == 0) {
            result = checkResult;
        } else {
            if (checkResult == CheckResult.DENY) {
                // The sent-payload flag is cleared before this early return.
                player.setSentPayload(false);
                return checkResult;
            }
            result = player.handleChecks(ItemStackDecodeEvent.class, new ItemStackDecodeEvent(null, itemStack2), isPreVia());
        }
        if (level == 0) {
            // At level zero, the NBT result is merged with CHANGE and the packet's pages are left
            // alone.
            return CheckResult.merge(checkResult, CheckResult.CHANGE);
        }
        // A changed result writes the (possibly modified) pages back into the packet
        if (checkResult == CheckResult.CHANGE || (seed > 0L && result == CheckResult.CHANGE)) {
            List<String> newPages = new ArrayList<>();
            // pages holds the sent pages, the item's own list, or an empty list when neither was
            // used, so the packet may get an empty page list.
            for (NBTString page : pages.getTags()) {
                final String newPage = page.getValue();
                newPages.add(newPage);
            }
            wrapper.setPages(newPages);
        }
        // Cleared once both checks have run, whether or not markSent set the flag.
        player.setSentPayload(false);
        return CheckResult.merge(checkResult, result);
    }
}
