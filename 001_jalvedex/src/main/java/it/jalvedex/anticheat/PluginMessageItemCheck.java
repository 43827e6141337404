/*
 * Checks plugin message packets by the item the player holds. When the channel is listed and the
 * held item's material name lacks an accepted substring, it flags a violation and returns DENY,
 * and otherwise it returns ALLOW. Its strings stay encrypted in a table built at class
 * initialization. decryptString decrypts each entry on first use with a per-thread DES cipher and
 * caches the result. The linkedString helpers reach decryptString through mutable call sites that,
 * after the first call, return the cached constant. Those call sites and their method handles are
 * memoized once in CallLinkage cells.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PluginMessageItemCheck extends AbstractCheck<WrapperPlayClientPluginMessage> {
    /**
     * Mixed with caller-supplied keys to derive every decryption key in this class.
     */
    private static final long baseKey;
    /**
     * Holds the first-layer output of the static initializer, and decryptString decrypts each
     * entry again.
     */
    private static final String[] encryptedStrings;
    /**
     * Lazily filled parallel to encryptedStrings, and a filled slot is returned without decrypting
     * again.
     */
    private static final String[] cache;
    /**
     * Maps thread id to a {Cipher, SecretKeyFactory, IvParameterSpec} triple, so each thread
     * reuses its own cipher objects.
     */
    private static final Map cipherByThread;

    // Decrypts the length-prefixed string table with a DES key derived from the base key.
    static {
        try {
            baseKey = 22644562282483L;
            cipherByThread = new HashMap<>(13);
            long key = baseKey ^ 0x5437e4de13f4L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Capacity 4 must match the total number of chunks, or storing a value overflows the
            // array.
            String[] decoded = new String[4];
            int count = 0;
            String data = "";
            int dataLength = ""
                    .length();
            // The first chunk has a fixed length of 16. Each later chunk's length is read from the
            // char just before it.
            char chunkLength = '\u0010';
            // Starts at -1 so the increment before each substring lands on the first chunk
            // character.
            int offset = -1;
            outer:
            while (true) {
                offset++;
                String chunk = data.substring(offset, offset + chunkLength);
                int stage = -1;
                while (true) {
                    String value = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    // Stage 0 means the second data string is being read, and its end finishes the
                    // whole table.
                    if (stage == 0) {
                        decoded[count++] = value;
                        if ((offset += chunkLength) >= dataLength) {
                            break outer;
                        }
                        // The char at the end of a chunk is the next chunk's length, and the
                        // following increment steps past it.
                        chunkLength = data.charAt(offset);
                    } else {
                        decoded[count++] = value;
                        if ((offset += chunkLength) < dataLength) {
                            chunkLength = data.charAt(offset);
                            continue outer;
                        }
                        // When the first data string runs out, parsing switches to the second one
                        // from its start.
                        data = "";
                        dataLength = ""
                                .length();
                        chunkLength = '\u0010';
                        offset = -1;
                    }
                    offset++;
                    chunk = data.substring(offset, offset + chunkLength);
                    stage = 0;
                }
            }
            encryptedStrings = decoded;
            cache = new String[4];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public PluginMessageItemCheck(ProtocolPlayer protocolPlayer, CheckOptions options) {
        super(protocolPlayer, options);
    }

    /**
     * dataArray holds keyHigh, the player, keyMiddle, keyLow and the packet, in that order.
     */
    public CheckResult checkMessage(Object[] dataArray) {
        int keyHigh = (Integer) dataArray[0];
        ProtocolPlayer protocolPlayer = (ProtocolPlayer) dataArray[1];
        int keyMiddle = (Integer) dataArray[2];
        int keyLow = (Integer) dataArray[3];
        WrapperPlayClientPluginMessage message = (WrapperPlayClientPluginMessage) dataArray[4];
        // The three int arguments are the pieces of a packed 64-bit key.
        long key = ((long) keyHigh << 32 | (long) keyMiddle << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ baseKey;
        long violationKey = key ^ 0x49625504785bL;
        String[] flowState = PluginMessageCheck2.getDecodedStrings();
        Object channelsOrPlayer = CheckRegistry.decryptedKeys;
        if (flowState != null) {
            // Messages on channels outside the registered list are allowed without looking at the
            // player.
            if (!((List) channelsOrPlayer).contains(message.getChannelName())) {
                return CheckResult.ALLOW;
            }
            channelsOrPlayer = protocolPlayer.getPlayer().orElse(null);
        }
        Player player = (Player) channelsOrPlayer;
        // A player that is not available is allowed.
        if (flowState != null && player == null) {
            return CheckResult.ALLOW;
        }
        ItemStack heldItem = player.getInventory().getItemInHand();
        // keyLow comes from a char in performCheck, so it is never negative there, and guarded
        // then tracks only flowState.
        boolean guarded = keyLow >= 0 && flowState != null;
        // A guarded check with an empty hand skips the substring tests and goes straight to
        // flagging.
        if (!(guarded && heldItem == null)) {
            boolean allowed = heldItem.getType().name().contains(linkedString0(18607, 0x731fd6777f618aeL ^ key));
            // The second accepted substring is tried only in the guarded path.
            if (guarded && !allowed) {
                allowed = heldItem.getType().name().contains(linkedString1(5486, 0x1cd90a3ed83ec56eL ^ key));
            }
            if (allowed) {
                return CheckResult.ALLOW;
            }
        }
        String flagName = linkedString2(20509, 0xc7d94646aa9001eL ^ key);
        // A placeholder string stands in for the item name when the hand is empty.
        String itemName = flowState != null && heldItem == null
                ? linkedString3(26927, 0x246afa822a1b392dL ^ key)
                : heldItem.getType().name();
        // The violation array passed to handleViolation is laid out as key, packet, then FlagInfo
        // array.
        Object[] violation = new Object[3];
        violation[0] = violationKey;
        violation[1] = message;
        violation[2] = new FlagInfo[]{FlagInfo.of(flagName, itemName)};
        this.handleViolation(violation);
        return CheckResult.DENY;
    }

    @Override
    public boolean isPreVia() {
        return true;
    }

    @Override
    public CheckResult performCheck(Object[] dataArray) {
        ProtocolPlayer player = (ProtocolPlayer) dataArray[0];
        long key = (Long) dataArray[1];
        Object packet = dataArray[2];
        long mixedKey = key ^ 0x1f7529187e2aL;
        WrapperPlayClientPluginMessage message = (WrapperPlayClientPluginMessage) packet;
        // Splits mixedKey into three parts (bits 32 and up, bits 16 to 31, and bits 0 to 15) that
        // checkMessage reassembles exactly.
        return this.checkMessage(new Object[]{Integer.valueOf((int) (mixedKey >>> 32)), player, Integer.valueOf((int) (mixedKey << 32 >>> 48)), Integer.valueOf((int) ((char) ((int) (mixedKey << 48 >>> 48)))), message});
    }

    private static RuntimeException passThrough(RuntimeException exception) {
        return exception;
    }

    private static String decodeUtf8(byte[] candidate) {
        int arrIndex = 0;
        int length = candidate.length;
        char[] dataArray = new char[length];
        for (int arrIndex2 = 0; arrIndex2 < length; arrIndex2++) {
            int next = 0xff & candidate[arrIndex2];
            if (next < 192) {
                dataArray[arrIndex++] = (char) next;
            } else if (next < 224) {
                char high = (char) ((char) (next & 0x1f) << 6);
                arrIndex2++;
                dataArray[arrIndex++] = (char) (high | (char) (candidate[arrIndex2] & 0x3f));
            } else if (arrIndex2 < length - 2) {
                char high = (char) ((char) (next & 0xf) << 12);
                arrIndex2++;
                char middle = (char) (high | (char) (candidate[arrIndex2] & 0x3f) << 6);
                arrIndex2++;
                dataArray[arrIndex++] = (char) (middle | (char) (candidate[arrIndex2] & 0x3f));
            }
        }

        return new String(dataArray, 0, arrIndex);
    }

    /**
     * Returns the cached plaintext for a table slot, decrypting it on first request. A later call
     * for the same slot gets the cached value whatever key it passes.
     */
    private static String decryptString(int arrIndex, long key) {
        try {
            // The slot comes from the index XOR the low 15 bits of the key XOR a constant, and it
            // must land within 0..3.
            int arrIndexXor = arrIndex ^ (int) (key & 32767L) ^ 0x4dbe;
            if (cache[arrIndexXor] == null) {
                Object[] objectArr;
                try {
                    Long currentThread = Long.valueOf(Thread.currentThread().getId());
                    objectArr = (Object[]) cipherByThread.get(currentThread);
                    if (objectArr == null) {
                        // Created once per thread id and reused for every later decryption on that
                        // thread.
                        objectArr = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        cipherByThread.put(currentThread, objectArr);
                    }
                } catch (Exception creationError) {
                    // Wraps failures from Cipher or SecretKeyFactory lookup, for example an
                    // unavailable algorithm.
                    throw new RuntimeException("", creationError);
                }

                byte[] keyBytes = new byte[8];
                // Big-endian key bytes, laid out the same way as in the static initializer.
                keyBytes[0] = (byte) ((int) (key >>> 56));

                for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                    keyBytes[byteIndex] = (byte) ((int) (key << byteIndex * 8 >>> 56));
                }

                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) objectArr[1]).generateSecret(keySpec);
                ((Cipher) objectArr[0]).init(2, secretKey, (IvParameterSpec) objectArr[2]);
                // ISO-8859-1 turns each stored char back into one ciphertext byte.
                byte[] encrypted = encryptedStrings[arrIndexXor].getBytes("ISO-8859-1");
                cache[arrIndexXor] = decodeUtf8(((Cipher) objectArr[0]).doFinal(encrypted));
            }

            return cache[arrIndexXor];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Decrypts the string once, then retargets the call site to a constant that ignores the (int,
     * long) arguments, so later calls skip decryption.
     */
    private static Object bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, Object[] arguments) {
        String str = decryptString(((Integer) arguments[0]).intValue(), ((Long) arguments[1]).longValue());
        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, str), 0, new Class[]{Integer.TYPE, Long.TYPE}));
        return str;
    }

    /**
     * Builds a call site whose first target bundles its arguments into an Object[]. The target
     * passes them with lookup, call site and name prepended to the handle from constantHandle,
     * whose signature matches bootstrapConstant.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite mutableCallSite = new MutableCallSite(type);

        try {
            MethodHandle mhConstant = constantHandle().asCollector(Object[].class, type.parameterCount());
            // explicitCastArguments adapts the Object-returning collector to the exact type the
            // caller requested.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(mhConstant, 0, new Object[]{lookup, mutableCallSite, name}), type));
            return mutableCallSite;
        } catch (Exception linkError) {
            throw new RuntimeException("" + "" + name + "" + type.toString(), linkError);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 memoizes the call site. A LinkageError is stored too, so every later call rethrows
     * the same error.
     */
    private static String linkedString0(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the target type to be exactly (int, long)String, which
            // CallLinkage.site checked against decryptStringType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 memoizes a static method of this class whose signature is bootstrapType, matching
     * bootstrapCallSite.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(PluginMessageItemCheck.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted to the matching LinkageError before
                // being stored.
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptStringType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same pattern as linkedString0 but memoized in cell 2.
     */
    private static String linkedString1(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern memoized in cell 3.
     */
    private static String linkedString2(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern memoized in cell 4.
     */
    private static String linkedString3(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5 memoizes a static method with the constantType signature, which matches
     * bootstrapConstant.
     */
    private static MethodHandle constantHandle() {
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(5, MethodHandles.lookup().findStatic(PluginMessageItemCheck.class, "", constantType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(5, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(5, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType constantType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }

    /**
     * Holds a linked value or the LinkageError that linking it produced. Cells 0 and 2 to 4 hold
     * call sites, cell 1 holds the bootstrap handle and cell 5 holds the constant handle.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result, so racing threads all read back the
            // same winner.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A failed link keeps failing with the original error instead of retrying.
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs the bootstrap handle, and requires a CallSite whose target type equals the
         * MethodType passed as the third argument.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object made;
            try {
                made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Errors pass through unchanged, and any other throwable becomes a
                // BootstrapMethodError.
                throw new BootstrapMethodError(thrown);
            }

            return made;
        }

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
         * Reuses a LinkageError cause if one exists. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to the matching Error, defaulting to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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
        }

        /**
         * Same unchecked rethrow trick as sneakyThrow, used for throwables from invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
