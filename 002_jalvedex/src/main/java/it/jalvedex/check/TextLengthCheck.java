package it.jalvedex.check;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Denies a text packet when any of its lines, measured as UTF-8 bytes, is longer than a configured
 * limit, and reports that line and its byte count through checkPunish. performCheck reorders its
 * argument array and hands it to checkText, which walks the packet's lines in order and stops at
 * the first line over the limit. loadOptions reads the limit from the plugin configuration under a
 * path built from a string that is decrypted at run time. Such strings sit DES-encrypted in a
 * static table filled by the static initializer, are decrypted once per entry and cached, and are
 * reached through method-handle call sites that CallSiteCache links lazily and keeps per slot.
 */
public class TextLengthCheck extends BaseCheck<TextPacket> {

    /**
     * Holds 0.0 until loadOptions runs; checkText compares with a strict greater-than, so a line
     * of exactly maxBytes bytes passes.
     */
    private double maxBytes; // maximum UTF-8 byte length per line
    /**
     * XORed with caller-supplied keys to derive the keys used by the constructor and by checkText.
     */
    private static final long seed12;
    /**
     * Ciphertext entries, read by decryptString through the slot index it derives from its two
     * arguments.
     */
    private static final String[] encodedStrings;
    /**
     * Same length as encodedStrings; a null slot means that entry has not been decrypted yet.
     */
    private static final String[] decodedStrings;
    /**
     * Maps a thread id to that thread's own Cipher, SecretKeyFactory and zero IV, so threads do
     * not share one Cipher's init state.
     */
    private static final Map cipherCache;

    // decrypts the first layer of the class's string table
    static {
        try {
            seed12 = 70669804405495L;
            cipherCache = new HashMap<>(13);
            long key = seed12 ^ 0x56B4B02278BAL;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // The key bytes are taken big-endian: shifting left by i*8 and then unsigned right by
            // 56 isolates byte i, so the key 0x0102030405060708L gives {1, 2, 3, 4, 5, 6, 7, 8}.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is all zeros.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final String[] strings = new String[3];
            int count = 0;
            final String data = "";
            final int length = "".length();
            // The first record is 16 chars long; after each record one char gives the length of
            // the next, so position skips that length char at the top of the loop.
            char chunkLength = '\u0010';
            int position = -1;
            while (true) {
                ++position;
                // ISO-8859-1 maps each char 0 to 255 to a single byte, which recovers the raw
                // ciphertext bytes before decryption.
                final String decoded = decodeModifiedUtf8(cipher.doFinal(data.substring(position, position + chunkLength).getBytes("ISO-8859-1"))).intern();
                strings[count++] = decoded;
                // The loop ends once position reaches the end of the data; the table has room for
                // three entries.
                if ((position += chunkLength) >= length) {
                    break;
                }
                chunkLength = data.charAt(position);
            }
            encodedStrings = strings;
            decodedStrings = new String[3];
        } catch (Throwable ex) {
            // Rethrows checked exceptions unchanged, because a static initializer cannot declare
            // them.
            throw rethrow(ex);
        }
    }

    public TextLengthCheck(ProtocolPlayer player, CheckOptions checkOptions) {
        // Hands BaseCheck a key derived from seed12 and two constants.
        super(player, checkOptions, seed12 ^ 0xB439CCEBF22L ^ 0xC3173844860L);
    }

    @Override
    public void loadOptions(long key) {
        // pathKey goes in as the first element of the array given to buildPath, with the decrypted
        // path segment as the second.
        final long pathKey = key ^ 0x62CAF2832F51L;
        final int mode = BlockBreakDistanceCheck.getMode();
        final FileConfiguration configuration = getConfig3(new Object[0]);
        final String path = decryptSite0(2683, 0x1D0F40F3E50BC872L ^ key);
        final Object[] array = new Object[2];
        array[1] = path;
        array[0] = pathKey;
        // Bukkit's getDouble returns 0.0 when the path is missing, which leaves the limit at zero.
        this.maxBytes = configuration.getDouble(buildPath(array));
        int nextMode = mode;
        try {
            // When ErrorReporter holds a marker, the shared mode counter in
            // BlockBreakDistanceCheck is raised by one before returning.
            if (ErrorReporter.getMarker() != null) {
                nextMode++;
                BlockBreakDistanceCheck.setMode(nextMode);
            }
            return;
        } catch (CheckException2 ex) {
            throw unwrap(ex);
        }
    }

    /**
     * args holds [player, packet, key], in the order performCheck builds it; the key is XORed with
     * seed12 again before use.
     */
    protected CheckResult checkText(Object[] args) {
        final ProtocolPlayer player = (ProtocolPlayer) args[0];
        final TextPacket packet = (TextPacket) args[1];
        long key = (Long) args[2];
        key = seed12 ^ key;
        final long flagKey = key ^ 0x76512CA5C2BBL;
        final String[] textLines = packet.getTextLines();
        // The phase code is read once per call, and every line is tested against that same value.
        final int mode = BlockBreakDistanceCheck.getPhaseCode();
        final int length = textLines.length;
        int index = 0;
        lines: while (index < length) {
            String[] current = textLines;
            do {
                final String line = current[index];
                // This counts encoded bytes, not chars: "aé" is 2 chars but 3 bytes, because é
                // takes two bytes in UTF-8.
                final long byteLength = line.getBytes(StandardCharsets.UTF_8).length;
                int state;
                resume: {
                    next: {
                        check: {
                            CheckException2 failure;
                            try {
                                state = mode;
                                // A non-positive key skips the comparison and goes straight to the
                                // state test below, which uses the phase code.
                                if (key <= 0L) {
                                    break resume;
                                }
                                // A non-zero phase code skips the size test, and control reaches
                                // the marker step at the end.
                                if (state != 0) {
                                    break next;
                                }
                                // Lines within the limit fall through to index++, so the next line
                                // is tested; with a limit of 256, a line of 200 "é" chars is 400
                                // bytes and is flagged.
                                if (!(byteLength > this.maxBytes)) {
                                    break check;
                                }
                            } catch (CheckException2 ex) {
                                try {
                                    throw unwrap(ex);
                                } catch (CheckException2 ex2) {
                                    failure = ex2;
                                    throw unwrap(failure);
                                }
                            }
                            try {
                                // Each flag entry pairs a decrypted label with the offending line
                                // text and with its byte length.
                                final FlagInfo[] flagInfos = { FlagInfo.of(decryptSite1(2620, 0x142248BAE92645DCL ^ key), line), FlagInfo.of(decryptSite2(29740, 0x3C5FF2F784AB3BCFL ^ key), byteLength) };
                                final Object[] array = new Object[3];
                                array[2] = flagInfos;
                                array[1] = packet;
                                array[0] = flagKey;
                                this.checkPunish(array);
                                // The first line over the limit ends the scan, so any later lines
                                // are not measured.
                                return CheckResult.DENY;
                            } catch (CheckException2 ex) {
                                failure = ex;
                            }
                            throw unwrap(failure);
                        }
                        index++;
                    }
                    state = mode;
                }
                if (state == 0) {
                    continue lines;
                }
                // Any non-zero state replaces current with a fresh three-slot array, which then
                // becomes the ErrorReporter marker before the check returns ALLOW.
                current = new String[3];
            } while (key < 0L);
            ErrorReporter.setMarker(current);
            break;
        }
        // Reached when every line fits or the phase code sends control past the scan.
        return CheckResult.ALLOW;
    }

    @Override
    protected CheckResult performCheck(Object[] args) {
        final ProtocolPlayer player = (ProtocolPlayer) args[0];
        long key = (long) args[1];
        final long checkKey = key ^ 0x54D22100AA4BL;
        final TextPacket packet = (TextPacket) args[2];
        final Object[] array = new Object[3];
        array[2] = checkKey;
        array[1] = packet;
        array[0] = player;
        return this.checkText(array);
    }

    /**
     * Returns its argument as is, so callers can write throw unwrap(ex) as one statement.
     */
    private static CheckException2 unwrap(final CheckException2 ex) {
        return ex;
    }

    /**
     * Decodes bytes below 192 as one char, 192 to 223 as a two-byte sequence, and from 224 as a
     * three-byte sequence only if two more bytes follow; for example 0xC3 0xA9 gives (0x03 << 6) |
     * 0x29 = 0xE9, which is é. The output can never exceed the input length, so chars is sized to
     * bytes.length and trimmed to n.
     */
    private static String decodeModifiedUtf8(final byte[] bytes) {
        int n = 0;
        int length;
        final char[] chars = new char[length = bytes.length];
        for (int i = 0; i < length; i++) {
            int b;
            if ((b = (0xFF & bytes[i])) < 192) {
                chars[n++] = (char) b;
            } else if (b < 224) {
                char high = (char) ((char) (b & 0x1F) << 6);
                i++;
                chars[n++] = (char) (high | (char) (bytes[i] & 0x3F));
            } else if (i < length - 2) {
                char high = (char) ((char) (b & 0xF) << 12);
                i++;
                char middle = (char) (high | (char) (bytes[i] & 0x3F) << 6);
                i++;
                chars[n++] = (char) (middle | (char) (bytes[i] & 0x3F));
            }
        }
        return new String(chars, 0, n);
    }

    // decrypts the second layer of a table entry, caching the result
    private static String decryptString(final int n, final long n2) {
        try {
            // Only the low 15 bits of n2 take part in the slot index; for n2 = 0x8005 they are 5.
            final int n3 = n ^ (int) (n2 & 0x7FFFL) ^ 0x2D01;
            // A cached entry is returned without any cipher work.
            if (decodedStrings[n3] == null) {
                Object[] array;
                try {
                    final Long id = Thread.currentThread().getId();
                    array = (Object[]) cipherCache.get(id);
                    if (array == null) {
                        array = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
                        cipherCache.put(id, array);
                    }
                }
                catch (Exception ex) {
                    throw new RuntimeException("", ex);
                }
                // The DES key is the eight bytes of n2, taken big-endian in the same way as in the
                // static initializer.
                final byte[] array2 = new byte[8];
                array2[0] = (byte) (n2 >>> 56);
                for (int i = 1; i < 8; ++i) {
                    array2[i] = (byte) (n2 << i * 8 >>> 56);
                }
                final DESKeySpec desKeySpec = new DESKeySpec(array2);
                final SecretKey generateSecret = ((SecretKeyFactory) array[1]).generateSecret(desKeySpec);
                ((Cipher) array[0]).init(2, generateSecret, (IvParameterSpec) array[2]);
                final byte[] bytes = encodedStrings[n3].getBytes("ISO-8859-1");
                decodedStrings[n3] = decodeModifiedUtf8(((Cipher) array[0]).doFinal(bytes));
            }
            return decodedStrings[n3];
        }
        catch (Throwable ex2) {
            throw rethrow(ex2);
        }
    }

    // resolves a string call site once and then binds it to a constant
    private static Object resolveString(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final Object[] array) {
        final String decryptString = decryptString((int) array[0], (long) array[1]);
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, decryptString), 0, int.class, long.class));
        return decryptString;
    }

    /**
     * The initial target is resolveString with lookup, site and name bound in front and the call's
     * arguments collected into an Object array; explicitCastArguments fits it to the site type
     * (int, long) to String.
     */
    private static CallSite bootstrapString(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(resolverHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[] { lookup, mutableCallSite, s }), methodType));
            return mutableCallSite;
        }
        catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(s).append(" : ").append(methodType.toString()).toString(), ex);
        }
    }

    /**
     * Generic erasure makes the cast unchecked, so any Throwable, checked or not, is thrown
     * without being wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Cell 0 keeps either the linked call site or the LinkageError from the first attempt, so a
     * failed link is rethrown on every later call.
     */
    private static String decryptSite0(final int n, final long n2) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the (int, long) String shape exactly, which is why the result is
            // cast to String right at the call.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Cell 1 keeps the handle for bootstrapString, or the error from looking it up.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(TextLengthCheck.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.linkageFailure(ex));
            }
            catch (LinkageError linkageError) {
                linked = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The bootstrap shape (Lookup, String, MethodType) to CallSite, as findStatic in
     * bootstrapHandle expects.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] array = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, array);
    }

    /**
     * The shape of each string call site: (int, long) to String.
     */
    private static MethodType siteType() {
        final Class<?>[] array = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, array);
    }

    /**
     * Same lazy linking as decryptSite0, but with cell 2 keeping its own call site.
     */
    private static String decryptSite1(final int n, final long n2) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same lazy linking as decryptSite0, but with cell 3 keeping its own call site.
     */
    private static String decryptSite2(final int n, final long n2) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Cell 4 keeps the handle for resolveString, or the error from looking it up.
     */
    private static MethodHandle resolverHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, MethodHandles.lookup().findStatic(TextLengthCheck.class, "", resolverType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = CallSiteCache.keep(4, null, CallSiteCache.linkageFailure(ex));
            }
            catch (LinkageError linkageError) {
                linked = CallSiteCache.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches resolveString: (Lookup, MutableCallSite, String, Object[]) to Object.
     */
    private static MethodType resolverType() {
        final Class<?>[] array = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class };
        return MethodType.methodType(Object.class, array);
    }

    /**
     * Each slot keeps either a linked value or the LinkageError from linking it; the array has
     * five cells, for slots 0 to 4.
     */
    private static final class CallSiteCache
    {
        static final AtomicReferenceArray<CallSiteCache> cells;
        final Object value;
        final LinkageError error;

        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a cell, and the read-back means threads
         * that race here all use that first result.
         */
        static CallSiteCache keep(final int cell, final Object value, final LinkageError error) {
            CallSiteCache.cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return CallSiteCache.cells.get(cell);
        }

        Object get()
        throws LinkageError {
            // A stored error is thrown again on every access instead of retrying the link.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type), then requires a CallSite whose target
         * type equals that type; non-Error throwables are wrapped in BootstrapMethodError.
         */
        static Object makeSite(final MethodHandle methodHandle, final Object... arguments) {
            try {
                final Object made = methodHandle.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle whose first of at least two parameters is a Lookup, then passes its
         * result through an identity handle for the class given in arguments[2].
         */
        static Object makeConstant(final MethodHandle methodHandle, final Object... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2
                        || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned directly; otherwise the checks run in
         * order and the last match wins, with IncompatibleClassChangeError as the fallback.
         */
        static LinkageError linkageFailure(final ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(cause.getMessage());
            }
            linkageError.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return linkageError;
        }

        /**
         * Same unchecked throw as rethrow, so callers can write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }

        static {
            cells = new AtomicReferenceArray<CallSiteCache>(5);
        }
    }
}
