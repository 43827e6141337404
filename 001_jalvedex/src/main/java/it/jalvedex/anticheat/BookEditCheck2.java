/*
 * Flags book-edit packets that come in too often or too close together, and reads its config paths
 * and flag labels from an encrypted string table. performCheck mixes the incoming seed and passes
 * it to checkEdit. checkEdit counts edits against an IntervalCounter and compares the time since
 * the last edit with minInterval, both set by loadOptions. Each violation goes to handleViolation
 * and returns DENY. String lookups go through linkedString0 to linkedString3, which lazily link a
 * MutableCallSite via bootstrap; the first call decrypts the entry with decryptString and then
 * rebinds the site to a constant. loadOptions must run before checkEdit, because editCounter is
 * null until then.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.IntervalCounter;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEditBook;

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

public class BookEditCheck2
extends AbstractCheck<WrapperPlayClientEditBook> {
    /**
     * Time of the previous edit, taken from TimeUtil.now; it stays zero until the first edit
     * records a time.
     */
    private long lastTimestamp;
    /**
     * Smallest allowed gap between edits, read in loadOptions; an elapsed value below it is
     * flagged.
     */
    private int minInterval;
    /**
     * Built from the configured limit in loadOptions; checkEdit flags when increment() returns
     * true.
     */
    private IntervalCounter editCounter;
    /**
     * Base value XORed into every seed, both for the static DES key and for the per-call seeds in
     * checkEdit and loadOptions.
     */
    private static final long key;
    /**
     * First-stage output of the static initializer; decryptString decrypts each entry again with a
     * per-call key.
     */
    private static final String[] strings;
    /**
     * Lazily filled second-stage results, one slot per entry of strings (four slots).
     */
    private static final String[] stringCache;
    /**
     * Raw map from thread id to a {Cipher, SecretKeyFactory, IvParameterSpec} triple, so each
     * thread reuses its own cipher objects.
     */
    private static final Map cipherCache;

    // Decrypts the encrypted string table with DES, keyed from the static key.
    static {
        try {
            key = 13056206558448L;
            cipherCache = new HashMap<>(13);
            // The eight bytes of this derived seed, high byte first, become the DES key.
            long seed = key ^ 0x4f0b4bc0de1bL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Byte i is bits 63-8i down to 56-8i; for example, seed 0x0102030405060708 gives
                // key bytes 01 through 08.
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decoded = new String[4];
            int count = 0;
            String data = "";
            int length = ""
                    .length();
            // Only the first chunk uses the fixed length 16. Each later chunk is preceded by one
            // char giving its length, which the pre-increment of offset skips; starting at -1
            // makes the first pre-increment land on 0.
            char chunkLength = '\u0010';
            int offset = -1;
            outer:
            while (true) {
                ++offset;
                // Characters are turned back into bytes with ISO-8859-1, so each char maps to
                // exactly one byte for the cipher.
                String chunk = data.substring(offset, offset + chunkLength);
                int state = -1;
                while (true) {
                    String text = decode(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    // State -1 (the default branch) walks the first source. When that source ends,
                    // the source variables are reset and the inner loop goes on with state 0. Case
                    // 0 walks the second source and leaves both loops when it ends.
                    switch (state) {
                        case 0:
                            decoded[count++] = text;
                            if ((offset += chunkLength) < length) {
                                chunkLength = data.charAt(offset);
                                break;
                            }
                            break outer;
                        default:
                            decoded[count++] = text;
                            if ((offset += chunkLength) < length) {
                                chunkLength = data.charAt(offset);
                                continue outer;
                            }
                            data = "";
                            length = ""
                                    .length();
                            chunkLength = '\u0010';
                            offset = -1;
                            break;
                    }
                    ++offset;
                    chunk = data.substring(offset, offset + chunkLength);
                    state = 0;
                }
            }
            // Decoded entries are stored in the order they were read, and slot numbers in
            // decryptString index into this order.
            strings = decoded;
            stringCache = new String[4];
        }
        catch (Throwable throwable) {
            // rethrow lets a checked exception leave the initializer unchanged; the JVM then
            // reports it as an ExceptionInInitializerError.
            throw BookEditCheck2.rethrow(throwable);
        }
    }

    public BookEditCheck2(ProtocolPlayer protocolPlayer, CheckOptions checkOptions) {
        super(protocolPlayer, checkOptions);
    }

    @Override
    public void loadOptions() {
        // pathKey is passed to buildPath together with each decrypted path suffix.
        long seed = key ^ 0x7e9a8e75f408L;
        long pathKey = seed ^ 0x12b60861d41cL;
        FileConfiguration config = this.getConfig(new Object[0]);
        String intervalPath = BookEditCheck2.linkedString0(9732, 0x3C3F599D03F73707L ^ seed);
        // Bukkit's getInt returns 0 when the path is missing, so an absent setting gives a zero
        // interval.
        this.minInterval = config.getInt(this.buildPath(new Object[]{pathKey, intervalPath}));
        FileConfiguration counterConfig = this.getConfig(new Object[0]);
        String counterPath = BookEditCheck2.linkedString1(23780, 0x48D4EB2780E64DE5L ^ seed);
        // The configured count becomes the counter's limit; flags from this counter report
        // getMaxCounter().
        this.editCounter = new IntervalCounter(counterConfig.getInt(this.buildPath(new Object[]{pathKey, counterPath})));
    }

    protected CheckResult checkEdit(Object[] args) {
        // The arguments arrive packed as player, seed (Long) and packet; the seed is XORed with
        // key before any use.
        ProtocolPlayer protocolPlayer = (ProtocolPlayer) args[0];
        long seed = (Long) args[1];
        WrapperPlayClientEditBook wrapperPlayClientEditBook = (WrapperPlayClientEditBook) args[2];
        seed = key ^ seed;
        long violationKey = seed ^ 0x79bda2c048f2L;
        // The level is static state shared through BookEditCheck. When it is zero, the counter is
        // not touched and the edit is denied below.
        int level = BookEditCheck.getLevel();
        if (level != 0 && this.editCounter.increment()) {
            // The flag carries the counter's maximum rather than the current count.
            FlagInfo[] flagInfos = new FlagInfo[]{FlagInfo.of(BookEditCheck2.linkedString2(10149, 0x37220A1694503B4BL ^ seed), this.editCounter.getMaxCounter())};
            this.handleViolation(new Object[]{violationKey, wrapperPlayClientEditBook, flagInfos});
            return CheckResult.DENY;
        }
        // elapsed is measured before lastTimestamp is overwritten, so it is the gap since the
        // previous edit; swapping these two lines would make it the gap since this edit.
        long elapsed = TimeUtil.elapsedSince(new Object[]{this.lastTimestamp});
        this.lastTimestamp = TimeUtil.now(new Object[0]);
        // This path denies without calling handleViolation.
        if (seed < 0L || level == 0) {
            return CheckResult.DENY;
        }
        // For example, with minInterval 50 and elapsed 20, the edit is flagged with value 20 and
        // denied; with elapsed 60 it passes this test.
        if (elapsed < (long) this.minInterval) {
            FlagInfo[] flagInfos = new FlagInfo[]{FlagInfo.of(BookEditCheck2.linkedString3(17450, 0x453A625ECFE0D8C6L ^ seed), elapsed)};
            this.handleViolation(new Object[]{violationKey, wrapperPlayClientEditBook, flagInfos});
            return CheckResult.DENY;
        }
        CheckResult checkResult = CheckResult.ALLOW;
        // The shared level rises by one only for a positive seed and when PacketWrapper.TY()
        // returns null.
        if (seed > 0L && PacketWrapper.TY() == null) {
            BookEditCheck.setLevel(level + 1);
        }
        return checkResult;
    }

    @Override
    public boolean isPreVia() {
        return true;
    }

    @Override
    protected CheckResult performCheck(Object[] args) {
        ProtocolPlayer protocolPlayer = (ProtocolPlayer) args[0];
        long seed = (Long) args[1];
        Object packet = args[2];
        // checkKey is XORed with key again inside checkEdit.
        long checkKey = seed ^ 0x30ed6546dd80L;
        WrapperPlayClientEditBook wrapperPlayClientEditBook = (WrapperPlayClientEditBook) packet;
        return this.checkEdit(new Object[]{protocolPlayer, checkKey, wrapperPlayClientEditBook});
    }

    // Decodes modified UTF-8 style bytes into a string.
    private static String decode(byte[] bytes) {
        // chars is sized to the byte count, because each character uses at least one byte, so
        // count cannot exceed length.
        int length = bytes.length;
        char[] chars = new char[length];
        int count = 0;
        for (int index = 0; index < length; ++index) {
            int value;
            // Values below 192 are copied as they are, including 128 to 191.
            if ((value = 255 & bytes[index]) < 192) {
                chars[count] = (char) value;
                ++count;
                continue;
            }
            if (value < 224) {
                // Two-byte form: five bits from the lead byte and six from the next. For example,
                // C3 A9 gives (3 << 6) | 41 = 233.
                chars[count] = (char) (((char) (value & 31) << 6) | (char) (bytes[++index] & 63));
                ++count;
                continue;
            }
            // A three-byte lead with fewer than two following bytes is dropped, and its trailing
            // bytes are then read as single characters.
            if (index >= length - 2) continue;
            // Three-byte form: four bits from the lead byte, then six from each of the two
            // following bytes.
            chars[count] = (char) (((char) (value & 15) << 12) | ((char) (bytes[++index] & 63) << 6) | (char) (bytes[++index] & 63));
            ++count;
        }
        return new String(chars, 0, count);
    }

    // Decrypts and caches one entry of the string table, using a per-thread cipher.
    private static String decryptString(int index, long seed) {
        try {
            // Only the low 15 bits of seed choose the slot, and the result must fall in 0 to 3 or
            // the array access throws. The full 64-bit seed still forms the DES key below.
            int slot = index ^ (int) (seed & 0x7fffL) ^ 0x31f8;
            if (stringCache[slot] == null) {
                Object[] cached;
                try {
                    // The cipher objects are created once per thread id on the first call from
                    // that thread, and reused afterwards.
                    Long threadId = Thread.currentThread().getId();
                    cached = (Object[]) cipherCache.get(threadId);
                    if (cached == null) {
                        cached = new Object[3];
                        cached[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cached[1] = SecretKeyFactory.getInstance("DES");
                        cached[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, cached);
                    }
                }
                catch (Exception exception) {
                    throw new RuntimeException("", exception);
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (seed >>> 56);
                for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte) (seed << i * 8 >>> 56);
                }
                DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(desKeySpec);
                ((Cipher) cached[0]).init(2, secretKey, (IvParameterSpec) cached[2]);
                byte[] encrypted = strings[slot].getBytes("ISO-8859-1");
                stringCache[slot] = BookEditCheck2.decode(((Cipher) cached[0]).doFinal(encrypted));
            }
            return stringCache[slot];
        }
        catch (Throwable throwable) {
            throw BookEditCheck2.rethrow(throwable);
        }
    }

    /**
     * Runs on the first invocation of a linked site. It decrypts the entry, then sets the site's
     * target to a constant handle that drops the int and long arguments. Later calls through that
     * site return the same string whatever arguments they pass.
     */
    private static Object bootstrapCall(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, Object[] args) {
        String value = BookEditCheck2.decryptString((Integer) args[0], (Long) args[1]);
        MethodHandle methodHandle = MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, new Class[]{Integer.TYPE, Long.TYPE});
        mutableCallSite.setTarget(methodHandle);
        return value;
    }

    /**
     * The initial target gathers the site's arguments into an Object[], prepends lookup, the site
     * and name, and is cast to the site's type, so the first call reaches bootstrapCall.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            MethodHandle methodHandle = MethodHandles.insertArguments(BookEditCheck2.bootstrapCallHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, name);
            methodHandle = MethodHandles.explicitCastArguments(methodHandle, methodType);
            mutableCallSite.setTarget(methodHandle);
            return mutableCallSite;
        }
        catch (Exception exception) {
            throw new RuntimeException(new StringBuilder().append("").append("").append(name)
                    .append("").append(methodType.toString()).toString(), exception);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable be thrown without declaring it; the return
     * type allows callers to write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Cell 0 holds this site once it is linked. A LinkageError from linking is stored and thrown
     * again on every later call by get(). The target is invoked exactly as (int,long)String.
     */
    private static String linkedString0(int index, long seed) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(BookEditCheck2.bootstrapHandle(), MethodHandles.lookup(), "", BookEditCheck2.stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle. A failed lookup is turned into a LinkageError by failure
     * and cached in place of the handle.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BookEditCheck2.class, "", BookEditCheck2.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) callSiteLinkage.get();
    }

    /**
     * (Lookup, String, MethodType)CallSite, the signature of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * (int,long)String. The invokeExact calls in linkedString0 to linkedString3 require exactly
     * this type, and site checks the target against it.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as linkedString0, using cell 2.
     */
    private static String linkedString1(int index, long seed) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(BookEditCheck2.bootstrapHandle(), MethodHandles.lookup(), "", BookEditCheck2.stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern as linkedString0, using cell 3.
     */
    private static String linkedString2(int index, long seed) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(BookEditCheck2.bootstrapHandle(), MethodHandles.lookup(), "", BookEditCheck2.stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern as linkedString0, using cell 4.
     */
    private static String linkedString3(int index, long seed) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(BookEditCheck2.bootstrapHandle(), MethodHandles.lookup(), "", BookEditCheck2.stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 5 caches the handle to bootstrapCall, with failures handled as in bootstrapHandle.
     */
    private static MethodHandle bootstrapCallHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, MethodHandles.lookup().findStatic(BookEditCheck2.class, "", BookEditCheck2.bootstrapCallType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        return (MethodHandle) callSiteLinkage.get();
    }

    /**
     * (Lookup, MutableCallSite, String, Object[])Object, the signature of bootstrapCall.
     */
    private static MethodType bootstrapCallType() {
        Class<?>[] parameters = new Class[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError it produced. Cells 0, 2, 3 and 4 hold call
     * sites, and cells 1 and 5 hold method handles.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError linkageError) {
            // compareAndSet makes the first writer win; a thread that loses the race gets the
            // stored winner, so all threads share one value per cell.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, linkageError));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes a bootstrap handle and requires a CallSite whose target type equals
         * arguments[2], the requested MethodType. Errors pass through, and other throwables are
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... arguments) {
            try {
                Object made = methodHandle.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite) made).getTarget().type().equals(arguments[2])) {
                    return made;
                }
                throw new WrongMethodTypeException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first. The handle's result goes through
         * identity on the class in arguments[2], which casts it to that class.
         */
        static Object constant(MethodHandle methodHandle, Object ... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Takes the cause if it is already a LinkageError. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError to match the exception, falling back to
         * IncompatibleClassChangeError, and attaches the original cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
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
         * Same unchecked-throw technique as rethrow, used by the linkedString methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
