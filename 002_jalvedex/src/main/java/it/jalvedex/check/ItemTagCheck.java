/*
 * Measures the combined length of the string entries in an item's NBT string list, and flags and
 * denies items whose total exceeds a configured threshold. performCheck XORs the incoming key and
 * hands [player, key, event] to checkItem; loadOptions must run first to fill threshold. Text for
 * the config path and the flag label comes from a two-entry table filled at class load, decrypted
 * again per index by decryptString and cached. Callers reach decryptString through
 * invokeDecryptString or invokeDecryptStringAlt, each of which links its own MutableCallSite once
 * in a LinkageCell slot; afterwards that site returns its first result as a constant.
 */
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
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.file.FileConfiguration;

public class ItemTagCheck extends BaseCheck<ItemEvent> {

    /**
     * Stays 0 until loadOptions runs; at 0 a single one-character entry already exceeds it.
     */
    private int threshold;

    private static final long key = 3892586607452L;
    /**
     * Per-thread Cipher, SecretKeyFactory and zero IV for decryptString, keyed by thread id.
     */
    private static final Map cipherCache = new HashMap(13);
    private static final String[] encryptedStrings;

    static {
        // Splits packed into chunks and DES-decrypts each one. The first chunk is 24 chars at
        // offset 0; the char at offset 24 then gives the next chunk's length, and that chunk
        // starts at 25, and so on until offset reaches the end. strings has room for two entries.
        try {
            long initKey = key ^ 0x344155e0426bL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(createKey(initKey)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[2];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            // every entry after the first is prefixed by its length
            char chunkLength = '\u0018';
            int offset = -1;
            while (true) {
                offset++;
                String decrypted = decodeBytes2(cipher.doFinal(packed.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
                strings[count++] = decrypted;
                if ((offset += chunkLength) >= packedLength) {
                    break;
                }
                chunkLength = packed.charAt(offset);
            }
            encryptedStrings = strings;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Lazily filled cache of decryptString results, one slot per encryptedStrings index.
     */
    private static final String[] decryptedStrings = new String[2];

    public ItemTagCheck(ProtocolPlayer protocolPlayer, CheckOptions checkOptions) {
        super(protocolPlayer, checkOptions, key ^ 0x73d5be8e5b55L ^ 0x376b196fddbcL);
    }

    @Override
    public void loadOptions(long optionsKey) {
        // pathKey and the decrypted option name go to buildPath; Bukkit's getInt gives 0 for a
        // missing path.
        long pathKey = optionsKey ^ 0x62caf2832f51L;
        FileConfiguration config = getConfig3(new Object[0]);
        // Routed through slot 0's call site; after its first call, that site returns this same
        // string whatever id and key are passed.
        String optionName = invokeDecryptString(15053, 0x3b31f0d2c4ef70aaL ^ optionsKey);
        this.threshold = config.getInt(buildPath(new Object[]{pathKey, optionName}));
    }

    public CheckResult checkItem(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long checkKey = (Long) args[1];
        ItemEvent event = (ItemEvent) args[2];
        checkKey = key ^ checkKey;
        long punishKey = checkKey ^ 0x3a7245b7ce40L;
        long readKey = checkKey ^ 0x707cb2ce0609L;
        String[] flags = FlowState.getFlags();
        ItemStackData itemStack = event.getItemStack();
        // readKey is passed along to the reader; an empty Optional becomes null.
        ListTag<StringTag> stringTags = (ListTag<StringTag>) NbtTagReader.readStringListTag(new Object[]{itemStack, readKey}).orElse(null);
        // With no flags and no tag list there is nothing to measure.
        if (flags == null && stringTags == null) {
            return CheckResult.ALLOW;
        }
        boolean isEmpty = stringTags.isEmpty();
        if (flags == null && isEmpty) {
            return CheckResult.ALLOW;
        }
        // An empty list reaches this point only while flags are set, and then count starts at 1;
        // otherwise count is the sum of entry lengths, e.g. entries "ab" and "cde" give 5.
        int count = isEmpty ? 1 : 0;
        boolean scanned = true;
        Iterator iterator = stringTags.getTags().iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            count = count + ((StringTag) next).getValue().length();
            // A non-positive derived key or any flags end the loop after its first entry and skip
            // the threshold test.
            if (checkKey <= 0L || flags != null) {
                scanned = false;
                break;
            }
        }
        if (scanned && checkKey >= 0L && flags == null) {
            // With threshold 100, a total of 100 passes; 101 is flagged through checkPunish and
            // then falls through to DENY.
            if (count <= this.threshold) {
                return CheckResult.ALLOW;
            }
            checkPunish(new Object[]{
                    punishKey
                    , event
                    , new FlagInfo[]{FlagInfo.of(invokeDecryptStringAlt(15461, 0x267ec2e96493f713L ^ checkKey), count)}
            });
        }
        CheckResult result = CheckResult.DENY;
        String[] cachedStrings = ErrorReporter.getCachedStrings();
        // With a non-negative key, DENY returns unchanged unless ErrorReporter has cached strings,
        // in which case FlowState gets a fresh four-element array; a negative key stores whatever
        // ErrorReporter returned, null included.
        if (checkKey >= 0L) {
            if (cachedStrings == null) {
                return result;
            }
            cachedStrings = new String[4];
        }
        FlowState.setFlags(cachedStrings);
        return result;
    }

    @Override
    public CheckResult performCheck(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long checkKey = (Long) args[1];
        Object event = args[2];
        // The key is XORed here before checkItem applies the class key, so checkItem works with
        // key ^ incoming ^ this constant.
        long itemKey = checkKey ^ 0x5b3d00b9d71bL;
        ItemEvent itemEvent = (ItemEvent) event;
        return checkItem(new Object[]{player, itemKey, itemEvent});
    }

    /**
     * Decrypts encryptedStrings[i] once, with a DES key built from classKey, and caches the result
     * in decryptedStrings; later calls for that index return the cache and ignore classKey.
     */
    private static String decryptString(int id, long classKey) {
        try {
            int mix = (int) classKey;
            // Java binds & before ^, so i = id ^ (mix & 0x7FFF) ^ 9582; i indexes the two-entry
            // arrays, so only 0 and 1 are valid.
            int i = id ^ 0x7FFF & mix ^ 9582;
            if (null == decryptedStrings[i]) {
                Object[] cipherTriplet;
                try {
                    Long threadId = Thread.currentThread().getId();
                    cipherTriplet = (Object[]) cipherCache.get(threadId);
                    // The first call on a thread builds its cipher triple; later calls on that
                    // thread reuse it and re-initialise the Cipher for each string.
                    if (null == cipherTriplet) {
                        cipherTriplet = new Object[3];
                        cipherTriplet[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherTriplet[1] = SecretKeyFactory.getInstance("DES");
                        cipherTriplet[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, cipherTriplet);
                    }
                } catch (Exception ex) {
                    throw new RuntimeException("", ex);
                }
                DESKeySpec desKeySpec = createKey(classKey);
                SecretKey secretKey = ((SecretKeyFactory) cipherTriplet[1]).generateSecret(desKeySpec);
                ((Cipher) cipherTriplet[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherTriplet[2]);
                byte[] encryptedBytes = encryptedStrings[i].getBytes("ISO-8859-1");
                byte[] decryptedBytes = ((Cipher) cipherTriplet[0]).doFinal(encryptedBytes);
                decryptedStrings[i] = decodeBytes2(decryptedBytes);
            }
            return decryptedStrings[i];
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Same byte-to-char decoding that the static initializer relies on: one-, two- and three-byte
     * sequences chosen by the lead byte, with a three-byte lead dropped when fewer than two bytes
     * follow.
     */
    private static String decodeBytes2(byte[] bytes) {
        int outIndex = 0;
        int maxPos = bytes.length;
        char[] chars = new char[maxPos];
        int pos = 0;
        while (pos < maxPos) {
            int lead = 255 & bytes[pos];
            if (lead < 192) {
                chars[outIndex++] = (char) lead;
            } else if (lead < 224) {
                char high = (char) ((char) (lead & 31) << 6);
                ++pos;
                chars[outIndex++] = (char) (high | (char) (63 & bytes[pos]));
            } else if (pos < maxPos - 2) {
                char high = (char) ((char) (lead & 15) << 12);
                ++pos;
                char middle = (char) (high | (char) (63 & bytes[pos]) << 6);
                ++pos;
                char low = (char) (63 & bytes[pos]);
                chars[outIndex++] = (char) (middle | low);
            }
            ++pos;

        }
        String decoded = new String(chars, 0, outIndex);
        return decoded;
    }

    /**
     * Puts the long's eight bytes into the key most significant first, so the first byte is
     * classKey >>> 56 and the last is the low byte.
     */
    private static DESKeySpec createKey(long classKey) throws InvalidKeyException {
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (classKey >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (classKey << i * 8 >>> 56);
        }
        return new DESKeySpec(keyBytes);
    }

    /**
     * Runs on a call site's first invocation. args holds the int id and the long key; the string
     * is decrypted, and the site is retargeted to a constant that drops both arguments, so later
     * calls skip decryption and always yield this string.
     */
    private static Object bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String functionName, Object[] args) {
        String string = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, string), 0, new Class[]{Integer.TYPE, Long.TYPE}));
        return string;
    }

    /**
     * Creates the MutableCallSite for type mt. Its first target collects the call's arguments into
     * an Object[] and passes them, after lookup, the site and owner, to the handle from
     * constantBootstrapHandle, cast to mt.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String owner, MethodType mt) {
        MutableCallSite mutableCallSite = new MutableCallSite(mt);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(constantBootstrapHandle().asCollector(Object[].class, mt.parameterCount()), 0, new Object[]{lookup, mutableCallSite, owner}), mt));
            return mutableCallSite;
        } catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(owner).append(" : ").append(mt.toString()).toString(), ex);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Four slots, one per cached link: 0 and 2 hold the call sites used by invokeDecryptString and
     * invokeDecryptStringAlt, and 1 and 3 hold the two bootstrap handles. A cell holds either a
     * value or the LinkageError its resolution raised.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray((int) 4);
        final Object value;
        final LinkageError error;
        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static LinkageCell keep(int slot, Object result, LinkageError failure) {
            // compareAndSet keeps the first cell stored when threads race, and every caller gets
            // that winner back, so a slot never switches between a value and an error.
            cells.compareAndSet(slot, null, new LinkageCell(result, failure));
            return (LinkageCell) cells.get(slot);
        }
        Object get() {
            // A failed link rethrows the same stored error on every use instead of retrying.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }
        /**
         * Calls the bootstrap handle and accepts only a CallSite whose target type equals args[2],
         * the requested MethodType; a wrong type or a non-CallSite becomes a BootstrapMethodError,
         * while Errors pass through unchanged.
         */
        static Object site(MethodHandle mh, Object... args) {
            try {
                Object object = mh.invokeWithArguments(args);
                if (object instanceof CallSite) {
                    CallSite callSite = ((CallSite) object);
                    if (callSite.getTarget().type().equals(args[2])) {
                        return object;
                    }
                    throw new WrongMethodTypeException();
                } else {
                    throw new ClassCastException();
                }
            } catch (Error ex) {
                throw ex;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }
        static Object constant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() >= 2 && mh.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error ex) {
                throw ex;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }
        /**
         * Maps a reflective failure to the LinkageError of the matching kind, e.g.
         * NoSuchMethodException to NoSuchMethodError, defaulting to IncompatibleClassChangeError
         * and keeping the original cause.
         */
        static LinkageError failure(ReflectiveOperationException actionException) {
            if (actionException.getCause() instanceof LinkageError) {
                return (LinkageError) actionException.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(actionException.getMessage());
                if (actionException instanceof IllegalAccessException) {
                    error = new IllegalAccessError(actionException.getMessage());
                }
                if (actionException instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(actionException.getMessage());
                }
                if (actionException instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(actionException.getMessage());
                }
                error.initCause(actionException.getCause() == null ? actionException : actionException.getCause());
                return error;
            }
        }
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            throw (T) exception;
        }
    }

    /**
     * Links slot 0 on first use by running the bootstrap handle with this class's lookup and the
     * (int, long)String type, then calls its current target with invokeExact, which needs exactly
     * int and long arguments.
     */
    private static String invokeDecryptString(int id, long classKey) {
        LinkageCell decryptStringCell = (LinkageCell) LinkageCell.cells.get((int) 0);
        if (decryptStringCell == null) {
            try {
                decryptStringCell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), (LinkageError) null);
            } catch (LinkageError linkageError) {
                decryptStringCell = LinkageCell.keep(0, (Object) null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) decryptStringCell.get()).getTarget().invokeExact(id, classKey);
        } catch (Throwable th) {
            throw LinkageCell.pass(th);
        }
    }

    /**
     * Resolves a static method of this class with the (Lookup, String, MethodType)CallSite type
     * that bootstrapCallSite has, and caches the handle or the error in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell bootstrapCell = (LinkageCell) LinkageCell.cells.get((int) 1);
        if (bootstrapCell == null) {
            try {
                bootstrapCell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ItemTagCheck.class, "", bootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                bootstrapCell = LinkageCell.keep(1, (Object) null, LinkageCell.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                bootstrapCell = LinkageCell.keep(1, (Object) null, linkageError);
            }
        }
        return (MethodHandle) bootstrapCell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptStringType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same as invokeDecryptString but linked in slot 2, so its constant is fixed independently of
     * slot 0's.
     */
    private static String invokeDecryptStringAlt(int id, long classKey) {
        LinkageCell decryptStringCell = (LinkageCell) LinkageCell.cells.get((int) 2);
        if (decryptStringCell == null) {
            try {
                decryptStringCell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), (LinkageError) null);
            } catch (LinkageError linkageError) {
                decryptStringCell = LinkageCell.keep(2, (Object) null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) decryptStringCell.get()).getTarget().invokeExact(id, classKey);
        } catch (Throwable th) {
            throw LinkageCell.pass(th);
        }
    }

    /**
     * Resolves the static method typed (Lookup, MutableCallSite, String, Object[])Object, the
     * shape bootstrapConstant has, and caches it or the error in slot 3.
     */
    private static MethodHandle constantBootstrapHandle() {
        LinkageCell bootstrapCell = (LinkageCell) LinkageCell.cells.get((int) 3);
        if (bootstrapCell == null) {
            try {
                bootstrapCell = LinkageCell.keep(3, MethodHandles.lookup().findStatic(ItemTagCheck.class, "", constantBootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                bootstrapCell = LinkageCell.keep(3, (Object) null, LinkageCell.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                bootstrapCell = LinkageCell.keep(3, (Object) null, linkageError);
            }
        }
        return (MethodHandle) bootstrapCell.get();
    }

    private static MethodType constantBootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }

}
